/*
 * Lets the user pick books from the local bookshelf and returns the picks to the calling activity.
 * onCreate loads every ShelfBook from BookshelfDao into bookList, each wrapped in a StateShelfBook
 * with STATE_NORMAL. The adapter shares that same list, so item taps and select-all only flip
 * isSelected flags and call notifyDataSetChanged. The complete button gathers the selected books
 * into the result intent and finishes.
 */
package com.drabelix.reader.internal.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.lanlemex.util.ResourceUtil;
import com.lanlemex.widget.APActionBar;
import com.lanlemex.widget.ContentWidget;
import com.drabelix.reader.internal.adapter.SelectShelfBookAdapter;
import com.drabelix.reader.internal.entity.ShelfBook;
import com.drabelix.reader.internal.entity.StateShelfBook;
import com.drabelix.reader.internal.database.BookshelfDao;

import java.util.ArrayList;
import java.util.List;

public class SelectBookShelfActivity extends BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener, APActionBar.OnActionBarListener, ContentWidget.OnContentListener {

    private ContentWidget contentWidget;
    private ListView listView;
    private APActionBar actionBar;
    private SelectShelfBookAdapter adapter;
    private TextView selectAllText;
    private TextView completeText;
    /**
     * Shared by reference with the adapter; loadShelfBooks clears and refills it in place rather
     * than replacing it, so the adapter keeps seeing current data.
     */
    private List<StateShelfBook> bookList;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(ResourceUtil.getLayoutId(context, "activity_select_book_shelf"));
        initActionBar();
        contentWidget = (ContentWidget) findViewById(ResourceUtil.getId(context, "content_widget"));
        listView = (ListView) findViewById(ResourceUtil.getId(context, "list_view"));
        selectAllText = (TextView) findViewById(ResourceUtil.getId(context, "text_view_select_all"));
        completeText = (TextView) findViewById(ResourceUtil.getId(context, "text_view_complete"));
        contentWidget.setOnContentListener(this);
        bookList = new ArrayList<>();
        adapter = new SelectShelfBookAdapter(this, bookList);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
        selectAllText.setOnClickListener(this);
        completeText.setOnClickListener(this);
        loadShelfBooks();
    }

    private void initActionBar() {
        actionBar = (APActionBar) findViewById(ResourceUtil.getId(context, "action_bar"));
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle("拷贝书架");
        actionBar.setOnActionBarListener(this);
    }

    /**
     * An empty shelf shows the empty state with an empty message and false as the second argument;
     * otherwise the list is shown and refreshed.
     */
    private void loadShelfBooks() {
        bookList.clear();
        List<ShelfBook> list = BookshelfDao.getInstance(this).getAllBooks();
        StateShelfBook shelfBook;
        for (int i = 0; i < list.size(); i++) {
            shelfBook = new StateShelfBook(list.get(i), StateShelfBook.STATE_NORMAL);
            bookList.add(shelfBook);
        }
        if (bookList.size() > 0) {
            contentWidget.showContent();
            adapter.notifyDataSetChanged();
        } else {
            contentWidget.showEmpty("", false);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        StateShelfBook book = bookList.get(position);
        // Toggles, so a second tap on the same row deselects it.
        book.isSelected = !book.isSelected;
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onActionUp(APActionBar actionBar) {
        finish();
    }

    @Override
    public void onAction(APActionBar actionBar, int action, View view) {

    }

    @Override
    public void onContentReload() {

    }

    @Override
    public void onClick(View v) {
        if (selectAllText == v) {
            // Only sets flags to true; a single tap on a row is the only way to deselect a book
            // afterwards.
            for (StateShelfBook book : bookList) {
                book.isSelected = true;
            }
            adapter.notifyDataSetChanged();
        } else if (completeText == v) {
            // Only the wrapped ShelfBook objects go into the result, not the state wrappers, and
            // putParcelableArrayListExtra needs them to be Parcelable.
            ArrayList<Parcelable> parcelables = new ArrayList<>();
            for (StateShelfBook book : bookList) {
                if (book.isSelected) {
                    parcelables.add(book.shelfBook);
                }
            }
            Intent intent = new Intent();
            // With nothing selected the intent carries no "book_list" extra yet still returns
            // RESULT_OK, so the caller must treat a missing extra as an empty selection.
            if (parcelables.size() > 0) {
                intent.putParcelableArrayListExtra("book_list", parcelables);
            }
            setResult(RESULT_OK, intent);
            finish();
        }
    }


}
