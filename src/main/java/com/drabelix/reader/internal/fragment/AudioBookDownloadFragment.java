/*
 * Lists the audiobooks the user has downloaded chapters for, read from an ACache-backed history
 * store when the fragment is shown or resumed. Each row can be swiped to reveal a single red
 * delete button. Confirming the delete removes every cached chapter file of that book, drops the
 * history entry from the store and updates the list in place. Tapping a row opens the book's
 * detail screen with its stored info as JSON. downloadHistories is the same list object the
 * adapter holds, so changing it and calling notifyDataSetChanged is what updates the screen.
 */
package com.drabelix.reader.internal.fragment;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.lanlemex.util.APUtil;
import com.lanlemex.util.ResourceUtil;
import com.lanlemex.widget.APPromptDialog;
import com.lanlemex.widget.ContentWidget;
import com.lanlemex.widget.OnDialogClickListener;
import com.google.gson.Gson;
import com.drabelix.reader.internal.activity.AudioBookDetailActivity;
import com.drabelix.reader.internal.adapter.AudioDownloadAdapter;
import com.drabelix.reader.internal.cache.ACache;
import com.drabelix.reader.internal.entity.AudioBookCatalog;
import com.drabelix.reader.internal.entity.AudioBookDownloadHistory;
import com.drabelix.reader.internal.util.AudioBookHistoryStore;
import com.drabelix.reader.internal.util.FileUtil2;
import com.drabelix.reader.internal.util.Md5Util;
import com.drabelix.reader.internal.widget.swipemenu.SwipeMenu;
import com.drabelix.reader.internal.widget.swipemenu.SwipeMenuCreator;
import com.drabelix.reader.internal.widget.swipemenu.SwipeMenuItem;
import com.drabelix.reader.internal.widget.swipemenu.SwipeMenuListView;

import java.util.ArrayList;
import java.util.List;

public class AudioBookDownloadFragment extends LazyFragment implements AdapterView.OnItemClickListener {
    /**
     * Opened once in initViews and reused for every load and delete.
     */
    private ACache database;
    private ContentWidget contentWidget;
    private SwipeMenuListView listView;
    private AudioDownloadAdapter adapter;
    /**
     * Shared with the adapter by reference; only cleared and refilled, never reassigned after
     * initViews.
     */
    private List<AudioBookDownloadHistory> downloadHistories;
    private APPromptDialog promptDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(ResourceUtil.getLayoutId(getActivity(), "audio_book_fragment_list_layout"), container ,false);
        initViews(root);
        return root;
    }

    public void initViews(View root) {
        database = ACache.get(getActivity());
        contentWidget = (ContentWidget) root.findViewById(ResourceUtil.getId(getActivity(), "content_widget"));
        listView = (SwipeMenuListView) root.findViewById(ResourceUtil.getId(getActivity(), "list_view"));
        downloadHistories = new ArrayList<>();
        adapter = new AudioDownloadAdapter(getActivity(), downloadHistories);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);

        // Each row gets exactly one menu item, which is why index 0 is the only case handled in
        // the click listener.
        SwipeMenuCreator creator = new SwipeMenuCreator() {
            @Override
            public void create(SwipeMenu menu, int itemViewType) {
                SwipeMenuItem deleteItem = new SwipeMenuItem(getActivity());
                deleteItem.setBackground(new ColorDrawable(Color.rgb(0xFF, 0x00, 0x00)));
                // 90 dp converted to pixels for the current screen density.
                deleteItem.setWidth(APUtil.dp2px(getActivity(), 90));
                deleteItem.setTitle("删除");
                deleteItem.setTitleSize(18);
                deleteItem.setTitleColor(Color.WHITE);
                menu.addMenuItem(deleteItem);
            }
        };

        listView.setOnMenuItemClickListener(new SwipeMenuListView.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(int position, SwipeMenu menu, int index) {
                switch (index) {
                    case 0:
                        // Skips positions past the end of the list; for example, with 3 entries
                        // left only positions 0 to 2 open the dialog.
                        if(position<downloadHistories.size()){
                            confirmDelete(position);
                        }
                        break;
                }
                return false;
            }
        });

        listView.setMenuCreator(creator);
    }


    @Override
    protected void onShown() {
        contentWidget.showLoading();
        // The loaded list is copied into downloadHistories rather than assigned, so the adapter's
        // reference stays valid.
        List<AudioBookDownloadHistory> list = AudioBookHistoryStore.loadHistory(database);
        downloadHistories.clear();
        downloadHistories.addAll(list);
        if (downloadHistories.size() > 0) {
            contentWidget.showContent();
            adapter.setHistories(downloadHistories);
        } else {
            contentWidget.showEmpty("暂无数据", false);
        }
    }

    @Override
    public void onResume(boolean hiddenChanged) {
        // Repeats the onShown reload, but only when hiddenChanged is false.
        if(!hiddenChanged){
            contentWidget.showLoading();
            List<AudioBookDownloadHistory> list = AudioBookHistoryStore.loadHistory(database);
            downloadHistories.clear();
            downloadHistories.addAll(list);
            if (downloadHistories.size() > 0) {
                contentWidget.showContent();
                adapter.setHistories(downloadHistories);
            } else {
                contentWidget.showEmpty("暂无数据", false);
            }
        }
    }

    /**
     * The position captured here is the row that deleteHistory removes once the user confirms.
     */
    public void confirmDelete(final int position) {
        promptDialog = APPromptDialog.Builder.from(getActivity())
                .setMsg("确定要删除该下载记录吗?")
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
        promptDialog.show();

    }

    /**
     * Removes the book's cached chapter files first, then its store entry, then the in-memory row.
     */
    private void deleteHistory(int position) {
        AudioBookDownloadHistory history = downloadHistories.get(position);
        List<AudioBookCatalog> catalogs = history.getDownloadList();
        for (AudioBookCatalog catalog : catalogs) {
            // Each chapter's cache file is named from the MD5 of the audio id + chapter id with
            // ".a" appended, and deletion relies on that naming to find the files.
            String encode = Md5Util.md5(history.getAudioBookInfo().getAudioId() + catalog.getId());
            String path = encode + ".a";
            FileUtil2.deleteCache(getActivity(), path);
        }
        AudioBookHistoryStore.removeHistory(database, history);
        // Removing the object, not the index, drops the same entry that was deleted from the
        // store.
        downloadHistories.remove(history);
        adapter.notifyDataSetChanged();

        // Shows the empty state when the last entry was removed; otherwise the list stays as is.
        if (downloadHistories.size() == 0) {
            contentWidget.showEmpty("暂无数据", false);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        AudioBookDownloadHistory history = downloadHistories.get(position);
        Intent intent = new Intent(getActivity(), AudioBookDetailActivity.class);
        // Only the book info is passed on, not the list of downloaded chapters.
        intent.putExtra("json",new Gson().toJson(history.getAudioBookInfo()).toString());
        startActivity(intent);
    }
}
