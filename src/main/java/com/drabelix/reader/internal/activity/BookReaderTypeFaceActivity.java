/*
 * Font chooser for a fixed list of typefaces, each with a display name, a key and a download URL
 * (the system font has no URL). Each row's button reads "use" for the system font or for a font
 * whose file exists at ReaderHelper.getFontPath. Otherwise it reads "downloading" if an unfinished
 * FontDownloadTask in the shared reader model has a tag equal to the key, and "download" if not.
 * Clicking a usable font stores its key in PreferenceStore and closes the screen; clicking any
 * other font submits a download task unless one is already running. The activity registers with
 * the reader model in onCreate and unregisters in onDestroy. Finished downloads reach
 * onTaskFinished, which passes them through messageHandler to refresh the list and show a toast on
 * failure.
 */
package com.drabelix.reader.internal.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.lanlemex.util.APUtil;
import com.lanlemex.util.ResourceUtil;
import com.lanlemex.widget.APActionBar;
import com.drabelix.reader.internal.PreferenceStore;
import com.drabelix.reader.internal.ReaderSession;
import com.drabelix.reader.internal.task.BookEventHub;
import com.drabelix.reader.internal.task.DownloadTask;
import com.drabelix.reader.internal.task.FontDownloadTask;
import com.drabelix.reader.internal.util.ReaderHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class BookReaderTypeFaceActivity extends BaseActivity implements APActionBar.OnActionBarListener, BookEventHub.BookEventListener {
    private APActionBar actionBar;
    private ListView listView;

    private FontAdapter fontAdapter;
    private List<FontItem> fonts;

    // 0: download succeeded, 1: download failed
    private Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (isFinishing()) {
                return;
            }
            switch (msg.what) {
                case 0:
                    fontAdapter.notifyDataSetChanged();
                    break;
                case 1:
                    fontAdapter.notifyDataSetChanged();
                    APUtil.toast(context, "下载失败", Toast.LENGTH_SHORT);
                    break;
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(ResourceUtil.getLayoutId(context,
                "activity_book_reader_type_face"));
        initActionBar();
        listView = (ListView) findViewById(ResourceUtil.getId(context, "list_view"));
        fonts = new ArrayList<FontItem>();
        // The system entry has a null URL. onFontClicked checks for the system key first, so it
        // never reaches startFontDownload.
        fonts.add(new FontItem(ReaderHelper.getFontDisplayName("type_face_system"), "type_face_system", null));
        fonts.add(new FontItem(ReaderHelper.getFontDisplayName("type_face_huakangshaonv"), "type_face_huakangshaonv", "https://res.example/download/font/dfpshaonvw5-gb.ttf"));
        fonts.add(new FontItem(ReaderHelper.getFontDisplayName("type_face_xingkai"), "type_face_xingkai", "https://res.example/download/font/xingkai.ttf"));
        fonts.add(new FontItem(ReaderHelper.getFontDisplayName("type_face_kaiti"), "type_face_kaiti", "https://res.example/download/font/kaiti.ttf"));
        fonts.add(new FontItem(ReaderHelper.getFontDisplayName("type_face_stkaiti"), "type_face_stkaiti", "https://res.example/download/font/stkaiti.ttf"));
        fonts.add(new FontItem(ReaderHelper.getFontDisplayName("type_face_hyxiyuanj"), "type_face_hyxiyuanj", "https://res.example/download/font/hyxiyuanj.ttf"));
        fonts.add(new FontItem(ReaderHelper.getFontDisplayName("type_face_tianshi"), "type_face_tianshi", "https://res.example/download/font/tianshi-sunold.ttf"));

        fontAdapter = new FontAdapter(fonts);
        listView.setAdapter(fontAdapter);
        // Row clicks are not used. Each row's button carries its own click listener, set in
        // getView.
        listView.setOnItemClickListener(null);
        // Registers for download events on the shared reader model; onDestroy removes this
        // listener again.
        ReaderSession.getInstance(context).getReaderModel().addListener(this);
    }

    private void initActionBar() {
        actionBar = (APActionBar) findViewById(ResourceUtil.getId(context, "action_bar"));
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle("字体");
        actionBar.setOnActionBarListener(this);
    }

    public class FontAdapter extends ArrayAdapter<FontItem> {
        LayoutInflater inflater;

        public FontAdapter(List<FontItem> objects) {
            super(context, 0, objects);
            inflater = LayoutInflater.from(context);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Rows are recycled, so the text and click listener are set again on every call to
            // match the current item.
            if (null == convertView) {
                convertView = inflater.inflate(ResourceUtil.getLayoutId(context, "item_list_book_reader_typeface"), parent, false);
            }
            final FontItem item = getItem(position);
            ((TextView) convertView.findViewById(ResourceUtil.getId(context, "text_view_name"))).setText(item.name);
            TextView useBtn = (TextView) convertView.findViewById(ResourceUtil.getId(context, "text_view_use"));
            // The installed check comes before the downloading check, so a font whose file already
            // exists shows "use" even if its task is still listed.
            if ("type_face_system".equals(item.key)) {
                useBtn.setText("使用");
            } else if (isFontInstalled(item.key)) {
                useBtn.setText("使用");
            } else if (isFontDownloading(item.key)) {
                useBtn.setText("下载中");
            } else {
                useBtn.setText("下载");
            }
            useBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onFontClicked(item);
                }
            });
            return convertView;
        }
    }

    public static class FontItem {
        public String name;

        public String key;

        public String url;

        public FontItem(String n, String k, String u) {
            name = n;
            key = k;
            url = u;
        }
    }

    private boolean isFontInstalled(String key) {
        String fontPath = ReaderHelper.getFontPath(context, key);
        File file = new File(fontPath);
        // Only a regular file at the font path counts as installed; a directory at that path does
        // not.
        return file.exists() && file.isFile();
    }

    private boolean isFontDownloading(String key) {
        // Every task of type "type_download_file" is cast to FontDownloadTask. A task counts only
        // while it is unfinished and its tag equals the given key.
        List<DownloadTask> tasks = ReaderSession.getInstance(context).getReaderModel().getTasksByType("type_download_file");
        if (tasks != null) {
            for (int i = 0; i < tasks.size(); i++) {
                FontDownloadTask task = (FontDownloadTask) tasks.get(i);
                if (!task.isFinished()) {
                    if (key != null && key.equals(task.tag)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    private void startFontDownload(String k, String u) {
        String fontPath = ReaderHelper.getFontPath(context, k);
        ReaderSession.getInstance(context).getReaderModel().submit(new FontDownloadTask(context, u, fontPath, k));
        // Refreshes right after submitting, so the row changes to "downloading" without waiting
        // for a task event.
        fontAdapter.notifyDataSetChanged();
    }

    private void onFontClicked(FontItem item) {
        if ("type_face_system".equals(item.key)) {
            PreferenceStore.setTypeFace(context, item.key);
            finish();
        } else if (isFontInstalled(item.key)) {
            PreferenceStore.setTypeFace(context, item.key);
            finish();
        } else {
            // Prevents a second download task for the same key while one is still unfinished.
            if (!isFontDownloading(item.key)) {
                startFontDownload(item.key, item.url);
            }
        }
    }

    @Override
    public void onActionUp(APActionBar bar) {
        finish();
    }

    @Override
    public void onAction(APActionBar bar, int actionType, View view) {
    }

    @Override
    public void onTaskFinished(DownloadTask task) {
        if (isFinishing()) {
            return;
        }
        // Only file-download tasks are handled. A status of 0 sends message 0 (refresh only), and
        // any other status sends message 1 (refresh plus a failure toast), each after 500 ms.
        if ("type_download_file".equals(task.getType())) {
            FontDownloadTask to = (FontDownloadTask) task;
            if (to.status == 0) {
                messageHandler.sendEmptyMessageDelayed(0, 500);
            } else {
                messageHandler.sendEmptyMessageDelayed(1, 500);
            }
        }
    }

    @Override
    public void onTaskUpdate(DownloadTask task, Object data) {
    }

    @Override
    public void onDestroy() {
        // Any exception from removing the listener is swallowed, so super.onDestroy always runs.
        try {
            ReaderSession.getInstance(context).getReaderModel().removeListener(this);
        } catch (Exception e) {

        }
        super.onDestroy();
    }
}
