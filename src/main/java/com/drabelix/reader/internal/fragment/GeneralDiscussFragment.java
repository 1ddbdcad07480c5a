/*
 * Shows a pull-to-refresh list of discussion threads, filtered by a category and a sort order that
 * the user picks from one shared drop-down menu. List requests go out through SimpleJsonTask
 * tagged "refresh" or "more", and onAsyncTaskFinish routes each result by that tag. A refresh
 * replaces the list and a "more" result appends to it. The nextpage value saved from each reply
 * drives the next load-more call. Deleting a thread runs its own task and reloads page one when it
 * succeeds. Adding a thread first sends a logged-out user to sign in, and the request codes link
 * each returning activity to a reload.
 */
package com.drabelix.reader.internal.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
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
import com.lanlemex.util.ResourceUtil;
import com.lanlemex.widget.APActionBar;
import com.lanlemex.widget.APPromptDialog;
import com.lanlemex.widget.ContentWidget;
import com.lanlemex.widget.OnDialogClickListener;
import com.lanlemex.widget.PTRListView;
import com.drabelix.reader.internal.PreferenceStore;
import com.drabelix.reader.internal.activity.AddThreadActivity;
import com.drabelix.reader.internal.activity.SignActivity;
import com.drabelix.reader.internal.activity.ThreadDetailActivity;
import com.drabelix.reader.internal.adapter.DiscussAdapter;
import com.drabelix.reader.internal.entity.MenuItem;
import com.drabelix.reader.internal.json.entity.DiscussionInfo;
import com.drabelix.reader.internal.json.entity.UserInfo;
import com.drabelix.reader.internal.json.request.DeleteDiscussRequest;
import com.drabelix.reader.internal.json.request.GeneralDiscussListRequest;
import com.drabelix.reader.internal.json.response.GeneralDiscussListResponse;
import com.drabelix.reader.internal.json.response.JsonResponse;
import com.drabelix.reader.internal.json.task.SimpleJsonTask;
import com.drabelix.reader.internal.widget.DropDownMenu;

import java.util.ArrayList;
import java.util.List;

/**
 * Registers itself as the listener for clicks, list items, item buttons, async results, the action
 * bar, content reload, pull-to-refresh and the drop-down menu, so every user and network event
 * ends up in one of the methods below.
 */
@Deprecated
public class GeneralDiscussFragment extends BaseFragment
        implements View.OnClickListener,
        AdapterView.OnItemClickListener,
        OnItemBlockClickListener,
        APAsyncTask.OnAsyncTaskListener,
        APActionBar.OnActionBarListener,
        ContentWidget.OnContentListener,
        PTRListView.OnRefreshListener,
        DropDownMenu.DropDownListener {

    /**
     * Request codes let onActivityResult tell which started activity has returned and decide
     * whether to open the editor or reload the list.
     */
    private static final int REQ_LOGIN = 1001;
    private static final int REQ_THREAD_ADD = 1002;
    private static final int REQ_THREAD_DETAIL = 1003;

    private APActionBar actionBar;
    private ContentWidget contentWidget;
    private PTRListView listView;

    private DiscussAdapter adapter;

    /**
     * Set once in initViews from the locally stored user, so a change in admin status shows only
     * after the view is created again.
     */
    private boolean isAdmin;
    private List<DiscussionInfo> discussions;
    /**
     * Paging cursor copied from the last successful list reply and sent unchanged as the page for
     * load-more; an empty value turns load-more off.
     */
    private String nextPage;

    private LinearLayout categorySpinner;
    private TextView categoryText;
    private ImageView categoryArrow;
    private List<MenuItem> categoryItems;
    /**
     * Value of the chosen category item, sent with every list request; it starts as "1", the value
     * of the first entry that buildCategoryItems always adds.
     */
    private String categoryId;

    private LinearLayout sortSpinner;
    private TextView sortText;
    private ImageView sortArrow;
    private List<MenuItem> sortItems;
    /**
     * Value of the chosen sort item; it starts as "4", the value of the first sort entry.
     */
    private String sortId;

    private LinearLayout addThreadLayout;

    /**
     * One menu serves both spinners, and its tag ("spinner_for_category" or "spinner_for_sort")
     * records which list it is showing.
     */
    private DropDownMenu dropdownMenu;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout and every view id are looked up by resource name through ResourceUtil.
        int layoutId = ResourceUtil.getLayoutId(getActivity(), "fragment_forum_taolunqu");
        View view = inflater.inflate(layoutId, container, false);

        initViews(view);

        return view;
    }

    /**
     * Wires the views and builds the menu lists, the default filters and the adapter; it must run
     * before any load, because the load methods use the list, adapter and filter fields it sets.
     */
    private void initViews(View rootView) {
        initActionBar(rootView);
        contentWidget = (ContentWidget) rootView.findViewById(ResourceUtil.getId(getActivity(), "content_widget"));
        listView = (PTRListView) rootView.findViewById(ResourceUtil.getId(getActivity(), "list_view"));
        categorySpinner = (LinearLayout) rootView.findViewById(ResourceUtil.getId(getActivity(), "spinner_category"));
        categoryText = (TextView) rootView.findViewById(ResourceUtil.getId(getActivity(), "text_category"));
        categoryArrow = (ImageView) rootView.findViewById(ResourceUtil.getId(getActivity(), "image_arrow_category"));
        sortSpinner = (LinearLayout) rootView.findViewById(ResourceUtil.getId(getActivity(), "spinner_sort"));
        sortText = (TextView) rootView.findViewById(ResourceUtil.getId(getActivity(), "text_sort"));
        sortArrow = (ImageView) rootView.findViewById(ResourceUtil.getId(getActivity(), "image_arrow_sort"));
        addThreadLayout = (LinearLayout) rootView.findViewById(ResourceUtil.getId(getActivity(), "layout_add_thread"));

        contentWidget.setOnContentListener(this);

        categorySpinner.setOnClickListener(this);
        sortSpinner.setOnClickListener(this);
        addThreadLayout.setOnClickListener(this);

        dropdownMenu = new DropDownMenu(getActivity());
        dropdownMenu.bindViews(rootView);
        dropdownMenu.setOnSpinnerListener(this);

        categoryItems = new ArrayList<MenuItem>();
        buildCategoryItems();
        categoryId = "1";

        sortItems = new ArrayList<MenuItem>();
        sortItems.add(new MenuItem().setName("默认排序").setValue("4"));
        sortItems.add(new MenuItem().setName("评论最多").setValue("2"));
        sortItems.add(new MenuItem().setName("发帖时间").setValue("1"));
        sortId = "4";

        discussions = new ArrayList<DiscussionInfo>();
        // The adapter holds this same list instance, so the clear and addAll calls in the result
        // handlers followed by notifyDataSetChanged are what update the screen.
        adapter = new DiscussAdapter(getActivity(), discussions);

        isAdmin = false;
        UserInfo info = UserInfo.readFromLocal(getActivity());
        // Only the exact string "1" grants admin; the flag goes to the adapter, which receives
        // delete taps through the block-click listener set next.
        if ("1".equals(info.getIsadmin())) {
            isAdmin = true;
        }
        adapter.setAdmin(isAdmin);
        adapter.setBlockClickListener(this);

        listView.setAdapter(adapter);
        listView.setOnRefreshListener(this);
        listView.setOnItemClickListener(this);
        listView.setEnableRefresh(true);
    }

    private void initActionBar(View rootView) {
        actionBar = (APActionBar) rootView.findViewById(ResourceUtil.getId(getActivity(), "action_bar"));
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle("综合讨论区");
        actionBar.setOnActionBarListener(this);
    }

    @Override
    public void onResume(boolean isVisibleToUser) {
        if (isVisibleToUser) {
            if (APUtil.isNetConnected(getActivity())) {
                contentWidget.showLoading();
                loadDiscussions(false);
            } else {
                contentWidget.showEmpty();
                APUtil.toast(getActivity(), getString(ResourceUtil.getStringId(getActivity(), "net_error")), Toast.LENGTH_SHORT);
            }
        }
    }

    /**
     * Always asks for page "1" with the current category and sort, and adds the uid only when
     * logged in. The "refresh" tag sends the reply to onRefreshResult. The progress dialog is
     * shown only when asked for, as after a menu choice, and onRefreshResult dismisses it.
     */
    private void loadDiscussions(boolean hasDialog) {

        GeneralDiscussListRequest request = new GeneralDiscussListRequest(getActivity());
        request.setPage("1");
        request.setCategory(categoryId);
        request.setSort(sortId);
        if (PreferenceStore.isLoggedIn(getActivity())) {
            request.setUid(PreferenceStore.getUid2(getActivity()));
        }
        SimpleJsonTask.from(getActivity(), "refresh", this).configAndExecute(request, GeneralDiscussListResponse.class);
        if (hasDialog) {
            showProgressDialog(getString(ResourceUtil.getStringId(getActivity(), "net_loading")));
        }
    }

    /**
     * Ends the refresh indicator, then on ret "0" swaps in the new threads (none if the reply list
     * is null) and stores nextpage. For example, nextpage "2" turns load-more on and the next
     * loadMore sends page "2", while an empty nextpage turns it off. Any other ret, or a null
     * reply, switches to the empty view and shows the server message or the network-error text.
     */
    private void onRefreshResult(GeneralDiscussListResponse response) {

        dismissProgressDialog();

        listView.notifyRefreshComplete();

        if (response != null) {
            if ("0".equals(response.getRet())) {
                // 成功
                contentWidget.showContent();
                discussions.clear();
                if (response.getDiscusslist() != null) {
                    discussions.addAll(response.getDiscusslist());
                }
                adapter.notifyDataSetChanged();
                nextPage = response.getNextpage();
                if (TextUtils.isEmpty(nextPage)) {
                    listView.setHasMore(false);
                } else {
                    listView.setHasMore(true);
                }
            } else {
                // 失败
                contentWidget.showEmpty();
                String msg = response.getMsg();
                if (TextUtils.isEmpty(msg)) {
                    msg = getString(ResourceUtil.getStringId(getActivity(), "net_error"));
                }
                APUtil.toast(getActivity(), msg, Toast.LENGTH_SHORT);
            }


        } else {
            // 数据为null
            contentWidget.showEmpty();
            APUtil.toast(getActivity(), getString(ResourceUtil.getStringId(getActivity(), "net_error")), Toast.LENGTH_SHORT);
        }
    }

    /**
     * Repeats the list request with the saved nextPage and the same filters and uid, tagged "more"
     * so the reply is appended rather than replacing the list.
     */
    private void loadMore() {

        GeneralDiscussListRequest request = new GeneralDiscussListRequest(getActivity());
        request.setPage(nextPage);
        request.setCategory(categoryId);
        request.setSort(sortId);
        if (PreferenceStore.isLoggedIn(getActivity())) {
            request.setUid(PreferenceStore.getUid2(getActivity()));
        }
        SimpleJsonTask.from(getActivity(), "more", this).configAndExecute(request, GeneralDiscussListResponse.class);
    }

    /**
     * On ret "0" it appends the page and refreshes nextPage and the has-more flag as
     * onRefreshResult does. On failure it only shows a toast, so the threads already listed and
     * the content view stay as they are.
     */
    private void onLoadMoreResult(GeneralDiscussListResponse response) {

        listView.notifyMoreComplete();

        if (response != null) {
            if ("0".equals(response.getRet())) {
                // 成功
                if (response.getDiscusslist() != null) {
                    discussions.addAll(response.getDiscusslist());
                }
                adapter.notifyDataSetChanged();
                nextPage = response.getNextpage();
                if (TextUtils.isEmpty(nextPage)) {
                    listView.setHasMore(false);
                } else {
                    listView.setHasMore(true);
                }
            } else {
                // 失败
                String msg = response.getMsg();
                if (TextUtils.isEmpty(msg)) {
                    msg = getString(ResourceUtil.getStringId(getActivity(), "net_error"));
                }
                APUtil.toast(getActivity(), msg, Toast.LENGTH_SHORT);
            }


        } else {
            // 数据为null
            APUtil.toast(getActivity(), getString(ResourceUtil.getStringId(getActivity(), "net_error")), Toast.LENGTH_SHORT);
        }
    }

    private void openAddThread() {
        Intent intent = new Intent(getActivity(), AddThreadActivity.class);
        startActivityForResult(intent, REQ_THREAD_ADD);
    }

    /**
     * Rebuilt each time the category menu opens, so the list matches the current login state: one
     * entry when logged out, three when logged in.
     */
    private void buildCategoryItems() {
        categoryItems.clear();
        categoryItems.add(new MenuItem().setName("全部").setValue("1"));
        if (PreferenceStore.isLoggedIn(getActivity())) {
            categoryItems.add(new MenuItem().setName("我的发帖").setValue("2"));
            categoryItems.add(new MenuItem().setName("我的回帖").setValue("4"));
        }
    }

    /**
     * Asks for confirmation: the left button dismisses the dialog and starts the delete, and the
     * right button only dismisses it.
     */
    public void confirmDelete(final DiscussionInfo info) {
        APPromptDialog.Builder.from(getActivity())
                .setMsg("确定要删除吗?")
                .setLeftButton("确定", new OnDialogClickListener() {
                    @Override
                    public void onDialogClick(Dialog dialog) {
                        if (dialog != null) {
                            dialog.dismiss();
                        }

                        deleteDiscussion(info);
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
                .create().show();
    }

    /**
     * Sends the thread's Disscussid, with the uid when logged in. Its own anonymous listener takes
     * the reply straight to onDeleteResult, bypassing the tag routing in onAsyncTaskFinish, which
     * is why the tag can be empty.
     */
    private void deleteDiscussion(DiscussionInfo info) {

        DeleteDiscussRequest request = new DeleteDiscussRequest(getActivity());
        request.setDisscussid(info.getDisscussid());
        if (PreferenceStore.isLoggedIn(getActivity())) {
            request.setUid(PreferenceStore.getUid2(getActivity()));
        }

        showProgressDialog(getString(ResourceUtil.getStringId(getActivity(), "task_processing")));

        SimpleJsonTask.from(getActivity(), "", new APAsyncTask.OnAsyncTaskListener() {
            @Override
            public void onAsyncTaskFinish(String action, Object result) {
                onDeleteResult((JsonResponse) result);
            }
        }).configAndExecute(request, JsonResponse.class);
    }

    /**
     * Returns early if the host activity is gone, since the dialog and toasts need it. On ret "0"
     * it reloads page one without a dialog so the deleted thread drops out; on failure the list is
     * left unchanged.
     */
    private void onDeleteResult(JsonResponse response) {
        if (getActivity() == null || getActivity().isFinishing()) {
            return;
        }

        dismissProgressDialog();

        if (response != null) {
            if ("0".equals(response.getRet())) {
                // 成功
                APUtil.toast(getActivity(), "已删除", Toast.LENGTH_SHORT);

                loadDiscussions(false);
            } else {
                // 失败
                String msg = response.getMsg();
                if (TextUtils.isEmpty(msg)) {
                    msg = getString(ResourceUtil.getStringId(getActivity(), "net_error"));
                }
                APUtil.toast(getActivity(), msg, Toast.LENGTH_SHORT);
            }


        } else {
            // 数据为null
            APUtil.toast(getActivity(), getString(ResourceUtil.getStringId(getActivity(), "net_error")), Toast.LENGTH_SHORT);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The clicked position is used directly as the index into discussions, and the thread's
        // Disscussid is passed as "thread_id"; a RESULT_OK return from the detail screen triggers
        // a reload.
        DiscussionInfo info = discussions.get(position);
        Intent intent = new Intent(getActivity(), ThreadDetailActivity.class);
        intent.putExtra("thread_id", info.getDisscussid());
        startActivityForResult(intent, REQ_THREAD_DETAIL);
    }

    @Override
    public void onItemBlockClick(View parent, View blockView, int position, int buttonIndex) {
        if (position < discussions.size()) {
            DiscussionInfo info = discussions.get(position);
            if (buttonIndex == 1) {
                // 删除
                confirmDelete(info);
            }
        }
    }

    @Override
    public void onClick(View v) {

        if (categorySpinner == v) {
            if (dropdownMenu.isShowing()) {
                if ("spinner_for_category".equals(dropdownMenu.getTag())) {
                    dropdownMenu.hide();
                } else {
                    buildCategoryItems();
                    dropdownMenu.show("spinner_for_category", categoryItems);
                }
            } else {
                buildCategoryItems();
                dropdownMenu.show("spinner_for_category", categoryItems);
            }
        } else if (sortSpinner == v) {
            if (dropdownMenu.isShowing()) {
                if ("spinner_for_sort".equals(dropdownMenu.getTag())) {
                    dropdownMenu.hide();
                } else {
                    dropdownMenu.show("spinner_for_sort", sortItems);
                }
            } else {
                dropdownMenu.show("spinner_for_sort", sortItems);
            }
        } else if (addThreadLayout == v) {
            dropdownMenu.hide();
            if (!PreferenceStore.isLoggedIn(getActivity())) {
                Intent intent = new Intent(getActivity(), SignActivity.class);
                startActivityForResult(intent, REQ_LOGIN);
            } else {
                openAddThread();
            }
        }
    }

    @Override
    public void onVisibilityChanged(String action, boolean expanded) {
        if ("spinner_for_category".equals(action)) {
            if (expanded) {
                categoryArrow.setImageResource(ResourceUtil.getDrawableId(getActivity(), "icon_up_arrow"));
            } else {
                categoryArrow.setImageResource(ResourceUtil.getDrawableId(getActivity(), "icon_down_arrow"));
            }
            sortArrow.setImageResource(ResourceUtil.getDrawableId(getActivity(), "icon_down_arrow"));
        } else if ("spinner_for_sort".equals(action)) {
            if (expanded) {
                sortArrow.setImageResource(ResourceUtil.getDrawableId(getActivity(), "icon_up_arrow"));
            } else {
                sortArrow.setImageResource(ResourceUtil.getDrawableId(getActivity(), "icon_down_arrow"));
            }
            categoryArrow.setImageResource(ResourceUtil.getDrawableId(getActivity(), "icon_down_arrow"));
        }
    }

    @Override
    public void onItemSelected(String action, MenuItem item) {
        if ("spinner_for_category".equals(action)) {
            categoryText.setText(item.getName());
            categoryId = item.getValue();

            loadDiscussions(true);
        } else if ("spinner_for_sort".equals(action)) {
            sortText.setText(item.getName());
            sortId = item.getValue();

            loadDiscussions(true);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (REQ_LOGIN == requestCode) {
            if (PreferenceStore.isLoggedIn(getActivity())) {
                openAddThread();
            }
        } else if (REQ_THREAD_ADD == requestCode) {
            if (Activity.RESULT_OK == resultCode) {
                loadDiscussions(false);
            }
        } else if (REQ_THREAD_DETAIL == requestCode) {
            if (Activity.RESULT_OK == resultCode) {
                loadDiscussions(false);
            }
        }
    }

    @Override
    public void onActionUp(APActionBar actionBar) {
        // 返回
        getActivity().finish();
    }

    @Override
    public void onAction(APActionBar actionBar, int action, View view) {

    }

    @Override
    public void onAsyncTaskFinish(String action, Object result) {

        if (getActivity() == null || getActivity().isFinishing()) {
            return;
        }

        if ("refresh".equals(action)) {
            // 刷新
            onRefreshResult((GeneralDiscussListResponse) result);
        } else if ("more".equals(action)) {
            // 加载更多
            onLoadMoreResult((GeneralDiscussListResponse) result);
        }
    }

    @Override
    public void onPTRRefresh() {
        if (APUtil.isNetConnected(getActivity())) {
            loadDiscussions(false);
        } else {
            listView.notifyRefreshComplete();
            APUtil.toast(getActivity(), getString(ResourceUtil.getStringId(getActivity(), "net_error")), Toast.LENGTH_SHORT);
        }
    }

    @Override
    public void onPTRMore() {
        if (APUtil.isNetConnected(getActivity())) {
            loadMore();
        } else {
            listView.notifyMoreComplete();
            APUtil.toast(getActivity(), getString(ResourceUtil.getStringId(getActivity(), "net_error")), Toast.LENGTH_SHORT);
        }
    }

    @Override
    public void onContentReload() {
        if (APUtil.isNetConnected(getActivity())) {
            contentWidget.showLoading();
            loadDiscussions(false);
        } else {
            contentWidget.showEmpty();
            APUtil.toast(getActivity(), getString(ResourceUtil.getStringId(getActivity(), "net_error")), Toast.LENGTH_SHORT);
        }
    }
}
