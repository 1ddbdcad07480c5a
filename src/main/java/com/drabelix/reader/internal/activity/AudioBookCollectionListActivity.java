/*
 * Lists the audio books the current user has collected and opens the detail screen for a tapped
 * entry. Loading runs in onCreate and again on content reload. loadCollections posts the user id
 * on an AsyncTask, then on the UI thread parses the JSON, refills collectionList and hands it to
 * the adapter. onItemClick reads collectionList by position, converts the entry to an
 * AudioBookInfo and passes it to AudioBookDetailActivity as a JSON extra.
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
import com.drabelix.reader.internal.PreferenceStore;
import com.drabelix.reader.internal.adapter.AudioCollectionAdapter;
import com.drabelix.reader.internal.entity.AudioBookCollectionInfo;
import com.drabelix.reader.internal.entity.AudioBookInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class AudioBookCollectionListActivity extends BaseActivity implements AdapterView.OnItemClickListener,
        APActionBar.OnActionBarListener, ContentWidget.OnContentListener {
    private APActionBar actionBar;
    private ContentWidget contentWidget;
    /**
     * Backing data for clicks; each load passes this list to the adapter through setCollections.
     */
    private List<AudioBookCollectionInfo> collectionList = new ArrayList<AudioBookCollectionInfo>();
    private AudioCollectionAdapter adapter;
    private PTRListView listView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(ResourceUtil.getLayoutId(context, "audio_book_collection_list_layout"));
        initViews();
        // Loading happens only at creation and on content reload, not on resume, and no
        // pull-to-refresh listener is set on this list.
        if (APUtil.isNetConnected(this)) {
            contentWidget.showLoading();
            loadCollections();
        } else {
            contentWidget.showEmpty();
            APUtil.toast(this, getString(ResourceUtil.getStringId(context, "net_error")),
                    Toast.LENGTH_SHORT);
        }
    }

    private void initViews() {
        initActionBar();
        contentWidget = (ContentWidget) findViewById(ResourceUtil.getId(context, "content_widget"));
        listView = (PTRListView) findViewById(ResourceUtil.getId(context, "list_view"));
        // The adapter starts with its own empty list and shows nothing until a load calls
        // setCollections.
        adapter = new AudioCollectionAdapter(context, new ArrayList<AudioBookCollectionInfo>());
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
        contentWidget.setOnContentListener(this);
    }

    private void initActionBar() {
        actionBar = (APActionBar) findViewById(ResourceUtil.getId(context, "action_bar"));
        actionBar.setNewBackground(getResources().getColor(
                ResourceUtil.getColorId(context, "actionbar_blue")));
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle("收藏列表");
        actionBar.setOnActionBarListener(this);
    }

    @Override
    public void onActionUp(APActionBar actionBar) {
        finish();
    }

    @Override
    public void onAction(APActionBar actionBar, int position, View actionView) {
    }

    @Override
    public void onContentReload() {
        if (APUtil.isNetConnected(this)) {
            contentWidget.showLoading();
            loadCollections();
        } else {
            contentWidget.showEmpty();
            APUtil.toast(this, getString(ResourceUtil.getStringId(context, "net_error")),
                    Toast.LENGTH_SHORT);
        }
    }

    public void loadCollections() {
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                return fetchCollectionList(params);
            }

            @Override
            protected void onPostExecute(String result) {
                handleCollectionListResult(result);
            }

            protected String fetchCollectionList(Void... params) {
                Map<String, String> postMap = new HashMap<String, String>();
                // The uid is read from the stored preferences on the background thread.
                postMap.put("uid", PreferenceStore.getUid2(AudioBookCollectionListActivity.this.context));
                String resp = HttpHunter.postMap(context,
                        "https://api.reader.example/audioCollect/queryCollect", postMap);
                return resp;
            }

            protected void handleCollectionListResult(final String result) {
                String errorHint = getString(ResourceUtil.getStringId(context, "net_error"));
                if (!TextUtils.isEmpty(result)) {
                    try {
                        JSONObject obj = new JSONObject(result);
                        // On any ret other than 1, the toast shows the server msg or the network
                        // error text, and the empty view is shown.
                        if (obj.has("ret") && "1".equals(obj.getString("ret"))) {
                            if (obj.has("data")
                                    && !TextUtils.isEmpty(obj.getString("data"))) {
                                JSONObject dataObj = obj.getJSONObject("data");
                                // Cleared before parsing, so a reload replaces the previous
                                // entries instead of adding to them.
                                collectionList.clear();
                                List<AudioBookCollectionInfo> list = new ArrayList<AudioBookCollectionInfo>();
                                if(dataObj.has("list")){
                                    String jsonStr = dataObj.getString("list");
                                    Gson gson = new Gson();
                                    list = gson.fromJson(jsonStr,
                                            new TypeToken<ArrayList<AudioBookCollectionInfo>>() {
                                    }.getType());
                                    // Gson gives null for a JSON null list; this check keeps that
                                    // out of collectionList.
                                    if (list != null) {
                                        collectionList.addAll(list);
                                    }
                                    adapter.setCollections(collectionList);
                                }
                                // Zero entries after the reload, including a data object with no
                                // list key, shows the fixed empty text instead of the list.
                                if (collectionList.size() == 0) {
                                    contentWidget.showEmpty("暂无数据", false);
                                } else {
                                    contentWidget.showContent();
                                }
                            }
                        } else {
                            if (obj.has("msg")
                                    && !TextUtils.isEmpty(obj.getString("msg"))) {
                                errorHint = obj.getString("msg");
                            }
                            APUtil.toast(context, errorHint, Toast.LENGTH_SHORT);
                            contentWidget.showEmpty();
                        }
                    } catch (Exception e) {
                        // Parse errors are only logged.
                        e.printStackTrace();
                    }
                } else {
                    // An empty body means the post failed, so errorHint still holds the network
                    // error text.
                    contentWidget.showEmpty();
                    APUtil.toast(context, errorHint, Toast.LENGTH_SHORT);
                }
            }
        }.execute();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The tapped position indexes collectionList, the same list last passed to the adapter.
        AudioBookCollectionInfo collection = collectionList.get(position);
        AudioBookInfo audioBook = new AudioBookInfo(collection);
        Intent intent = new Intent(context, AudioBookDetailActivity.class);
        // The book reaches the detail screen as a Gson-serialized JSON string under the extra key
        // json.
        intent.putExtra("json", new Gson().toJson(audioBook).toString());
        startActivity(intent);
    }
}
