/*
 * Shows a paged list of audiobooks for one audio type, which is passed in through the "type"
 * argument. On creation, on a reload from the content widget and on pull-to-refresh, loadBooks
 * fetches page 1 and replaces the list. Pulling up calls loadMore, which requests nextPageNum and
 * appends to the list. Both post audioType and a page number to the same endpoint, and
 * nextPageNum, read from each response, is the shared state that decides whether more pages are
 * offered. audioBooks is the list the adapter holds, so it is changed in place and followed by
 * notifyDataSetChanged.
 */
package com.drabelix.reader.internal.fragment;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Toast;

import com.lanlemex.http.HttpHunter;
import com.lanlemex.util.APUtil;
import com.lanlemex.util.ResourceUtil;
import com.lanlemex.widget.ContentWidget;
import com.lanlemex.widget.PTRListView;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.drabelix.reader.internal.activity.AudioBookDetailActivity;
import com.drabelix.reader.internal.adapter.SelectedAudioBookAdapter;
import com.drabelix.reader.internal.entity.AudioBookInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * 可收听的有声书列表
 *
 */
public class AudioBookListFragment extends BaseFragment implements
        AdapterView.OnItemClickListener, ContentWidget.OnContentListener, PTRListView.OnRefreshListener {
    private ContentWidget contentWidget;
    private PTRListView listView;
    private SelectedAudioBookAdapter adapter;
    /**
     * Shared with the adapter by reference; cleared and refilled, never reassigned after
     * initViews.
     */
    private List<AudioBookInfo> audioBooks;
    private String audioType;
    /**
     * Page that loadMore requests next. It is taken from the server's nextPageNum, and a value of
     * 0 or less marks the last page.
     */
    private int nextPageNum = 0;

    public static AudioBookListFragment newInstance(String audioType) {
        AudioBookListFragment bookListFragment = new AudioBookListFragment();
        Bundle bundle = new Bundle();
        bundle.putString("type", audioType);
        bookListFragment.setArguments(bundle);
        return bookListFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Read before the first load because both request methods post it.
        audioType = getArguments().getString("type");
        View root = inflater.inflate(ResourceUtil.getLayoutId(getActivity(), "audio_book_list_fragment_layout"), container, false);
        initViews(root);
        // Without a connection no request is sent; the empty state and an error toast are shown
        // instead.
        if (APUtil.isNetConnected(getActivity())) {
            contentWidget.showLoading();
            loadBooks(true);
        } else {
            contentWidget.showEmpty();
            APUtil.toast(getActivity(), getString(ResourceUtil.getStringId(getActivity(), "net_error")), Toast.LENGTH_SHORT);
        }
        return root;
    }

    private void initViews(View root) {
        audioBooks = new ArrayList<>();
        contentWidget = (ContentWidget) root.findViewById(ResourceUtil.getId(getActivity(), "content_widget"));
        listView = (PTRListView) root.findViewById(ResourceUtil.getId(getActivity(), "list_view"));
        adapter = new SelectedAudioBookAdapter(getActivity(), audioBooks);
        listView.setAdapter(adapter);
        listView.setOnRefreshListener(this);
        listView.setOnItemClickListener(this);
        listView.setEnableRefresh(true);
        contentWidget.setOnContentListener(this);
    }

    //加载数据
    public void loadBooks(final boolean initLoad) {
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... voids) {
                return doRequest(voids);
            }

            @Override
            protected void onPostExecute(String result) {
                handleResult(result);
            }

            protected String doRequest(Void... voids) {
                Map<String, String> map = new HashMap<>();
                // Always page 1: loadBooks starts over, and the nextPageNum in the response sets
                // up the following loadMore.
                map.put("pageNum", 1 + "");
                map.put("audioType", audioType);
                return HttpHunter.postMap(getActivity(), "https://api.reader-service.example/audioCity/getByAudioType", map);
            }

            protected void handleResult(String result) {
                if (getActivity() == null || getActivity().isFinishing()) {
                    return;
                }

                // Ends the refresh animation and leaves the loading state before parsing, so both
                // are cleared even when parsing throws.
                listView.notifyRefreshComplete();
                contentWidget.showContent();
                // Default message, replaced by the server's "msg" when ret is not "1".
                String error = getString(ResourceUtil.getStringId(getActivity(), "net_error"));
                if (!TextUtils.isEmpty(result)) {
                    try {
                        JSONObject jsonObject = new JSONObject(result);
                        if (jsonObject.has("ret") && "1".equals(jsonObject.getString("ret"))) {
                            if (jsonObject.has("data") && !TextUtils.isEmpty(jsonObject.getString("data"))) {
                                jsonObject = jsonObject.getJSONObject("data");
                                List<AudioBookInfo> books = new ArrayList<>();
                                if (jsonObject.has("list")) {
                                    books = new Gson().fromJson(jsonObject.getString("list"), new TypeToken<List<AudioBookInfo>>() {
                                    }.getType());
                                    // The list is replaced only when the page has entries; an
                                    // empty page leaves the old books and nextPageNum untouched.
                                    if (books.size() > 0) {
                                        audioBooks.clear();
                                        audioBooks.addAll(books);
                                        adapter.notifyDataSetChanged();

                                        // When nextPageNum is absent, the previous value is kept.
                                        if (jsonObject.has("nextPageNum")) {
                                            nextPageNum = jsonObject.getInt("nextPageNum");
                                        }

                                        // For example, nextPageNum 2 enables loading more and the
                                        // next loadMore asks for page 2; 0 turns it off.
                                        if (nextPageNum <= 0) {
                                            listView.setHasMore(false);
                                        } else {
                                            listView.setHasMore(true);
                                        }
                                    } else {
                                        // Only a first load or reload switches an empty page to
                                        // the empty state; after a pull-to-refresh the old list
                                        // stays.
                                        if(initLoad) {
                                            contentWidget.showEmpty();
                                        }
                                    }
                                }
                            }
                        } else {
                            if (jsonObject.has("msg") && !TextUtils.isEmpty(jsonObject.getString("msg"))) {
                                error = jsonObject.getString("msg");
                            }
                            APUtil.toast(getActivity(), error, Toast.LENGTH_SHORT);
                            // A failed first load also falls back to the empty state, where the
                            // content widget's reload action calls onContentReload.
                            if(initLoad) {
                                contentWidget.showEmpty();
                            }
                        }
                    } catch (Exception e) {
                        // Parse failures are only logged, with no toast and no empty state; the
                        // content already shown stays.
                        e.printStackTrace();
                    }
                } else {
                    if(initLoad) {
                        contentWidget.showEmpty();
                    }
                    APUtil.toast(getActivity(), getString(ResourceUtil.getStringId(getActivity(), "net_error")), Toast.LENGTH_SHORT);
                }
            }
        }.execute();
    }

    /**
     * Appends the next page, using the nextPageNum stored by the previous loadBooks or loadMore.
     */
    public void loadMore() {
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... voids) {
                return doRequest(voids);
            }

            @Override
            protected void onPostExecute(String result) {
                handleResult(result);
            }

            protected String doRequest(Void... voids) {
                Map map = new HashMap();
                // For example, after a first load that returned nextPageNum 2, this posts pageNum
                // "2".
                map.put("pageNum", nextPageNum + "");
                map.put("audioType", audioType);
                return HttpHunter.postMap(getActivity(), "https://api.reader-service.example/audioCity/getByAudioType", map);
            }

            protected void handleResult(String result) {
                if (getActivity() == null || getActivity().isFinishing()) {
                    return;
                }

                // Stops the load-more footer before parsing, so it stops even on failure.
                listView.notifyMoreComplete();

                String error = getString(ResourceUtil.getStringId(getActivity(), "net_error"));
                if (!TextUtils.isEmpty(result)) {
                    try {
                        JSONObject jsonObject = new JSONObject(result);
                        if (jsonObject.has("ret") && "1".equals(jsonObject.getString("ret"))) {
                            if (jsonObject.has("data") && !TextUtils.isEmpty(jsonObject.getString("data"))) {
                                jsonObject = jsonObject.getJSONObject("data");
                                List<AudioBookInfo> books = new ArrayList<>();
                                if (jsonObject.has("list")) {
                                    books = new Gson().fromJson(jsonObject.getString("list"), new TypeToken<ArrayList<AudioBookInfo>>() {
                                    }.getType());
                                    if (books.size() > 0) {
                                        // Appends without clearing; entries the list already holds
                                        // are not filtered out.
                                        audioBooks.addAll(books);
                                        adapter.notifyDataSetChanged();
                                    }
                                }

                                // Unlike loadBooks, nextPageNum and the more flag are updated even
                                // when the page is missing or empty, so an empty last page with
                                // nextPageNum 0 still turns off loading more.
                                if (jsonObject.has("nextPageNum")) {
                                    nextPageNum = jsonObject.getInt("nextPageNum");
                                }

                                if (nextPageNum <= 0) {
                                    listView.setHasMore(false);
                                } else {
                                    listView.setHasMore(true);
                                }
                            }
                        } else {
                            if (jsonObject.has("msg") && !TextUtils.isEmpty(jsonObject.getString("msg"))) {
                                error = jsonObject.getString("msg");
                            }
                            APUtil.toast(getActivity(), error, Toast.LENGTH_SHORT);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    // A failed load-more only shows a toast; the list is left as is.
                    APUtil.toast(getActivity(), getString(ResourceUtil.getStringId(getActivity(), "net_error")), Toast.LENGTH_SHORT);
                }
            }
        }.execute();
    }

    //进入有声书详情界面
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        AudioBookInfo audioBookInfo = adapter.getBooks().get(position);
        // Copies id into an empty audioId. This changes the object inside the adapter's list, and
        // the serialised book then carries that audioId.
        if (TextUtils.isEmpty(audioBookInfo.getAudioId())) {
            audioBookInfo.setAudioId(audioBookInfo.getId());
        }
        Intent intent = new Intent(getActivity(), AudioBookDetailActivity.class);
        intent.putExtra("json",new Gson().toJson(audioBookInfo).toString());
        startActivity(intent);
    }

    //重新加载书籍信息
    @Override
    public void onContentReload() {
        // Reload action from the content widget; it follows the same path as the first load in
        // onCreateView.
        if (APUtil.isNetConnected(getActivity())) {
            contentWidget.showLoading();
            loadBooks(true);
        } else {
            contentWidget.showEmpty();
            APUtil.toast(getActivity(), getString(ResourceUtil.getStringId(getActivity(), "net_error")), Toast.LENGTH_SHORT);
        }
    }

    //下拉刷新
    @Override
    public void onPTRRefresh() {
        if (APUtil.isNetConnected(getActivity())) {
            loadBooks(false);
        } else {
            // Offline, no request will end the refresh animation, so it is ended here.
            listView.notifyRefreshComplete();
            APUtil.toast(getActivity(), getString(ResourceUtil.getStringId(getActivity(), "net_error")), Toast.LENGTH_SHORT);
        }
    }

    //上拉加载更多
    @Override
    public void onPTRMore() {
        if (APUtil.isNetConnected(getActivity())) {
            loadMore();
        } else {
            // Offline, the load-more footer is stopped here for the same reason.
            listView.notifyMoreComplete();
            APUtil.toast(getActivity(), getString(ResourceUtil.getStringId(getActivity(), "net_error")), Toast.LENGTH_SHORT);
        }
    }
}
