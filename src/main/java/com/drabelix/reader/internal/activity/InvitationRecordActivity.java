/*
 * Shows the user's invitation records page by page in a pull-to-refresh list, with a ContentWidget
 * around it for the loading, empty and content states. The first load, the widget's reload and
 * pull-to-refresh all call fetchInvitations, which requests page 1. Pulling for more calls
 * fetchMoreGives, which requests nextPageNum. Both parse the same response shape (ret, msg, and a
 * data object with list and nextPageNum). nextPageNum sets the next request and decides whether
 * the list offers more. Each network path checks connectivity first and shows the net_error toast
 * when offline.
 */
package com.drabelix.reader.internal.activity;

import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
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
import com.drabelix.reader.internal.adapter.InvitationRecordAdapter;
import com.drabelix.reader.internal.entity.InviteListInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

public class InvitationRecordActivity extends BaseActivity implements
        APActionBar.OnActionBarListener, ContentWidget.OnContentListener, PTRListView.OnRefreshListener {
    private APActionBar actionBar;
    private ContentWidget contentWidget;
    private PTRListView listView;
    private InvitationRecordAdapter adapter;
    private List<InviteListInfo> records;
    /**
     * Holds the page number from the latest response that carried nextPageNum; fetchMoreGives
     * sends it as pageNum.
     */
    private int nextPageNum;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(ResourceUtil.getLayoutId(context, "activity_invitation_record_layout"));
        initViews();
        loadData();
    }

    private void initViews() {
        initActionBar();
        contentWidget = (ContentWidget) findViewById(ResourceUtil.getId(context,
                "content_widget"));
        listView = (PTRListView) findViewById(ResourceUtil.getId(context,
                "list_view"));
        contentWidget.setOnContentListener(this);
        // The adapter keeps this same list instance, so the fetches change records in place and
        // call notifyDataSetChanged instead of building a new adapter.
        records = new ArrayList<InviteListInfo>();
        adapter = new InvitationRecordAdapter(context, records);
        listView.setAdapter(adapter);
        listView.setOnRefreshListener(this);
        listView.setEnableRefresh(true);
    }

    private void initActionBar() {
        actionBar = (APActionBar) findViewById(ResourceUtil.getId(context,
                "action_bar"));
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle("邀请记录");
        actionBar.setOnActionBarListener(this);
    }

    private void loadData() {
        // When offline the widget goes straight to its empty state with a toast instead of
        // loading; onContentReload can retry later.
        if (APUtil.isNetConnected(context)) {
            contentWidget.showLoading();
            fetchInvitations();
        } else {
            contentWidget.showEmpty();
            APUtil.toast(context,
                    getString(ResourceUtil
                            .getStringId(context, "net_error")),
                    Toast.LENGTH_SHORT);
        }
    }

    @Override
    public void onActionUp(APActionBar actionBar) {
        finish();
    }

    @Override
    public void onAction(APActionBar actionBar, int tag, View view) {

    }

    private void fetchInvitations() {
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                return requestInvitations(params);
            }

            @Override
            protected void onPostExecute(String result) {
                onInvitationsLoaded(result);
            }

            protected String requestInvitations(Void... params) {
                HashMap<String, String> parmMap = new HashMap<String, String>();
                parmMap.put("uid", PreferenceStore.getUid2(context));
                // Always requests page 1, because this fetch rebuilds the list from the start,
                // which both refresh and reload need.
                parmMap.put("pageNum", "1");
                return HttpHunter.postMap(context, "https://api.reader.example/invite/pageList", parmMap);

            }

            protected void onInvitationsLoaded(String data) {
                // The response can arrive after the activity has begun finishing; in that case the
                // views are left alone.
                if (isFinishing()) {
                    return;
                }
                // Stops the refresh indicator before parsing, so it ends on every outcome.
                listView.notifyRefreshComplete();
                // Default error text, replaced below by the server's msg when one is sent.
                String errorInfo = getString(ResourceUtil.getStringId(context,
                        "net_error"));
                if (!TextUtils.isEmpty(data)) {
                    try {
                        JSONObject dataJson = new JSONObject(data);
                        if (dataJson.has("ret")
                                && "1".equals(dataJson.getString("ret"))) {
                            // data must be present and non-empty; if it is not a JSON object,
                            // getJSONObject throws and the catch below shows the network error.
                            if (dataJson.has("data")
                                    && !TextUtils.isEmpty(dataJson
                                    .getString("data"))) {
                                JSONObject dJson = dataJson.getJSONObject("data");
                                contentWidget.showContent();
                                // Clearing before adding makes a refresh replace the old rows
                                // instead of appending to them.
                                records.clear();
                                List<InviteListInfo> infos = new ArrayList<InviteListInfo>();
                                if (dJson.has("list")) {
                                    // Gson maps the list string to InviteListInfo objects; a null
                                    // result, as for a JSON null, adds nothing.
                                    infos = new Gson()
                                            .fromJson(
                                                    dJson.getString("list"),
                                                    new TypeToken<ArrayList<InviteListInfo>>() {
                                                    }.getType());
                                    if (infos != null) {
                                        records.addAll(infos);
                                    }
                                    adapter.notifyDataSetChanged();
                                }
                                if (dJson.has("nextPageNum")) {
                                    nextPageNum = dJson.getInt("nextPageNum");
                                    // A value above 1 means another page exists. For example,
                                    // nextPageNum 2 enables load-more and the next onPTRMore asks
                                    // for page 2, while 0 or 1 turns it off. Without the field,
                                    // the previous hasMore setting stays.
                                    if (nextPageNum > 1) {
                                        listView.setHasMore(true);
                                    } else {
                                        listView.setHasMore(false);
                                    }
                                }
                                // A successful response with no rows still ends in the empty state
                                // with the no-data message.
                                if (adapter.getCount() <= 0) {
                                    contentWidget.showEmpty("暂无数据", false);
                                }
                            } else if (adapter.getCount() <= 0) {
                                contentWidget.showEmpty("暂无数据", false);
                            }
                        } else {
                            // If ret is not "1", the server's msg is preferred over the generic
                            // network error.
                            if (dataJson.has("msg")
                                    && !TextUtils.isEmpty(dataJson
                                    .getString("msg"))) {
                                errorInfo = dataJson.getString("msg");
                            }
                            APUtil.toast(context, errorInfo, Toast.LENGTH_SHORT);
                            // Rows from an earlier load stay on screen; the empty state appears
                            // only when the list has nothing.
                            if (adapter.getCount() <= 0) {
                                contentWidget.showEmpty();
                            }
                        }
                    } catch (Exception e) {
                        // Any parse failure is reported like a network error, and existing rows
                        // stay visible.
                        e.printStackTrace();
                        APUtil.toast(context, errorInfo, Toast.LENGTH_SHORT);
                        if (adapter.getCount() <= 0) {
                            contentWidget.showEmpty();
                        }
                    }

                } else {
                    // With no response body, rows already listed are kept and only an empty list
                    // switches to the empty state.
                    if (adapter.getCount() <= 0) {
                        contentWidget.showEmpty();
                    }
                    APUtil.toast(
                            context,
                            getString(ResourceUtil.getStringId(context,
                                    "net_error")), Toast.LENGTH_SHORT);
                }
            }
        }.execute();
    }

    /**
     * Appends one more page to records; it never clears the list or changes the ContentWidget
     * state.
     */
    private void fetchMoreGives() {
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                return requestGives(params);
            }

            @Override
            protected void onPostExecute(String result) {
                onGivesLoaded(result);
            }

            protected String requestGives(Void... params) {
                HashMap<String, String> parmMap = new HashMap<String, String>();
                parmMap.put("uid", PreferenceStore.getUid2(context));
                // Sends the value the last response reported; after a first page that reported
                // nextPageNum 2, this asks for page 2.
                parmMap.put("pageNum", String.valueOf(nextPageNum));
                return HttpHunter.postMap(context, "https://api.reader.example/invite/pageList", parmMap);

            }

            protected void onGivesLoaded(String data) {
                if (isFinishing()) {
                    return;
                }
                // Stops the load-more indicator before parsing, so it ends on every outcome.
                listView.notifyMoreComplete();
                String errorInfo = getString(ResourceUtil.getStringId(context,
                        "net_error"));
                if (!TextUtils.isEmpty(data)) {
                    try {
                        JSONObject dataJson = new JSONObject(data);
                        if (dataJson.has("ret")
                                && "1".equals(dataJson.getString("ret"))) {
                            if (dataJson.has("data")
                                    && !TextUtils.isEmpty(dataJson
                                    .getString("data"))) {
                                JSONObject dJson = dataJson.getJSONObject("data");
                                if (dJson.has("list")) {
                                    List<InviteListInfo> pageRecords = new Gson()
                                            .fromJson(
                                                    dJson.getString("list"),
                                                    new TypeToken<ArrayList<InviteListInfo>>() {
                                                    }.getType());
                                    // Only a non-empty page is appended, but the adapter is told
                                    // to refresh either way.
                                    if (pageRecords.size() > 0) {
                                        records.addAll(pageRecords);
                                    }
                                    adapter.notifyDataSetChanged();
                                }
                                if (dJson.has("nextPageNum")) {
                                    // Same hasMore rule as the first load, so a page reporting 1
                                    // or less hides load-more.
                                    nextPageNum = dJson.getInt("nextPageNum");
                                    if (nextPageNum > 1) {
                                        listView.setHasMore(true);
                                    } else {
                                        listView.setHasMore(false);
                                    }
                                }
                            }
                        } else {
                            if (dataJson.has("msg")
                                    && !TextUtils.isEmpty(dataJson
                                    .getString("msg"))) {
                                errorInfo = dataJson.getString("msg");
                            }
                            APUtil.toast(context, errorInfo, Toast.LENGTH_SHORT);
                        }
                    } catch (Exception e) {
                        // Unlike the first load, a failed parse here is only logged, with no
                        // toast, and the list stays as it was.
                        e.printStackTrace();
                    }

                } else {
                    APUtil.toast(
                            context,
                            getString(ResourceUtil.getStringId(context,
                                    "net_error")), Toast.LENGTH_SHORT);
                }
            }
        }.execute();
    }

    @Override
    public void onContentReload() {
        // Does the same as loadData: shows loading and fetches page 1 again, or shows empty and a
        // toast when offline.
        if (APUtil.isNetConnected(context)) {
            contentWidget.showLoading();
            fetchInvitations();
        } else {
            contentWidget.showEmpty();
            APUtil.toast(context,
                    getString(ResourceUtil
                            .getStringId(context, "net_error")),
                    Toast.LENGTH_SHORT);
        }
    }

    @Override
    public void onPTRRefresh() {
        // The pull gesture shows its own indicator, so no loading state is set; when offline the
        // refresh is ended at once so the indicator does not stay up.
        if (APUtil.isNetConnected(context)) {
            fetchInvitations();
        } else {
            listView.notifyRefreshComplete();
            APUtil.toast(context,
                    getString(ResourceUtil
                            .getStringId(context, "net_error")),
                    Toast.LENGTH_SHORT);
        }
    }

    @Override
    public void onPTRMore() {
        // When offline the load-more indicator is ended at once and no request is made, so
        // nextPageNum is unchanged for the next try.
        if (APUtil.isNetConnected(context)) {
            fetchMoreGives();
        } else {
            listView.notifyMoreComplete();
            APUtil.toast(context,
                    getString(ResourceUtil
                            .getStringId(context, "net_error")),
                    Toast.LENGTH_SHORT);
        }
    }
}
