/*
 * Shows one discussion thread: the post header, a paged list of replies, and a bottom bar for
 * replying to or collecting the thread. Loading is chained: the first resume calls loadDetail, and
 * a successful detail then fills the header and calls loadReplies. Pull-to-refresh and load-more
 * fetch more replies using the page token in nextPage. Detail, reply-list and add-reply requests
 * return through onAsyncTaskFinish, keyed by task name. Actions that need a signed-in user start
 * SignActivity for a result and continue in onActivityResult. The reply count text also serves as
 * local state: submit and delete adjust it, and finish returns it.
 */
package com.drabelix.reader.internal.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lanlemex.adapter.OnItemBlockClickListener;
import com.lanlemex.http.HttpHunter;
import com.lanlemex.task.APAsyncTask;
import com.lanlemex.util.APUtil;
import com.lanlemex.util.LogUtil;
import com.lanlemex.util.ResourceUtil;
import com.lanlemex.widget.APActionBar;
import com.lanlemex.widget.APPromptDialog;
import com.lanlemex.widget.ContentWidget;
import com.lanlemex.widget.OnDialogClickListener;
import com.drabelix.reader.internal.PreferenceStore;
import com.drabelix.reader.internal.adapter.DiscussionAdapter;
import com.drabelix.reader.internal.entity.ShelfBook;
import com.drabelix.reader.internal.json.entity.DiscussionInfo;
import com.drabelix.reader.internal.json.entity.UserInfo;
import com.drabelix.reader.internal.json.request.AddDiscussCommentRequest;
import com.drabelix.reader.internal.json.request.DeleteDiscussComentsRequest;
import com.drabelix.reader.internal.json.request.DiscussComentsListRequest;
import com.drabelix.reader.internal.json.request.DiscussContentRequest;
import com.drabelix.reader.internal.json.response.DiscussComentsListResponse;
import com.drabelix.reader.internal.json.response.DiscussContentResponse;
import com.drabelix.reader.internal.json.response.JsonResponse;
import com.drabelix.reader.internal.json.task.SimpleJsonTask;
import com.drabelix.reader.internal.util.EmojiUtil;
import com.drabelix.reader.internal.util.ReaderHelper;
import com.drabelix.reader.internal.widget.listview.PullToRefreshSwipeListView;
import com.drabelix.reader.internal.widget.swipemenu.SwipeMenu;
import com.drabelix.reader.internal.widget.swipemenu.SwipeMenuCreator;
import com.drabelix.reader.internal.widget.swipemenu.SwipeMenuItem;
import com.drabelix.reader.internal.widget.swipemenu.SwipeMenuListView;
import com.squareup.picasso.NetworkPolicy;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class CommunityDetailsActivity extends BaseActivity implements
        View.OnClickListener, View.OnTouchListener, OnItemBlockClickListener, APAsyncTask.OnAsyncTaskListener,
        APActionBar.OnActionBarListener, ContentWidget.OnContentListener,
        PullToRefreshSwipeListView.OnRefreshListener {

    /**
     * Thread id from the launching intent. onCreate finishes at once when it is empty, and every
     * request sent here carries it.
     */
    private String threadId;
    /**
     * Page token from the last reply-list response, sent by loadMoreReplies. An empty token means
     * no further page and switches load-more off.
     */
    private String nextPage;
    /**
     * True when the locally cached user info marks the user as admin with "1". It drives the reply
     * adapter's compact mode.
     */
    private boolean isAdmin;
    /**
     * Set after an add-reply request starts and cleared in onReplySubmitted. Repeated taps on
     * submit therefore send only one request until the first one answers.
     */
    private boolean submitting;
    /**
     * Row index of this thread in the caller's list, returned unchanged by finish. It is -1 when
     * the intent carries none.
     */
    private int position;
    /**
     * "1" means the current user has collected the thread; any other value is treated as not
     * collected. It starts at "0" and is overwritten by a non-empty server value in showDetail and
     * by a successful toggle in setCollected.
     */
    private String collectState = "0";
    /**
     * String form of the admin flag at the last check. refreshAdminState compares against it so
     * the adapter is redrawn only when the flag changes.
     */
    private String lastAdminState;

    private APActionBar actionBar;
    private ContentWidget contentWidget;

    /**
     * Last successful detail response, read by openAuthorProfile. It stays null until a detail
     * load succeeds.
     */
    private DiscussContentResponse discussContent;
    private PullToRefreshSwipeListView listView;

    private DiscussionAdapter replyAdapter;
    /**
     * Backing list shared with replyAdapter. The loaders change it in place and then notify the
     * adapter, so replacing it with a new list would disconnect the adapter.
     */
    private List<DiscussionInfo> replies;

    // title
    private ImageView portraitImage;
    private TextView authorText;
    private TextView titleText;
    private TextView timeText;
    private TextView contentText;

    // bottom layout
    private RelativeLayout repliesCountButton;
    private TextView repliesCountText;
    private RelativeLayout repliesLayout;
    private TextView addRepliesText;
    private EditText editorContent;
    private TextView submitButton;
    private TextView pickShelfBooksText;
    private RelativeLayout bottomLayout;
    private RelativeLayout collectionButton;
    private ImageView collectionIcon;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The layout is set before anything else, because every findViewById below depends on it.
        super.onCreate(savedInstanceState);
        setContentView(ResourceUtil.getLayoutId(context, "activity_community_details_layout"));
        Intent intent = getIntent();
        if (intent != null) {
            threadId = intent.getStringExtra("thread_id");
            position = intent.getIntExtra("position", -1);
        }
        // Finishing here happens before any view is looked up, which is why finish checks
        // repliesCountText for null.
        if (TextUtils.isEmpty(threadId)) {
            finish();
            return;
        }
        initActionBar();
        contentWidget = (ContentWidget) findViewById(ResourceUtil.getId(this, "content_widget"));
        listView = (PullToRefreshSwipeListView) findViewById(ResourceUtil.getId(this, "list_view"));

        repliesCountButton = (RelativeLayout) findViewById(ResourceUtil.getId(this, "replies_count_btn"));
        repliesCountText = (TextView) findViewById(ResourceUtil.getId(this, "replies_count_text"));
        repliesLayout = (RelativeLayout) findViewById(ResourceUtil.getId(this, "replies_layout"));
        addRepliesText = (TextView) findViewById(ResourceUtil.getId(this, "add_replies"));
        editorContent = (EditText) findViewById(ResourceUtil.getId(this, "editor_content"));
        submitButton = (TextView) findViewById(ResourceUtil.getId(this, "btn_submit"));
        pickShelfBooksText = (TextView) findViewById(ResourceUtil.getId(this, "cope_bookshelf"));
        bottomLayout = (RelativeLayout) findViewById(ResourceUtil.getId(this, "botton_layout"));
        collectionButton = (RelativeLayout) findViewById(ResourceUtil.getId(this, "collection_btn"));
        collectionIcon = (ImageView) findViewById(ResourceUtil.getId(this, "collection_state"));

        repliesCountButton.setOnClickListener(this);
        repliesLayout.setOnClickListener(this);
        addRepliesText.setOnClickListener(this);
        pickShelfBooksText.setOnClickListener(this);
        submitButton.setOnClickListener(this);
        collectionButton.setOnClickListener(this);

        // Gives the submit button a blue background while the editor holds text and a gray one
        // when it is empty. The button stays clickable either way, so submitReply still rejects
        // empty content itself.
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
                    submitButton.setBackgroundDrawable(getResources().getDrawable(ResourceUtil.getDrawableId(CommunityDetailsActivity.this, "submit_button_blue_bg")));
                } else {
                    submitButton.setBackgroundDrawable(getResources().getDrawable(ResourceUtil.getDrawableId(CommunityDetailsActivity.this, "submit_button_gray_bg")));
                }
            }
        });

        // add header
        View headerView = createHeaderView();
        // The header is added before setAdapter, the order the platform ListView requires on older
        // releases.
        listView.addHeaderView(headerView);

        // bind listeners
        contentWidget.setOnContentListener(this);
        replies = new ArrayList<>();
        replyAdapter = new DiscussionAdapter(this, replies);
        isAdmin = false;
        // The admin flag is read from the cached user info rather than from the server.
        // lastAdminState keeps a snapshot so later resumes can detect a change.
        UserInfo userInfo = UserInfo.readFromLocal(context);
        if ("1".equals(userInfo.getIsadmin())) {
            isAdmin = true;
        }
        lastAdminState = String.valueOf(isAdmin);
        replyAdapter.setCompactMode(isAdmin);
        replyAdapter.setClickListener(this);
        listView.setAdapter(replyAdapter);
        listView.setOnRefreshListener(this);
        listView.setEnableRefresh(true);
        // Any touch on the list hides the keyboard and the reply box (see onTouch).
        listView.setOnTouchListener(this);
        // Each swipe row gets exactly one red delete item 90dp wide, so the delete action always
        // arrives as menu index 0.
        final SwipeMenuCreator menuCreator = new SwipeMenuCreator() {
            @Override
            public void create(SwipeMenu menu, int index) {
                SwipeMenuItem deleteItem = new SwipeMenuItem(CommunityDetailsActivity.this);
                deleteItem.setBackground(new ColorDrawable(Color.rgb(0xFF
                        , 0x00, 0x00)));
                deleteItem.setWidth(APUtil.dp2px(
                        CommunityDetailsActivity.this, 90));
                deleteItem.setTitle("删除");
                deleteItem.setTitleSize(18);
                deleteItem.setTitleColor(Color.WHITE);
                menu.addMenuItem(deleteItem);
            }
        };
        listView.setOnMenuItemClickListener(new SwipeMenuListView.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(int position, SwipeMenu menu, int index) {
                switch (index) {
                    case 0:
                        // The position is checked against the reply list before use. A reply whose
                        // floor is "1" only shows a refusal toast and never reaches the confirm
                        // dialog.
                        if (position < replies.size()) {
                            DiscussionInfo item = replies.get(position);
                            if (!"1".equals(item.getFloor())) {
                                confirmDeleteReply(item);
                            } else {
                                Toast.makeText(CommunityDetailsActivity.this, "禁止删除!", Toast.LENGTH_SHORT).show();
                            }
                        }
                        break;
                }
                return false;
            }
        });

        listView.setMenuCreator(menuCreator);
    }

    /**
     * Sets the up arrow and home label. An up press arrives in onActionUp, which finishes the
     * activity.
     */
    private void initActionBar() {
        actionBar = (APActionBar) findViewById(ResourceUtil.getId(context, "action_bar"));
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHome("综合讨论区");
        actionBar.setOnActionBarListener(this);
    }

    // add header
    private View createHeaderView() {
        LayoutInflater layoutInflater = LayoutInflater.from(this);
        View headerView = layoutInflater.inflate(
                ResourceUtil.getLayoutId(context, "community_top_layout"), null);

        portraitImage = (ImageView) headerView.findViewById(ResourceUtil.getId(context, "image_portrait"));
        authorText = (TextView) headerView.findViewById(ResourceUtil.getId(context, "text_author"));
        titleText = (TextView) headerView.findViewById(ResourceUtil.getId(context, "text_title"));
        timeText = (TextView) headerView.findViewById(ResourceUtil.getId(context, "text_time"));
        contentText = (TextView) headerView.findViewById(ResourceUtil.getId(context, "text_content"));
        portraitImage.setOnClickListener(this);

        return headerView;
    }

    /**
     * Called by BaseActivity with a first-time flag. The first resume loads the thread, or shows
     * the empty state and a network toast when offline. Later resumes never reload the thread;
     * they only recheck the admin flag so the reply list's mode follows a change.
     */
    @Override
    protected void onResume(boolean resumeFirstTime) {
        if (resumeFirstTime) {
            if (APUtil.isNetConnected(this)) {
                contentWidget.showLoading();
                loadDetail();
            } else {
                contentWidget.showEmpty();
                APUtil.toast(this, getString(ResourceUtil.getStringId(context, "net_error")), Toast.LENGTH_SHORT);
            }
        } else {
            refreshAdminState();
        }
    }

    /**
     * The result comes back under task name "detail". A uid is added only for a signed-in user.
     */
    private void loadDetail() {
        DiscussContentRequest request = new DiscussContentRequest(this);
        request.setDisscussid(threadId);
        if (PreferenceStore.isLoggedIn(context)) {
            request.setUid(PreferenceStore.getUid2(context));
        }
        SimpleJsonTask.from(this, "detail", this).configAndExecute(request, DiscussContentResponse.class);
    }

    /**
     * Always asks for page "1". It is used for the first load, pull-to-refresh and after a reply
     * is added or deleted, and onRepliesLoaded replaces the whole list with the result.
     */
    private void loadReplies() {
        DiscussComentsListRequest request = new DiscussComentsListRequest(this);
        request.setDisscussid(threadId);
        request.setPage("1");
        SimpleJsonTask.from(this, "reply", this).configAndExecute(request, DiscussComentsListResponse.class);
    }

    /**
     * Sends the token stored by the previous reply load. onMoreRepliesLoaded appends the result to
     * the current rows.
     */
    private void loadMoreReplies() {
        DiscussComentsListRequest request = new DiscussComentsListRequest(this);
        request.setDisscussid(threadId);
        request.setPage(nextPage);
        SimpleJsonTask.from(this, "reply_more", this).configAndExecute(request, DiscussComentsListResponse.class);
    }

    /**
     * Success needs ret "0" and non-null content. A null response, another ret or missing content
     * all show the empty widget, hide the bottom bar and toast the server message or the generic
     * network error. Only the success path calls loadReplies, so replies are fetched only for a
     * thread whose detail loaded.
     */
    private void showDetail(DiscussContentResponse response) {
        if (response != null) {
            if ("0".equals(response.getRet()) && response.getDiscusscontent() != null) {
                contentWidget.showContent();
                bottomLayout.setVisibility(View.VISIBLE);
                discussContent = response;
                DiscussionInfo discussionInfo = response.getDiscusscontent();
                // An empty iscollect keeps the previous collectState instead of resetting it to
                // "0".
                if (!TextUtils.isEmpty(discussionInfo.getIscollect())) {
                    collectState = discussionInfo.getIscollect();
                }
                String image = "";
                if (discussionInfo.getAuthor() != null && discussionInfo.getAuthor().getImage() != null) {
                    image = discussionInfo.getAuthor().getImage();
                }
                // An empty image path is passed as null because Picasso rejects an empty string
                // path but accepts null, in which case no image is fetched. NO_CACHE makes each
                // load skip the disk cache.
                Picasso.with(this).load(TextUtils.isEmpty(image) ? null : image).noPlaceholder().networkPolicy(NetworkPolicy.NO_CACHE)
                        .into(portraitImage);
                String nickname = "";
                if (discussionInfo.getAuthor() != null && discussionInfo.getAuthor().getNickname() != null) {
                    nickname = discussionInfo.getAuthor().getNickname();
                }
                authorText.setText(nickname);
                titleText.setText(discussionInfo.getTitle());
                timeText.setText(ReaderHelper.formatTimestamp(discussionInfo.getCreatedtime()));
                // The count text is hidden when the server sends an empty value or "0".
                // onReplySubmitted and onReplyDeleted later parse this text as a number, and
                // finish returns it.
                if (TextUtils.isEmpty(discussionInfo.getCommentCount()) || "0".equals(discussionInfo.getCommentCount())) {
                    repliesCountText.setVisibility(View.GONE);
                } else {
                    repliesCountText.setText(discussionInfo.getCommentCount());
                    repliesCountText.setVisibility(View.VISIBLE);
                }
                if ("1".equals(discussionInfo.getIscollect())) {
                    collectionIcon.setImageResource(ResourceUtil.getMipMapId(context, "post_collection_icon"));
                } else {
                    collectionIcon.setImageResource(ResourceUtil.getMipMapId(context, "post_uncollection_icon"));
                }
                setBookLinks(discussionInfo.getText());
                loadReplies();
            } else {
                contentWidget.showEmpty();
                bottomLayout.setVisibility(View.GONE);
                String errMsg = response.getMsg();
                APUtil.toast(this, TextUtils.isEmpty(errMsg) ? getString(ResourceUtil.getStringId(context, "net_error")) : errMsg, Toast.LENGTH_SHORT);
            }
        } else {
            contentWidget.showEmpty();
            bottomLayout.setVisibility(View.GONE);
            APUtil.toast(this, getString(ResourceUtil.getStringId(context, "net_error")), Toast.LENGTH_SHORT);
        }
    }


    /**
     * Marks each bracketed book title in the post body as a tappable link. Empty text is set
     * as-is, with no span work.
     */
    private void setBookLinks(String text) {
        if (TextUtils.isEmpty(text)) {
            contentText.setText(text);
            return;
        }
        // Matches one book-mark pair with an optional one-level nested pair inside. For "读《三体》很好"
        // the match is "《三体》" at start 1, end 5. For "《A《B》C》" the whole string matches: "A", then
        // "《", "B", "》", "C", then the closing mark.
        String regexpStr = "《[^《》]+《*[^《》]*》*[^《》]*》";
        Pattern pattern = Pattern.compile(regexpStr);
        Matcher matcher = pattern.matcher(text);
        SpannableString spanned = new SpannableString(text);
        while (matcher.find()) {
            final int start = matcher.start();
            final int end = matcher.end();
            final String str = matcher.group();
            if (end > start) {
                BookLinkSpan span = new BookLinkSpan(str);
                // INCLUSIVE_EXCLUSIVE makes text inserted at the start of the span join it, while
                // text inserted at its end does not.
                spanned.setSpan(span, start, end, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
            }
        }
        contentText.setText(spanned);
        // LinkMovementMethod is what routes taps on the TextView to the ClickableSpan; without it
        // the links would render but not react.
        contentText.setMovementMethod(LinkMovementMethod.getInstance());
    }

    /**
     * Non-static inner span, so it can use the activity's resources and start activities. It holds
     * the matched text, including both book marks.
     */
    class BookLinkSpan extends ClickableSpan {
        String bookTitle;

        public BookLinkSpan(String bookTitle) {
            super();
            this.bookTitle = bookTitle;
        }

        @Override
        public void updateDrawState(TextPaint ds) {
            // Not calling super replaces the default link look: the color comes from the text_link
            // resource and the underline is turned off.
            ds.setColor(getResources().getColor(ResourceUtil.getColorId(context, "text_link")));
            ds.setUnderlineText(false);
        }

        @Override
        public void onClick(View widget) {
            String title = bookTitle;
            // Removes the first and last character when the title is wrapped in book marks, so
            // "《A《B》C》" searches for "A《B》C". Both marks are one char long, so the opening mark's
            // length also fits the end.
            if (title != null && title.startsWith("《") && title.endsWith("》")) {
                title = title.substring("《".length(), title.length() - "《".length());
            }
            if (!TextUtils.isEmpty(title)) {
                // 跳转到搜索页面
                Intent intent = new Intent(CommunityDetailsActivity.this, BookSearchResultActivity.class);
                // Opens the search results screen with the title as the query and fixed type
                // extras.
                intent.putExtra("key_search", title);
                intent.putExtra("search_type", "2");
                intent.putExtra("server_type", 5002);
                intent.putExtra("show_search", true);
                startActivity(intent);
            }
        }
    }

    private void onRepliesLoaded(DiscussComentsListResponse response) {
        // The refresh indicator is stopped first, whatever the outcome. A failed load leaves the
        // current rows in place, while a successful one with a null list clears them.
        listView.onRefreshComplete();
        if (response != null) {
            if ("0".equals(response.getRet())) {
                replies.clear();
                if (response.getCommentslist() != null) {
                    replies.addAll(response.getCommentslist());
                }
                replyAdapter.notifyDataSetChanged();
                // The new token decides whether the list still offers load-more. For example, "2"
                // keeps it on, and empty or null turns it off.
                nextPage = response.getNextpage();
                if (TextUtils.isEmpty(nextPage)) {
                    listView.setHasMore(false);
                } else {
                    listView.setHasMore(true);
                }
            } else {
                String errMsg = response.getMsg();
                APUtil.toast(this, TextUtils.isEmpty(errMsg) ? getString(ResourceUtil.getStringId(context, "net_error")) : errMsg, Toast.LENGTH_SHORT);
            }
        } else {
            APUtil.toast(this, getString(ResourceUtil.getStringId(context, "net_error")), Toast.LENGTH_SHORT);
        }
    }

    private void onMoreRepliesLoaded(DiscussComentsListResponse response) {
        // Mirrors onRepliesLoaded, but stops the load-more footer and appends rows instead of
        // clearing them.
        listView.onLoadMoreComplete();
        if (response != null) {
            if ("0".equals(response.getRet())) {
                if (response.getCommentslist() != null) {
                    replies.addAll(response.getCommentslist());
                }
                replyAdapter.notifyDataSetChanged();
                nextPage = response.getNextpage();
                if (TextUtils.isEmpty(nextPage)) {
                    listView.setHasMore(false);
                } else {
                    listView.setHasMore(true);
                }
            } else {
                String errMsg = response.getMsg();
                APUtil.toast(this, TextUtils.isEmpty(errMsg) ? getString(ResourceUtil.getStringId(context, "net_error")) : errMsg, Toast.LENGTH_SHORT);
            }
        } else {
            APUtil.toast(this, getString(ResourceUtil.getStringId(context, "net_error")), Toast.LENGTH_SHORT);
        }
    }

    @Override
    public void onActionUp(APActionBar actionBar) {
        finish();
    }

    @Override
    public void onAction(APActionBar actionBar, int id, View view) {
    }

    @Override
    public void onAsyncTaskFinish(String taskName, Object result) {
        // Results that arrive while the activity is finishing are dropped, so no views are touched
        // on a closing screen. Unknown task names are ignored. Deletion uses its own listener and
        // never comes here.
        if (!isFinishing()) {
            if ("detail".equals(taskName)) {
                showDetail((DiscussContentResponse) result);
            } else if ("reply".equals(taskName)) {
                onRepliesLoaded((DiscussComentsListResponse) result);
            } else if ("reply_more".equals(taskName)) {
                onMoreRepliesLoaded((DiscussComentsListResponse) result);
            } else if ("add_reply".equals(taskName)) {
                onReplySubmitted((JsonResponse) result);
            }
        }
    }

    private void onReplySubmitted(JsonResponse response) {
        // The progress dialog and the submitting flag are cleared before the response is checked,
        // so a failed reply can be sent again.
        dismissProgressDialog();
        submitting = false;
        if (response != null) {
            if ("0".equals(response.getRet())) {
                APUtil.toast(this, "回复成功", Toast.LENGTH_SHORT);
                hideKeyboard();
                repliesLayout.setVisibility(View.GONE);
                editorContent.setText("");
                // Raises the shown count locally: empty or "0" becomes 1, and "12" becomes 13. The
                // list is then reloaded from page 1 so the new reply appears.
                int count;
                if (TextUtils.isEmpty(repliesCountText.getText())
                        || "0".equals(repliesCountText.getText())) {
                    count = 1;
                } else {
                    count = Integer.valueOf(repliesCountText.getText().toString());
                    count++;
                }
                repliesCountText.setText("" + count);
                repliesCountText.setVisibility(View.VISIBLE);
                loadReplies();
            } else {
                String errMsg = response.getMsg();
                APUtil.toast(this, TextUtils.isEmpty(errMsg) ? "未知错误" : errMsg, Toast.LENGTH_SHORT);
            }
        } else {
            APUtil.toast(this, "网络错误", Toast.LENGTH_SHORT);
        }
    }

    @Override
    public void onContentReload() {
        if (APUtil.isNetConnected(this)) {
            contentWidget.showLoading();
            loadDetail();
        } else {
            contentWidget.showEmpty();
            bottomLayout.setVisibility(View.GONE);
            APUtil.toast(this, getString(ResourceUtil.getStringId(context, "net_error")), Toast.LENGTH_SHORT);
        }
    }

    @Override
    public void onClick(View view) {
        // Each sign-in redirect uses its own request code: 1003 for the portrait, 1001 for
        // replying and 1005 for collecting. onActivityResult uses that code to resume the right
        // action.
        if (portraitImage == view) {
            if (!PreferenceStore.isLoggedIn(this)) {
                Intent intent = new Intent(this, SignActivity.class);
                startActivityForResult(intent, 1003);
            } else {
                openAuthorProfile();
            }
        } else if (repliesCountButton == view) {
            // Scrolls to list position 1, the entry just after the post header when that header is
            // the list's only one.
            listView.setSelection(1);
        } else if (repliesLayout == view) {
            // 点击回复框本身不做处理
        } else if (addRepliesText == view) {
            if (!PreferenceStore.isLoggedIn(this)) {
                Intent intent = new Intent(this, SignActivity.class);
                startActivityForResult(intent, 1001);
            } else {
                showReplyBox();
            }
        } else if (pickShelfBooksText == view) {
            Intent intent = new Intent(this, SelectBookShelfActivity.class);
            // Book picker, answered under request code 1004 with the chosen books to append to the
            // editor.
            startActivityForResult(intent, 1004);
        } else if (submitButton == view) {
            submitReply();
        } else if (collectionButton == view) {
            if (!PreferenceStore.isLoggedIn(context)) {
                Intent intent = new Intent(this, SignActivity.class);
                startActivityForResult(intent, 1005);
            } else {
                // Toggles against the current collectState: "1" asks to uncollect, and anything
                // else asks to collect.
                if ("1".equals(collectState)) {
                    setCollected(false);
                } else {
                    setCollected(true);
                }
            }
        }
    }

    private void openAuthorProfile() {
        // Any null along the chain, such as a portrait tap before the detail has loaded, throws.
        // The exception is logged, authorUid stays null and nothing opens.
        String authorUid = null;
        try {
            authorUid = discussContent.getDiscusscontent().getAuthor().getUid();
        } catch (Exception e) {
            LogUtil.x(e);
        }
        if (!TextUtils.isEmpty(authorUid)) {
            Intent openIntent = new Intent(this, NewUserInfoActivity.class);
            openIntent.putExtra("ouid", authorUid);
            startActivity(openIntent);
        }
    }

    @Override
    public void onRefresh() {
        // Offline, the refresh is still ended explicitly; otherwise the list would keep showing
        // its refresh indicator.
        if (APUtil.isNetConnected(this)) {
            loadReplies();
        } else {
            listView.onRefreshComplete();
            APUtil.toast(this, getString(ResourceUtil.getStringId(context, "net_error")), Toast.LENGTH_SHORT);
        }
    }

    @Override
    public void onLoadMore() {
        // Same as onRefresh for the load-more footer. The nextPage token stays unchanged, so a
        // later attempt asks for the same page.
        if (APUtil.isNetConnected(this)) {
            loadMoreReplies();
        } else {
            listView.onLoadMoreComplete();
            APUtil.toast(this, getString(ResourceUtil.getStringId(context, "net_error")), Toast.LENGTH_SHORT);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Codes 1001 and 1003 ignore resultCode and continue whenever the user is signed in on
        // return. Code 1004 needs RESULT_OK and data. Code 1005 reloads the detail rather than
        // toggling, so the fresh iscollect decides the icon.
        if (1001 == requestCode) {
            if (PreferenceStore.isLoggedIn(this)) {
                showReplyBox();
            }
        } else if (1003 == requestCode) {
            if (PreferenceStore.isLoggedIn(this)) {
                openAuthorProfile();
            }
        } else if (1004 == requestCode) {
            if (Activity.RESULT_OK == resultCode && data != null) {
                ArrayList<ShelfBook> books = data.getParcelableArrayListExtra("book_list");
                if (books != null) {
                    appendBooks(books);
                }
            }
        } else if (1005 == requestCode) {
            if (Activity.RESULT_OK == resultCode) {
                // 登录返回，重新加载
                contentWidget.showLoading();
                loadDetail();
            }
        }
    }

    /**
     * Shows the reply box and forces the soft keyboard onto the editor. This is reached only for a
     * signed-in user, from onClick or after sign-in.
     */
    private void showReplyBox() {
        repliesLayout.setVisibility(View.VISIBLE);
        editorContent.setFocusable(true);
        editorContent.requestFocus();
        InputMethodManager systemService = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        systemService.showSoftInput(editorContent, InputMethodManager.SHOW_FORCED);
    }

    private void hideKeyboard() {
        // Uses the editor's window token. isActive is checked first, so the call is skipped when
        // the input method is not active.
        InputMethodManager systemService = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        if (systemService.isActive()) {
            systemService.hideSoftInputFromWindow(editorContent.getWindowToken(), 0);
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Every touch on the list closes the keyboard and the reply box. Returning false lets the
        // list still handle the touch for scrolling, swiping and refreshing.
        hideKeyboard();
        repliesLayout.setVisibility(View.GONE);
        return false;
    }

    /**
     * Appends each book as its title in book marks, plus an author suffix when one is set, each on
     * its own line. For example, editor "看看" and a book titled T by A give "看看《T》作者:A\n". That
     * bracketed form is the one setBookLinks turns into links.
     */
    public void appendBooks(ArrayList<ShelfBook> books) {
        if (books != null && books.size() > 0) {
            String editorText = editorContent.getText().toString();
            StringBuilder sb = new StringBuilder();
            sb.append(editorText);
            for (ShelfBook book : books) {
                sb.append("《");
                sb.append(book.getTitle());
                sb.append("》");
                if (!TextUtils.isEmpty(book.getAuthor())) {
                    sb.append("作者:" + book.getAuthor());
                }
                sb.append("\n");
            }
            editorText = sb.toString();
            editorContent.setText(editorText);
        }
    }

    private void submitReply() {
        // Leaves while an earlier reply is still being sent.
        if (submitting) {
            return;
        }
        final String content = editorContent.getText().toString();
        if (TextUtils.isEmpty(content)) {
            APUtil.toast(this, "请输入回复内容", Toast.LENGTH_SHORT);
            return;
        }
        // Content containing emoji is refused before any request is made, and the user must edit
        // it.
        if (EmojiUtil.containsEmoji(content)) {
            APUtil.toast(this, "内容中含有emoji表情，请重新编辑", Toast.LENGTH_SHORT);
            return;
        }
        AddDiscussCommentRequest request = new AddDiscussCommentRequest(this);
        // The uid is read without a sign-in check. The reply box that holds this editor is opened
        // only through showReplyBox, which runs for a signed-in user.
        request.setUid(PreferenceStore.getUid2(this));
        request.setDisscussid(threadId);
        request.setText(content);
        SimpleJsonTask.from(this, "add_reply", this).configAndExecute(request, JsonResponse.class);
        // The flag is set right after the task starts and before the progress dialog opens.
        // onReplySubmitted clears both.
        submitting = true;
        showProgressDialog(getString(ResourceUtil.getStringId(context, "net_loading")));
    }

    @Override
    public void onItemBlockClick(View convertView, View target, int position, int blockIndex) {
        // Positions outside the adapter's range are ignored. Only block index 1, the reply author,
        // is handled.
        if (position < 0 || position >= replyAdapter.getCount()) {
            return;
        }
        DiscussionInfo item = (DiscussionInfo) replyAdapter.getItem(position);
        if (1 == blockIndex) {
            // open user info
            if (!PreferenceStore.isLoggedIn(this)) {
                // Signed-out users are sent to sign in without a request code, so the profile does
                // not open afterwards.
                Intent intent = new Intent(this, SignActivity.class);
                startActivity(intent);
            } else {
                String authorUid = null;
                try {
                    authorUid = item.getAuthor().getUid();
                } catch (Exception e) {
                    LogUtil.x(e);
                }
                if (!TextUtils.isEmpty(authorUid)) {
                    Intent openIntent = new Intent(this, NewUserInfoActivity.class);
                    openIntent.putExtra("ouid", authorUid);
                    startActivity(openIntent);
                }
            }
        }
    }

    /**
     * Re-reads the cached admin flag. When it differs from lastAdminState, the snapshot is updated
     * and the adapter's compact mode switched and redrawn; otherwise only a log line is written.
     */
    public void refreshAdminState() {
        boolean newAdminState = false;
        UserInfo userInfo = UserInfo.readFromLocal(this);
        if ("1".equals(userInfo.getIsadmin())) {
            newAdminState = true;
        }

        if (lastAdminState.equals(String.valueOf(newAdminState))) {
            LogUtil.e("ssss", "管理员权限没有变化");
        } else {
            LogUtil.e("ssss", "管理员权限变化");
            lastAdminState = String.valueOf(newAdminState);
            isAdmin = newAdminState;
            replyAdapter.setCompactMode(isAdmin);
            replyAdapter.notifyDataSetChanged();
        }

    }

    @Override
    public void finish() {
        Intent intent = new Intent();
        intent.putExtra("position", position);
        // 没有帖子id时在初始化视图前就会结束
        if (repliesCountText != null) {
            intent.putExtra("repliescount", repliesCountText.getText());
        }
        setResult(RESULT_OK, intent);
        super.finish();
    }

    /**
     * Asks for confirmation first. The left button deletes and the right button only dismisses.
     */
    public void confirmDeleteReply(final DiscussionInfo info) {
        APPromptDialog.Builder.from(context)
                .setMsg("确定要删除吗?")
                .setLeftButton("确定", new OnDialogClickListener() {
                    @Override
                    public void onDialogClick(Dialog dialog) {
                        if (dialog != null) {
                            dialog.dismiss();
                        }
                        deleteReply(info);
                    }
                })
                .setRightButton("取消", new OnDialogClickListener() {
                    @Override
                    public void onDialogClick(Dialog dialog) {
                        if (dialog != null) {
                            dialog.dismiss();
                        }
                    }
                })
                .create()
                .show();
    }


    /**
     * Repeats the floor "1" check because this method can also be called apart from the swipe
     * menu. A uid is added only for a signed-in user.
     */
    private void deleteReply(DiscussionInfo item) {
        if (!"1".equals(item.getFloor())) {
            DeleteDiscussComentsRequest request = new DeleteDiscussComentsRequest(context);
            request.setDiscusscomentsid(item.getDiscusscomentsid());
            if (PreferenceStore.isLoggedIn(context)) {
                request.setUid(PreferenceStore.getUid2(context));
            }
            showProgressDialog(getString(ResourceUtil.getStringId(context, "task_processing")));
            // Uses its own listener and an empty task name, so the result goes straight to
            // onReplyDeleted and bypasses the dispatch in onAsyncTaskFinish.
            APAsyncTask.OnAsyncTaskListener listener = new APAsyncTask.OnAsyncTaskListener() {
                @Override
                public void onAsyncTaskFinish(String taskName, Object result) {
                    onReplyDeleted((JsonResponse) result);
                }
            };
            SimpleJsonTask.from(context, "", listener).configAndExecute(request, JsonResponse.class);
        } else {
            Toast.makeText(this, "禁止删除!", Toast.LENGTH_SHORT).show();
        }
    }

    private void onReplyDeleted(JsonResponse response) {
        // Leaves without touching the dialog or views once the activity is finishing.
        if (isFinishing()) {
            return;
        }
        dismissProgressDialog();
        if (response != null) {
            if ("0".equals(response.getRet())) {
                APUtil.toast(context, "已删除", Toast.LENGTH_SHORT);
                // Lowers the shown count locally: "5" becomes 4, while "1", "0" or empty end at 0.
                // A count of 0 clears and hides the text, which onReplySubmitted then treats as no
                // replies.
                int replyCount = 0;
                if (!TextUtils.isEmpty(repliesCountText.getText())) {
                    if ("0".equals(repliesCountText.getText())) {
                        replyCount = 0;
                    } else {
                        replyCount = Integer.valueOf(repliesCountText.getText().toString());
                        replyCount--;
                    }
                }
                if (replyCount == 0) {
                    repliesCountText.setText("");
                    repliesCountText.setVisibility(View.GONE);
                } else {
                    repliesCountText.setText("" + replyCount);
                    repliesCountText.setVisibility(View.VISIBLE);
                }
                // Reloads page 1 so the deleted reply leaves the list and paging starts over.
                loadReplies();
            } else {
                String errMsg = response.getMsg();
                APUtil.toast(context, TextUtils.isEmpty(errMsg) ? getString(ResourceUtil.getStringId(context, "net_error")) : errMsg, Toast.LENGTH_SHORT);
            }
        } else {
            APUtil.toast(context, getString(ResourceUtil.getStringId(context, "net_error")), Toast.LENGTH_SHORT);
        }
    }

    /**
     * Toggles the collected state with a form POST on a background AsyncTask. The result is
     * handled back on the main thread in onPostExecute. On success collectState and the icon
     * follow the requested state; on failure both stay as they were.
     */
    public void setCollected(final boolean toCollected) {
        showProgressDialog(getString(ResourceUtil.getStringId(context, "net_loading")));
        AsyncTask<Void, Void, String> task = new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... voids) {
                return requestCollect(voids);
            }

            @Override
            protected void onPostExecute(String result) {
                onCollectResult(result);
            }

            protected String requestCollect(Void... params) {
                String result = null;
                Map<String, String> map = new HashMap<>();
                String url;
                // toCollected chooses the add or remove endpoint; both receive the same userId and
                // topicId form fields.
                if (toCollected) {
                    url = "https://api.reader.example/collect/addPosting";
                } else {
                    url = "https://api.reader.example/collect/delPosting";
                }
                map.put("userId", PreferenceStore.getUid2(context));
                map.put("topicId", threadId);
                // Runs inside doInBackground, so the blocking network call stays off the main
                // thread.
                result = HttpHunter.postMap(context, url, map);
                return result;
            }

            protected void onCollectResult(String result) {
                // Skips all view and dialog work if the activity is closing by the time the
                // response arrives.
                if (isFinishing()) {
                    return;
                }
                dismissProgressDialog();
                // The generic network error is the default message, replaced by the server's msg
                // when one is present.
                String errMsg = context.getString(ResourceUtil.getStringId(context, "net_error"));
                if (!TextUtils.isEmpty(result)) {
                    try {
                        JSONObject obj = new JSONObject(result);
                        String msg = "";
                        if (obj.has("msg")) {
                            msg = obj.getString("msg");
                        }
                        // Success is ret "1" for this endpoint, unlike the "0" checked for the
                        // JSON requests elsewhere in this activity.
                        if (obj.has("ret") && "1".equals(obj.getString("ret"))) {
                            if (toCollected) {
                                collectState = "1";
                                collectionIcon.setImageResource(ResourceUtil.getMipMapId(context, "post_collection_icon"));
                            } else {
                                collectState = "0";
                                collectionIcon.setImageResource(ResourceUtil.getMipMapId(context, "post_uncollection_icon"));
                            }
                        } else {
                            errMsg = TextUtils.isEmpty(msg) ? errMsg : msg;
                            APUtil.toast(context, errMsg, Toast.LENGTH_SHORT);
                        }
                    } catch (Exception e) {
                        // A response that is not valid JSON is only printed. The dialog is already
                        // dismissed and no toast is shown.
                        e.printStackTrace();
                    }
                } else {
                    APUtil.toast(context, errMsg, Toast.LENGTH_SHORT);
                }
            }
        };
        task.execute();
    }

}
