/*
 * Shows audiobook search results for a keyword passed in the launching Intent. A load starts from
 * the BaseActivity hook onResume(boolean), from a content reload or from pull-to-refresh, and
 * always goes through the same chain. requestSearch sends a preliminary request through
 * SimpleJsonTask, and a ret of "0" leads to loadFirstPage. That method POSTs a query on a
 * background AsyncTask, parses the "data" array with Gson and fills the adapter. Load-more uses
 * loadNextPage, which shares the page counter with loadFirstPage and appends to the adapter.
 * Tapping an item serializes the book to JSON for the detail screen.
 */
package com.drabelix.reader.internal.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;
import android.widget.Toast;

import com.lanlemex.http.HttpHunter;
import com.lanlemex.task.APAsyncTask;
import com.lanlemex.util.APUtil;
import com.lanlemex.util.ResourceUtil;
import com.lanlemex.widget.APActionBar;
import com.lanlemex.widget.ContentWidget;
import com.lanlemex.widget.PTRListView;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.drabelix.reader.internal.adapter.StoreBookAdapter4;
import com.drabelix.reader.internal.entity.AudioBookInfo;
import com.drabelix.reader.internal.json.request.EstimateilLegalRequest;
import com.drabelix.reader.internal.json.response.JsonResponse;
import com.drabelix.reader.internal.json.task.SimpleJsonTask;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * The activity is its own listener for the close button, list items, action bar, content reload
 * and pull-to-refresh. onCreate and initActionBar register each of these on the matching view.
 */
public class AudioBookSearchResultActivity extends BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener,
        APActionBar.OnActionBarListener, ContentWidget.OnContentListener,
        PTRListView.OnRefreshListener {
    private APActionBar actionBar;
    private TextView closeButton;
    private ContentWidget contentWidget;
    private PTRListView listView;
    private StoreBookAdapter4 adapter;

    private String keyword;
    /**
     * When false, the title gets a "搜索: " prefix before the keyword; when true, the keyword is
     * shown alone.
     */
    private boolean showSearch = false;

    /**
     * One-based page number. loadFirstPage resets it to 1 and loadNextPage increments it, both on
     * background threads, before the request is sent.
     */
    private int page;
    /**
     * Sent as the "length" form field of each page query.
     */
    private int pageSize = 10;

    /**
     * Starts as an empty list that is handed to the adapter; later pages reach the adapter through
     * setBooks and addBooks.
     */
    private List<AudioBookInfo> audioBooks;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(ResourceUtil.getLayoutId(context, "activity_book_search_result"));

        Intent intent = getIntent();
        if (intent != null) {
            keyword = intent.getStringExtra("key_search");
            showSearch = intent.getBooleanExtra("show_search", false);
        }

        // A missing Intent or missing "key_search" extra ends the activity here, before any view
        // is looked up or any listener is registered.
        if (keyword == null) {
            finish();
        } else {
            initActionBar();

            contentWidget = (ContentWidget) findViewById(ResourceUtil.getId(context, "content_widget"));
            listView = (PTRListView) findViewById(ResourceUtil.getId(context, "list_view"));
            closeButton = (TextView) findViewById(ResourceUtil.getId(context, "close_btn"));
            closeButton.setOnClickListener(this);

            contentWidget.setOnContentListener(this);

            audioBooks = new ArrayList<AudioBookInfo>();
            adapter = new StoreBookAdapter4(this, audioBooks);
            listView.setAdapter(adapter);
            listView.setOnRefreshListener(this);
            listView.setOnItemClickListener(this);
            listView.setEnableRefresh(true);
        }
    }

    private void initActionBar() {
        actionBar = (APActionBar) findViewById(ResourceUtil.getId(context, "action_bar"));
        actionBar.setNewBackground(getResources().getColor(ResourceUtil.getColorId(context, "actionbar_blue")));
        actionBar.setDisplayHomeAsUpEnabled(true);

        if (!showSearch) {
            actionBar.setTitle("搜索: " + keyword);
        } else {
            actionBar.setTitle(keyword);
        }

        actionBar.setOnActionBarListener(this);
    }

    /**
     * Work happens only when the flag is true. When offline, it shows the empty state with a
     * network-error toast instead of starting the request chain.
     */
    @Override
    public void onResume(boolean isPopupWindowVisible) {
        if (isPopupWindowVisible) {
            if (APUtil.isNetConnected(this)) {
                contentWidget.showLoading();
                startSearch();
            } else {
                contentWidget.showEmpty();
                APUtil.toast(this, getString(ResourceUtil.getStringId(context, "net_error")), Toast.LENGTH_SHORT);
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * 开始搜索
     */
    private void startSearch() {
        requestSearch();
    }

    /**
     * 开始首页加载
     */
    private void startFirstPage() {
        loadFirstPage();
    }

    /**
     * The request carries the keyword and the app version code and is sent with an empty tag. The
     * finished result is cast to JsonResponse and handed to handleSearchResponse.
     */
    protected void requestSearch() {
        EstimateilLegalRequest request = new EstimateilLegalRequest(this);
        request.setBookname(keyword);
        request.setVersionCode(APUtil.getVersionCode(context));

        SimpleJsonTask.from(this, "", new APAsyncTask.OnAsyncTaskListener() {
            @Override
            public void onAsyncTaskFinish(String tag, Object obj) {
                handleSearchResponse((JsonResponse) obj);
            }
        }).configAndExecute(request, JsonResponse.class);
    }

    /**
     * Here success is ret "0", while the page loaders check for "1" in their own response. A null
     * response or any other ret shows the empty state and a toast: the server message if it is
     * non-empty, otherwise net_error.
     */
    private void handleSearchResponse(JsonResponse response) {
        if (response != null) {
            if ("0".equals(response.getRet())) {
                startFirstPage();
            } else {
                contentWidget.showEmpty();
                String msg = response.getMsg();
                APUtil.toast(this, TextUtils.isEmpty(msg) ? getString(ResourceUtil.getStringId(context, "net_error")) : msg, Toast.LENGTH_SHORT);
            }
        } else {
            contentWidget.showEmpty();
            APUtil.toast(this, getString(ResourceUtil.getStringId(context, "net_error")), Toast.LENGTH_SHORT);
        }
    }

    /**
     * The book is taken from the adapter at the clicked position and passed to
     * AudioBookDetailActivity as a Gson JSON string under the "json" extra.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        AudioBookInfo book = (AudioBookInfo) adapter.getItem(position);
        // An empty audio id is filled from the book's id before serializing, so the detail screen
        // always receives one of them.
        if (TextUtils.isEmpty(book.getAudioId())) {
            book.setAudioId(book.getId());
        }
        Intent intent = new Intent(this, com.drabelix.reader.internal.activity.AudioBookDetailActivity.class);
        intent.putExtra("json", new Gson().toJson(book));
        startActivity(intent);
    }

    @Override
    public void onActionUp(APActionBar actionBar) {
        finish();
    }

    @Override
    public void onAction(APActionBar actionBar, int position, View view) {

    }

    /**
     * Refresh reruns the full chain, and loadFirstPage later calls notifyRefreshComplete. The
     * offline branch must call it itself, or the refresh indicator would keep spinning.
     */
    @Override
    public void onPTRRefresh() {
        if (APUtil.isNetConnected(this)) {
            startSearch();
        } else {
            listView.notifyRefreshComplete();
            APUtil.toast(this, getString(ResourceUtil.getStringId(context, "net_error")), Toast.LENGTH_SHORT);
        }
    }

    /**
     * Offline load-more calls notifyMoreComplete directly, because loadNextPage never runs to do
     * it.
     */
    @Override
    public void onPTRMore() {
        if (APUtil.isNetConnected(this)) {
            loadNextPage();
        } else {
            listView.notifyMoreComplete();
            APUtil.toast(this, getString(ResourceUtil.getStringId(context, "net_error")), Toast.LENGTH_SHORT);
        }
    }

    /**
     * Same as the onResume(boolean) path: show loading, then restart the request chain, or show
     * empty with a toast when offline.
     */
    @Override
    public void onContentReload() {
        if (APUtil.isNetConnected(this)) {
            contentWidget.showLoading();
            startSearch();
        } else {
            contentWidget.showEmpty();
            APUtil.toast(this, getString(ResourceUtil.getStringId(context, "net_error")), Toast.LENGTH_SHORT);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onClick(View view) {
        // Hides the base_ad_layout view and sets the list's bottom padding to 0, keeping the other
        // three sides as they were.
        if (closeButton == view) {
            findViewById(ResourceUtil.getId(context, "base_ad_layout")).setVisibility(View.GONE);
            View listView = findViewById(ResourceUtil.getId(context, "list_view"));
            listView.setPadding(listView.getPaddingLeft(), listView.getPaddingTop(), listView.getPaddingRight(), 0);
        }
    }

    /**
     * Posts the form fields search, page=1 and length=pageSize to the query URL. The raw response
     * string, possibly empty, goes to onPostExecute.
     */
    public void loadFirstPage() {
        new AsyncTask<Void, Integer, String>() {
            @Override
            protected String doInBackground(Void... voids) {
                page = 1;
                Map<String,String> map = new HashMap<>();
                map.put("search", keyword);
                map.put("page", "" + page);
                map.put("length", "" + pageSize);
                String url = "https://api.reader-service.example/audio/query";
                String str = HttpHunter.postMap(context, url, map);
                return str;
            }

            @Override
            protected void onPostExecute(String str) {
                // When the activity is finishing, no UI update is made.
                if (!isFinishing()) {
                    // The refresh indicator is stopped and content is shown before parsing, so the
                    // loading state ends whichever branch follows.
                    listView.notifyRefreshComplete();
                    contentWidget.showContent();
                    final String net_error = getString(ResourceUtil.getStringId(context, "net_error"));
                    if (!TextUtils.isEmpty(str)) {
                        try {
                            JSONObject jo = new JSONObject(str);
                            // The "data" field holds a JSON array of books. For example, "[]"
                            // parses to an empty list, which gives the "暂无数据" empty state and
                            // disables load-more. A missing or empty "data" leaves the adapter
                            // unchanged.
                            if (jo.has("ret") && "1".equals(jo.getString("ret"))) {
                                if (jo.has("data") && !TextUtils.isEmpty(jo.getString("data"))) {
                                    List<AudioBookInfo> audioBooks = new Gson().fromJson(jo.getString("data"), new TypeToken<ArrayList<AudioBookInfo>>() {
                                    }.getType());
                                    // The first page goes to setBooks, whereas loadNextPage uses
                                    // addBooks.
                                    adapter.setBooks(audioBooks);
                                    if (audioBooks.size() <= 0) {
                                        contentWidget.showEmpty("暂无数据", false);
                                        listView.setHasMore(false);
                                    }
                                }
                            } else {
                                // Falls back to net_error when "msg" is absent or empty.
                                String msg = net_error;
                                if (jo.has("msg")) {
                                    msg = jo.getString("msg");
                                    if (TextUtils.isEmpty(msg)) {
                                        msg = net_error;
                                    }
                                }
                                APUtil.toast(context, msg, Toast.LENGTH_SHORT);
                                contentWidget.showEmpty("暂无数据", false);
                                listView.setHasMore(false);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        contentWidget.showEmpty();
                        APUtil.toast(context, net_error, Toast.LENGTH_SHORT);
                    }
                }
            }
        }.execute();
    }

    /**
     * Posts the next page number. After the first page (page 1), the first load-more sends page=2,
     * then 3, and so on.
     */
    public void loadNextPage() {
        new AsyncTask<Void, Integer, String>() {
            @Override
            protected String doInBackground(Void... voids) {
                Map<String,String> map = new HashMap<>();
                map.put("search", keyword);
                // The pre-increment happens before the request, so page already holds the new
                // number while the request is in flight.
                map.put("page", "" + (++page));
                map.put("length", "" + pageSize);
                String url = "https://api.reader-service.example/audio/query";
                String str = HttpHunter.postMap(context, url, map);
                return str;
            }

            @Override
            protected void onPostExecute(String str) {
                if (!isFinishing()) {
                    // A load-more call here finishes with notifyMoreComplete, as does the offline
                    // path in onPTRMore.
                    listView.notifyMoreComplete();
                    final String net_error = getString(ResourceUtil.getStringId(context, "net_error"));
                    if (!TextUtils.isEmpty(str)) {
                        try {
                            JSONObject jo = new JSONObject(str);
                            if (jo.has("ret") && "1".equals(jo.getString("ret"))) {
                                if (jo.has("data") && !TextUtils.isEmpty(jo.getString("data"))) {
                                    List<AudioBookInfo> audioBooks = new Gson().fromJson(jo.getString("data"), new TypeToken<ArrayList<AudioBookInfo>>() {
                                    }.getType());
                                    // A non-empty page is appended and keeps load-more enabled; an
                                    // empty page disables it.
                                    if (audioBooks.size() > 0) {
                                        adapter.addBooks(audioBooks);
                                        listView.setHasMore(true);
                                    } else {
                                        listView.setHasMore(false);
                                    }
                                }
                            } else {
                                // Any ret other than "1" disables load-more without a toast,
                                // unlike the first-page path.
                                listView.setHasMore(false);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        // An empty response shows the empty state and the net_error toast, the
                        // same handling as in loadFirstPage.
                        contentWidget.showEmpty();
                        APUtil.toast(context, net_error, Toast.LENGTH_SHORT);
                    }
                }
            }
        }.execute();
    }

}
