/*
 * Shows a pull-to-refresh list of users, fetched page by page, with a per-row control that follows
 * or unfollows a user. A load starts when the fragment becomes visible, on resume, on a content
 * reload or on a pull. Each load reads the locally stored user, sends a list request and, in its
 * callback, fills the shared users list that the adapter displays. The nextPage token from each
 * response drives the load-more request. Follow toggles flip the row's attention flag in place.
 * Logged-out users are sent to the sign-in screen.
 */
package com.drabelix.reader.internal.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Toast;

import com.lanlemex.adapter.OnItemBlockClickListener;
import com.lanlemex.task.APAsyncTask;
import com.lanlemex.util.APUtil;
import com.lanlemex.util.ResourceUtil;
import com.lanlemex.widget.ContentWidget;
import com.lanlemex.widget.PTRListView;
import com.drabelix.reader.internal.PreferenceStore;
import com.drabelix.reader.internal.activity.NewUserInfoActivity;
import com.drabelix.reader.internal.activity.SignActivity;
import com.drabelix.reader.internal.adapter.UserFollowAdapter;
import com.drabelix.reader.internal.json.entity.UserInfo;
import com.drabelix.reader.internal.json.request.AddAttentionRequest;
import com.drabelix.reader.internal.json.request.DelAttentionRequest;
import com.drabelix.reader.internal.json.request.HotUserListRequest;
import com.drabelix.reader.internal.json.response.JsonResponse;
import com.drabelix.reader.internal.json.response.UserListResponse;
import com.drabelix.reader.internal.json.task.SimpleJsonTask;

import java.util.ArrayList;
import java.util.List;

public class HotUserFragment extends LazyFragment implements View.OnClickListener,
		AdapterView.OnItemClickListener, OnItemBlockClickListener, APAsyncTask.OnAsyncTaskListener,
		ContentWidget.OnContentListener, PTRListView.OnRefreshListener {

	private ContentWidget contentWidget;
	private PTRListView listView;

	/**
	 * Backing list of the adapter, created once in initViews and changed in place, so the adapter
	 * shows changes after notifyDataSetChanged.
	 */
	private List<UserListResponse.UserInfo> users;

	private UserFollowAdapter adapter;

	/**
	 * Re-read from local storage before every list request. Its uid goes to the adapter and to the
	 * follow requests, so toggleAttention depends on a list load having set it first.
	 */
	private UserInfo currentUser;

	/**
	 * Page token from the last successful response: a non-empty value enables load-more, while
	 * null or empty disables it.
	 */
	private String nextPage;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(ResourceUtil.getLayoutId(getActivity(),
				"fragment_hotuser_layout"), container, false);
		initViews(view);
		return view;
	}

	private void initViews(View view) {
		contentWidget = (ContentWidget) view.findViewById(ResourceUtil.getId(
				getActivity(), "content_widget"));
		listView = (PTRListView) view.findViewById(ResourceUtil.getId(
				getActivity(), "list_view"));
		contentWidget.setOnContentListener(this);

		users = new ArrayList<UserListResponse.UserInfo>();
		adapter = new UserFollowAdapter(getActivity(), users);
		adapter.setClickListener(this);

		listView.setAdapter(adapter);
		listView.setOnRefreshListener(this);
		listView.setEnableRefresh(true);
		listView.setOnItemClickListener(this);
	}

	/**
	 * Always asks for page "1" with an empty ouid, and onHotUsersLoaded replaces the list with the
	 * result.
	 */
	private void loadHotUsers() {
		currentUser = UserInfo.readFromLocal(getActivity());

		HotUserListRequest request = new HotUserListRequest(getActivity());
		request.setUid(currentUser.getUid());
		request.setOuid("");
		request.setPage("1");

		// The task result is cast to UserListResponse; a null result is shown as a network error
		// in onHotUsersLoaded.
		SimpleJsonTask.from(getActivity(), null, new APAsyncTask.OnAsyncTaskListener() {

			@Override
			public void onAsyncTaskFinish(String arg0, Object result) {
				UserListResponse response = (UserListResponse) result;
				onHotUsersLoaded(response);
			}
		}).configAndExecute(request, UserListResponse.class);
	}

	private void onHotUsersLoaded(final UserListResponse response) {
		// Closes the pull-to-refresh indicator first, whatever the outcome.
		listView.notifyRefreshComplete();

		adapter.setCurrentUid(currentUser.getUid());

		if (response != null) {
			// A ret of "0" means success. Any other value shows the empty state and toasts the
			// server message, or the net_error string when that message is empty.
			if ("0".equals(response.getRet())) {
				contentWidget.showContent();

				// Clearing before adding makes a refresh replace the rows rather than append them.
				// A null user list leaves the list empty but still shows the content view.
				users.clear();
				if (response.getUserlist() != null) {
					users.addAll(response.getUserlist());
				}

				adapter.notifyDataSetChanged();

				nextPage = response.getNextpage();
				// For example, nextpage "2" turns load-more on and the next request asks for page
				// "2"; a null or empty nextpage turns it off.
				if (TextUtils.isEmpty(nextPage)) {
					listView.setHasMore(false);
				} else {
					listView.setHasMore(true);
				}

			} else {
				contentWidget.showEmpty();
				String msg = response.getMsg();
				if (TextUtils.isEmpty(msg)) {
					msg = getString(ResourceUtil.getStringId(getActivity(),
							"net_error"));
				}
				APUtil.toast(getActivity(), msg, Toast.LENGTH_SHORT);
			}
		} else {
			contentWidget.showEmpty();
			APUtil.toast(getActivity(),
					getString(ResourceUtil.getStringId(getActivity(),
							"net_error")), Toast.LENGTH_SHORT);
		}
	}

	/**
	 * Same request as loadHotUsers, but it sends the stored nextPage token and onMoreUsersLoaded
	 * appends the results.
	 */
	private void loadMoreUsers() {
		currentUser = UserInfo.readFromLocal(getActivity());

		HotUserListRequest request = new HotUserListRequest(getActivity());
		request.setUid(currentUser.getUid());
		request.setOuid("");
		request.setPage(nextPage);

		SimpleJsonTask.from(getActivity(), null, new APAsyncTask.OnAsyncTaskListener() {

			@Override
			public void onAsyncTaskFinish(String arg0, Object result) {
				UserListResponse response = (UserListResponse) result;
				onMoreUsersLoaded(response);
			}
		}).configAndExecute(request, UserListResponse.class);
	}

	/**
	 * Unlike a first-page failure, a failure here leaves the content widget alone, so the rows
	 * already loaded stay visible.
	 */
	private void onMoreUsersLoaded(final UserListResponse response) {
		adapter.setCurrentUid(currentUser.getUid());
		listView.notifyMoreComplete();

		if (response != null) {
			if ("0".equals(response.getRet())) {

				if (response.getUserlist() != null) {
					users.addAll(response.getUserlist());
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
					msg = getString(ResourceUtil.getStringId(getActivity(),
							"net_error"));
				}
				APUtil.toast(getActivity(), msg, Toast.LENGTH_SHORT);
			}
		} else {
			APUtil.toast(getActivity(),
					getString(ResourceUtil.getStringId(getActivity(),
							"net_error")), Toast.LENGTH_SHORT);
		}
	}

	@Override
	public void onClick(View v) {

	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Opens the profile screen and passes the tapped row's uid as the "ouid" extra.
		UserListResponse.UserInfo user = adapter.getItem(position);
		Intent intent = new Intent(getActivity(), NewUserInfoActivity.class);
		intent.putExtra("ouid", user.getUid());
		startActivity(intent);
	}

	@Override
	public void onItemBlockClick(View parent, View view, int position, int which) {
		// The position is checked against the adapter count. Only block index 1 is handled, by
		// toggling following; other indexes are ignored.
		if (position >= 0 && position < adapter.getCount()) {
			final UserListResponse.UserInfo user = adapter.getItem(position);
			if (1 == which) {
				// When logged out, the sign-in screen opens instead of sending a request.
				if (!PreferenceStore.isLoggedIn(getActivity())) {
					Intent intent = new Intent(getActivity(),
							SignActivity.class);
					startActivity(intent);
				} else {
					toggleAttention(user);
				}

			}
		}
	}

	/**
	 * Shows a progress dialog that onAttentionChanged dismisses. Both callbacks capture the row
	 * object, so the result updates that exact entry even if the list has changed since.
	 */
	private void toggleAttention(final UserListResponse.UserInfo user) {
		showProgressDialog(getString(ResourceUtil.getStringId(getActivity(),
				"net_loading")));

		// An isattention of "1" sends a delete request; any other value sends an add request.
		if ("1".equals(user.getIsattention())) {
			DelAttentionRequest request = new DelAttentionRequest(getActivity());
			request.setUid(currentUser.getUid());
			request.setOuid(user.getUid());

			SimpleJsonTask.from(getActivity(), null, new APAsyncTask.OnAsyncTaskListener() {

				@Override
				public void onAsyncTaskFinish(String arg0, Object result) {
					JsonResponse response = (JsonResponse) result;
					onAttentionChanged(user, response);
				}
			}).configAndExecute(request, JsonResponse.class);
		} else {
			AddAttentionRequest request = new AddAttentionRequest(getActivity());
			request.setUid(currentUser.getUid());
			request.setOuid(user.getUid());

			SimpleJsonTask.from(getActivity(), null, new APAsyncTask.OnAsyncTaskListener() {

				@Override
				public void onAsyncTaskFinish(String arg0, Object result) {
					JsonResponse response = (JsonResponse) result;
					onAttentionChanged(user, response);
				}
			}).configAndExecute(request, JsonResponse.class);
		}
	}

	/**
	 * On success the flag is flipped locally instead of reloading the list: "1" becomes "0", and
	 * any other value becomes "1".
	 */
	private void onAttentionChanged(final UserListResponse.UserInfo info,
			final JsonResponse response) {
		dismissProgressDialog();

		if (response != null) {
			if ("0".equals(response.getRet())) {
				if ("1".equals(info.getIsattention())) {
					info.setIsattention("0");
				} else {
					info.setIsattention("1");
				}

				adapter.notifyDataSetChanged();
				// Records in PreferenceStore that following changed, after the row has been
				// updated.
				PreferenceStore.setAttentionChanged(getActivity(), true);
			} else {
				String msg = response.getMsg();
				if (TextUtils.isEmpty(msg)) {
					msg = getString(ResourceUtil.getStringId(getActivity(),
							"net_error"));
				}
				APUtil.toast(getActivity(), msg, Toast.LENGTH_SHORT);
			}
		} else {
			APUtil.toast(getActivity(),
					getString(ResourceUtil.getStringId(getActivity(),
							"net_error")), Toast.LENGTH_SHORT);
		}
	}

	@Override
	public void onContentReload() {
		// A reload from the content widget sends logged-out users to sign-in; otherwise it loads
		// only when a network is connected.
		if (!PreferenceStore.isLoggedIn(getActivity())) {
			Intent intent = new Intent(getActivity(), SignActivity.class);
			startActivity(intent);
		} else {
			if (APUtil.isNetConnected(getActivity())) {
				contentWidget.showLoading();
				loadHotUsers();
			} else {
				contentWidget.showEmpty();
				APUtil.toast(getActivity(),
						getString(ResourceUtil.getStringId(getActivity(),
								"net_error")), Toast.LENGTH_SHORT);
			}
		}
	}

	@Override
	public void onPTRRefresh() {
		// When offline, the refresh indicator is closed at once so it does not keep spinning.
		if (APUtil.isNetConnected(getActivity())) {
			loadHotUsers();
		} else {
			listView.notifyRefreshComplete();
			APUtil.toast(getActivity(),
					getString(ResourceUtil.getStringId(getActivity(),
							"net_error")), Toast.LENGTH_SHORT);
		}
	}

	@Override
	public void onPTRMore() {
		if (APUtil.isNetConnected(getActivity())) {
			loadMoreUsers();
		} else {
			listView.notifyMoreComplete();
			APUtil.toast(getActivity(),
					getString(ResourceUtil.getStringId(getActivity(),
							"net_error")), Toast.LENGTH_SHORT);
		}
	}

	@Override
	public void onResume(boolean hasPermanentNotification) {
		// Acts only when this fragment is the visible page. When logged in, it reloads the first
		// page on every resume; when logged out, it shows the empty state with a prompt instead of
		// loading.
		if (getUserVisibleHint()) {
			if (PreferenceStore.isLoggedIn(getActivity())) {
				if (APUtil.isNetConnected(getActivity())) {
					contentWidget.showLoading();
					loadHotUsers();
				} else {
					contentWidget.showEmpty();
					APUtil.toast(getActivity(),
							getString(ResourceUtil.getStringId(getActivity(),
									"net_error")), Toast.LENGTH_SHORT);
				}
			} else {
				contentWidget.showEmpty("请先登录，点击登录", true);
			}
		}
	}

	@Override
	protected void onVisible() {
		// The super call runs the base first-show hook, which this class does not override. After
		// that, every time the fragment becomes visible it either reloads the first page or, when
		// logged out, shows the prompt and opens sign-in again.
		super.onVisible();
		if (!PreferenceStore.isLoggedIn(getActivity())) {
			contentWidget.showEmpty("请先登录，点击登录", true);
			Intent intent = new Intent(getActivity(), SignActivity.class);
			startActivity(intent);
		} else {
			if (APUtil.isNetConnected(getActivity())) {
				contentWidget.showLoading();
				loadHotUsers();
			} else {
				contentWidget.showEmpty();
				APUtil.toast(getActivity(),
						getString(ResourceUtil.getStringId(getActivity(),
								"net_error")), Toast.LENGTH_SHORT);
			}
		}
	}
}
