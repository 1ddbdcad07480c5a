/*
 * Shows the latest comments for one audiobook. The book arrives as a JSON string in the fragment
 * arguments and is parsed in onCreateView, and its name, author and anchor drive both the comment
 * request and the "more comments" screen. initViews wires the list, adapter and click handlers and
 * then starts loadComments, which posts the request on a background thread and fills the adapter
 * on the main thread. Returning from a comment detail screen started with request code 10003
 * reloads the list. After every load, the adapter's size decides whether the no-data text or the
 * "more" link is visible.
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
import android.widget.TextView;

import com.lanlemex.http.HttpHunter;
import com.lanlemex.util.ResourceUtil;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.drabelix.reader.internal.PreferenceStore;
import com.drabelix.reader.internal.activity.AudioBookCommentMoreListActivity;
import com.drabelix.reader.internal.activity.BookCommentDetailActivity;
import com.drabelix.reader.internal.adapter.BookCommentAdapter;
import com.drabelix.reader.internal.entity.AudioBookInfo;
import com.drabelix.reader.internal.entity.BookCommentItemInterface;
import com.drabelix.reader.internal.entity.BookCommentList;
import com.drabelix.reader.internal.util.Md5Util;
import com.drabelix.reader.internal.widget.NoScrollListview;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * 有声书最新评论
 *
 */
public class AudioBookCommentFragment extends BaseFragment implements View.OnClickListener,
        AdapterView.OnItemClickListener {


    /**
     * Parsed from the "json" argument; stays null when that argument is empty.
     */
    private AudioBookInfo audioBookInfo;
    private TextView noDataView;
    private TextView moreCommentView;
    private NoScrollListview commentList;
    private BookCommentAdapter commentAdapter;

    /**
     * Passes the book serialised in the arguments bundle, so it is kept when the fragment is
     * re-created; onCreateView reads it back under the same "json" key.
     */
    public static AudioBookCommentFragment newInstance(String json) {
        AudioBookCommentFragment bookCommentFragment = new AudioBookCommentFragment();
        Bundle bundle = new Bundle();
        bundle.putString("json", json);
        bookCommentFragment.setArguments(bundle);
        return bookCommentFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        String json = getArguments().getString("json");
        if (!TextUtils.isEmpty(json)) {
            audioBookInfo = new Gson().fromJson(json, AudioBookInfo.class);
        }

        View root = inflater.inflate(ResourceUtil.getLayoutId(getActivity(), "audio_book_comment_layout"), container, false);
        initViews(root);
        return root;
    }

    public void initViews(View root) {
        noDataView = (TextView) root.findViewById(ResourceUtil.getId(getActivity(), "nodata_view"));

        moreCommentView = (TextView) root.findViewById(ResourceUtil.getId(getActivity(), "more_comment_click"));
        commentList = (NoScrollListview) root.findViewById(ResourceUtil.getId(getActivity(), "comment_list"));
        commentList.setFocusable(false);
        // Starts with an empty list; handleResult replaces it through setComments once the server
        // answers.
        commentAdapter = new BookCommentAdapter(getActivity(), new ArrayList<BookCommentList>(), false);
        commentList.setAdapter(commentAdapter);
        commentList.setItemClick(true);
        commentList.setOnItemClickListener(this);
        // Lets the adapter show and hide the fragment's progress dialog through these two
        // callbacks.
        commentAdapter.setListener(new BookCommentItemInterface() {
            @Override
            public void showLoading() {
                showProgressDialog(getString(ResourceUtil.getStringId(getActivity(), "net_loading")));
            }

            @Override
            public void dismissLoading() {
                dismissProgressDialog();

            }
        });
        moreCommentView.setOnClickListener(this);
        // Loading starts only after every view above is bound, because handleResult touches the
        // adapter, the "more" link and the no-data view.
        loadComments();
    }

    //进入评论详情界面
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // position indexes the adapter's current list directly, and the comment goes to the detail
        // screen as JSON. Request code 10003 is the one onActivityResult matches to refresh
        // afterwards.
        BookCommentList bookCommentList = commentAdapter.getComments().get(position);
        Intent intent = new Intent(getActivity(), BookCommentDetailActivity.class);
        intent.putExtra("json", new Gson().toJson(bookCommentList).toString());
        startActivityForResult(intent, 10003);
    }

    @Override
    public void onClick(View view) {
        if (moreCommentView == view) {
            Intent intent = new Intent(getActivity(), AudioBookCommentMoreListActivity.class);
            // Sends the same three fields that loadComments uses to identify the book, so the full
            // list shows the same book's comments.
            intent.putExtra("author", audioBookInfo.getAuthor());
            intent.putExtra("bookname", audioBookInfo.getName());
            intent.putExtra("anchor", audioBookInfo.getAnchor());
            startActivity(intent);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // resultCode is not checked, so even a cancelled detail screen triggers a fresh request.
        if (10003 == requestCode) {
            loadComments();
        }
    }

    //加载评论记录
    private void loadComments() {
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
                // The book key sent as sidCode is the MD5 of name + author + anchor joined in that
                // order. The request is skipped, and null returned, only when that joined string
                // is empty.
                String sign = audioBookInfo.getName() + audioBookInfo.getAuthor() + audioBookInfo.getAnchor();
                String result = null;
                if (!TextUtils.isEmpty(sign)) {
                    map.put("sidCode", Md5Util.md5(sign));
                    // uid is added only for a logged-in user; otherwise the request goes without
                    // it.
                    if (PreferenceStore.isLoggedIn(getActivity())) {
                        map.put("uid", PreferenceStore.getUid2(getActivity()));
                    }
                    result = HttpHunter.postMap(getActivity(), "https://api.reader-service.example/bookReview/reviewMore", map);
                }

                return result;
            }

            protected void handleResult(String result) {
                // The task can finish after the screen was left; in that case no view is touched.
                if (getActivity() == null || getActivity().isFinishing()) {
                    return;
                }

                if (!TextUtils.isEmpty(result)) {
                    try {
                        JSONObject jsonObject = new JSONObject(result);
                        // Expected shape is ret "1" with data holding a list. data is read with
                        // getString and parsed again, which accepts both a nested object and an
                        // object encoded as a string.
                        if (jsonObject.has("ret") && "1".equals(jsonObject.getString("ret"))) {
                            if (jsonObject.has("data") && !TextUtils.isEmpty(jsonObject.getString("data"))) {
                                jsonObject = new JSONObject(jsonObject.getString("data"));
                                if (jsonObject.has("list") && !TextUtils.isEmpty(jsonObject.getString("list"))) {
                                    List<BookCommentList> commentList = new Gson().fromJson(jsonObject.getString("list"),
                                            new TypeToken<ArrayList<BookCommentList>>() {
                                            }.getType());
                                    // Any other outcome (empty response, ret not "1", missing data
                                    // or list) leaves the previous comments in the adapter.
                                    commentAdapter.setComments(commentList);
                                }
                            }
                        }
                    } catch (Exception e) {
                        // Malformed JSON is only logged, and the visibility update below still
                        // runs.
                        e.printStackTrace();
                    }
                }
                // For example, if the first load fails, the adapter is still empty, so the "more"
                // link is hidden and the no-data text is shown.
                if (commentAdapter.getComments().size() == 0) {
                    moreCommentView.setVisibility(View.GONE);
                    noDataView.setVisibility(View.VISIBLE);
                } else {
                    moreCommentView.setVisibility(View.VISIBLE);
                    noDataView.setVisibility(View.GONE);
                }
            }
        }.execute();

    }


}
