/*
 * Shows another user's profile page, picked by the "ouid" intent extra, and lets the viewer follow
 * or unfollow that user, freeze the account when the local user is an admin, and browse the user's
 * shelf books. When the base class reports a resume with the flag set and the network is up, up to
 * two requests start. A profile request runs through SimpleJsonTask; its response fills the header
 * and is kept in userProfile. A raw shelf POST is parsed with Gson into the book grid. The
 * progress dialog opened for the profile request is closed by the shelf callback, and a successful
 * follow change flips the cached flag locally instead of reloading.
 */
package com.drabelix.reader.internal.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lanlemex.http.HttpHunter;
import com.lanlemex.task.APAsyncTask;
import com.lanlemex.util.APUtil;
import com.lanlemex.util.ResourceUtil;
import com.google.gson.Gson;
import com.drabelix.reader.internal.PreferenceStore;
import com.drabelix.reader.internal.adapter.ShelfBookGridAdapter;
import com.drabelix.reader.internal.entity.DataHolder;
import com.drabelix.reader.internal.entity.ShelfBook;
import com.drabelix.reader.internal.json.entity.UserInfo;
import com.drabelix.reader.internal.json.request.AddAttentionRequest;
import com.drabelix.reader.internal.json.request.DelAttentionRequest;
import com.drabelix.reader.internal.json.request.FreezeAccountRequest;
import com.drabelix.reader.internal.json.request.KtUserInfoRequest;
import com.drabelix.reader.internal.json.request.SynchronizeBookshelfListRequest;
import com.drabelix.reader.internal.json.response.GetBookShelfListResponse;
import com.drabelix.reader.internal.json.response.JsonResponse;
import com.drabelix.reader.internal.json.response.KtUserInfoResponse;
import com.drabelix.reader.internal.json.task.SimpleJsonTask;
import com.drabelix.reader.internal.util.BookConverter;
import com.squareup.picasso.NetworkPolicy;
import com.squareup.picasso.Picasso;

import com.squareup.picasso.NetworkPolicy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The activity is its own click and item-click listener, so every tappable view in the header and
 * the book grid routes back to onClick or onItemClick, which tell them apart by view identity.
 */
public class NewUserInfoActivity extends BaseActivity
        implements View.OnClickListener, AdapterView.OnItemClickListener {

    private ImageView portraitView;
    private TextView nameView;
    private TextView signView;
    private LinearLayout attentionLayout;
    private TextView attentionCountView;
    private LinearLayout fansLayout;
    private TextView fansCountView;
    private LinearLayout bookListLayout;
    private TextView bookCountView;
    private TextView followButton;
    private TextView freezeButton;
    private LinearLayout backLayout;
    private LinearLayout bookLayout;
    private TextView closeButton;
    private TextView moreButton;
    private GridView bookGridView;
    private TextView noDataView;

    private ShelfBookGridAdapter bookAdapter;

    /**
     * Holds the last successful profile response and is null until one arrives; toggleAttention,
     * freezeAccount, updateFollowButton and the portrait tap all check it before acting, and its
     * isattention value is edited in place after a follow change.
     */
    private KtUserInfoResponse userProfile;
    /**
     * Becomes true once loadUserInfo finds the viewed id equals the locally stored uid; it then
     * hides the follow button and keeps the freeze button hidden. Only onCreate sets it back to
     * false.
     */
    private boolean isSelf;

    /**
     * Id of the profile being viewed, taken from the "ouid" extra; it stays null when the extra is
     * absent, in which case loadUserInfo does nothing. It is also forwarded to the follow-list and
     * book-list screens.
     */
    private String otherUserId;

    /**
     * Shared across all instances; onCreate resets it to an empty string each time a page is
     * created.
     */
    public static String selectedUid;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(ResourceUtil.getLayoutId(context, "activity_new_user_info_layout"));
        Intent intent = getIntent();
        if (intent != null) {
            otherUserId = intent.getStringExtra("ouid");
        }
        isSelf = false;
        selectedUid = "";
        // Only binds views and listeners; data loading waits for onResume so it reruns each time
        // the page comes back to the front.
        initViews();
    }

    private void initViews() {
        portraitView = (ImageView) findViewById(ResourceUtil.getId(context, "image_portrait"));
        nameView = (TextView) findViewById(ResourceUtil.getId(context, "user_name"));
        signView = (TextView) findViewById(ResourceUtil.getId(context, "user_sign"));
        attentionLayout = (LinearLayout) findViewById(ResourceUtil.getId(context, "layout_attention"));
        attentionCountView = (TextView) findViewById(ResourceUtil.getId(context, "text_view_attention"));
        fansLayout = (LinearLayout) findViewById(ResourceUtil.getId(context, "layout_fans"));
        fansCountView = (TextView) findViewById(ResourceUtil.getId(context, "text_view_fans"));
        bookListLayout = (LinearLayout) findViewById(ResourceUtil.getId(context, "layout_book_list"));
        bookCountView = (TextView) findViewById(ResourceUtil.getId(context, "text_view_book_list"));
        followButton = (TextView) findViewById(ResourceUtil.getId(context, "text_view_follow"));
        freezeButton = (TextView) findViewById(ResourceUtil.getId(context, "text_view_freeze"));
        backLayout = (LinearLayout) findViewById(ResourceUtil.getId(context, "back_click"));
        closeButton = (TextView) findViewById(ResourceUtil.getId(context, "close_btn"));
        bookGridView = (GridView) findViewById(ResourceUtil.getId(context, "book_grid_view"));
        bookLayout = (LinearLayout) findViewById(ResourceUtil.getId(context, "book_layout"));
        moreButton = (TextView) findViewById(ResourceUtil.getId(context, "more_click"));
        noDataView = (TextView) findViewById(ResourceUtil.getId(context, "nodata_view"));

        // The grid starts with an empty list; onBookShelfLoaded later replaces it through
        // setBooks, and the more button reads it back through getBooks.
        bookAdapter = new ShelfBookGridAdapter(context, new ArrayList<ShelfBook>());
        bookGridView.setAdapter(bookAdapter);
        bookGridView.setOnItemClickListener(this);

        attentionLayout.setOnClickListener(this);
        fansLayout.setOnClickListener(this);
        bookListLayout.setOnClickListener(this);
        followButton.setOnClickListener(this);
        freezeButton.setOnClickListener(this);
        backLayout.setOnClickListener(this);
        closeButton.setOnClickListener(this);
        moreButton.setOnClickListener(this);
        portraitView.setOnClickListener(this);
    }

    /**
     * Reloads both the profile and the shelf whenever the base class passes true. Offline, the
     * entry rows are made unclickable and both action buttons are hidden, since neither the
     * profile nor its follow state can be known.
     */
    @Override
    public void onResume(boolean resumed) {
        if (resumed) {
            if (APUtil.isNetConnected(this)) {
                loadUserInfo();
                loadBookShelf();
            } else {
                setEntryClickable(false);
                freezeButton.setVisibility(View.GONE);
                followButton.setVisibility(View.GONE);
                APUtil.toast(this, getString(ResourceUtil.getStringId(context, "net_error")), Toast.LENGTH_SHORT);
            }
        }
    }

    private void loadUserInfo() {
        // Skipped entirely when no viewed id was passed, so the header keeps its layout defaults.
        if (!TextUtils.isEmpty(otherUserId)) {
            // The dialog shown here is closed by onBookShelfResponse, not by onUserInfoResult.
            showProgressDialog(getString(ResourceUtil.getStringId(context, "net_loading")), true);
            UserInfo userInfo = UserInfo.readFromLocal(context);
            KtUserInfoRequest request = new KtUserInfoRequest(context);
            // The request carries both the viewer's uid and the viewed ouid, so the response can
            // report whether the viewer already follows this user.
            request.setUid(userInfo.getUid());
            request.setOuid(otherUserId);
            // Compared before the response arrives, so that showUserInfo and updateFollowButton
            // already know whether to hide the follow and freeze buttons.
            if (otherUserId.equals(userInfo.getUid())) {
                this.isSelf = true;
            }
            SimpleJsonTask.from(context, null, new APAsyncTask.OnAsyncTaskListener() {
                @Override
                public void onAsyncTaskFinish(String tag, Object result) {
                    onUserInfoResult((KtUserInfoResponse) result);
                }
            }).configAndExecute(request, KtUserInfoResponse.class);
        }
    }

    /**
     * Success is a ret of "0": the entry rows become clickable and the header is filled. Any other
     * ret, or a null result, disables the entry rows, hides both action buttons and toasts the
     * server message, falling back to the network error text when the message is empty.
     */
    private void onUserInfoResult(KtUserInfoResponse response) {
        if (response != null) {
            if ("0".equals(response.getRet())) {
                setEntryClickable(true);
                showUserInfo(response);
            } else {
                setEntryClickable(false);
                followButton.setVisibility(View.GONE);
                freezeButton.setVisibility(View.GONE);
                String msg = response.getMsg();
                APUtil.toast(this,
                        TextUtils.isEmpty(msg) ? getString(ResourceUtil.getStringId(context, "net_error"))
                                : msg,
                        Toast.LENGTH_SHORT);
            }
        } else {
            setEntryClickable(false);
            followButton.setVisibility(View.GONE);
            freezeButton.setVisibility(View.GONE);
            APUtil.toast(this, getString(ResourceUtil.getStringId(context, "net_error")), Toast.LENGTH_SHORT);
        }
    }

    private void showUserInfo(KtUserInfoResponse response) {
        this.userProfile = response;
        // The default icon is set first and Picasso loads with no placeholder, so the default
        // stays visible until the remote image arrives; NO_CACHE makes Picasso skip its disk cache
        // on each load.
        portraitView.setImageDrawable(context.getResources().getDrawable(ResourceUtil.getDrawableId(context, "icon_man")));
        if (!TextUtils.isEmpty(response.getImage())) {
            Picasso.with(context).load(response.getImage()).noPlaceholder().networkPolicy(NetworkPolicy.NO_CACHE).into(portraitView);
        }
        nameView.setText(response.getNickname());
        // An empty signature leaves whatever text the view already holds.
        if (!TextUtils.isEmpty(response.getPersonalizedsignature())) {
            signView.setText(response.getPersonalizedsignature());
        }

        attentionCountView.setText(response.getAttentioncount());
        fansCountView.setText(response.getFanscount());
        bookCountView.setText(response.getBookscount());
        // Must run after userProfile is assigned above, because it reads the follow flag from it.
        updateFollowButton();

        UserInfo userInfo = UserInfo.readFromLocal(context);
        // The button is hidden first, then shown only when the viewed user is someone else and the
        // locally stored user has isadmin "1".
        freezeButton.setVisibility(View.GONE);
        if (!isSelf) {
            if ("1".equals(userInfo.getIsadmin())) {
                freezeButton.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Hides the button on one's own page or when no profile has loaded yet. Otherwise the label
     * shows the followed text or the follow text, depending on whether isattention equals "1".
     */
    private void updateFollowButton() {
        if (isSelf) {
            followButton.setVisibility(View.GONE);
        } else {
            followButton.setVisibility(View.VISIBLE);
            if (userProfile != null) {
                if ("1".equals(userProfile.getIsattention())) {// 已添加关注
                    followButton.setText(context.getResources()
                            .getString(ResourceUtil.getStringId(context, "user_is_attention")));
                } else {// 未添加关注
                    followButton.setText(context.getResources()
                            .getString(ResourceUtil.getStringId(context, "user_add_attention")));
                }
            } else {
                followButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Ignores a null response, a ret other than "0" and a missing bookshelf list, leaving the grid
     * as it was. Otherwise the converted books replace the adapter's list, or the empty view is
     * shown when the conversion yields none.
     */
    public void onBookShelfLoaded(GetBookShelfListResponse response) {
        if (response != null && "0".equals(response.getRet())) {
            List<ShelfBook> books = new ArrayList<>();
            List<SynchronizeBookshelfListRequest.BookShelf> shelf = response.getBookshelf();
            if (shelf != null) {
                books.addAll(BookConverter.toShelfBooks(shelf));
                if (books.size() > 0) {
                    noDataView.setVisibility(View.GONE);
                    bookGridView.setVisibility(View.VISIBLE);
                    bookAdapter.setBooks(books);
                    moreButton.setText(getString(ResourceUtil.getStringId(context, "my_book"), "" + books.size()));

                    // Only more than four books make the full list reachable. For example, 7 books
                    // put "7" into the my_book label and make it clickable, while 3 books put "3"
                    // there and leave it unclickable.
                    if (books.size() > 4) {
                        moreButton.setClickable(true);
                    } else {
                        moreButton.setClickable(false);
                    }
                } else {
                    moreButton.setText(getString(ResourceUtil.getStringId(context, "my_book"), "0"));
                    bookGridView.setVisibility(View.GONE);
                    noDataView.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    /**
     * Returns early only when there is no viewed id and nobody is logged in. Otherwise it posts
     * both the viewer's id and the viewed id on a background thread and handles the reply on the
     * main thread.
     */
    public void loadBookShelf() {
        // 是否登录
        if (TextUtils.isEmpty(otherUserId) && !PreferenceStore.isLoggedIn(context)) {
            return;
        }

        new AsyncTask<Void, Void, String>() {

            @Override
            protected String doInBackground(Void... params) {
                return fetchBookShelf(params);
            }

            @Override
            protected void onPostExecute(String result) {
                onBookShelfResponse(result);
            }

            // Runs off the main thread; whatever HttpHunter.postMap returns is passed unchanged to
            // onPostExecute, where an empty string counts as no response.
            protected String fetchBookShelf(Void... params) {
                HashMap<String, String> map = new HashMap<>();
                map.put("myUserId", PreferenceStore.getUid2(context));
                map.put("queryUserId", otherUserId);
                return HttpHunter.postMap(context, "https://api.novelhub.example/bookcase/query", map);
            }

            protected void onBookShelfResponse(String response) {
                // Closes the progress dialog that loadUserInfo opened, whether or not this
                // response succeeds.
                dismissProgressDialog();
                if (!TextUtils.isEmpty(response)) {
                    // A Gson parse failure is caught and dropped, leaving the grid unchanged and
                    // showing no message.
                    try {
                        Gson gson = new Gson();
                        GetBookShelfListResponse resp = gson.fromJson(response, GetBookShelfListResponse.class);
                        onBookShelfLoaded(resp);
                    } catch (Exception e) {

                    }
                }
            }
        }.execute();
    }

    /**
     * The three entry rows only react while setEntryClickable(true) is in effect, which happens
     * after a successful profile load.
     */
    @Override
    public void onClick(View view) {
        if (followButton == view) {
            toggleAttention();
        } else if (attentionLayout == view) {
            // The attention and fans rows open the same list screen; the "mode" extra picks which
            // list it shows and "ouid" says whose.
            Intent intent = new Intent(context, UserFollowListActivity.class);
            intent.putExtra("mode", "mode_attention");
            intent.putExtra("ouid", otherUserId);
            startActivity(intent);
        } else if (fansLayout == view) {
            Intent intent = new Intent(context, UserFollowListActivity.class);
            intent.putExtra("mode", "mode_fans");
            intent.putExtra("ouid", otherUserId);
            startActivity(intent);
        } else if (bookListLayout == view) {
            Intent intent = new Intent(context, UserBookListActivity.class);
            intent.putExtra("uid", otherUserId);
            startActivity(intent);
        } else if (freezeButton == view) {
            freezeAccount();
        } else if (backLayout == view) {
            finish();
        } else if (moreButton == view) {
            // The full list goes to the next screen through the DataHolder singleton under the key
            // "json", not as an intent extra; the same more-than-four check as in
            // onBookShelfLoaded guards it.
            List<ShelfBook> books = new ArrayList<>();
            books.addAll(bookAdapter.getBooks());
            if (books.size() > 4) {
                Gson gson = new Gson();
                String bookString = gson.toJson(books);
                DataHolder.getInstance().save("json", books);
                Intent intent = new Intent(context, UserBookMoreActivity.class);
                startActivity(intent);
            }
        } else if (portraitView == view) {
            // Opens the full-size viewer only when a profile with a non-empty image URL has
            // loaded.
            if (userProfile != null) {
                if (!TextUtils.isEmpty(userProfile.getImage())) {
                    Intent intent = new Intent(context, ImageCheckActivity.class);
                    intent.putExtra("url", userProfile.getImage());
                    context.startActivity(intent);
                }
            }
        }
    }

    /**
     * Picks the request from the cached flag: isattention "1" sends a delete and any other value
     * sends an add, each carrying the viewer uid and the viewed ouid. Does nothing before a
     * profile has loaded.
     */
    private void toggleAttention() {
        if (userProfile != null) {
            showProgressDialog(getString(ResourceUtil.getStringId(context, "net_loading")));
            if ("1".equals(userProfile.getIsattention())) {
                UserInfo userInfo = UserInfo.readFromLocal(context);
                DelAttentionRequest request = new DelAttentionRequest(context);
                request.setUid(userInfo.getUid());
                request.setOuid(otherUserId);
                SimpleJsonTask.from(context, null, new APAsyncTask.OnAsyncTaskListener() {
                    @Override
                    public void onAsyncTaskFinish(String tag, Object result) {
                        onAttentionResult((JsonResponse) result);
                    }
                }).configAndExecute(request, JsonResponse.class);
            } else {
                UserInfo userInfo = UserInfo.readFromLocal(context);
                AddAttentionRequest request = new AddAttentionRequest(context);
                request.setUid(userInfo.getUid());
                request.setOuid(otherUserId);
                SimpleJsonTask.from(context, null, new APAsyncTask.OnAsyncTaskListener() {
                    @Override
                    public void onAsyncTaskFinish(String tag, Object result) {
                        onAttentionResult((JsonResponse) result);
                    }
                }).configAndExecute(request, JsonResponse.class);
            }
        }
    }

    /**
     * On a ret of "0" the cached flag is flipped locally, so "1" becomes "0" and the button
     * switches to the follow text, with no profile reload. Failures leave the flag as it is and
     * toast the server message or the network error text.
     */
    private void onAttentionResult(JsonResponse response) {
        dismissProgressDialog();
        if (response != null) {
            if ("0".equals(response.getRet())) {
                if (userProfile != null) {
                    if ("1".equals(userProfile.getIsattention())) {
                        userProfile.setIsattention("0");
                    } else {
                        userProfile.setIsattention("1");
                    }
                    updateFollowButton();
                }
            } else {
                String msg = response.getMsg();
                APUtil.toast(this,
                        TextUtils.isEmpty(msg) ? getString(ResourceUtil.getStringId(context, "net_error"))
                                : msg,
                        Toast.LENGTH_SHORT);
            }
        } else {
            APUtil.toast(this, getString(ResourceUtil.getStringId(context, "net_error")), Toast.LENGTH_SHORT);
        }
    }

    /**
     * Mind the field roles: uid is the viewed account to be frozen and adminuid is the local user.
     * The button that calls this is only visible to admins viewing someone else.
     */
    private void freezeAccount() {
        if (userProfile != null) {
            showProgressDialog(getString(ResourceUtil.getStringId(context, "net_loading")));
            UserInfo userInfo = UserInfo.readFromLocal(context);
            FreezeAccountRequest request = new FreezeAccountRequest(context);
            request.setUid(otherUserId);
            request.setAdminuid(userInfo.getUid());
            SimpleJsonTask.from(context, null, new APAsyncTask.OnAsyncTaskListener() {
                @Override
                public void onAsyncTaskFinish(String tag, Object result) {
                    onFreezeResult((JsonResponse) result);
                }
            }).configAndExecute(request, JsonResponse.class);
        }
    }

    /**
     * On a ret of "0" the server message is shown, or a built-in text when it is empty; other
     * outcomes toast the message or the network error text. The page itself is not refreshed.
     */
    private void onFreezeResult(JsonResponse response) {
        dismissProgressDialog();
        if (response != null) {
            if ("0".equals(response.getRet())) {
                String msg = response.getMsg();
                APUtil.toast(this, TextUtils.isEmpty(msg) ? "已禁言" : msg, Toast.LENGTH_SHORT);
            } else {
                String msg = response.getMsg();
                APUtil.toast(this,
                        TextUtils.isEmpty(msg) ? getString(ResourceUtil.getStringId(context, "net_error"))
                                : msg,
                        Toast.LENGTH_SHORT);
            }
        } else {
            APUtil.toast(this, getString(ResourceUtil.getStringId(context, "net_error")), Toast.LENGTH_SHORT);
        }
    }

    /**
     * Toggles only the attention, fans and book list rows; the follow, freeze, more and portrait
     * views are handled separately.
     */
    public void setEntryClickable(boolean clickable) {
        this.attentionLayout.setClickable(clickable);
        this.fansLayout.setClickable(clickable);
        this.bookListLayout.setClickable(clickable);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Opens a search for the tapped book's title rather than a book page; the search type, server
     * type and show flag are fixed values passed as they are.
     */
    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
        ShelfBook book = (ShelfBook) bookAdapter.getItem(position);
        Intent intent = new Intent(context, BookSearchResultActivity.class);
        intent.putExtra("key_search", book.getTitle());
        intent.putExtra("search_type", "2");
        intent.putExtra("server_type", 5002);
        intent.putExtra("show_search", true);
        startActivity(intent);
    }
}
