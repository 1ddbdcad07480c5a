/*
 * Shows one book review with its replies and lets a signed-in user post a new reply. onCreate
 * rebuilds the review from the JSON string passed under the "json" extra, and closes the screen if
 * that string is missing or parses to null. initViews then wires the views, puts the review into a
 * list header and binds an empty reply list to the adapter. The first onResume, pull-to-refresh
 * and a successful reply all call loadReplies, which replaces the shared replies list; load-more
 * appends pages keyed by the last reply id the adapter reports. Each request runs in an AsyncTask
 * and touches the UI only if the activity is not finishing, and the replied flag makes finish
 * report RESULT_OK.
 */
package com.drabelix.reader.internal.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lanlemex.http.HttpHunter;
import com.lanlemex.util.APUtil;
import com.lanlemex.util.LogUtil;
import com.lanlemex.util.ResourceUtil;
import com.lanlemex.widget.APActionBar;
import com.lanlemex.widget.ContentWidget;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.drabelix.reader.internal.PreferenceStore;
import com.drabelix.reader.internal.adapter.BookCommentAdapter2;
import com.drabelix.reader.internal.entity.BookCommentList;
import com.drabelix.reader.internal.entity.BookCommentReply;
import com.drabelix.reader.internal.util.ReaderHelper;
import com.drabelix.reader.internal.widget.listview.PullToRefreshSwipeListView;
import com.squareup.picasso.NetworkPolicy;
import com.squareup.picasso.Picasso;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Acts as its own listener for clicks, list touches, action bar events, content reload and the
 * list's refresh and load-more callbacks, so all of those route back into the methods below.
 */
public class BookCommentDetailActivity extends BaseActivity implements View.OnClickListener,
        View.OnTouchListener, APActionBar.OnActionBarListener, ContentWidget.OnContentListener,
        PullToRefreshSwipeListView.OnRefreshListener {
    private APActionBar actionBar;
    private ContentWidget contentWidget;
    private PullToRefreshSwipeListView listView;

    /**
     * Review being shown, parsed once in onCreate; every request reads its id, so it must be
     * non-null before initViews runs.
     */
    private BookCommentList comment;
    private BookCommentAdapter2 adapter;
    /**
     * Backing list shared with the adapter by reference: loadReplies clears and refills it,
     * loadMoreReplies appends to it, and each change is followed by notifyDataSetChanged.
     */
    private List<BookCommentReply> replies;

    // header view
    private ImageView portraitView;
    private TextView authorView;
    private RatingBar ratingBar;
    private TextView timeView;
    private TextView contentView;
    private RelativeLayout repliesCountButton;
    private TextView repliesCountText;

    private RelativeLayout repliesLayout;
    private TextView addRepliesView;
    private EditText editorContent;
    private TextView submitButton;
    /**
     * Set while a reply request is in flight so repeated taps on submit return early; cleared when
     * the result is handled.
     */
    private boolean submitting;
    private RelativeLayout bottomLayout;

    /**
     * Becomes true after a successful reply or a login started from the add-reply button, and
     * makes finish return RESULT_OK.
     */
    private boolean replied = false;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(ResourceUtil.getLayoutId(context, "activity_book_comment_detail_layout"));
        // The caller must pass the review serialized as JSON under the "json" key; an empty or
        // null extra closes the screen before any view is touched.
        String content = getIntent().getStringExtra("json");
        if (TextUtils.isEmpty(content)) {
            finish();
            return;
        }
        // Gson returns null for input such as a JSON null literal, which is checked next;
        // malformed JSON throws instead of returning null.
        comment = new Gson().fromJson(content, BookCommentList.class);
        if (comment == null) {
            finish();
            return;
        }
        initViews();
    }

    private void initViews() {
        initActionBar();
        contentWidget = (ContentWidget) findViewById(ResourceUtil.getId(this,
                "content_widget"));
        listView = (PullToRefreshSwipeListView) findViewById(ResourceUtil.getId(this,
                "list_view"));
        repliesCountButton = (RelativeLayout) findViewById(ResourceUtil.getId(this,
                "replies_count_btn"));
        repliesCountText = (TextView) findViewById(ResourceUtil.getId(this,
                "replies_count_text"));
        // The badge starts from the review's own reply count and a zero or negative count hides
        // it; submitReply later increments whatever text this badge holds.
        if (comment.getReplyCount() > 0) {
            repliesCountText.setText("" + comment.getReplyCount());
            repliesCountText.setVisibility(View.VISIBLE);
        } else {
            repliesCountText.setVisibility(View.GONE);
        }
        repliesLayout = (RelativeLayout) findViewById(ResourceUtil.getId(this,
                "replies_layout"));
        addRepliesView = (TextView) findViewById(ResourceUtil.getId(this,
                "add_replies"));
        editorContent = (EditText) findViewById(ResourceUtil.getId(this,
                "editor_content"));
        submitButton = (TextView) findViewById(ResourceUtil.getId(this,
                "btn_submit"));
        bottomLayout = (RelativeLayout) findViewById(ResourceUtil.getId(this,
                "botton_layout"));
        repliesCountButton.setOnClickListener(this);
        repliesLayout.setOnClickListener(this);
        addRepliesView.setOnClickListener(this);
        submitButton.setOnClickListener(this);
        // Only afterTextChanged acts: the submit button turns red when the field has text and gray
        // when it is empty, purely as a hint, since submitReply checks for empty text itself.
        editorContent.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if (!TextUtils.isEmpty(s)) {
                    submitButton.setBackgroundDrawable(getResources().getDrawable(ResourceUtil.
                            getDrawableId(context, "submit_button_red_bg")));
                } else {
                    submitButton.setBackgroundDrawable(getResources().getDrawable(ResourceUtil.
                            getDrawableId(context, "submit_button_gray_bg")));
                }
            }
        });

        // header
        View view = createHeaderView();
        // The review becomes a list header so it scrolls together with the replies.
        listView.addHeaderView(view);

        // init list
        replies = new ArrayList<BookCommentReply>();
        // The adapter holds this same list instance, which is why later loads mutate replies
        // instead of assigning a new list.
        adapter = new BookCommentAdapter2(this, replies);
        listView.setAdapter(adapter);

        listView.setOnRefreshListener(this);
        listView.setEnableRefresh(true);
        // Any touch on the list closes the reply editor; see onTouch.
        listView.setOnTouchListener(this);

        contentWidget.setOnContentListener(this);
    }


    private void initActionBar() {
        actionBar = (APActionBar) findViewById(ResourceUtil.getId(context, "action_bar"));
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle("评论详情");
        actionBar.setOnActionBarListener(this);
    }


    /**
     * Inflates the header with no parent, finds its views and fills them from comment through
     * updateTopView; the portrait is made clickable to open the author's profile.
     */
    private View createHeaderView() {
        LayoutInflater inflater = LayoutInflater.from(this);
        View view = inflater.inflate(ResourceUtil.getLayoutId(context,
                "book_community_top_layout"), null);
        portraitView = (ImageView) view.findViewById(ResourceUtil.getId(context,
                "image_portrait"));
        authorView = (TextView) view.findViewById(ResourceUtil.getId(context,
                "text_author"));
        ratingBar = (RatingBar) view.findViewById(ResourceUtil.getId(context,
                "book_ratingbar"));
        timeView = (TextView) view.findViewById(ResourceUtil.getId(context,
                "text_time"));
        contentView = (TextView) view.findViewById(ResourceUtil.getId(context,
                "text_content"));
        portraitView.setOnClickListener(this);
        updateTopView();
        return view;
    }


    /**
     * Refills the header from comment; it is public but reads views that exist only after
     * createHeaderView has run.
     */
    public void updateTopView() {
        // The default icon is set first so it stays in place when the review has no avatar or the
        // download fails, because noPlaceholder leaves the current drawable untouched.
        portraitView.setImageDrawable(context.getResources().getDrawable(ResourceUtil
                .getDrawableId(context, "icon_man")));
        // An empty avatar string is passed as null so Picasso gets no path; NO_CACHE makes Picasso
        // skip the disk cache and fetch the avatar from the network.
        Picasso.with(this).load(TextUtils.isEmpty(comment.getAvatar()) ? null : comment.getAvatar())
                .noPlaceholder()
                .networkPolicy(NetworkPolicy.NO_CACHE)
                .into(portraitView);
        authorView.setText(comment.getUserName());
        // The score is halved for the star bar; for example, a score of 7 shows 3.5 stars, and
        // float division keeps the half star that integer division would drop.
        float value = (float) comment.getScore() / (float) 2;
        ratingBar.setRating(value);
        contentView.setText(comment.getContent());
        timeView.setText(ReaderHelper.formatTimestamp(Long.valueOf(comment.getUpdateTime())));
    }


    @Override
    public void onClick(View v) {
        // Viewing a profile requires login; when signed out, sign-in opens with request code 1003,
        // and the profile does not open on return because onActivityResult only acts on 1001.
        if (portraitView == v) {
            if (!PreferenceStore.isLoggedIn(this)) {
                Intent intent = new Intent(this, SignActivity.class);
                startActivityForResult(intent, 1003);
                return;
            }
            openUserInfo();
        } else if (repliesCountButton == v) {
            // Selects position 1 of the list, moving past the first header row toward the replies.
            listView.setSelection(1);
        } else if (repliesLayout == v) {

        } else if (addRepliesView == v) {
            // Posting a reply requires login; sign-in uses request code 1001, which
            // onActivityResult checks, and the editor is not opened automatically afterwards.
            if (!PreferenceStore.isLoggedIn(this)) {
                Intent intent = new Intent(this, SignActivity.class);
                startActivityForResult(intent, 1001);
                return;
            } else {
                showReplyEditor();
            }
        } else if (submitButton == v) {
            // Empty text and repeated taps are filtered inside submitReply.
            submitReply();
        }
    }


    /**
     * Passes the author's id as a string under "ouid"; the try catches anything getUserId throws,
     * and an empty id stops the navigation.
     */
    private void openUserInfo() {
        String ouid = null;
        try {
            ouid = comment.getUserId() + "";
        } catch (Exception e) {
            LogUtil.x(e);
        }
        if (TextUtils.isEmpty(ouid)) return;
        Intent intent = new Intent(this, NewUserInfoActivity.class);
        intent.putExtra("ouid", ouid);
        startActivity(intent);
    }


    @Override
    public void onActionUp(APActionBar actionBar) {
        finish();
    }

    @Override
    public void onAction(APActionBar actionBar, int type, View view) {

    }


    @Override
    public void onContentReload() {

    }

    /**
     * Shows the reply bar and forces the soft keyboard onto the editor; the bar stays visible
     * until a list touch or a successful reply hides it.
     */
    private void showReplyEditor() {
        repliesLayout.setVisibility(View.VISIBLE);
        editorContent.setFocusable(true);
        editorContent.requestFocus();
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        imm.showSoftInput(editorContent, InputMethodManager.SHOW_FORCED);
    }

    /**
     * Hides the keyboard using the editor's window token; the isActive check skips the call when
     * no view is active in the input method.
     */
    private void hideSoftInput() {
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        if (imm.isActive()) {
            imm.hideSoftInputFromWindow(editorContent.getWindowToken(), 0);
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        hideSoftInput();
        repliesLayout.setVisibility(View.GONE);
        return false;
    }

    @Override
    public void onRefresh() {
        // Offline, the refresh spinner is stopped at once so the list is not left waiting for a
        // load that never starts.
        if (APUtil.isNetConnected(this)) {
            loadReplies();
        } else {
            listView.onRefreshComplete();
            APUtil.toast(this, getString(ResourceUtil.getStringId(context,
                    "net_error")), Toast.LENGTH_SHORT);
        }
    }

    @Override
    public void onLoadMore() {
        // Same offline handling for the load-more footer, which would otherwise keep spinning.
        if (APUtil.isNetConnected(this)) {
            loadMoreReplies();
        } else {
            listView.onLoadMoreComplete();
            APUtil.toast(this, getString(ResourceUtil.getStringId(context,
                    "net_error")), Toast.LENGTH_SHORT);
        }
    }


    @Override
    protected void onResume(boolean first) {
        if (first) {
            if (APUtil.isNetConnected(this)) {
                contentWidget.showLoading();
                loadReplies();
            } else {
                contentWidget.showEmpty();
                APUtil.toast(this, getString(ResourceUtil.getStringId(context,
                        "net_error")), Toast.LENGTH_SHORT);
            }
        }
    }


    /**
     * Fetches the first page of replies for the review and replaces the list. The request runs on
     * a background thread, while parsing and all view updates happen in onPostExecute on the UI
     * thread.
     */
    private void loadReplies() {
        AsyncTask<Void, Void, String> async = new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                return request(params);
            }

            @Override
            protected void onPostExecute(String result) {
                show(result);
            }

            // With an empty review id no request is sent, so result stays null and show reports a
            // network error.
            protected String request(Void... params) {
                String result = null;
                Map<String, String> map = new HashMap<String, String>();
                String reviewId = comment.getId();
                if (!TextUtils.isEmpty(reviewId)) {
                    map.put("reviewId", reviewId);
                    result = HttpHunter.postMap(context, "https://api.bookservice.example/bookReview/replyMore", map);
                }
                return result;
            }

            protected void show(String result) {
                if (isFinishing()) { // 执行中已销毁
                    return;
                }
                // The spinner is stopped and content shown before parsing, so a rejected response
                // still leaves the list usable.
                listView.onRefreshComplete();
                contentWidget.showContent();
                String msg = getString(ResourceUtil.getStringId(context,
                        "net_error"));
                if (!TextUtils.isEmpty(result)) {
                    try {
                        JSONObject jobj = new JSONObject(result);
                        // Success requires "ret" to be the string "1"; any other value shows the
                        // server's "msg" if it is present and non-empty, else the network-error
                        // text.
                        if (jobj.has("ret") && "1".equals(jobj.getString("ret"))) {
                            if (jobj.has("data")) {
                                if (!TextUtils.isEmpty(jobj.getString("data"))) {
                                    contentWidget.showContent();
                                    // Old replies are dropped only once the response carries
                                    // non-empty data, so a rejected or empty response keeps the
                                    // list as it was.
                                    replies.clear();
                                    JSONObject dataJobj = new JSONObject(jobj.getString("data"));
                                    if (dataJobj.has("list")) {
                                        if (!TextUtils.isEmpty(dataJobj.getString("list"))) {
                                            List<BookCommentReply> data = new ArrayList<BookCommentReply>();
                                            // The TypeToken keeps the generic element type so Gson
                                            // builds BookCommentReply objects rather than plain
                                            // maps.
                                            Type type = new TypeToken<ArrayList<BookCommentReply>>() {
                                            }.getType();
                                            data = new Gson().fromJson(dataJobj.getString("list"), type);
                                            // An empty first page turns load-more off; a non-empty
                                            // one turns it on whatever its length, so only a later
                                            // empty page ends paging.
                                            if (data.size() > 0) {
                                                listView.setHasMore(true);
                                                replies.addAll(data);
                                            } else {
                                                listView.setHasMore(false);
                                            }
                                            adapter.notifyDataSetChanged();
                                        }
                                    }
                                }
                            }
                        } else {
                            if (jobj.has("msg")) {
                                if (!TextUtils.isEmpty(jobj.getString("msg"))) {
                                    msg = jobj.getString("msg");
                                }
                            }
                            APUtil.toast(context, msg, Toast.LENGTH_SHORT);
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                } else {
                    APUtil.toast(context, getString(ResourceUtil.getStringId(context,
                            "net_error")), Toast.LENGTH_SHORT);
                }
            }
        };
        async.execute(new Void[]{});
    }


    /**
     * Fetches the page after the last reply the adapter holds and appends it to replies.
     */
    private void loadMoreReplies() {
        AsyncTask<Void, Void, String> async = new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                return request(params);
            }

            @Override
            protected void onPostExecute(String result) {
                show(result);
            }

            protected String request(Void... params) {
                String result = null;
                Map<String, String> map = new HashMap<String, String>();
                String reviewId = comment.getId();
                if (!TextUtils.isEmpty(reviewId)) {
                    map.put("reviewId", reviewId);
                    // The adapter supplies the cursor; with no last reply id, for example when the
                    // list is empty, no request is sent and show reports a network error.
                    String replyId = adapter.getLastReplyId();
                    if (!TextUtils.isEmpty(replyId)) {
                        map.put("replyId", replyId);
                        result = HttpHunter.postMap(context, "https://api.bookservice.example/bookReview/replyMore", map);

                    }
                }
                return result;
            }

            protected void show(String result) {
                if (isFinishing()) { // 执行中已销毁
                    return;
                }
                // Only the load-more footer is stopped here; the content widget is left as it is.
                listView.onLoadMoreComplete();
                String msg = getString(ResourceUtil.getStringId(context,
                        "net_error"));
                if (!TextUtils.isEmpty(result)) {
                    try {
                        JSONObject jobj = new JSONObject(result);
                        if (jobj.has("ret") && "1".equals(jobj.getString("ret"))) {
                            if (jobj.has("data")) {
                                if (!TextUtils.isEmpty(jobj.getString("data"))) {
                                    JSONObject dataJobj = new JSONObject(jobj.getString("data"));
                                    if (dataJobj.has("list")) {
                                        if (!TextUtils.isEmpty(dataJobj.getString("list"))) {
                                            List<BookCommentReply> data = new ArrayList<BookCommentReply>();
                                            Type type = new TypeToken<ArrayList<BookCommentReply>>() {
                                            }.getType();
                                            data = new Gson().fromJson(dataJobj.getString("list"), type);
                                            // Rows are appended after the existing ones and the
                                            // adapter is notified only when the page is non-empty;
                                            // an empty page just marks the end.
                                            if (data.size() > 0) {
                                                replies.addAll(data);
                                                adapter.notifyDataSetChanged();
                                                listView.setHasMore(true);
                                            } else {
                                                listView.setHasMore(false);
                                            }

                                        }
                                    }
                                }
                            }
                        } else {
                            if (jobj.has("msg")) {
                                if (!TextUtils.isEmpty(jobj.getString("msg"))) {
                                    msg = jobj.getString("msg");
                                }
                            }
                            APUtil.toast(context, msg, Toast.LENGTH_SHORT);
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                } else {
                    APUtil.toast(context, getString(ResourceUtil.getStringId(context,
                            "net_error")), Toast.LENGTH_SHORT);
                }
            }
        };
        async.execute(new Void[]{});
    }


    /**
     * Posts the editor text as a reply under the stored user id. Empty text is refused with a
     * toast, and a request already in progress makes the call a no-op.
     */
    private void submitReply() {
        if (submitting) {
            return;
        }
        final String content = editorContent.getText().toString();
        if (TextUtils.isEmpty(content)) {
            APUtil.toast(this, "请输入回复内容", Toast.LENGTH_SHORT);
            return;
        }
        AsyncTask<Void, Void, String> async = new AsyncTask<Void, Void, String>() {
            @Override
            protected void onPreExecute() {
                // The progress dialog appears on the UI thread before the request starts; show
                // dismisses it.
                showProgressDialog(getString(ResourceUtil.getStringId(context, "net_loading")));
            }

            @Override
            protected String doInBackground(Void... params) {
                return request(params);
            }

            @Override
            protected void onPostExecute(String result) {
                show(result);
            }

            protected String request(Void... params) {
                submitting = true;
                String result = null;
                // The request carries uid, the reply text captured when submit was tapped, and the
                // review id.
                Map<String, String> map = new HashMap<String, String>();
                String uid = PreferenceStore.getUid2(context);
                map.put("uid", uid);
                map.put("content", content);
                String reviewId = comment.getId();
                map.put("reviewId", reviewId);
                result = HttpHunter.postMap(context, "https://api.bookservice.example/bookReview/reply", map);
                return result;
            }

            protected void show(String result) {
                if (isFinishing()) { // 执行中已销毁
                    return;
                }
                dismissProgressDialog();
                submitting = false;
                // Unlike the loaders, msg starts empty, so a success without a server message
                // falls back to a fixed success text and a failure falls back to the network-error
                // text.
                String msg = "";
                if (!TextUtils.isEmpty(result)) {
                    try {
                        JSONObject jobj = new JSONObject(result);
                        if (jobj.has("msg")) {
                            msg = jobj.getString("msg");
                        }
                        if (jobj.has("ret") && "1".equals(jobj.getString("ret"))) {
                            replied = true;
                            if (TextUtils.isEmpty(msg)) {
                                APUtil.toast(context, "回复成功", Toast.LENGTH_SHORT);
                            } else {
                                APUtil.toast(context, msg, Toast.LENGTH_SHORT);
                            }
                            // The badge is bumped locally instead of refetching the review: empty
                            // text becomes 1 and shows the badge, while for example "4" becomes 5;
                            // non-numeric text throws and is caught below, skipping the remaining
                            // success steps.
                            String countStr = repliesCountText.getText().toString();
                            if (TextUtils.isEmpty(countStr)) {
                                repliesCountText.setText("1");
                                repliesCountText.setVisibility(View.VISIBLE);
                            } else {
                                int count = Integer.valueOf(countStr);
                                count++;
                                repliesCountText.setText("" + count);
                            }

                            // Closes the editor, clears the draft and reloads the first page so
                            // the new reply appears from the server's list.
                            hideSoftInput();
                            repliesLayout.setVisibility(View.GONE);
                            editorContent.setText("");
                            loadReplies();
                        } else {
                            if (TextUtils.isEmpty(msg)) {
                                msg = getString(ResourceUtil.getStringId(context,
                                        "net_error"));
                            }
                            APUtil.toast(context, msg, Toast.LENGTH_SHORT);
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                } else {
                    APUtil.toast(context, getString(ResourceUtil.getStringId(context,
                            "net_error")), Toast.LENGTH_SHORT);
                }
            }
        };
        async.execute(new Void[]{});
    }


    @Override
    public void finish() {
        // RESULT_OK is set only once replied is true; otherwise the caller gets the default
        // result, RESULT_CANCELED.
        if (replied) {
            setResult(RESULT_OK);
        }
        super.finish();
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a return from the sign-in started by the add-reply button is handled: if the user
        // is now logged in, replied is set so finish reports RESULT_OK, and the editor is not
        // opened.
        if (1001 == requestCode) {
            if (PreferenceStore.isLoggedIn(this)) {
                replied = true;
            }
        }
    }
}
