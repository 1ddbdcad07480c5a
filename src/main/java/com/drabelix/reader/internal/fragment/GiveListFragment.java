/*
 * Shows a paged list of GiveListItem records for the stored uid, fetched by posting uid and
 * pageNum to one endpoint from plain AsyncTasks. Each reply is read with org.json for the ret, msg
 * and data envelope and with Gson for the list inside data. A ret of "1" counts as success. The
 * nextPageNum from the reply is kept: a first-page load replaces the list, a next-page load
 * appends, and a value above 1 turns load-more on.
 */
package com.drabelix.reader.internal.fragment;

import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.lanlemex.http.HttpHunter;
import com.lanlemex.util.APUtil;
import com.lanlemex.util.ResourceUtil;
import com.lanlemex.widget.ContentWidget;
import com.lanlemex.widget.PTRListView;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.drabelix.reader.internal.PreferenceStore;
import com.drabelix.reader.internal.adapter.WalletListAdapter;
import com.drabelix.reader.internal.entity.GiveListItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

/**
 * Built on LazyFragment, which supplies the loadOnFirstShow hook; its own content and
 * pull-to-refresh listeners start each later load.
 */
public class GiveListFragment extends LazyFragment implements ContentWidget.OnContentListener, PTRListView.OnRefreshListener {

    private ContentWidget contentWidget;
    private PTRListView listView;

    private WalletListAdapter adapter;
    private List<GiveListItem> items;
    /**
     * Page number taken from the last successful reply and posted by loadNextPage; it is 0 until a
     * reply carries nextPageNum, and a value of 1 or less turns load-more off.
     */
    private int nextPageNum;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        int layoutId = ResourceUtil.getLayoutId(getActivity(), "fragment_list_layout");

        View view = inflater.inflate(layoutId, container, false);

        initViews(view);

        return view;
    }

    /**
     * The adapter is given the items list itself, so clearing or adding to items followed by
     * notifyDataSetChanged updates the screen.
     */
    private void initViews(View rootView) {
        contentWidget = (ContentWidget) rootView.findViewById(ResourceUtil.getId(getActivity(), "content_widget"));
        listView = (PTRListView) rootView.findViewById(ResourceUtil.getId(getActivity(), "list_view"));

        contentWidget.setOnContentListener(this);

        items = new ArrayList<GiveListItem>();
        adapter = new WalletListAdapter(getActivity(), items);

        listView.setAdapter(adapter);
        listView.setOnRefreshListener(this);
        listView.setEnableRefresh(true);
    }

    @Override
    protected void loadOnFirstShow() {
        if (APUtil.isNetConnected(getActivity())) {
            contentWidget.showLoading();
            loadFirstPage();
        } else {
            contentWidget.showEmpty();
            APUtil.toast(getActivity(), getString(ResourceUtil.getStringId(getActivity(), "net_error")), Toast.LENGTH_SHORT);
        }
    }

    /**
     * Posts pageNum "1" on a background thread; onPostExecute then runs on the UI thread to parse
     * the reply and update the list.
     */
    private void loadFirstPage() {

        new AsyncTask<Void, Void, String>() {

            @Override
            protected String doInBackground(Void... params) {
                HashMap<String, String> dataMap = new HashMap<String, String>();
                dataMap.put("uid", PreferenceStore.getUid2(getActivity()));
                dataMap.put("pageNum", "1");
                String url = "https://api.reader.example/give/pageList";
                String responseJson = HttpHunter.postMap(getActivity(), url, dataMap);
                return responseJson;
            }

            @Override
            protected void onPostExecute(String result) {
                // Returns early if the activity has gone, since the toasts and resource lookups
                // below need it.
                if (getActivity() == null || getActivity().isFinishing()) {
                    return;
                }

                // Ends the pull-to-refresh indicator before parsing, so it stops whatever the
                // outcome.
                listView.notifyRefreshComplete();

                String defaultMsg = getString(ResourceUtil.getStringId(getActivity(), "net_error"));
                if (!TextUtils.isEmpty(result)) {
                    try {
                        JSONObject json = new JSONObject(result);
                        boolean requestOk = false;
                        // Success needs a "ret" key whose value reads as "1"; everything else goes
                        // to the failure branch.
                        if (json.has("ret") && "1".equals(json.getString("ret"))) {
                            requestOk = true;
                        }
                        if (requestOk) {
                            // 成功
                            if (json.has("data") && !TextUtils.isEmpty(json.getString("data"))) {
                                JSONObject data = json.getJSONObject("data");

                                contentWidget.showContent();

                                // Page one replaces the list. It is cleared before parsing.
                                items.clear();
                                List<GiveListItem> serverList = new ArrayList<GiveListItem>();
                                if (data.has("list")) {
                                    String listJson = data.getString("list");
                                    Gson gson = new Gson();
                                    // Gson parses the "list" string into items; a null result adds
                                    // nothing.
                                    serverList = gson.fromJson(listJson, new TypeToken<ArrayList<GiveListItem>>(){}.getType());
                                    if (serverList != null) {
                                        items.addAll(serverList);
                                    }
                                }
                                adapter.notifyDataSetChanged();

                                // For example, nextPageNum 2 turns load-more on and the next page
                                // posts "2", while 0 or 1 turns it off. If the key is absent, both
                                // the field and the flag keep their previous values.
                                if (data.has("nextPageNum")) {
                                    nextPageNum = data.getInt("nextPageNum");
                                    if (nextPageNum > 1) {
                                        listView.setHasMore(true);
                                    } else {
                                        listView.setHasMore(false);
                                    }
                                }
                            } else if (adapter.getCount() <= 0) {
                                contentWidget.showEmpty();
                            }
                        } else {

                            // 失败

                            String msg = defaultMsg;
                            // A non-empty server "msg" replaces the network-error text in the
                            // toast.
                            if (json.has("msg")) {
                                String s = json.getString("msg");
                                if (!TextUtils.isEmpty(s)) {
                                    msg = s;
                                }
                            }
                            APUtil.toast(getActivity(), msg, Toast.LENGTH_SHORT);
                            if (adapter.getCount() <= 0) {
                                contentWidget.showEmpty();
                            }
                        }
                    } catch (Exception e) {
                        // A malformed reply shows the network error, and the empty view when
                        // nothing is listed.
                        e.printStackTrace();
                        APUtil.toast(getActivity(), defaultMsg, Toast.LENGTH_SHORT);
                        if (adapter.getCount() <= 0) {
                            contentWidget.showEmpty();
                        }
                    }
                } else {
                    if (adapter.getCount() <= 0) {
                        contentWidget.showEmpty();
                    }
                    APUtil.toast(getActivity(), getString(ResourceUtil.getStringId(getActivity(), "net_error")), Toast.LENGTH_SHORT);
                }
            }
        }.execute();
    }

    /**
     * Posts the saved nextPageNum and appends whatever comes back, keeping the rows already
     * loaded.
     */
    private void loadNextPage() {
        new AsyncTask<Void, Void, String>() {

            @Override
            protected String doInBackground(Void... params) {
                HashMap<String, String> dataMap = new HashMap<String, String>();
                dataMap.put("uid", PreferenceStore.getUid2(getActivity()));
                dataMap.put("pageNum", "" + nextPageNum);
                String url = "https://api.reader.example/give/pageList";
                String responseJson = HttpHunter.postMap(getActivity(), url, dataMap);
                return responseJson;
            }

            @Override
            protected void onPostExecute(String result) {
                if (getActivity() == null || getActivity().isFinishing()) {
                    return;
                }

                // Ends the load-more indicator first, so it stops on every outcome.
                listView.notifyMoreComplete();

                String defaultMsg = getString(ResourceUtil.getStringId(getActivity(), "net_error"));
                if (!TextUtils.isEmpty(result)) {
                    try {
                        JSONObject json = new JSONObject(result);
                        boolean requestOk = false;
                        if (json.has("ret") && "1".equals(json.getString("ret"))) {
                            requestOk = true;
                        }
                        if (requestOk) {
                            // 成功
                            if (json.has("data") && !TextUtils.isEmpty(json.getString("data"))) {
                                JSONObject data = json.getJSONObject("data");

                                List<GiveListItem> serverList = new ArrayList<GiveListItem>();
                                if (data.has("list")) {
                                    String listJson = data.getString("list");
                                    Gson gson = new Gson();
                                    serverList = gson.fromJson(listJson, new TypeToken<ArrayList<GiveListItem>>(){}.getType());
                                    // Only a non-empty page is appended, and the adapter is
                                    // notified only when the reply had a "list" key.
                                    if (serverList != null && serverList.size() > 0) {
                                        items.addAll(serverList);
                                    }
                                    adapter.notifyDataSetChanged();
                                }

                                // Same paging rule as page one: more pages only while nextPageNum
                                // is above 1.
                                if (data.has("nextPageNum")) {
                                    nextPageNum = data.getInt("nextPageNum");
                                    if (nextPageNum > 1) {
                                        listView.setHasMore(true);
                                    } else {
                                        listView.setHasMore(false);
                                    }
                                }
                            }
                        } else {

                            // 失败

                            String msg = defaultMsg;
                            if (json.has("msg")) {
                                String s = json.getString("msg");
                                if (!TextUtils.isEmpty(s)) {
                                    msg = s;
                                }
                            }
                            APUtil.toast(getActivity(), msg, Toast.LENGTH_SHORT);
                        }
                    } catch (Exception e) {
                        // A reply that fails to parse is only logged here: no toast appears and
                        // the list and paging state stay as they were.
                        e.printStackTrace();
                    }
                } else {
                    APUtil.toast(getActivity(), getString(ResourceUtil.getStringId(getActivity(), "net_error")), Toast.LENGTH_SHORT);
                }
            }
        }.execute();
    }

    @Override
    public void onContentReload() {
        if (APUtil.isNetConnected(getActivity())) {
            contentWidget.showLoading();
            loadFirstPage();
        } else {
            contentWidget.showEmpty();
            APUtil.toast(getActivity(), getString(ResourceUtil.getStringId(getActivity(), "net_error")), Toast.LENGTH_SHORT);
        }
    }

    @Override
    public void onPTRRefresh() {
        if (APUtil.isNetConnected(getActivity())) {
            loadFirstPage();
        } else {
            listView.notifyRefreshComplete();
            APUtil.toast(getActivity(), getString(ResourceUtil.getStringId(getActivity(), "net_error")), Toast.LENGTH_SHORT);
        }
    }

    @Override
    public void onPTRMore() {
        if (APUtil.isNetConnected(getActivity())) {
            loadNextPage();
        } else {
            listView.notifyMoreComplete();
            APUtil.toast(getActivity(), getString(ResourceUtil.getStringId(getActivity(), "net_error")), Toast.LENGTH_SHORT);
        }
    }
}
