/*
 * Lists the audio books the current user has browsed. The list comes from history stored in
 * PreferenceStore, filtered by uid, with "-1" used when nobody is signed in. Tapping a row opens
 * AudioBookDetailActivity with the book as a JSON extra; each row also has a swipe-out delete
 * item, and a clear button removes every record for this uid. Both removals go through a
 * confirmation dialog and update the store first, then the in-memory histories list that the
 * adapter shares, then the empty view.
 */
package com.drabelix.reader.internal.activity;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.lanlemex.util.APUtil;
import com.lanlemex.util.ResourceUtil;
import com.lanlemex.widget.APActionBar;
import com.lanlemex.widget.APPromptDialog;
import com.lanlemex.widget.ContentWidget;
import com.lanlemex.widget.OnDialogClickListener;
import com.google.gson.Gson;
import com.drabelix.reader.internal.PreferenceStore;
import com.drabelix.reader.internal.adapter.AudioUserHistoryAdapter;
import com.drabelix.reader.internal.entity.AudioBookUserHistory;
import com.drabelix.reader.internal.widget.swipemenu.SwipeMenu;
import com.drabelix.reader.internal.widget.swipemenu.SwipeMenuCreator;
import com.drabelix.reader.internal.widget.swipemenu.SwipeMenuItem;
import com.drabelix.reader.internal.widget.swipemenu.SwipeMenuListView;

import java.util.ArrayList;
import java.util.List;

public class AudioBookHistoryActivity extends BaseActivity implements View.OnClickListener,
        AdapterView.OnItemClickListener, APActionBar.OnActionBarListener, ContentWidget.OnContentListener {

    private APActionBar actionBar;
    private ContentWidget contentWidget;
    private SwipeMenuListView listView;
    private AudioUserHistoryAdapter adapter;
    /**
     * The same list instance is handed to the adapter and never reassigned, so changes made here
     * show up after notifyDataSetChanged.
     */
    private List<AudioBookUserHistory> histories;
    /**
     * Holds whichever prompt dialog was shown last; the clear and delete dialogs share this field.
     */
    private APPromptDialog clearDialog;
    private RelativeLayout emptiedClickView; //清空按钮
    /**
     * Either the signed-in user's id or "-1", fixed in onCreate and used both to filter and to
     * remove stored records.
     */
    private String uid;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(ResourceUtil.getLayoutId(context, "activity_book_history"));
        initActionBar();
        if (PreferenceStore.isLoggedIn(context)) {
            uid = PreferenceStore.getUid2(context);
        } else {
            uid = "-1";
        }
        contentWidget = (ContentWidget) findViewById(ResourceUtil.getId(context, "content_widget"));
        listView = (SwipeMenuListView) findViewById(ResourceUtil.getId(context, "list_view"));
        emptiedClickView = (RelativeLayout) findViewById(ResourceUtil.getId(context, "click_emptied"));

        contentWidget.setOnContentListener(this);

        histories = new ArrayList<>();
        adapter = new AudioUserHistoryAdapter(this, histories);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
        // set creator
        SwipeMenuCreator creator = new SwipeMenuCreator() {

            // Builds the same single red delete item, 90dp wide, for every row view type, so menu
            // index 0 is always delete.
            @Override
            public void create(SwipeMenu menu, int viewType) {
                // 创建删除菜单
                SwipeMenuItem deleteItem = new SwipeMenuItem(context);
                deleteItem.setBackground(new ColorDrawable(Color.rgb(0xff, 0, 0)));
                deleteItem.setWidth(APUtil.dp2px(context, 90));
                deleteItem.setTitle("删除");
                deleteItem.setTitleSize(18);
                deleteItem.setTitleColor(Color.WHITE);
                menu.addMenuItem(deleteItem);
            }
        };


        listView.setOnMenuItemClickListener(new SwipeMenuListView.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(final int position, SwipeMenu menu, int index) {
                // Only index 0, the delete item, is handled; the bounds check skips a position
                // that is past the end of the current list.
                switch (index) {
                    case 0:
                        if (position < histories.size()) {
                            showDeleteDialog(position);
                        }
                        break;
                }
                return false;
            }
        });
        listView.setMenuCreator(creator);
        // Keeps only records whose uid matches, e.g. while signed out, records stored under "7"
        // and "-1" leave just the "-1" ones in histories.
        List<AudioBookUserHistory> historyAll = PreferenceStore.getAudioHistory(context);
        for (int i = 0; i < historyAll.size(); i++) {
            //筛选当前登录用户的历史记录
            if (uid.equals(historyAll.get(i).getUid())) {
                histories.add(historyAll.get(i));
            }
        }
        // With no matching records the empty view is shown instead of the list.
        if (histories.size() > 0) {
            contentWidget.showContent();
            adapter.notifyDataSetChanged();
        } else {
            contentWidget.showEmpty("没有数据", false);
        }
        emptiedClickView.setOnClickListener(this);
    }

    private void initActionBar() {
        actionBar = (APActionBar) findViewById(ResourceUtil.getId(context, "action_bar"));
        actionBar.setNewBackground(getResources().getColor(ResourceUtil.getColorId(context, "actionbar_blue")));
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle("浏览历史");
        actionBar.setOnActionBarListener(this);
    }

    /**
     * 显示清空提示框
     */
    public void showClearDialog() {
        // The left button confirms and the right button cancels; the dialog is dismissed before
        // the history is cleared.
        clearDialog = APPromptDialog.Builder.from(this)
                .setMsg("确定要清空浏览历史吗?")
                .setLeftButton("确定", new OnDialogClickListener() {
                    @Override
                    public void onDialogClick(Dialog dialog) {
                        if (dialog != null) {
                            dialog.dismiss();
                        }
                        clearHistories();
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
        clearDialog.show();
    }

    /**
     * 显示删除提示框
     *
     * @param position 要删除的书籍所在的索引
     */
    public void showDeleteDialog(final int position) {
        // position is captured when the dialog opens and used only if the user confirms.
        clearDialog = APPromptDialog.Builder.from(this)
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
                })
                .create();
        clearDialog.show();
    }

    /**
     * 清空浏览历史
     */
    private void clearHistories() {
        // The stored records go first, so they stay removed when the page is opened again; then
        // the shared list is emptied and the empty view shown.
        PreferenceStore.removeAudioHistoryByUid(context, uid);
        histories.clear();
        adapter.notifyDataSetChanged();
        contentWidget.showEmpty("没有数据", false);
    }

    /**
     * 清除单个历史记录
     *
     * @param position 要删除的书籍所在的索引
     */
    private void deleteHistory(int position) {
        // The entry is read by index and then removed by object; the stored record is matched by
        // uid and the book's audio id.
        AudioBookUserHistory audioBookUserHistory = histories.get(position);
        PreferenceStore.removeAudioHistory(context, uid, audioBookUserHistory.getAudioBookInfo().getAudioId());
        histories.remove(audioBookUserHistory);
        adapter.notifyDataSetChanged();
        // Removing the last row switches to the empty view; otherwise the list stays visible.
        if (histories.size() == 0) {
            contentWidget.showEmpty("没有数据", false);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // position indexes histories directly, which works because the adapter is built on this
        // same list.
        AudioBookUserHistory audioBookUserHistory = histories.get(position);
        Intent intent = new Intent(context, AudioBookDetailActivity.class);
        intent.putExtra("json", (new Gson()).toJson(audioBookUserHistory.getAudioBookInfo()).toString());
        startActivity(intent);
    }

    @Override
    public void onActionUp(APActionBar actionBar) {
        // The action bar's up arrow simply closes the page.
        finish();
    }

    @Override
    public void onAction(APActionBar actionBar, int key, View view) {
    }


    @Override
    public void onContentReload() {
    }

    @Override
    public void onClick(View view) {
        if (emptiedClickView == view) {
            // The clear dialog appears only when something is listed; an empty list gets a toast
            // instead.
            if (histories.size() > 0) {
                showClearDialog();
            } else {
                APUtil.toast(this, "当前已经没有浏览历史了", Toast.LENGTH_SHORT);
            }
        }
    }
}
