/*
 * Shows the reading history stored in BookCacheHelper as a swipeable list. The history is loaded
 * once in onCreate into historyBooks, the same list instance the adapter displays. Each row has a
 * single swipe action that deletes the entry after confirmation. Clicking the clear view offers to
 * wipe the whole history. Every change removes the data from the cache and from historyBooks
 * together, then refreshes the adapter and shows the empty state once nothing is left. Tapping a
 * row opens that book's detail screen.
 */
package com.drabelix.reader.internal.activity;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.lanlemex.util.APUtil;
import com.lanlemex.util.ResourceUtil;
import com.lanlemex.widget.APActionBar;
import com.lanlemex.widget.APActionBar.OnActionBarListener;
import com.lanlemex.widget.APPromptDialog;
import com.lanlemex.widget.APPromptDialog.Builder;
import com.lanlemex.widget.ContentWidget;
import com.lanlemex.widget.ContentWidget.OnContentListener;
import com.lanlemex.widget.OnDialogClickListener;
import com.drabelix.reader.internal.adapter.StoreBookAdapter3;
import com.drabelix.reader.internal.database.BookCacheHelper;
import com.drabelix.reader.internal.json.entity.StoreBook;
import com.drabelix.reader.internal.widget.swipemenu.SwipeMenu;
import com.drabelix.reader.internal.widget.swipemenu.SwipeMenuCreator;
import com.drabelix.reader.internal.widget.swipemenu.SwipeMenuItem;
import com.drabelix.reader.internal.widget.swipemenu.SwipeMenuListView;
import com.drabelix.reader.internal.widget.swipemenu.SwipeMenuListView.OnMenuItemClickListener;

import java.util.ArrayList;
import java.util.List;

public class BookHistoryActivity extends BaseActivity implements OnClickListener,
        OnItemClickListener, OnActionBarListener, OnContentListener {

    private APActionBar actionBar;
    private ContentWidget contentWidget;
    private SwipeMenuListView listView;
    private StoreBookAdapter3 adapter;
    /**
     * This list is handed to the adapter as-is. It must be changed in place and followed by
     * notifyDataSetChanged, or the list view goes stale.
     */
    private List<StoreBook> historyBooks;
    private APPromptDialog dialog;
    private RelativeLayout emptyView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(ResourceUtil.getLayoutId(context,
                "activity_book_history"));
        initActionBar();
        contentWidget = (ContentWidget) this.findViewById(ResourceUtil.getId(
                context, "content_widget"));
        listView = (SwipeMenuListView) this.findViewById(ResourceUtil.getId(
                context, "list_view"));
        // Despite being stored as emptyView, this view is the clear-all trigger handled in
        // onClick, not the placeholder shown when the list is empty.
        emptyView = (RelativeLayout) this.findViewById(ResourceUtil.getId(context,"click_emptied"));
        contentWidget.setOnContentListener(this);
        historyBooks = new ArrayList<StoreBook>();
        adapter = new StoreBookAdapter3(this, historyBooks);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);

        // Each row gets exactly one red delete item, 90dp wide after conversion to pixels. Because
        // it is the only item added, it always arrives in onMenuItemClick as index 0.
        SwipeMenuCreator creator = new SwipeMenuCreator() {

            @Override
            public void create(SwipeMenu menu, int viewType) {
                SwipeMenuItem deleteItem = new SwipeMenuItem(context);
                deleteItem.setBackground(new ColorDrawable(Color.rgb(0xFF,
                        0x00, 0x00)));
                deleteItem.setWidth(APUtil.dp2px(context, 90));
                deleteItem.setTitle("删除");
                deleteItem.setTitleSize(18);
                deleteItem.setTitleColor(Color.WHITE);
                menu.addMenuItem(deleteItem);
            }
        };
        listView.setOnMenuItemClickListener(new OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(final int position, SwipeMenu menu,
                    int index) {
                switch (index) {
                case 0:
                    // The bounds check stops a stale position from reaching the confirm dialog and
                    // deleteHistory's get(position).
                    if (position < historyBooks.size()) {
                        showDeleteConfirm(position);
                    }
                    break;
                }
                return false;
            }
        });
        listView.setMenuCreator(creator);
        // A null result from the cache is treated the same as an empty history.
        List<StoreBook> historys = BookCacheHelper.getInstance(this).getAll();
        if (historys != null) {
            historyBooks.addAll(historys);
        }
        if (historyBooks.size() > 0) {
            contentWidget.showContent();
            adapter.notifyDataSetChanged();
        } else {
            contentWidget.showEmpty("没有数据", false);
        }
        emptyView.setOnClickListener(this);
    }

    private void initActionBar() {
        actionBar = (APActionBar) this.findViewById(ResourceUtil.getId(context,
                "action_bar"));
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle("浏览历史");
        actionBar.setOnActionBarListener(this);
    }

    public void showClearConfirm() {
        // Only the most recently built dialog is kept in the field. Both buttons dismiss it, and
        // only the left one goes on to clear the history.
        dialog = Builder
                .from(this)
                .setMsg("确定要清空浏览历史吗?")
                .setLeftButton("确定", new OnDialogClickListener() {
                    @Override
                    public void onDialogClick(Dialog dialog) {
                        if (dialog != null) {
                            dialog.dismiss();
                        }
                        clearHistory();
                    }
                })
                .setRightButton("取消", new OnDialogClickListener() {
                    @Override
                    public void onDialogClick(Dialog dialog) {
                        if (dialog != null) {
                            dialog.dismiss();
                        }
                    }
                }).create();
        dialog.show();
    }

    /**
     * position is captured when the dialog is built and used unchanged when the user confirms.
     */
    public void showDeleteConfirm(final int position) {
        dialog = Builder
                .from(this)
                .setMsg("确定要删除该历史记录吗?")
                .setLeftButton("确定", new OnDialogClickListener() {
                    @Override
                    public void onDialogClick(Dialog dialog) {
                        if (dialog != null) {
                            dialog.dismiss();
                        }
                        deleteHistory(position);
                    }
                })
                .setRightButton("取消", new OnDialogClickListener() {
                    @Override
                    public void onDialogClick(Dialog dialog) {
                        if (dialog != null) {
                            dialog.dismiss();
                        }
                    }
                }).create();
        dialog.show();
    }

    private void clearHistory() {
        // Clears the persistent cache first, then the in-memory list, so the screen and storage
        // both end up empty.
        BookCacheHelper.getInstance(this).clear();
        historyBooks.clear();
        adapter.notifyDataSetChanged();
        contentWidget.showEmpty("没有数据", false);
    }

    private void deleteHistory(int position) {
        StoreBook book = historyBooks.get(position);
        // The cache entry is found by the bookid and servertag pair. The in-memory entry is then
        // removed by object rather than by index.
        BookCacheHelper.getInstance(this).deleteBook(book.getBookid(),
                book.getServertag());
        historyBooks.remove(book);
        adapter.notifyDataSetChanged();
        // The empty state appears only after the last entry is deleted. Otherwise the list remains
        // visible.
        if (historyBooks.size() == 0) {
            contentWidget.showEmpty("没有数据", false);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
            long id) {
        StoreBook book = historyBooks.get(position);
        Intent intent = new Intent(this, NewBookDetailActivity.class);
        // putExtra accepts StoreBook here, so it is Serializable or Parcelable. The detail screen
        // receives a copy under the key "store_book".
        intent.putExtra("store_book", book);
        this.startActivity(intent);
    }

    @Override
    public void onActionUp(APActionBar actionBar) {
        finish();
    }

    @Override
    public void onContentReload() {

    }

    @Override
    public void onClick(View v) {
        if (emptyView == v) {
            // With no history left, a toast is shown instead of the confirm dialog.
            if (historyBooks.size() > 0) {
                showClearConfirm();
            } else {
                APUtil.toast(this, "当前已经没有浏览历史了", Toast.LENGTH_SHORT);
            }
        }
    }

    @Override
    public void onAction(APActionBar actionBar, int action, View view) {

    }
}
