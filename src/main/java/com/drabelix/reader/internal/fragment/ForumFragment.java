/*
 * Shows a paged list of discussion threads loaded from the server. The list is filtered by a
 * category value and ordered by a sort value, both picked from one shared drop-down menu. Each
 * list request runs as a SimpleJsonTask tagged "refresh" or "more". onAsyncTaskFinish routes the
 * result by that tag to a handler that replaces or extends the discussions list the adapter draws
 * from, and stores nextPage for the next load-more. Deleting a thread, from the swipe menu or an
 * adapter block click, asks for confirmation, sends a delete request and reloads page one on
 * success. initViews runs from onCreateView and creates the views, adapter, menu and lists that
 * every later callback uses.
 */
package com.drabelix.reader.internal.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lanlemex.adapter.OnItemBlockClickListener;
import com.lanlemex.task.APAsyncTask;
import com.lanlemex.util.APUtil;
import com.lanlemex.util.LogUtil;
import com.lanlemex.util.ResourceUtil;
import com.lanlemex.widget.APPromptDialog;
import com.lanlemex.widget.ContentWidget;
import com.lanlemex.widget.OnDialogClickListener;
import com.drabelix.reader.internal.adapter.DiscussAdapter;
import com.drabelix.reader.internal.activity.AddThreadActivity;
import com.drabelix.reader.internal.activity.CommunityDetailsActivity;
import com.drabelix.reader.internal.activity.SignActivity;
import com.drabelix.reader.internal.PreferenceStore;
import com.drabelix.reader.internal.entity.BookCommentItemInterface;
import com.drabelix.reader.internal.entity.MenuItem;
import com.drabelix.reader.internal.json.entity.DiscussionInfo;
import com.drabelix.reader.internal.json.entity.UserInfo;
import com.drabelix.reader.internal.json.request.DeleteDiscussRequest;
import com.drabelix.reader.internal.json.request.GeneralDiscussListRequest;
import com.drabelix.reader.internal.json.response.GeneralDiscussListResponse;
import com.drabelix.reader.internal.json.response.JsonResponse;
import com.drabelix.reader.internal.json.task.SimpleJsonTask;
import com.drabelix.reader.internal.widget.DropDownMenu;
import com.drabelix.reader.internal.widget.listview.PullToRefreshSwipeListView;
import com.drabelix.reader.internal.widget.swipemenu.SwipeMenu;
import com.drabelix.reader.internal.widget.swipemenu.SwipeMenuCreator;
import com.drabelix.reader.internal.widget.swipemenu.SwipeMenuItem;
import com.drabelix.reader.internal.widget.swipemenu.SwipeMenuListView;

import java.util.ArrayList;
import java.util.List;

/**
 * The fragment is itself the listener for view clicks, row clicks, async task results, content
 * reload, pull-to-refresh and load-more, and the drop-down menu, so all of these callbacks arrive
 * as methods of this class.
 */
public class ForumFragment extends BaseFragment implements View.OnClickListener,
        AdapterView.OnItemClickListener, OnItemBlockClickListener,
        APAsyncTask.OnAsyncTaskListener, ContentWidget.OnContentListener,
        PullToRefreshSwipeListView.OnRefreshListener, DropDownMenu.DropDownListener {

    /**
     * Each screen started for a result gets its own code, and onActivityResult branches on these
     * values to decide what to do when that screen returns.
     */
    private static final int REQUEST_CODE_SIGN = 1001;
    private static final int REQUEST_CODE_ADD_THREAD = 1002;
    private static final int REQUEST_CODE_COMMENT = 1003;

    /**
     * One DropDownMenu serves both spinners, and these tags record which list it is showing.
     * onClick compares getTag() to decide between closing and switching. onVisibilityChanged and
     * onItemSelected compare the dropdownId to decide which spinner to update.
     */
    private static final String TAG_SPINNER_CATEGORY = "spinner_for_category";
    private static final String TAG_SPINNER_SORT = "spinner_for_sort";

    private ContentWidget contentWidget;
    private PullToRefreshSwipeListView listView;
    private LinearLayout categorySpinner;
    private TextView categoryText;
    private ImageView categoryArrow;
    private LinearLayout sortSpinner;
    private TextView sortText;
    private ImageView sortArrow;
    private LinearLayout addThreadLayout;

    private DropDownMenu dropDownMenu;
    /**
     * The category list is rebuilt each time its spinner opens, because its length depends on
     * login state. The sort list is fixed once in initViews.
     */
    private List<MenuItem> categoryItems;
    private List<MenuItem> sortItems;

    private DiscussAdapter discussAdapter;
    private List<DiscussionInfo> discussions;
    /**
     * category and sort hold the value of the selected MenuItem and are sent on every list
     * request. nextPage holds the page value the server returned; when it is empty there is
     * nothing more to load.
     */
    private String category;
    private String sort;
    private String nextPage;

    /**
     * admin and adminState carry the same flag. adminState is its "true"/"false" string, which
     * checkAdminChange compares against a fresh read of the stored user.
     */
    private boolean admin ;
    private String adminState;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout and all view ids below are looked up by resource name through ResourceUtil
        // rather than through generated R constants.
        View fragmentView = inflater.inflate(ResourceUtil.getLayoutId(getActivity(),
                "new_fragment_forum_taolunqu"), container, false);
        initViews(fragmentView);
        return fragmentView;
    }

    private void initViews(View fragmentView) {
        contentWidget = (ContentWidget) fragmentView.findViewById(ResourceUtil.getId(getActivity(),
                "content_widget"));
        listView = (PullToRefreshSwipeListView) fragmentView.findViewById(ResourceUtil.getId(getActivity(),
                "list_view"));
        categorySpinner = (LinearLayout) fragmentView.findViewById(ResourceUtil.getId(getActivity(),
                "spinner_category"));
        categoryText = (TextView) fragmentView.findViewById(ResourceUtil.getId(getActivity(),
                "text_category"));
        categoryArrow = (ImageView) fragmentView.findViewById(ResourceUtil.getId(getActivity(),
                "image_arrow_category"));
        sortSpinner = (LinearLayout) fragmentView.findViewById(ResourceUtil.getId(getActivity(),
                "spinner_sort"));
        sortText = (TextView) fragmentView.findViewById(ResourceUtil.getId(getActivity(),
                "text_sort"));
        sortArrow = (ImageView) fragmentView.findViewById(ResourceUtil.getId(getActivity(),
                "image_arrow_sort"));
        addThreadLayout = (LinearLayout) fragmentView.findViewById(ResourceUtil.getId(getActivity(),
                "layout_add_thread"));

        contentWidget.setOnContentListener(this);
        categorySpinner.setOnClickListener(this);
        sortSpinner.setOnClickListener(this);
        addThreadLayout.setOnClickListener(this);

        dropDownMenu = new DropDownMenu(getActivity());
        dropDownMenu.bindViews(fragmentView);
        dropDownMenu.setOnSpinnerListener(this);

        // The default category value "1" matches the first item the menu builds, so the first
        // request uses it before the menu has ever been opened.
        categoryItems = new ArrayList<MenuItem>();
        initCategoryItems();
        category = "1";

        sortItems = new ArrayList<MenuItem>();
        // The sort values "4", "2" and "1" are sent to the server unchanged. The default of "4"
        // matches the first item.
        sortItems.add(new MenuItem().setName("默认排序").setValue("4"));
        sortItems.add(new MenuItem().setName("评论最多").setValue("2"));
        sortItems.add(new MenuItem().setName("发帖时间").setValue("1"));
        sort = "4";

        // The adapter is given this same list object, and every response handler changes it in
        // place and then calls notifyDataSetChanged. Assigning a new list here later would leave
        // the adapter showing the old one.
        discussions = new ArrayList<DiscussionInfo>();
        discussAdapter = new DiscussAdapter(getActivity(), discussions);

        admin = false;
        // admin becomes true only when the stored isadmin value is exactly "1". Any other value,
        // including null, leaves it false.
        UserInfo userInfo = UserInfo.readFromLocal(getActivity());
        if ("1".equals(userInfo.getIsadmin())) {
            admin = true;
        }

        adminState = String.valueOf(admin);

        discussAdapter.setAdmin(admin);
        discussAdapter.setBlockClickListener(ForumFragment.this);
        // Lets the adapter show and hide this fragment's progress dialog while it runs its own
        // comment actions.
        discussAdapter.setCommentListener(new BookCommentItemInterface() {
            @Override
            public void showLoading() {
                showProgressDialog(ForumFragment.this.getString(ResourceUtil.getStringId(getActivity(), "net_loading")));
            }

            @Override
            public void dismissLoading() {
                dismissProgressDialog();
            }
        });
        listView.setAdapter(discussAdapter);
        listView.setOnRefreshListener(ForumFragment.this);
        listView.setOnItemClickListener(ForumFragment.this);
        listView.setEnableRefresh(true);

        // create a MenuCreator
        SwipeMenuCreator creator = new SwipeMenuCreator() {

            // Every row gets exactly one red delete item, whatever its position. That makes menu
            // index 0 in the click listener below always mean delete.
            @Override
            public void create(SwipeMenu menu, int position) {
                SwipeMenuItem deleteItem = new SwipeMenuItem(
                        getActivity());
                // set item background
                deleteItem.setBackground(new ColorDrawable(Color.rgb(255, 0,
                        0)));
                // set item width
                deleteItem.setWidth(APUtil.dp2px(getActivity(),
                        90));
                // set item title
                deleteItem.setTitle("删除");
                // set item title fontsize
                deleteItem.setTitleSize(18);
                // set item title font color
                deleteItem.setTitleColor(Color.WHITE);
                menu.addMenuItem(deleteItem);
            }
        };
        listView.setOnMenuItemClickListener(new SwipeMenuListView.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(int position, SwipeMenu menu, int index) {
                switch (index) {
                    case 0:
                        // Guards against a position past the end of discussions, which would make
                        // get throw.
                        if (position < discussions.size()) {
                            final DiscussionInfo discussionInfo = discussions.get(position);
                            confirmDelete(discussionInfo);
                        }
                        break;
                    default:
                        break;
                }
                return false;
            }
        });


        // set MenuCreator
        listView.setMenuCreator(creator);
    }

    @Override
    public void onResume(boolean firstResume) {
        if (firstResume) {
            if (APUtil.isNetConnected(getActivity())) {
                contentWidget.showLoading();
                refreshList(false);
            } else {
                contentWidget.showEmpty();
                APUtil.toast(getActivity(), getString(ResourceUtil.getStringId(getActivity(),
                        "net_error")), Toast.LENGTH_SHORT);
            }
        } else {
            checkAdminChange();
        }
    }

    /**
     * Always asks for page "1" with the current category and sort, and adds the uid only when
     * logged in. The result comes back through onAsyncTaskFinish under the tag "refresh". Only
     * menu selections pass true for the progress dialog; the first load and pull-to-refresh pass
     * false because they already show their own indicator.
     */
    private void refreshList(boolean showProgress) {
        GeneralDiscussListRequest request = new GeneralDiscussListRequest(getActivity());
        request.setPage("1");
        request.setCategory(category);
        request.setSort(sort);
        if (PreferenceStore.isLoggedIn(getActivity())) {
            request.setUid(PreferenceStore.getUid2(getActivity()));
        }
        SimpleJsonTask.from(getActivity(), "refresh", this)
                .configAndExecute(request, GeneralDiscussListResponse.class);

        if (showProgress) {
            showProgressDialog(getString(ResourceUtil.getStringId(getActivity(), "net_loading")));
        }
    }

    /**
     * Dismisses the dialog and ends the pull-to-refresh indicator on every outcome, whichever
     * caller started the request. A ret of "0" replaces the rows. Any other ret, or a null
     * response, switches to the empty view and toasts the server message, or the net_error string
     * when that message is empty.
     */
    private void onRefreshResponse(GeneralDiscussListResponse response) {
        dismissProgressDialog();
        listView.onRefreshComplete();
        if (response != null) {
            if ("0".equals(response.getRet())) {
                contentWidget.showContent();
                discussions.clear();
                if (response.getDiscusslist() != null) {
                    discussions.addAll(response.getDiscusslist());
                }
                discussAdapter.notifyDataSetChanged();

                // A value such as "2" turns load-more on and is sent by the next loadMore; null or
                // "" turns it off.
                nextPage = response.getNextpage();
                if (TextUtils.isEmpty(nextPage)) {
                    listView.setHasMore(false);
                } else {
                    listView.setHasMore(true);
                }
            } else {
                contentWidget.showEmpty();
                String errorMsg = response.getMsg();
                if (TextUtils.isEmpty(errorMsg)) {
                    errorMsg = getString(ResourceUtil.getStringId(getActivity(), "net_error"));
                }
                APUtil.toast(getActivity(), errorMsg, Toast.LENGTH_SHORT);
            }
        } else {
            contentWidget.showEmpty();
            APUtil.toast(getActivity(), getString(ResourceUtil.getStringId(getActivity(),
                    "net_error")), Toast.LENGTH_SHORT);
        }
    }

    /**
     * Asks for the page stored in nextPage with the same category, sort and uid rules as
     * refreshList, tagged "more". It is reached only through onLoadMore.
     */
    private void loadMore() {
        GeneralDiscussListRequest request = new GeneralDiscussListRequest(getActivity());
        request.setPage(nextPage);
        request.setCategory(category);
        request.setSort(sort);
        if (PreferenceStore.isLoggedIn(getActivity())) {
            request.setUid(PreferenceStore.getUid2(getActivity()));
        }
        SimpleJsonTask.from(getActivity(), "more", this)
                .configAndExecute(request, GeneralDiscussListResponse.class);
    }

    /**
     * Unlike the refresh handler, this appends to the rows instead of clearing them. A failure
     * keeps the current rows and the content view, and only toasts.
     */
    private void onLoadMoreResponse(GeneralDiscussListResponse response) {
        listView.onLoadMoreComplete();
        if (response != null) {
            if ("0".equals(response.getRet())) {
                if (response.getDiscusslist() != null) {
                    discussions.addAll(response.getDiscusslist());
                }
                discussAdapter.notifyDataSetChanged();

                nextPage = response.getNextpage();
                if (TextUtils.isEmpty(nextPage)) {
                    listView.setHasMore(false);
                } else {
                    listView.setHasMore(true);
                }
            } else {
                String errorMsg = response.getMsg();
                if (TextUtils.isEmpty(errorMsg)) {
                    errorMsg = getString(ResourceUtil.getStringId(getActivity(), "net_error"));
                }
                APUtil.toast(getActivity(), errorMsg, Toast.LENGTH_SHORT);
            }
        } else {
            APUtil.toast(getActivity(), getString(ResourceUtil.getStringId(getActivity(),
                    "net_error")), Toast.LENGTH_SHORT);
        }
    }

    private void openAddThread() {
        Intent intent = new Intent(getActivity(), AddThreadActivity.class);
        startActivityForResult(intent, REQUEST_CODE_ADD_THREAD);
    }

    /**
     * Clears the list and rebuilds it: one item ("1") when logged out, four items ("1", "2", "4",
     * "5") when logged in.
     */
    private void initCategoryItems() {
        categoryItems.clear();
        categoryItems.add(new MenuItem().setName("全部").setValue("1"));
        if (PreferenceStore.isLoggedIn(getActivity())) {
            categoryItems.add(new MenuItem().setName("我的发帖").setValue("2"));
            categoryItems.add(new MenuItem().setName("我的回帖").setValue("4"));
            categoryItems.add(new MenuItem().setName("我的收藏").setValue("5"));
        }
    }

    /**
     * The left button confirms and the right one cancels. Both dismiss the dialog first, and only
     * the left one goes on to send the delete request.
     */
    public void confirmDelete(final DiscussionInfo discussionInfo) {
        APPromptDialog.Builder.from(getActivity())
                .setMsg("确定要删除吗?")
                .setLeftButton("确定", new OnDialogClickListener() {
                    @Override
                    public void onDialogClick(Dialog dialog) {
                        if (dialog != null) {
                            dialog.dismiss();
                        }
                        deleteDiscussion(discussionInfo);
                    }
                })
                .setRightButton("取消", new OnDialogClickListener() {
                    @Override
                    public void onDialogClick(Dialog dialog) {
                        if (dialog != null) {
                            dialog.dismiss();
                        }
                    }
                }).create().show();
    }

    /**
     * Uses its own anonymous listener with an empty tag, so the result goes straight to
     * onDeleteResponse and never reaches the fragment's tag switch.
     */
    private void deleteDiscussion(final DiscussionInfo discussionInfo) {
        DeleteDiscussRequest request = new DeleteDiscussRequest(getActivity());
        request.setDisscussid(discussionInfo.getDisscussid());
        if (PreferenceStore.isLoggedIn(getActivity())) {
            request.setUid(PreferenceStore.getUid2(getActivity()));
        }
        showProgressDialog(getString(ResourceUtil.getStringId(getActivity(), "task_processing")));
        SimpleJsonTask.from(getActivity(), "", new APAsyncTask.OnAsyncTaskListener() {
            @Override
            public void onAsyncTaskFinish(String asyncTag, Object taskResult) {
                onDeleteResponse((JsonResponse)taskResult);
            }
        }).configAndExecute(request, JsonResponse.class);
    }

    /**
     * The response can arrive after the host activity is gone or finishing; in that case nothing
     * is touched. On success the whole list reloads from page one instead of removing the row
     * locally.
     */
    private void onDeleteResponse(JsonResponse response) {
        if (getActivity() != null && !getActivity().isFinishing()) {
            dismissProgressDialog();
            if (response != null) {
                if ("0".equals(response.getRet())) {
                    APUtil.toast(getActivity(), "已删除", Toast.LENGTH_SHORT);
                    refreshList(false);
                } else {
                    String errorMsg = response.getMsg();
                    if (TextUtils.isEmpty(errorMsg)) {
                        errorMsg = getString(ResourceUtil.getStringId(getActivity(), "net_error"));
                    }
                    APUtil.toast(getActivity(), errorMsg, Toast.LENGTH_SHORT);
                }
            } else {
                APUtil.toast(getActivity(), getString(ResourceUtil.getStringId(getActivity(),
                        "net_error")), Toast.LENGTH_SHORT);
            }
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        DiscussionInfo discussionInfo = discussions.get(position);
        Intent intent = new Intent(getActivity(), CommunityDetailsActivity.class);
        intent.putExtra("thread_id", discussionInfo.getDisscussid());
        intent.putExtra("replies_count", discussionInfo.getCommentCount());
        intent.putExtra("position", position);
        startActivityForResult(intent, REQUEST_CODE_COMMENT);
    }

    @Override
    public void onItemBlockClick(View parent, View view, int position, int extra) {
        if (position < discussions.size()) {
            final DiscussionInfo discussionInfo = discussions.get(position);
            if (extra == 1) {
                confirmDelete(discussionInfo);
            }
        }
    }

    @Override
    public void onClick(View view) {
        if (categorySpinner == view) {
            if (dropDownMenu.isShowing()) {
                if (TAG_SPINNER_CATEGORY.equals(dropDownMenu.getTag())) {
                    dropDownMenu.hide();
                } else {
                    initCategoryItems();
                    dropDownMenu.show(TAG_SPINNER_CATEGORY, categoryItems);
                }
            } else {
                initCategoryItems();
                dropDownMenu.show(TAG_SPINNER_CATEGORY, categoryItems);
            }
        } else if (sortSpinner == view) {
            if (dropDownMenu.isShowing()) {
                if (TAG_SPINNER_SORT.equals(dropDownMenu.getTag())) {
                    dropDownMenu.hide();
                } else {
                    dropDownMenu.show(TAG_SPINNER_SORT, sortItems);
                }
            } else {
                dropDownMenu.show(TAG_SPINNER_SORT, sortItems);
            }
        } else if (addThreadLayout == view) {
            // A user who is not logged in is sent to SignActivity first. onActivityResult then
            // opens the add-thread screen only if the login took effect.
            dropDownMenu.hide();
            if(!PreferenceStore.isLoggedIn(getActivity())){
                Intent intent = new Intent(getActivity(),SignActivity.class);
                startActivityForResult(intent, REQUEST_CODE_SIGN);

            } else {
                openAddThread();
            }
        }
    }

    @Override
    public void onVisibilityChanged(String dropdownId, boolean expand) {
        if (TAG_SPINNER_CATEGORY.equals(dropdownId)) {
            if (expand) {
                categoryArrow.setImageResource(ResourceUtil.getMipMapId(getActivity(),
                        "icon_up_arrow_new"));
            } else {
                categoryArrow.setImageResource(ResourceUtil.getMipMapId(getActivity(),
                        "icon_down_arrow_new"));
            }
            sortArrow.setImageResource(ResourceUtil.getMipMapId(getActivity(),
                    "icon_down_arrow_new"));
        } else if (TAG_SPINNER_SORT.equals(dropdownId)) {
            if (expand) {
                sortArrow.setImageResource(ResourceUtil.getMipMapId(getActivity(),
                        "icon_up_arrow_new"));
            } else {
                sortArrow.setImageResource(ResourceUtil.getMipMapId(getActivity(),
                        "icon_down_arrow_new"));
            }
            categoryArrow.setImageResource(ResourceUtil.getMipMapId(getActivity(),
                    "icon_down_arrow_new"));
        }
    }

    @Override
    public void onItemSelected(String dropdownId, MenuItem menuItem) {
        if (TAG_SPINNER_CATEGORY.equals(dropdownId)) {
            categoryText.setText(menuItem.getName());
            category = menuItem.getValue();
            refreshList(true);
        } else if (TAG_SPINNER_SORT.equals(dropdownId)) {
            sortText.setText(menuItem.getName());
            sort = menuItem.getValue();
            refreshList(true);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Sign-in success is judged by the stored login state, not by resultCode.
        if (REQUEST_CODE_SIGN == requestCode) {
            if (PreferenceStore.isLoggedIn(getActivity())) {
                openAddThread();
            }
        } else if (REQUEST_CODE_ADD_THREAD == requestCode) {
            // A new thread is shown by reloading page one, but only when the add screen reports
            // RESULT_OK.
            if (Activity.RESULT_OK == resultCode) {
                refreshList(false);
            }
        } else if (REQUEST_CODE_COMMENT == requestCode) {
            if (Activity.RESULT_OK == resultCode) {
                // If no position came back, the -1 default skips the update. Otherwise only that
                // row's reply count changes in the adapter, with no server request.
                int position = intent.getIntExtra("position", -1);
                String count = intent.getStringExtra("repliescount");
                if (position >= 0) {
                    discussAdapter.updateReplyCount(position, count);
                }
            }
        }
    }

    @Override
    public void onAsyncTaskFinish(String asyncTag, Object taskResult) {
        // Results that arrive once the activity is null or finishing are dropped. Unknown tags are
        // ignored.
        if (getActivity() != null && !getActivity().isFinishing()) {
            if ("refresh".equals(asyncTag)) {
                onRefreshResponse((GeneralDiscussListResponse) taskResult);
            } else if ("more".equals(asyncTag)) {
                onLoadMoreResponse((GeneralDiscussListResponse) taskResult);
            }
        }
    }

    @Override
    public void onRefresh() {
        // When offline no response will ever arrive to stop the pull indicator, so it is completed
        // here directly.
        if (APUtil.isNetConnected(getActivity())) {
            refreshList(false);
        } else {
            listView.onRefreshComplete();
            APUtil.toast(getActivity(), getString(ResourceUtil.getStringId(getActivity(),
                    "net_error")), Toast.LENGTH_SHORT);
        }
    }

    @Override
    public void onLoadMore() {
        // As with refresh, the load-more indicator must be completed here when no request is sent.
        if (APUtil.isNetConnected(getActivity())) {
            loadMore();
        } else {
            listView.onLoadMoreComplete();
            APUtil.toast(getActivity(), getString(ResourceUtil.getStringId(getActivity(),
                    "net_error")), Toast.LENGTH_SHORT);
        }
    }

    @Override
    public void onContentReload() {
        // Called when the content widget asks to reload. It follows the same steps as the first
        // resume: loading state and a page-one request, or the empty state and a toast when
        // offline.
        if (APUtil.isNetConnected(getActivity())) {
            contentWidget.showLoading();
            refreshList(false);
        } else {
            contentWidget.showEmpty();
            APUtil.toast(getActivity(), getString(ResourceUtil.getStringId(getActivity(),
                    "net_error")), Toast.LENGTH_SHORT);
        }
    }

    //检查管理员身份是否改变, 如果改变, 从新绑定评论适配器
    public void checkAdminChange() {
        // Re-reads the stored user and compares the string form of the new flag with adminState.
        // For example, if adminState is "false" and isadmin is now "1", then "true" differs, so
        // the flag is saved and the rows are redrawn; the list itself is not refetched.
        UserInfo userInfo = UserInfo.readFromLocal(getActivity());
        boolean t =false;
        if ("1".equals(userInfo.getIsadmin())) {
            t =true;
        }
        if(adminState.equals(String.valueOf(t))){
            LogUtil.e("ssss","管理员权限没有变化");
        } else{
            LogUtil.e("ssss","管理员权限变化");
            adminState = String.valueOf(t);
            admin = t;
            discussAdapter.setAdmin(admin);
            discussAdapter.notifyDataSetChanged();
        }
    }
}
