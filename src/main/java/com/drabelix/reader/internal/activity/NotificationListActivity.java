/*
 * Shows a list of system notices fetched from the server in one request, with a ContentWidget
 * switching between loading, empty and content states around a PTRListView. Loading starts in
 * onCreate and again from the widget's reload callback, each time only when the network is
 * connected. The reply is parsed by hand with JSONObject: a ret of "1" with a data value saves its
 * timestamp through PreferenceStore and replaces the list contents, while every other outcome
 * shows the empty state, usually with a toast. The adapter wraps the notices field directly, so
 * changes appear only after notifyDataSetChanged.
 */
package com.drabelix.reader.internal.activity;

import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Toast;

import com.lanlemex.http.HttpHunter;
import com.lanlemex.util.APUtil;
import com.lanlemex.util.ResourceUtil;
import com.lanlemex.widget.APActionBar;
import com.lanlemex.widget.ContentWidget;
import com.lanlemex.widget.PTRListView;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.drabelix.reader.internal.PreferenceStore;
import com.drabelix.reader.internal.adapter.NoticeAdapter;
import com.drabelix.reader.internal.entity.Notice;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

public class NotificationListActivity extends BaseActivity
        implements AdapterView.OnItemClickListener, APActionBar.OnActionBarListener, ContentWidget.OnContentListener, PTRListView.OnRefreshListener {

    private APActionBar actionBar;
    private ContentWidget contentWidget;
    private PTRListView listView;

    private NoticeAdapter adapter;
    /**
     * Shared by reference with the adapter and refilled in place, never reassigned, so the adapter
     * keeps seeing the current contents.
     */
    private List<Notice> notices;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(ResourceUtil.getLayoutId(context, "activity_notification_layout"));
        initActionBar();
        contentWidget = (ContentWidget) findViewById(ResourceUtil.getId(this, "content_widget"));
        listView = (PTRListView) findViewById(ResourceUtil.getId(this, "list_view"));
        contentWidget.setOnContentListener(this);

        notices = new ArrayList<Notice>();
        adapter = new NoticeAdapter(this, notices);
        listView.setAdapter(adapter);

        if (APUtil.isNetConnected(this)) {
            contentWidget.showLoading();
            loadNotices(false);
        } else {
            contentWidget.showEmpty();
            APUtil.toast(this, getString(ResourceUtil.getStringId(this, "net_error")), Toast.LENGTH_SHORT);
        }
    }

    private void initActionBar() {
        actionBar = (APActionBar) findViewById(ResourceUtil.getId(context, "action_bar"));
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle("系统消息");
        actionBar.setOnActionBarListener(this);
    }

    /**
     * Starts a fresh AsyncTask on each call; the network post runs in the background and the JSON
     * is handled on the main thread.
     */
    private void loadNotices(final boolean ismore) {
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                return requestNotices(params);
            }

            @Override
            protected void onPostExecute(String result) {
                handleResponse(result);
            }

            protected String requestNotices(Void... params) {
                HashMap<String, String> map = new HashMap<String, String>();
                // Posts an empty parameter map.
                return HttpHunter.postMap(NotificationListActivity.this, "https://api.novelhub.example/message/list", map);
            }

            protected void handleResponse(String response) {
                // Stops when the activity is finishing, so a late reply does not touch the views
                // of a page being closed.
                if (NotificationListActivity.this == null
                        || isFinishing()) {
                    return;
                }

                String networkError = getString(ResourceUtil.getStringId(NotificationListActivity.this, "net_error"));
                if (!TextUtils.isEmpty(response)) {
                    try {
                        JSONObject object = new JSONObject(response);
                        // Only a ret of "1" counts as success here; any other value, or a missing
                        // ret, goes to the message branch below.
                        if (object.has("ret") && "1".equals(object.getString("ret"))) {
                            // getString yields the data value as text, so an empty value goes to
                            // the empty state, while a value that is not an object makes
                            // getJSONObject throw and ends in the catch block.
                            if (object.has("data") && !TextUtils.isEmpty(object.getString("data"))) {
                                JSONObject dataObject = object.getJSONObject("data");

                                // The timestamp is saved before the list is parsed, so it is
                                // stored even if parsing the list fails afterwards.
                                if (dataObject.has("timestamp")) {
                                    long timestamp = dataObject.getLong("timestamp");
                                    PreferenceStore.setNoticeTimestamp(NotificationListActivity.this, timestamp);
                                }

                                contentWidget.showContent();

                                // Clearing happens before the "list" check, so a success response
                                // without "list" shows an empty list.
                                notices.clear();

                                Gson gson = new Gson();
                                List<Notice> newNotices = new ArrayList<Notice>();
                                // The list is read as a JSON array string and parsed by Gson into
                                // Notice objects through a TypeToken, which keeps the generic
                                // element type; Gson returns null for a JSON null, hence the
                                // check.
                                if (dataObject.has("list")) {
                                    newNotices = gson.fromJson(dataObject.getString("list"), new TypeToken<ArrayList<Notice>>() {
                                    }.getType());

                                    if (newNotices != null) {
                                        notices.addAll(newNotices);
                                    }
                                }
                                adapter.notifyDataSetChanged();
                            } else {
                                contentWidget.showEmpty();
                            }
                        } else {
                            // The message comes from "msg" when it is present and non-empty,
                            // otherwise from the network error text.
                            String msg = networkError;
                            if (object.has("msg")) {
                                msg = object.getString("msg");
                                if (TextUtils.isEmpty(msg)) {
                                    msg = networkError;
                                }
                            }
                            APUtil.toast(NotificationListActivity.this,
                                    msg,
                                    Toast.LENGTH_SHORT);
                            contentWidget.showEmpty();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        APUtil.toast(NotificationListActivity.this, networkError, Toast.LENGTH_SHORT);
                        contentWidget.showEmpty();
                    }
                } else {
                    contentWidget.showEmpty();
                    APUtil.toast(NotificationListActivity.this, getString(ResourceUtil.getStringId(NotificationListActivity.this, "net_error")), Toast.LENGTH_SHORT);
                }
            }
        }.execute();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

    }

    /**
     * Called by the ContentWidget's reload action; it repeats the onCreate load with the same
     * connectivity check.
     */
    @Override
    public void onContentReload() {
        if (APUtil.isNetConnected(this)) {
            contentWidget.showLoading();
            loadNotices(false);
        } else {
            contentWidget.showEmpty();
            APUtil.toast(this, getString(ResourceUtil.getStringId(this, "net_error")), Toast.LENGTH_SHORT);
        }
    }

    @Override
    public void onPTRRefresh() {

    }

    @Override
    public void onPTRMore() {

    }

    /**
     * The up arrow, enabled in initActionBar, closes the screen.
     */
    @Override
    public void onActionUp(APActionBar source) {
        finish();
    }

    @Override
    public void onAction(APActionBar source, int which, View actionView) {

    }
}
