/*
 * Shows a paged list of audiobooks for one channel, and opens a detail screen for a tapped book.
 * onCreate wires the action bar, list and content widget, then loads the first page if the network
 * is up. The reload, pull-to-refresh and load-more callbacks route into loadBooks or
 * loadMoreBooks. Each loader posts pageNum, audioType and channel from a background AsyncTask and
 * parses the JSON reply on the UI thread in onPostExecute. The loaders share the books list with
 * the adapter and pass nextPageNum from one reply to the next request, so a first-page load
 * replaces the list while load-more appends.
 */
package com.drabelix.reader.internal.activity;

import android.content.Intent;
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
import com.drabelix.reader.internal.adapter.StoreBookAdapter4;
import com.drabelix.reader.internal.entity.AudioBookInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

public class AudioBookListActivity extends BaseActivity implements AdapterView.OnItemClickListener,
        APActionBar.OnActionBarListener, ContentWidget.OnContentListener, PTRListView.OnRefreshListener {
    private APActionBar actionBar;
    private PTRListView listView;
    private ContentWidget contentWidget;
    private StoreBookAdapter4 adapter;
    /**
     * The same list instance is handed to the adapter, and both loaders change it in place and
     * then call notifyDataSetChanged, so it must not be reassigned after initListView.
     */
    private List<AudioBookInfo> books;
    private String channel;
    private String title;
    private String audioType;
    /**
     * Page number for the next load-more request, set only from a reply's nextPageNum; a reply
     * without that key keeps the old value, and zero or less turns off further loading.
     */
    private int nextPageNum = 0;

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(ResourceUtil.getLayoutId(context, "activity_book_search_result"));
        Intent intent = getIntent();

        // The title extra must be read before initListView, because initActionBar copies the title
        // field into the action bar.
        audioType = "27001";
        channel =  intent.getStringExtra("type");
        title =  intent.getStringExtra("title");

        initListView();

        // Without a connection the empty state and an error toast are shown and nothing is
        // requested; the user can retry through onContentReload.
        if (APUtil.isNetConnected(context)) {
            contentWidget.showLoading();
            loadBooks(true);
        } else {
            contentWidget.showEmpty();
            APUtil.toast(context, getString(ResourceUtil.getStringId(context,"net_error")), Toast.LENGTH_SHORT);
        }
    }

    private void initListView() {
        // The action bar is set up before the list and content widget are looked up.
        initActionBar();
        contentWidget = (ContentWidget) findViewById(ResourceUtil.getId(context,"content_widget"));
        listView = (PTRListView) findViewById(ResourceUtil.getId(context,"list_view"));
        contentWidget.setOnContentListener(this);

        // The list starts empty, so the adapter shows nothing until a loader fills it.
        books = new ArrayList();
        adapter = new StoreBookAdapter4(this, books);
        listView.setAdapter(adapter);
        listView.setOnRefreshListener(this);
        listView.setOnItemClickListener(this);
        // Turns on pull-to-refresh, which arrives in onPTRRefresh; load-more arrives in onPTRMore
        // once a reply has called setHasMore(true).
        listView.setEnableRefresh(true);
    }

    private void initActionBar() {
        actionBar = (APActionBar) findViewById(ResourceUtil.getId(context,"action_bar"));
        actionBar.setNewBackground(getResources().getColor(ResourceUtil.getColorId(context,"actionbar_blue")));
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle(title);
        actionBar.setOnActionBarListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        // The tapped position indexes the adapter's book list, and the whole item is serialized
        // with Gson into the json extra for the detail screen.
        AudioBookInfo item = (AudioBookInfo) this.adapter.getBooks().get(i);
        Intent intent = new Intent(this, AudioBookDetailActivity.class);
        intent.putExtra("json", new Gson().toJson(item));
        startActivity(intent);
    }

    @Override
    public void onContentReload() {
        // Follows the same path as the first load in onCreate, so the empty state is replaced by
        // the loading view before the request starts.
        if (APUtil.isNetConnected(context)) {
            contentWidget.showLoading();
            loadBooks(true);
        } else {
            contentWidget.showEmpty();
            APUtil.toast(context, getString(ResourceUtil.getStringId(context,"net_error")), Toast.LENGTH_SHORT);
        }
    }

    @Override
    public void onPTRRefresh() {
        // Passes false so a failed refresh does not replace the visible list with the empty state.
        if (APUtil.isNetConnected(this)) {
            loadBooks(false);
        } else {
            // The refresh indicator must be stopped even when no request is made, or it keeps
            // spinning.
            listView.notifyRefreshComplete();
            APUtil.toast(this, getString(ResourceUtil.getStringId(context,"net_error")), Toast.LENGTH_SHORT);
        }
    }
    @Override
    public void onPTRMore() {
        if (APUtil.isNetConnected(this)) {
            loadMoreBooks();
        } else {
            // The load-more footer likewise has to be released when offline.
            listView.notifyMoreComplete();
            APUtil.toast(this, getString(ResourceUtil.getStringId(context,"net_error")), Toast.LENGTH_SHORT);
        }
    }

    /**
     * The refresh flag is true for the first load and for reloads, and it decides whether a failed
     * or empty reply switches the content widget to its empty state.
     */
    public void loadBooks(boolean refresh) {
        new AsyncTask<Void, Void, String>() {

            @Override
            protected String doInBackground(Void... voids) {
                return requestBooks(voids);
            }

            @Override
            protected void onPostExecute(String result) {
                handleResponse(result);
            }

            protected String requestBooks(Void... voids) {
                HashMap<String, String> map = new HashMap<String, String>();
                // Always asks for the first page; later pages come from loadMoreBooks using
                // nextPageNum.
                map.put("pageNum", "1");
                map.put("audioType", audioType);
                map.put("channel", channel);
                return HttpHunter.postMap(context, "https://api.audiobooks.example/audioCity/getMore", map);
            }

            protected void handleResponse(String json) {
                // The reply can arrive after the activity has started finishing, and the views are
                // then no longer updated.
                if (!isFinishing()) {
                    // The refresh indicator is stopped and the content shown before the reply is
                    // inspected, so every path below begins from that state.
                    listView.notifyRefreshComplete();
                    contentWidget.showContent();
                    String toast = getString(ResourceUtil.getStringId(context,"net_error"));
                    if (TextUtils.isEmpty(json)) {
                        if (refresh) {
                            contentWidget.showEmpty();
                        }
                        APUtil.toast(context, getString(ResourceUtil.getStringId(context,"net_error")), Toast.LENGTH_SHORT);
                        return;
                    }
                    try {
                        JSONObject jobj = new JSONObject(json);
                        // Success is ret equal to "1"; getString turns a numeric 1 into "1", so
                        // both forms pass.
                        if (jobj.has("ret") && "1".equals(jobj.getString("ret"))) {
                            // A success with no data, or with empty data, returns without changing
                            // the list or showing a toast.
                            if (!jobj.has("data") || TextUtils.isEmpty(jobj.getString("data"))) {
                                return;
                            }
                            JSONObject dataObj = jobj.getJSONObject("data");
                            List aBooks = new ArrayList();
                            if (dataObj.has("books")) {
                                aBooks = new Gson().fromJson(dataObj.getString("books"), new TypeToken<List<AudioBookInfo>>() {}.getType());
                                // The list is replaced only when the page holds books, so an empty
                                // page keeps the old entries, or shows the empty state on a first
                                // load.
                                if (aBooks.size() > 0) {
                                    books.clear();
                                    books.addAll(aBooks);
                                    adapter.notifyDataSetChanged();
                                    if (dataObj.has("nextPageNum"))
                                        nextPageNum = dataObj.getInt("nextPageNum");
                                    // For example, nextPageNum 2 enables load-more and the next
                                    // onPTRMore call posts pageNum "2", while 0 ends paging.
                                    if (nextPageNum <= 0) {
                                        listView.setHasMore(false);
                                    } else {
                                        listView.setHasMore(true);
                                    }
                                } else if (refresh) {
                                    contentWidget.showEmpty();
                                }

                                return;
                            }
                        } else {
                            // A non-empty msg from the server replaces the default network error
                            // text in the toast.
                            if (jobj.has("msg")) {
                                String msg = jobj.getString("msg");
                                if (!TextUtils.isEmpty(msg)) {
                                    toast = msg;
                                }
                            }
                            APUtil.toast(context, toast, Toast.LENGTH_SHORT);
                            if (refresh) {
                                contentWidget.showEmpty();
                            }

                            return;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }.execute(new Void[0]);
    }

    public void loadMoreBooks() {
        new AsyncTask<Void, Void, String>() {

            @Override
            protected String doInBackground(Void... voids) {
                return requestBooks(voids);
            }

            @Override
            protected void onPostExecute(String result) {
                handleResponse(result);
            }

            protected String requestBooks(Void... voids) {
                HashMap<String, String> map = new HashMap<String, String>();
                // Sends the page that the previous reply returned, for example 3 becomes "3".
                map.put("pageNum", nextPageNum+"");
                map.put("audioType", audioType);
                map.put("channel", channel);
                return HttpHunter.postMap(context, "https://api.audiobooks.example/audioCity/getMore", map);
            }

            protected void handleResponse(String json) {
                if (!isFinishing()) {
                    // The load-more footer is released first on every path, including empty and
                    // failed replies.
                    listView.notifyMoreComplete();
                    String toast = getString(ResourceUtil.getStringId(context,"net_error"));
                    if (TextUtils.isEmpty(json)) {
                        APUtil.toast(context, getString(ResourceUtil.getStringId(context,"net_error")), Toast.LENGTH_SHORT);
                        return;
                    }
                    try {
                        JSONObject jobj = new JSONObject(json);
                        if (jobj.has("ret") && "1".equals(jobj.getString("ret"))) {
                            if (!jobj.has("data") || TextUtils.isEmpty(jobj.getString("data"))) {
                                return;
                            }
                            JSONObject dataObj = jobj.getJSONObject("data");
                            List aBooks = new ArrayList();
                            if (dataObj.has("books")) {
                                aBooks = new Gson().fromJson(dataObj.getString("books"), new TypeToken<ArrayList<AudioBookInfo>>() {}.getType());
                                if (aBooks.size() > 0) {
                                    // Appends rather than replaces, so the rows already in the
                                    // list keep their positions.
                                    books.addAll(aBooks);
                                    adapter.notifyDataSetChanged();
                                }
                            }
                            // Unlike loadBooks, nextPageNum and hasMore are updated even when the
                            // reply has no books key.
                            if (dataObj.has("nextPageNum"))
                                nextPageNum = dataObj.getInt("nextPageNum");
                            if (nextPageNum <= 0) {
                                listView.setHasMore(false);
                            } else {
                                listView.setHasMore(true);
                            }
                        } else {
                            if (jobj.has("msg")) {
                                String msg = jobj.getString("msg");
                                if (!TextUtils.isEmpty(msg)) {
                                    toast = msg;
                                }
                            }
                            // A failed page only shows a toast, and the entries already loaded
                            // stay visible.
                            APUtil.toast(context, toast, Toast.LENGTH_SHORT);
                            return;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }.execute(new Void[0]);
    }

    @Override
    public void onActionUp(APActionBar actionBar) {
        // The up arrow closes this screen.
        finish();
    }

    @Override
    public void onAction(APActionBar actionBar, int position, View view) {

    }
}
