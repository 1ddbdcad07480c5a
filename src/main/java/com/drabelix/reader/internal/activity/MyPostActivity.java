/*
 * Lists discussions (request category "2", sort "4", carrying the stored uid when logged in) with
 * pull-to-refresh and paged loading. The first load happens on the first resume. Refresh and
 * load-more both go through SimpleJsonTask, and onAsyncTaskFinish routes their results by the tags
 * "refresh" and "more". Both handlers update the shared discussions list in place and store the
 * next-page token. Deletion starts from a swipe menu item or an adapter block click, is confirmed
 * in a dialog, and on success reloads page 1. Returning with RESULT_OK from a thread detail screen
 * also reloads page 1.
 */
package com.drabelix.reader.internal.activity;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Toast;

import com.lanlemex.adapter.OnItemBlockClickListener;
import com.lanlemex.task.APAsyncTask;
import com.lanlemex.util.APUtil;
import com.lanlemex.util.ResourceUtil;
import com.lanlemex.widget.APActionBar;
import com.lanlemex.widget.APPromptDialog;
import com.lanlemex.widget.ContentWidget;
import com.lanlemex.widget.OnDialogClickListener;
import com.drabelix.reader.internal.PreferenceStore;
import com.drabelix.reader.internal.adapter.DiscussAdapter;
import com.drabelix.reader.internal.json.entity.DiscussionInfo;
import com.drabelix.reader.internal.json.entity.UserInfo;
import com.drabelix.reader.internal.json.request.DeleteDiscussRequest;
import com.drabelix.reader.internal.json.request.GeneralDiscussListRequest;
import com.drabelix.reader.internal.json.response.GeneralDiscussListResponse;
import com.drabelix.reader.internal.json.response.JsonResponse;
import com.drabelix.reader.internal.json.task.SimpleJsonTask;
import com.drabelix.reader.internal.widget.listview.PullToRefreshSwipeListView;
import com.drabelix.reader.internal.widget.swipemenu.SwipeMenu;
import com.drabelix.reader.internal.widget.swipemenu.SwipeMenuCreator;
import com.drabelix.reader.internal.widget.swipemenu.SwipeMenuItem;
import com.drabelix.reader.internal.widget.swipemenu.SwipeMenuListView;

import java.util.ArrayList;
import java.util.List;

/**
 * 我的帖子
 */
public class MyPostActivity extends BaseActivity implements
		AdapterView.OnItemClickListener, OnItemBlockClickListener, APAsyncTask.OnAsyncTaskListener,
		APActionBar.OnActionBarListener, ContentWidget.OnContentListener,
		PullToRefreshSwipeListView.OnRefreshListener {

	/**
	 * Only builds views here. Network loading waits for onResume so it runs once, on the first
	 * resume.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(ResourceUtil.getLayoutId(context, "activity_my_post_layout"));
		initViews();
	}

	@Override
	public void onResume(boolean firstResume) {
		// Later resumes do not reload. Refreshing afterwards comes from a pull, a reload tap, a
		// detail result or a deletion.
		if (firstResume) {
			if (APUtil.isNetConnected(context)) {
				contentWidget.showLoading();
				// Passes false, so no progress dialog appears; the ContentWidget loading state is
				// shown instead.
				loadDiscussions(false);
			} else {
				contentWidget.showEmpty();
				APUtil.toast(context,
						this.getString(ResourceUtil.getStringId(context, "net_error")), Toast.LENGTH_SHORT);
			}
		}
	}

	private APActionBar actionBar;
	private ContentWidget contentWidget;
	private PullToRefreshSwipeListView listView;
	private DiscussAdapter adapter;
	/**
	 * This is the same list object handed to DiscussAdapter. The response handlers clear and
	 * append to it instead of assigning a new list.
	 */
	private List<DiscussionInfo> discussions;
	private boolean isAdmin;

	/**
	 * Page token from the last successful response. loadMore sends it as the page, and an empty
	 * value turns load-more off.
	 */
	private String nextPage;

	private void initViews() {
		initActionBar();

		contentWidget = (ContentWidget) findViewById(ResourceUtil.getId(this,
				"content_widget"));
		listView = (PullToRefreshSwipeListView) findViewById(ResourceUtil.getId(this,
				"list_view"));

		contentWidget.setOnContentListener(this);

		discussions = new ArrayList<DiscussionInfo>();
		adapter = new DiscussAdapter(context, discussions);

		// 用户是否管理员
		isAdmin = false;
		// Calling equals on the literal avoids a null check on getIsadmin. Any value other than
		// "1" leaves isAdmin false.
		if ("1".equals(UserInfo.readFromLocal(context).getIsadmin())) {
			isAdmin = true;
		}
		adapter.setAdmin(isAdmin);
		adapter.setBlockClickListener(this);

		listView.setAdapter(adapter);
		listView.setOnRefreshListener(this);
		listView.setOnItemClickListener(this);

		listView.setEnableRefresh(true);
		// Each row gets exactly one menu item, so index 0 in the click listener below is always
		// delete.
		SwipeMenuCreator creator = new SwipeMenuCreator() {

			@Override
			public void create(SwipeMenu menu, int index) {
				SwipeMenuItem deleteItem = new SwipeMenuItem(context);
				deleteItem.setBackground(new ColorDrawable(Color.rgb(0xFF, 0x00, 0x00)));
				deleteItem.setWidth(APUtil.dp2px(context, 90));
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
					// The bounds check skips positions past the end of the list, so get cannot
					// throw.
					if (position < discussions.size()) {
						DiscussionInfo info = discussions.get(position);
						confirmDelete(info);
					}
					break;
				default:
					break;
				}
				return false;
			}
		});
		listView.setMenuCreator(creator);
	}

	private void initActionBar() {
		actionBar = (APActionBar) findViewById(ResourceUtil.getId(context, "action_bar"));
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setTitle("我的发帖");
		actionBar.setOnActionBarListener(this);
	}

	/**
	 * The request always asks for page "1". The "refresh" tag sends the result to
	 * handleRefreshResponse, which replaces the list. isFirstLoad only decides whether a progress
	 * dialog is shown.
	 */
	private void loadDiscussions(boolean isFirstLoad) {
		GeneralDiscussListRequest request = new GeneralDiscussListRequest(context);
		request.setPage("1");
		request.setCategory("2");
		request.setSort("4");
		if (PreferenceStore.isLoggedIn(context)) {
			request.setUid(PreferenceStore.getUid2(context));
		}

		SimpleJsonTask.from(context, "refresh", this).configAndExecute(request,
				GeneralDiscussListResponse.class);
		
		if (isFirstLoad) {
			showProgressDialog(getString(ResourceUtil.getStringId(context, "net_loading")));
		}
	}

	private void handleRefreshResponse(GeneralDiscussListResponse response) {
		// Runs for every outcome, so the progress dialog and the pull indicator are cleared on
		// both success and failure.
		dismissProgressDialog();
		listView.onRefreshComplete();

		if (response != null) {
			if ("0".equals(response.getRet())) {
				contentWidget.showContent();
				discussions.clear();
				// A successful response with a null discusslist leaves the list empty but still
				// shows the content view.
				if (response.getDiscusslist() != null) {
					discussions.addAll(response.getDiscusslist());
				}
				adapter.notifyDataSetChanged();
				nextPage = response.getNextpage();
				// For example, nextpage "2" enables load-more and the next loadMore requests page
				// "2". An empty or null nextpage turns load-more off.
				if (TextUtils.isEmpty(nextPage)) {
					listView.setHasMore(false);
				} else {
					listView.setHasMore(true);
				}
			} else {
				// On failure the empty state replaces the list, but discussions keeps its old
				// items. A server message is preferred over the generic net_error text.
				contentWidget.showEmpty();
				String msg = response.getMsg();
				if (TextUtils.isEmpty(msg)) {
					msg = getString(ResourceUtil.getStringId(context, "net_error"));
				}
				APUtil.toast(context, msg, Toast.LENGTH_SHORT);
			}
		} else {
			contentWidget.showEmpty();
			APUtil.toast(context, getString(ResourceUtil.getStringId(context, "net_error")), Toast.LENGTH_SHORT);
		}
	}

	private void loadMore() {
		GeneralDiscussListRequest request = new GeneralDiscussListRequest(context);
		// Uses the token stored by the last successful response. The "more" tag sends the result
		// to handleMoreResponse, which appends instead of replacing.
		request.setPage(nextPage);
		request.setCategory("2");
		request.setSort("4");
		if (PreferenceStore.isLoggedIn(context)) {
			request.setUid(PreferenceStore.getUid2(context));
		}

		SimpleJsonTask.from(context, "more", this).configAndExecute(request,
				GeneralDiscussListResponse.class);
	}

	private void handleMoreResponse(GeneralDiscussListResponse response) {
		// Failures here only show a toast. The list, the next-page token and the content view stay
		// as they were.
		listView.onLoadMoreComplete();

		if (response != null) {
			if ("0".equals(response.getRet())) {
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
				String msg = response.getMsg();
				if (TextUtils.isEmpty(msg)) {
					msg = getString(ResourceUtil.getStringId(context, "net_error"));
				}
				APUtil.toast(context, msg, Toast.LENGTH_SHORT);
			}
		} else {
			APUtil.toast(context, getString(ResourceUtil.getStringId(context, "net_error")), Toast.LENGTH_SHORT);
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Opens the thread detail screen with request code 1003, which onActivityResult checks to
		// decide on a reload.
		DiscussionInfo info = discussions.get(position);
		Intent intent = new Intent(context, CommunityDetailsActivity.class);
		intent.putExtra("thread_id", info.getDisscussid());
		intent.putExtra("replies_count", info.getCommentCount());
		startActivityForResult(intent, 1003);
	}

	@Override
	public void onActionUp(APActionBar bar) {
		finish();
	}

	@Override
	public void onAction(APActionBar bar, int action, View view) {
	}

	@Override
	public void onAsyncTaskFinish(String tag, Object result) {
		// Drops results that arrive after the activity has begun finishing, so no views or dialogs
		// are touched then.
		if(context == null || this.isFinishing()){
			return;
		}
		// Unknown tags are ignored. Each cast relies on the response class that was passed to
		// configAndExecute for that tag.
		if ("refresh".equals(tag)) {
			handleRefreshResponse((GeneralDiscussListResponse) result);
		} else if ("more".equals(tag)) {
			handleMoreResponse((GeneralDiscussListResponse) result);
		}
	}

	@Override
	public void onRefresh() {
		if (APUtil.isNetConnected(context)) {
			this.loadDiscussions(false);
		} else {
			listView.onRefreshComplete();
			APUtil.toast(context, getString(ResourceUtil.getStringId(context, "net_error")), Toast.LENGTH_SHORT);
		}
	}

	@Override
	public void onLoadMore() {
		if (APUtil.isNetConnected(context)) {
			this.loadMore();
		} else {
			listView.onLoadMoreComplete();
			APUtil.toast(context, getString(ResourceUtil.getStringId(context, "net_error")), Toast.LENGTH_SHORT);
		}
	}

	@Override
	public void onContentReload() {
		if (APUtil.isNetConnected(context)) {
			contentWidget.showLoading();
			loadDiscussions(false);
		} else {
			contentWidget.showEmpty();
			APUtil.toast(context, getString(ResourceUtil.getStringId(context, "net_error")), Toast.LENGTH_SHORT);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		if (1003 == requestCode) {
			// -1 is Activity.RESULT_OK. Other result codes leave the list as it is.
			if (-1 == resultCode) {
				loadDiscussions(false);
			}
		}
	}

	/**
	 * The left button (确定) dismisses the dialog and starts the delete. The right button (取消) only
	 * dismisses it.
	 */
	public void confirmDelete(final DiscussionInfo info) {
		APPromptDialog
				.Builder
				.from(context)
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
				}).create().show();
	}

	/**
	 * 删除帖子
	 */
	private void deleteDiscussion(DiscussionInfo info) {
		DeleteDiscussRequest request = new DeleteDiscussRequest(context);
		// The request identifies the post only by its discussion id, plus the stored uid when
		// logged in.
		request.setDisscussid(info.getDisscussid());

		if (PreferenceStore.isLoggedIn(context)) {
			request.setUid(PreferenceStore.getUid2(context));
		}

		showProgressDialog(getString(ResourceUtil.getStringId(context, "task_processing")));
		// Uses its own listener with an empty tag, so the delete result goes straight to
		// handleDeleteResponse and not through onAsyncTaskFinish.
		SimpleJsonTask.from(context, "", new APAsyncTask.OnAsyncTaskListener() {

			@Override
			public void onAsyncTaskFinish(String tag, Object result) {
				handleDeleteResponse((JsonResponse) result);
			}
		}).configAndExecute(request, JsonResponse.class);
	}

	/**
	 * 处理删除响应
	 */
	private void handleDeleteResponse(JsonResponse response) {
		// The guard runs before dismissProgressDialog, so a finishing activity leaves the dialog
		// untouched.
		if(context == null || this.isFinishing()){
			return;
		}
		dismissProgressDialog();
		if (response != null) {
			if ("0".equals(response.getRet())) {
				APUtil.toast(context, "已删除", Toast.LENGTH_SHORT);
				// After a successful delete the list is reloaded from page 1 rather than edited
				// locally, which also resets the next-page token.
				loadDiscussions(false);
			} else {
				String msg = response.getMsg();
				if (TextUtils.isEmpty(msg)) {
					msg = getString(ResourceUtil.getStringId(context, "net_error"));
				}
				APUtil.toast(context, msg, Toast.LENGTH_SHORT);
			}
		} else {
			APUtil.toast(context, getString(ResourceUtil.getStringId(context, "net_error")), Toast.LENGTH_SHORT);
		}
	}

	@Override
	public void onItemBlockClick(View parent, View view, int position,
			int action) {
		if (position < discussions.size()) {
			DiscussionInfo info = discussions.get(position);
			// Only block action 1 starts a delete; other actions and out-of-range positions are
			// ignored.
			if (action == 1) {
				confirmDelete(info);
			}
		}
	}
}
