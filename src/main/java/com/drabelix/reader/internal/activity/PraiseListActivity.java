/*
 * Shows the user's records as a paged pull-to-refresh list, fetched by POST with pageNum and
 * userId. The first page loads on each resume, on reload from the content widget and on pull-down,
 * while loadMore asks for the page kept in nextPage and appends it. Each response is JSON where
 * "ret" equal to "1" marks success, data.list is parsed with Gson and data.nextPageNum updates
 * nextPage, which turns load-more on or off. A row with status 1 opens PraiseActivity on its
 * second fragment for that row's id; the add button opens it without extras.
 */
package com.drabelix.reader.internal.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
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
import com.drabelix.reader.internal.adapter.PraiseAdapter;
import com.drabelix.reader.internal.entity.PraiseInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

public class PraiseListActivity extends BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener,
        APActionBar.OnActionBarListener, ContentWidget.OnContentListener, PTRListView.OnRefreshListener  {
    private ContentWidget contentWidget;
    private PTRListView listView;
    private PraiseAdapter adapter;
    /**
     * The same list object is handed to the adapter, so the load methods change it in place and
     * then notify the adapter.
     */
    private List<PraiseInfo> praiseList;
    private APActionBar actionBar;
    private LinearLayout addClick;

    /**
     * Page to request on loadMore, taken from the last response's nextPageNum; 0 or less means
     * there are no further pages.
     */
    private int nextPage = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(ResourceUtil.getLayoutId(context, "activity_praise_list_layout"));
        initActionBar();
        initViews();
    }

    /**
     * Loading here rather than in onCreate fetches the list again each time the screen comes back,
     * for example after PraiseActivity closes.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (APUtil.isNetConnected(context)) {
            contentWidget.showLoading();
            loadFirstPage(true);
        } else {
            // When offline, the content widget shows its empty state along with a network error
            // toast.
            contentWidget.showEmpty();
            APUtil.toast(context, getString(ResourceUtil.getStringId(context, "net_error")),
                    Toast.LENGTH_SHORT);
        }
    }

    private void initActionBar() {
        actionBar = (APActionBar)findViewById(ResourceUtil.getId(this, "action_bar"));
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle("好评送快币");
        actionBar.setOnActionBarListener(this);
    }

    private void initViews() {
        contentWidget = (ContentWidget)findViewById(ResourceUtil.getId(this, "content_widget"));
        listView = (PTRListView)findViewById(ResourceUtil.getId(this, "list_view"));
        addClick = (LinearLayout)findViewById(ResourceUtil.getId(this, "add_click"));
        contentWidget.setOnContentListener(this);
        addClick.setOnClickListener(this);
        praiseList = new ArrayList<>();
        adapter = new PraiseAdapter(this, praiseList);
        listView.setAdapter(adapter);
        listView.setOnRefreshListener(this);
        listView.setEnableRefresh(true);
        listView.setOnItemClickListener(this);
    }

    @Override
    public void onActionUp(APActionBar actionBar) {
        finish();
    }

    @Override
    public void onAction(APActionBar actionBar, int actionId, View actionView) {

    }

    /**
     * The content widget's reload follows the same path as onResume, including the full loading
     * state.
     */
    @Override
    public void onContentReload() {
        if (APUtil.isNetConnected(context)) {
            contentWidget.showLoading();
            loadFirstPage(true);
        } else {
            contentWidget.showEmpty();
            APUtil.toast(context, getString(ResourceUtil.getStringId(context, "net_error")),
                    Toast.LENGTH_SHORT);
        }
    }

    @Override
    public void onPTRRefresh() {
        if (APUtil.isNetConnected(this)) {
            // Pull-down passes false, so an empty or failed answer keeps the current rows instead
            // of showing the empty state.
            loadFirstPage(false);
        } else {
            // When offline no request will close the refresh indicator, so it is closed here.
            listView.notifyRefreshComplete();
            APUtil.toast(this, getString(ResourceUtil.getStringId(context, "net_error")),
                    Toast.LENGTH_SHORT);
        }
    }

    @Override
    public void onPTRMore() {
        if (APUtil.isNetConnected(this)) {
            loadMore();
        } else {
            // Likewise the load-more indicator is closed here when no request is made.
            listView.notifyMoreComplete();
            APUtil.toast(this, getString(ResourceUtil.getStringId(context, "net_error")),
                    Toast.LENGTH_SHORT);
        }
    }

    /**
     * isOnCreate is true for resume and reload and false for pull-down; it only decides whether an
     * empty or failed answer shows the empty state.
     */
    public void loadFirstPage(final boolean isOnCreate) {
        new AsyncTask<Void, Integer, String>() {

            // The request runs off the main thread, and onPostExecute handles the answer back on
            // it.
            @Override
            protected String doInBackground(Void... params) {
                return requestPage(params);
            }

            @Override
            protected void onPostExecute(String result) {
                handleResponse(result);
            }

            protected String requestPage(Void... params) {
                HashMap<String, String> paramsMap = new HashMap<String, String>();
                // The first page is always 1; nextPage then comes from the response.
                paramsMap.put("pageNum", "1");
                paramsMap.put("userId", PreferenceStore.getUid2(context));
                return HttpHunter.postMap(context,
                        "https://api.reader.example/comment/list", paramsMap);
            }

            protected void handleResponse(String result) {
                // Once the activity is finishing, the answer is dropped and no view is touched.
                if (!isFinishing()) {
                    // The refresh indicator and the content state are reset before parsing, so
                    // they end even when the response is empty, fails or throws.
                    listView.notifyRefreshComplete();
                    contentWidget.showContent();
                    String errMsg = getString(ResourceUtil.getStringId(context, "net_error"));
                    if (!TextUtils.isEmpty(result)) {
                        try {
                            JSONObject object = new JSONObject(result);
                            //请求数据成功
                            if (object.has("ret") && "1".equals(object.getString("ret"))) {
                                //列表信息
                                if (object.has("data") && !TextUtils.isEmpty(object.getString("data"))) {
                                    JSONObject dataObject = object.getJSONObject("data");
                                    //转换取出的集合
                                    if (dataObject.has("list")) {
                                        Gson gson = new Gson();
                                        List<PraiseInfo> tempList = gson.fromJson(dataObject.getString("list"),
                                                new TypeToken<List<PraiseInfo>>(){}.getType());
                                        // A non-empty page replaces the rows; an empty page keeps
                                        // them and leaves nextPage and the load-more state
                                        // unchanged.
                                        if (tempList.size() > 0) {
                                            praiseList.clear();
                                            praiseList.addAll(tempList);
                                            adapter.notifyDataSetChanged();

                                            if (dataObject.has("nextPageNum")) {
                                                nextPage = dataObject.getInt("nextPageNum");
                                            }

                                            // For example, nextPageNum 2 turns load-more on and
                                            // the next loadMore sends pageNum "2", while 0 turns
                                            // it off.
                                            if (nextPage <= 0) {
                                                listView.setHasMore(false);
                                            } else {
                                                listView.setHasMore(true);
                                            }
                                        } else {
                                            if (isOnCreate) {
                                                contentWidget.showEmpty("暂无数据", false);
                                            }
                                        }
                                    }
                                }
                            } else { //请求数据失败
                                String msg = errMsg;
                                // A server "msg", when present, replaces the generic network error
                                // text.
                                if (object.has("msg") && !TextUtils.isEmpty(object.getString("msg"))) {
                                    msg = object.getString("msg");
                                }
                                APUtil.toast(context, msg, Toast.LENGTH_SHORT);
                                if (isOnCreate) {
                                    contentWidget.showEmpty("暂无数据", false);
                                }
                            }
                        } catch (Exception e) {
                            // A parse error is only printed; the content state was already shown
                            // above.
                            e.printStackTrace();
                        }
                    } else {
                        // An empty body is treated as a network error.
                        if (isOnCreate) {
                            contentWidget.showEmpty("暂无数据", false);
                        }

                        APUtil.toast(context, getString(ResourceUtil.getStringId(context, "net_error")),
                                Toast.LENGTH_SHORT);
                    }
                }

            }
        }.execute();
    }

    public void loadMore() {
        new AsyncTask<Void, Integer, String>() {

            @Override
            protected String doInBackground(Void... params) {
                return requestPage(params);
            }

            @Override
            protected void onPostExecute(String result) {
                handleResponse(result);
            }

            protected String requestPage(Void... params) {
                HashMap<String, String> paramsMap = new HashMap<String, String>();
                // Sends the stored nextPage, for example "2" after the first page reported
                // nextPageNum 2.
                paramsMap.put("pageNum", "" + nextPage);
                paramsMap.put("userId", PreferenceStore.getUid2(context));
                return HttpHunter.postMap(context,
                        "https://api.reader.example/comment/list", paramsMap);
            }

            protected void handleResponse(String result) {
                if (!isFinishing()) {
                    // Only the load-more indicator is closed here; the content widget state is
                    // left as it is.
                    listView.notifyMoreComplete();

                    String errMsg = getString(ResourceUtil.getStringId(context, "net_error"));
                    if (!TextUtils.isEmpty(result)) {
                        try {
                            JSONObject object = new JSONObject(result);
                            //请求数据成功
                            if (object.has("ret") && "1".equals(object.getString("ret"))) {
                                //列表信息
                                if (object.has("data") && !TextUtils.isEmpty(object.getString("data"))) {
                                    JSONObject dataObject = object.getJSONObject("data");
                                    //转换取出的集合
                                    if (dataObject.has("list")) {
                                        Gson gson = new Gson();
                                        List<PraiseInfo> tempList = gson.fromJson(dataObject.getString("list"),
                                                new TypeToken<ArrayList<PraiseInfo>>(){}.getType());
                                        if (tempList.size() > 0) {
                                            // New rows are appended after the existing ones, so
                                            // the rows keep the order in which pages were
                                            // requested.
                                            praiseList.addAll(tempList);
                                            adapter.notifyDataSetChanged();
                                        }
                                    }

                                    // Unlike the first-page load, nextPage is updated even when
                                    // the list is empty or absent, so a final empty page can still
                                    // turn load-more off.
                                    if (dataObject.has("nextPageNum")) {
                                        nextPage = dataObject.getInt("nextPageNum");
                                    }

                                    if (nextPage <= 0) {
                                        listView.setHasMore(false);
                                    } else {
                                        listView.setHasMore(true);
                                    }
                                }
                            } else { //请求数据失败
                                String msg = errMsg;
                                if (object.has("msg") && !TextUtils.isEmpty(object.getString("msg"))) {
                                    msg = object.getString("msg");
                                }
                                // A failure only shows a toast; the existing rows stay.
                                APUtil.toast(context, msg, Toast.LENGTH_SHORT);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        APUtil.toast(context, getString(ResourceUtil.getStringId(context, "net_error")),
                                Toast.LENGTH_SHORT);
                    }

                }
            }
        }.execute();
    }

    @Override
    public void onClick(View v) {
        // Opening PraiseActivity without extras lands on its first fragment.
        if (addClick == v) { //跳转到好评领快币界面
            Intent intent = new Intent(context, PraiseActivity.class);
            startActivity(intent);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        List<PraiseInfo> list = adapter.getPraises();
        // position is used directly as the adapter index, and the size check ignores taps past the
        // end of the list.
        if (list.size() > position) {
            PraiseInfo praiseInfo = list.get(position); //点击的条目
            // Only rows with status 1 open a detail view; the id is sent as text together with
            // type true, which PraiseActivity needs in order to show its second fragment.
            if (praiseInfo.getStatus() == 1) {
                Intent intent = new Intent(context, PraiseActivity.class);
                intent.putExtra("type", true);
                intent.putExtra("id", "" + praiseInfo.getId());
                startActivity(intent);
            }
        }
    }
}
