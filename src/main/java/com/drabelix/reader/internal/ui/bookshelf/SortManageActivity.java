/*
 * Shows the shelf's book categories in a grid and files books into the one the user taps. onCreate
 * rebuilds its inputs from JSON intent extras (a list of selected books, the category list and a
 * single book), then gives CategoryAdapter a copy of the categories. The copy drops the first
 * entry with id -10001 and, when editing is allowed, ends with an entry of id -11 that opens the
 * add dialog. Tapping any other entry writes relations through BookCategoryRelationDao, flags
 * ReaderSession and closes the screen. In edit mode the adapter's delete callback and the add
 * entry open dialogs that change the database and the adapter's list together.
 */
package com.drabelix.reader.internal.ui.bookshelf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.Toast;

import com.lanlemex.util.APUtil;
import com.lanlemex.util.ResourceUtil;
import com.lanlemex.widget.APActionBar;
import com.lanlemex.widget.APPromptDialog;
import com.lanlemex.widget.OnDialogClickListener;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.drabelix.reader.internal.ReaderSession;
import com.drabelix.reader.internal.activity.BaseActivity;
import com.drabelix.reader.internal.adapter.CategoryAdapter;
import com.drabelix.reader.internal.database.BookCategoryDao;
import com.drabelix.reader.internal.database.BookCategoryRelationDao;
import com.drabelix.reader.internal.entity.BookCategory;
import com.drabelix.reader.internal.entity.BookCategoryRelation;
import com.drabelix.reader.internal.entity.StateShelfBook;
import com.drabelix.reader.internal.ui.OnDeleteListener;
import com.drabelix.reader.internal.widget.CustomAlertDialog;

import java.util.ArrayList;
import java.util.List;

public class SortManageActivity extends BaseActivity implements AdapterView.OnItemClickListener, APActionBar.OnActionBarListener, OnDeleteListener {
    private APActionBar actionBar;
    private GridView gridView;
    private CategoryAdapter adapter;
    /**
     * Books to file together; when non-empty it takes priority over stateShelfBook in onItemClick.
     */
    private List<StateShelfBook> selectedBooks = new ArrayList<StateShelfBook>();
    private List<BookCategory> categories = new ArrayList<BookCategory>();
    /**
     * Single book to file, used only when selectedBooks is empty.
     */
    private StateShelfBook stateShelfBook;
    private BookCategoryDao categoryManager;
    private BookCategoryRelationDao relationManager;
    private APPromptDialog promptDialog;
    /**
     * Intent extra keys: the three string extras carry Gson JSON, and EXTRA_CAN_EDIT carries a
     * boolean.
     */
    public static String EXTRA_SELECTED_LIST = "listdataselected";
    public static String EXTRA_BOOK_CATEGORY_LIST = "bookcategorylist";
    public static String EXTRA_CAN_EDIT = "ifcanedit";
    public static String EXTRA_STATE_SHELF_BOOK = "stateshelfbook";
    /**
     * Defaults to false, so without the extra the grid has no add entry and no delete callback.
     */
    private boolean canEdit = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(ResourceUtil.getLayoutId(context, "activity_sort_manage"));
        initActionBar();
        gridView = (GridView) findViewById(ResourceUtil.getId(context, "grid_view"));
        Intent intent = getIntent();
        String selectedListData = intent.getStringExtra(EXTRA_SELECTED_LIST);
        String bookCategoryListData = intent.getStringExtra(EXTRA_BOOK_CATEGORY_LIST);
        String stateShelfBookListData = intent.getStringExtra(EXTRA_STATE_SHELF_BOOK);
        canEdit = intent.getBooleanExtra(EXTRA_CAN_EDIT, false);
        // A missing or empty extra keeps the empty default list, and stateShelfBook stays null.
        if (!TextUtils.isEmpty(selectedListData)) {
            selectedBooks = new Gson()
                    .fromJson(
                            selectedListData,
                            new TypeToken<ArrayList<StateShelfBook>>() {
                            }.getType());
        }
        if (!TextUtils.isEmpty(bookCategoryListData)) {
            categories = new Gson()
                    .fromJson(
                            bookCategoryListData,
                            new TypeToken<ArrayList<BookCategory>>() {
                            }.getType());
        }
        if (!TextUtils.isEmpty(stateShelfBookListData)) {
            stateShelfBook = new Gson()
                    .fromJson(
                            stateShelfBookListData,
                            StateShelfBook.class);
        }
        categoryManager = BookCategoryDao.getInstance(this);
        relationManager = BookCategoryRelationDao.getInstance(this);
        // Works on a copy, so removing the -10001 entry and appending the -11 entry leave the
        // categories field unchanged; from here on the adapter holds dataList.
        List<BookCategory> dataList = new ArrayList<BookCategory>();
        dataList.addAll(categories);
        // The break ends the scan right after the removal, so only the first entry with id -10001
        // is dropped.
        for (int i = 0; i < dataList.size(); i++) {
            if (dataList.get(i).getCateId() == -10001) {
                dataList.remove(i);
                break;
            }
        }
        // The -11 entry goes last, and showAddCategoryDialog depends on that by inserting new
        // categories at size() - 1, just before it.
        if (canEdit) {
            BookCategory bookCategory = new BookCategory();
            bookCategory.setCateId(-11);
            dataList.add(bookCategory);
        }
        adapter = new CategoryAdapter(this, dataList);
        adapter.setEditable(canEdit);
        // Delete callbacks reach onDelete only in edit mode.
        if (canEdit) {
            adapter.setCategoryListener(this);
        }
        gridView.setAdapter(adapter);
        gridView.setOnItemClickListener(this);
    }

    private void initActionBar() {
        actionBar = (APActionBar) findViewById(ResourceUtil.getId(context, "action_bar"));
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle(getString(ResourceUtil.getStringId(context, "all_sort")));
        actionBar.setOnActionBarListener(this);
    }

    @Override
    public void onActionUp(APActionBar bar) {
        finish();
    }

    @Override
    public void onAction(APActionBar bar, int action, View item) {

    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // position indexes the adapter's list, which includes the trailing -11 entry, not the
        // categories field.
        final BookCategory category = adapter.getCategories().get(position);
        if (category.getCateId() == -11) {
            // add category
            showAddCategoryDialog();
        } else {
            // If the list is empty and stateShelfBook is null, nothing is written and the screen
            // stays open.
            if (selectedBooks.size() > 0) {
                for (final StateShelfBook item : selectedBooks) {
                    // Writes one relation per selected book, each keyed by book id and server tag
                    // and pointing at the tapped category id.
                    relationManager.addRelation(item.shelfBook.getBookid(), item.shelfBook.getServertag(), category.getCateId());
                }
                // Each successful write in this class is followed by setEnabled(true) on the
                // session.
                ReaderSession.getInstance(SortManageActivity.this).setEnabled(true);
                finish();
            } else if (stateShelfBook != null) {
                relationManager.addRelation(stateShelfBook.shelfBook.getBookid(), stateShelfBook.shelfBook.getServertag(), category.getCateId());
                ReaderSession.getInstance(SortManageActivity.this).setEnabled(true);
                finish();
            }
        }
    }

    @Override
    public void onDelete(int position) {
        // Only the left "confirm" button calls deleteCategory; the right button just dismisses the
        // dialog.
        final BookCategory category = adapter.getCategories().get(position);
        promptDialog = APPromptDialog.Builder.from(this)
                .setTitle("删除分类")
                .setMsg("您确定要删除[" + category.getName() + "]，该分类下的书籍将移至未分类区")
                .setLeftButton("确定", new OnDialogClickListener() {
                    @Override
                    public void onDialogClick(Dialog dialog) {
                        if (dialog != null) {
                            dialog.dismiss();
                        }
                        deleteCategory(category);
                    }
                })
                .setRightButton("取消", new OnDialogClickListener() {
                    @Override
                    public void onDialogClick(Dialog dialog) {
                        if (dialog != null) {
                            dialog.dismiss();
                        }
                    }
                })
                .create();
        promptDialog.show();
    }

    /**
     * On the right button it reads the trimmed text. An empty name does nothing, and a name that
     * categoryManager.exists reports shows a toast instead of adding a category.
     */
    public void showAddCategoryDialog() {
        CustomAlertDialog customAlertDialog = (new CustomAlertDialog(this)).build();
        final EditText editText = customAlertDialog.getMessageEdit();
        customAlertDialog.setRightButtonListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String name = editText.getText().toString().trim();
                if (!TextUtils.isEmpty(name)) {
                    if (categoryManager.exists(name)) {
                        APUtil.toast(SortManageActivity.this, "已存在的分类名", Toast.LENGTH_SHORT);
                    } else {
                        // A null result from addCategory leaves the list unchanged.
                        BookCategory category = categoryManager.addCategory(name);
                        if (category != null) {
                            List<BookCategory> categories = adapter.getCategories();
                            // Inserting at size() - 1 keeps the -11 add entry last; e.g. with [A,
                            // B, add] the new C lands at index 2, giving [A, B, C, add].
                            categories.add(categories.size() - 1, category);
                            adapter.setCategories(categories);
                            ReaderSession.getInstance(SortManageActivity.this).setEnabled(true);
                        }
                    }
                }
            }
        }).setLeftButtonListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        }).show();
    }

    /**
     * Moves every book of the category to id -10002 first, then deletes the category by name, then
     * mirrors both changes in the adapter's list.
     */
    public void deleteCategory(BookCategory category) {
        List<BookCategoryRelation> relationList = relationManager.getByCategory(category.getCateId());
        for (BookCategoryRelation relation : relationList) {
            relationManager.addRelation(relation.getBookId(), relation.getServertag(), -10002);
        }
        categoryManager.deleteByName(category.getName());
        List<BookCategory> categories = adapter.getCategories();
        // Adds the moved books to the first entry's count; e.g. a first entry at 5 with three
        // relations moved becomes 8. This step is skipped when nothing moved.
        if (relationList.size() > 0) {
            int count = categories.get(0).getCount();
            categories.get(0).setCount(count + relationList.size());
        }
        // List.remove(Object) matches by equals, and the category came from this same list in
        // onDelete.
        categories.remove(category);
        adapter.setCategories(categories);
        ReaderSession.getInstance(SortManageActivity.this).setEnabled(true);
    }

}
