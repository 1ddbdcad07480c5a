/*
 * Shows the replies of one discussion thread in a pull-to-refresh list. From the list the user can
 * open a reply author's profile or delete a reply after confirming. The thread id arrives as the
 * "thread_id" extra, and without it the screen closes at once. Page "1" is fetched on the first
 * resume, on pull-to-refresh, on content reload and after a successful delete. Further pages are
 * appended using the next-page token from the previous response, and an empty token turns
 * load-more off. List results return through onAsyncTaskFinish, routed by task name, while the
 * delete result has its own listener.
 */
package com.drabelix.reader.internal.activity;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import com.lanlemex.adapter.OnItemBlockClickListener;
import com.lanlemex.task.APAsyncTask;
import com.lanlemex.util.APUtil;
import com.lanlemex.util.LogUtil;
import com.lanlemex.util.ResourceUtil;
import com.lanlemex.widget.APActionBar;
import com.lanlemex.widget.APPromptDialog;
import com.lanlemex.widget.ContentWidget;
import com.lanlemex.widget.OnDialogClickListener;
import com.lanlemex.widget.PTRListView;
import com.drabelix.reader.internal.PreferenceStore;
import com.drabelix.reader.internal.adapter.DiscussionAdapter;
import com.drabelix.reader.internal.json.entity.DiscussionInfo;
import com.drabelix.reader.internal.json.entity.UserInfo;
import com.drabelix.reader.internal.json.request.DeleteDiscussComentsRequest;
import com.drabelix.reader.internal.json.request.DiscussComentsListRequest;
import com.drabelix.reader.internal.json.response.DiscussComentsListResponse;
import com.drabelix.reader.internal.json.response.JsonResponse;
import com.drabelix.reader.internal.json.task.SimpleJsonTask;

import java.util.ArrayList;
import java.util.List;

public class ThreadReplyListActivity extends BaseActivity implements
		View.OnClickListener, OnItemBlockClickListener, APAsyncTask.OnAsyncTaskListener,
		APActionBar.OnActionBarListener, ContentWidget.OnContentListener, PTRListView.OnRefreshListener {

	private APActionBar actionBar;
	private ContentWidget contentWidget;
	private PTRListView listView;

	/**
	 * Thread whose replies are listed; it is set once in onCreate and sent with every list
	 * request.
	 */
	private String threadId;
	/**
	 * Shared with the adapter and changed in place, so the handlers can clear or extend it and
	 * then notify; replacing the reference would leave the adapter on the old list.
	 */
	private List<DiscussionInfo> discussions;
	private DiscussionAdapter adapter;
	/**
	 * Page token from the last successful list response; the next load-more request sends it as
	 * the page, and an empty value means there are no more pages.
	 */
	private String nextPage;
	private boolean isAdmin;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(ResourceUtil.getLayoutId(context,
				"activity_thread_reply_list"));

		Intent intent = getIntent();
		if (intent != null) {
			threadId = intent.getStringExtra("thread_id");
		}

		// No request can be built without a thread id, so the activity finishes, and the return
		// keeps the rest of onCreate from wiring up views.
		if (TextUtils.isEmpty(threadId)) {
			finish();
			return;
		}

		initActionBar();

		contentWidget = (ContentWidget) findViewById(ResourceUtil.getId(
				context, "content_widget"));
		listView = (PTRListView) findViewById(ResourceUtil.getId(context,
				"list_view"));
		contentWidget.setOnContentListener(this);

		discussions = new ArrayList<DiscussionInfo>();
		adapter = new DiscussionAdapter(this, discussions);

		isAdmin = false;
		// Any stored value other than exactly "1", including null, leaves isAdmin false.
		String adminFlag = UserInfo.readFromLocal(context).getIsadmin();
		if ("1".equals(adminFlag)) {
			isAdmin = true;
		}

		adapter.setCompactMode(isAdmin);
		adapter.setClickListener(this);

		listView.setAdapter(adapter);
		listView.setOnRefreshListener(this);
		listView.setEnableRefresh(true);
	}

	private void initActionBar() {
		actionBar = (APActionBar) findViewById(ResourceUtil.getId(context,
				"action_bar"));
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setTitle("主题回复");
		actionBar.setOnActionBarListener(this);
	}

	@Override
	protected void onResume(boolean firstResume) {
		// Loading only when firstResume is set means later resumes keep the list as it is.
		if (firstResume) {

			if (APUtil.isNetConnected(this)) {
				contentWidget.showLoading();
				loadReplies();
			} else {
				contentWidget.showEmpty();
				APUtil.toast(this,
						getString(ResourceUtil.getStringId(context, "net_error")), Toast.LENGTH_SHORT);
			}
		}
	}

	/**
	 * Always asks for page "1". The result comes back as task "reply" and goes to handleReplyList,
	 * which replaces the list.
	 */
	private void loadReplies() {
		DiscussComentsListRequest request = new DiscussComentsListRequest(this);
		request.setDisscussid(threadId);
		request.setPage("1");
		SimpleJsonTask.from(this, "reply", this).configAndExecute(request,
				DiscussComentsListResponse.class);
	}

	private void handleReplyList(DiscussComentsListResponse response) {
		// The refresh indicator is stopped before any branch, so it ends on success, server error
		// and null result alike.
		listView.notifyRefreshComplete();

		if (response != null) {
			// A ret of "0" marks success. Any other value shows the empty state and the server's
			// message, or the net_error string when the message is empty.
			if ("0".equals(response.getRet())) {
				contentWidget.showContent();

				// Clearing first makes a page-1 load replace the list rather than append to it; a
				// null comment list leaves it empty.
				discussions.clear();
				if (response.getCommentslist() != null) {
					discussions.addAll(response.getCommentslist());
				}
				adapter.notifyDataSetChanged();
				// Example: a nextpage of "2" enables load-more, and the next onPTRMore sends page
				// "2"; null or "" disables it.
				nextPage = response.getNextpage();
				if (TextUtils.isEmpty(nextPage)) {
					listView.setHasMore(false);
				} else {
					listView.setHasMore(true);
				}
			} else {
				contentWidget.showEmpty();
				String msg = response.getMsg();
				if (TextUtils.isEmpty(msg)) {
					msg = getString(ResourceUtil.getStringId(context,
							"net_error"));
				}
				APUtil.toast(this, msg, Toast.LENGTH_SHORT);
			}
		} else {
			contentWidget.showEmpty();
			APUtil.toast(this,
					getString(ResourceUtil.getStringId(context, "net_error")), Toast.LENGTH_SHORT);
		}
	}

	/**
	 * Sends the stored nextPage token under task name "reply_more"; handleMoreReplyList appends
	 * the result.
	 */
	private void loadMoreReplies() {
		DiscussComentsListRequest request = new DiscussComentsListRequest(this);
		request.setDisscussid(threadId);
		request.setPage(nextPage);
		SimpleJsonTask.from(this, "reply_more", this).configAndExecute(
				request, DiscussComentsListResponse.class);
	}

	/**
	 * Unlike the page-1 handler, failures here only show a toast and leave both the content widget
	 * and the replies already loaded untouched.
	 */
	private void handleMoreReplyList(DiscussComentsListResponse response) {
		listView.notifyMoreComplete();

		if (response != null) {
			if ("0".equals(response.getRet())) {
				if (response.getCommentslist() != null) {
					discussions.addAll(response.getCommentslist());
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
					msg = getString(ResourceUtil.getStringId(context,
							"net_error"));
				}
				APUtil.toast(this, msg, Toast.LENGTH_SHORT);
			}
		} else {
			APUtil.toast(this,
					getString(ResourceUtil.getStringId(context, "net_error")), Toast.LENGTH_SHORT);
		}
	}

	/**
	 * The left button dismisses the dialog and calls deleteReply with this same reply; the right
	 * button only dismisses.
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
				}).create().show();
	}

	/**
	 * Deletes one reply by its comment id, and the user id is added only when someone is logged
	 * in. The progress dialog stays up until handleDeleteResult runs.
	 */
	private void deleteReply(DiscussionInfo info) {
		DeleteDiscussComentsRequest request = new DeleteDiscussComentsRequest(
				context);
		request.setDiscusscomentsid(info.getDiscusscomentsid());
		if (PreferenceStore.isLoggedIn(context)) {
			request.setUid(PreferenceStore.getUid2(context));
		}
		showProgressDialog(getString(ResourceUtil.getStringId(context,
				"task_processing")));
		// An empty task name and a dedicated listener keep the delete result out of the name
		// routing in onAsyncTaskFinish.
		SimpleJsonTask.from(context, "", new APAsyncTask.OnAsyncTaskListener() {

			@Override
			public void onAsyncTaskFinish(String taskName, Object result) {
				handleDeleteResult((JsonResponse) result);

			}
		}).configAndExecute(request, JsonResponse.class);
	}

	private void handleDeleteResult(JsonResponse response) {
		// A result that arrives while the activity is finishing is dropped, and so is the progress
		// dialog dismissal.
		if (isFinishing()) {
			return;
		}
		dismissProgressDialog();

		if (response != null) {
			if ("0".equals(response.getRet())) {
				APUtil.toast(context, "已删除", Toast.LENGTH_SHORT);
				// On success the list is fetched again from page 1, so the deleted reply
				// disappears and paging restarts.
				loadReplies();
			} else {
				String msg = response.getMsg();
				if (TextUtils.isEmpty(msg)) {
					msg = getString(ResourceUtil.getStringId(context,
							"net_error"));
				}
				APUtil.toast(context, msg, Toast.LENGTH_SHORT);
			}
		} else {
			APUtil.toast(context,
					getString(ResourceUtil.getStringId(context, "net_error")), Toast.LENGTH_SHORT);
		}

	}

	@Override
	public void onItemBlockClick(View parent, View blockView, int position,
			int blockIndex) {
		// Positions outside the adapter's range are ignored.
		if (position >= 0 && position < adapter.getCount()) {
			DiscussionInfo info = (DiscussionInfo) adapter.getItem(position);
			if (1 == blockIndex) {// 作者信息
				// When nobody is logged in, tapping the author block opens the sign-in screen
				// instead of the profile.
				if (!PreferenceStore.isLoggedIn(this)) {
					Intent intent = new Intent(this, SignActivity.class);
					startActivity(intent);
				} else {
					String ouid = null;
					// Any exception while reading the author's uid, for example from a missing
					// author, is logged and leaves ouid null, so no profile opens.
					try {
						ouid = info.getAuthor().getUid();
					} catch (Exception e) {
						LogUtil.x(e);
					}

					if (!TextUtils.isEmpty(ouid)) {
						Intent intent = new Intent(this,
								NewUserInfoActivity.class);
						intent.putExtra("ouid", ouid);
						startActivity(intent);
					}
				}
				
			} else if (2 == blockIndex) { // 删除按钮
				confirmDelete(info);
			}
		}
	}

	@Override
	public void onClick(View v) {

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
		// Results that arrive after the activity started finishing are ignored, so no views of a
		// closing screen get updated.
		if (isFinishing()) {
			return;
		}

		// Only the two list task names are routed; results under any other name are ignored.
		if ("reply".equals(taskName)) {
			handleReplyList((DiscussComentsListResponse) result);
		} else if ("reply_more".equals(taskName)) {
			handleMoreReplyList((DiscussComentsListResponse) result);
		}
	}

	@Override
	public void onPTRRefresh() {
		// When offline, the indicator must be stopped here, because no request will reach
		// notifyRefreshComplete.
		if (APUtil.isNetConnected(this)) {
			loadReplies();
		} else {
			listView.notifyRefreshComplete();
			APUtil.toast(this,
					getString(ResourceUtil.getStringId(context, "net_error")), Toast.LENGTH_SHORT);
		}
	}

	@Override
	public void onPTRMore() {
		if (APUtil.isNetConnected(this)) {
			loadMoreReplies();
		} else {
			listView.notifyMoreComplete();
			APUtil.toast(this,
					getString(ResourceUtil.getStringId(context, "net_error")), Toast.LENGTH_SHORT);
		}
	}

	@Override
	public void onContentReload() {
		// Reload from the content widget shows the loading state first, while pull-to-refresh
		// relies on the list's own indicator.
		if (APUtil.isNetConnected(this)) {
			contentWidget.showLoading();
			loadReplies();
		} else {
			contentWidget.showEmpty();
			APUtil.toast(this,
					getString(ResourceUtil.getStringId(context, "net_error")), Toast.LENGTH_SHORT);
		}

	}

}
