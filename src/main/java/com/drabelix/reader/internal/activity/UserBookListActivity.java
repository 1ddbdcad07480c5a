/*
 * Lists the book lists of the user whose id arrives as the "uid" extra, with pull-to-refresh
 * paging. If that user is the locally stored user, they can also select and delete entries. Each
 * server item is wrapped in a StateItem whose isSelected flag drives selection mode, and the
 * adapter shares the books list. For the owner, the action bar's edit action switches to selection
 * mode and a delete action. Delete sends the selected items and reloads page 1 on success. Outside
 * selection mode, a tap opens the book's detail screen, and every request uses its own anonymous
 * listener.
 */
package com.drabelix.reader.internal.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Toast;

import com.lanlemex.model.APMenu;
import com.lanlemex.task.APAsyncTask;
import com.lanlemex.util.APUtil;
import com.lanlemex.util.ResourceUtil;
import com.lanlemex.widget.APActionBar;
import com.lanlemex.widget.ContentWidget;
import com.lanlemex.widget.PTRListView;
import com.drabelix.reader.internal.adapter.UserBookListAdapter;
import com.drabelix.reader.internal.entity.StateItem;
import com.drabelix.reader.internal.json.entity.StoreBook;
import com.drabelix.reader.internal.json.entity.UserBookListItem;
import com.drabelix.reader.internal.json.entity.UserInfo;
import com.drabelix.reader.internal.json.request.DelBookListRequest;
import com.drabelix.reader.internal.json.request.GetBookListRequest;
import com.drabelix.reader.internal.json.response.GetBookListResponse;
import com.drabelix.reader.internal.json.response.JsonResponse;
import com.drabelix.reader.internal.json.task.SimpleJsonTask;
import com.drabelix.reader.internal.util.BookConverter;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class UserBookListActivity extends BaseActivity implements
		AdapterView.OnItemClickListener, APAsyncTask.OnAsyncTaskListener, APActionBar.OnActionBarListener,
		ContentWidget.OnContentListener, PTRListView.OnRefreshListener {

	private APActionBar actionBar;
	private ContentWidget contentWidget;
	private PTRListView listView;

	/**
	 * User whose book lists are shown; it is required, and onCreate finishes when it is empty.
	 */
	private String uid;
	/**
	 * Shared with the adapter and changed in place; the handlers rebuild or extend it and then
	 * notify the adapter.
	 */
	private List<StateItem> books;
	private UserBookListAdapter adapter;
	/**
	 * True when the viewed uid equals the stored local user's uid; it decides whether any edit or
	 * delete menu is shown.
	 */
	private boolean isOwner;
	/**
	 * Page token from the last successful response, sent by the next load-more; an empty value
	 * stops load-more.
	 */
	private String nextPage;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(ResourceUtil.getLayoutId(context,
				"activity_user_book_list"));

		Intent intent = getIntent();
		if (intent != null) {
			uid = intent.getStringExtra("uid");
		}
		if (TextUtils.isEmpty(uid)) {
			finish();
			return;
		}

		// isOwner must be set before initActionBar, because the menu is built there from this
		// flag.
		isOwner = false;
		UserInfo userInfo = UserInfo.readFromLocal(context);
		if (uid.equals(userInfo.getUid())) {
			isOwner = true;
		}

		initActionBar();

		contentWidget = (ContentWidget) findViewById(ResourceUtil.getId(
				context, "content_widget"));
		listView = (PTRListView) findViewById(ResourceUtil.getId(context,
				"list_view"));

		contentWidget.setOnContentListener(this);

		books = new ArrayList<StateItem>();
		adapter = new UserBookListAdapter(this, books);
		listView.setAdapter(adapter);
		listView.setOnRefreshListener(this);
		listView.setEnableRefresh(true);
		listView.setOnItemClickListener(this);
	}

	private void initActionBar() {
		actionBar = (APActionBar) findViewById(ResourceUtil.getId(context,
				"action_bar"));
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setTitle("书单");
		actionBar.setOnActionBarListener(this);
		// The adapter is still null at this point, so updateActionBarMenu takes the non-selection
		// branch and an owner starts with the edit action.
		updateActionBarMenu();
	}

	@Override
	protected void onResume(boolean firstResume) {
		if (firstResume) {

			if (APUtil.isNetConnected(this)) {
				contentWidget.showLoading();
				loadBookList();
			} else {
				contentWidget.showEmpty();
				APUtil.toast(this,
						getString(ResourceUtil.getStringId(context, "net_error")), Toast.LENGTH_SHORT);
			}
		}
	}

	/**
	 * Builds the menu from the adapter's selection mode: delete (id 1023) while selecting, edit
	 * (id 1022) otherwise. For non-owners no menu is set here.
	 */
	private void updateActionBarMenu() {
		if (isOwner) {
			if (adapter != null && adapter.isSelectionMode()) {
				APMenu menu = new APMenu();
				menu.add(1023, -1, "删除").showAsText();
				actionBar.setMenu(menu);
			} else {
				APMenu menu = new APMenu();
				menu.add(1022, -1, "编辑").showAsText();
				actionBar.setMenu(menu);
			}
		}
	}

	private void loadBookList() {
		GetBookListRequest request = new GetBookListRequest(this);
		request.setUid(uid);
		request.setPage("1");
		// handleBookList replaces the list with page 1; the null task name has no effect, because
		// the anonymous listener does not read it.
		SimpleJsonTask.from(this, null, new APAsyncTask.OnAsyncTaskListener() {

			@Override
			public void onAsyncTaskFinish(String taskName, Object result) {
				handleBookList((GetBookListResponse) result);
			}
		}).configAndExecute(request, GetBookListResponse.class);
	}

	private void handleBookList(GetBookListResponse response) {
		// Stopping the refresh indicator first makes it end whatever the outcome.
		listView.notifyRefreshComplete();

		if (response != null) {
			if ("0".equals(response.getRet())) {
				contentWidget.showContent();

				// The old StateItem wrappers and their selection flags are discarded, and each new
				// item gets a fresh wrapper.
				books.clear();
				if (response.getBooklist() != null) {
					List<UserBookListItem> list = response.getBooklist();
					for (int i = 0; i < list.size(); i++) {
						books.add(new StateItem(list.get(i)));
					}
				}
				adapter.notifyDataSetChanged();
				// Example: a nextpage of "3" turns load-more on, and the next onPTRMore requests
				// page "3"; null or "" turns it off.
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

	private void loadMoreBookList() {
		GetBookListRequest request = new GetBookListRequest(this);
		request.setUid(uid);
		request.setPage(nextPage);
		SimpleJsonTask.from(this, null, new APAsyncTask.OnAsyncTaskListener() {

			@Override
			public void onAsyncTaskFinish(String taskName, Object result) {
				handleMoreBookList((GetBookListResponse) result);
			}
		}).configAndExecute(request, GetBookListResponse.class);
	}

	/**
	 * Appends the next page; a failure only shows a toast and keeps the rows already shown.
	 */
	private void handleMoreBookList(GetBookListResponse response) {
		listView.notifyMoreComplete();

		if (response != null) {
			if ("0".equals(response.getRet())) {
				if (response.getBooklist() != null) {
					List<UserBookListItem> list = response.getBooklist();
					for (int i = 0; i < list.size(); i++) {
						books.add(new StateItem(list.get(i)));
					}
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
	 * Collects the item of every selected StateItem and sends them all in one delete request; with
	 * nothing selected, no request is made.
	 */
	private void deleteSelectedBooks() {
		ArrayList<UserBookListItem> selectedBooks = new ArrayList<UserBookListItem>();
		Iterator<StateItem> it = books.iterator();
		while (it.hasNext()) {
			StateItem stateItem = it.next();
			if (stateItem.isSelected) {
				UserBookListItem item = (UserBookListItem) stateItem.item;
				// Before it goes into the request's book info, each selected item's id is
				// overwritten with its book id.
				item.setId(item.getBookid());
				selectedBooks.add(item);
			}
		}

		if (selectedBooks.size() > 0) {
			requestDeleteBooks(selectedBooks);
		}
	}

	/**
	 * The progress dialog opened here is closed in handleDeleteResult whatever the outcome.
	 */
	private void requestDeleteBooks(ArrayList<UserBookListItem> list) {
		showProgressDialog(getString(ResourceUtil.getStringId(context,
				"net_loading")));

		DelBookListRequest request = new DelBookListRequest(this);
		request.setUid(uid);
		request.setBookinfo(list);
		SimpleJsonTask.from(this, null, new APAsyncTask.OnAsyncTaskListener() {

			@Override
			public void onAsyncTaskFinish(String taskName, Object result) {
				handleDeleteResult((JsonResponse) result);
			}
		}).configAndExecute(request, JsonResponse.class);
	}

	private void handleDeleteResult(JsonResponse response) {
		dismissProgressDialog();
		if (response != null) {
			if ("0".equals(response.getRet())) {
				// Success reloads page 1, so the list is shown without the deleted books.
				loadBookList();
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
	 * Used by both the back key and the up button. A press in selection mode leaves it and
	 * restores the edit menu; a press outside it closes the screen.
	 */
	private void exitEditMode() {
		if (adapter.isSelectionMode()) {
			adapter.setSelectionMode(false);
			updateActionBarMenu();
		} else {
			finish();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean consume = false;
		// Back is always consumed, so it goes through exitEditMode instead of the default finish.
		if (KeyEvent.KEYCODE_BACK == keyCode) {
			exitEditMode();
			consume = true;
		} else {
			consume = super.onKeyDown(keyCode, event);
		}
		return consume;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {

		// In selection mode a tap only toggles that row's flag and redraws. Otherwise the item is
		// converted to a StoreBook and passed as the "store_book" extra to the detail screen.
		if (adapter.isSelectionMode()) {
			StateItem stateBook = adapter.getItem(position);
			stateBook.isSelected = !stateBook.isSelected;
			adapter.notifyDataSetChanged();
		} else {
			StateItem stateBook = adapter.getItem(position);
			StoreBook book = BookConverter.toStoreBook((UserBookListItem) stateBook.item);
			Intent intent = new Intent(context, NewBookDetailActivity.class);
			intent.putExtra("store_book", book);
			startActivity(intent);
		}
	}

	@Override
	public void onActionUp(APActionBar actionBar) {
		exitEditMode();
	}

	@Override
	public void onAction(APActionBar actionBar, int id, View view) {
		// Edit clears every selection flag before entering selection mode, so no earlier choice
		// carries into a delete; delete acts on the flags as they are now.
		if (1022 == id) {
			Iterator<StateItem> it = books.iterator();
			while (it.hasNext()) {
				StateItem stateBook = it.next();
				stateBook.isSelected = false;
			}
			adapter.setSelectionMode(true);
			updateActionBarMenu();
		} else if (1023 == id) {
			deleteSelectedBooks();
		}
	}

	@Override
	public void onAsyncTaskFinish(String taskName, Object result) {

	}

	@Override
	public void onPTRRefresh() {
		// When offline, the indicator is stopped here, because no handler will run.
		if (APUtil.isNetConnected(this)) {
			loadBookList();
		} else {
			listView.notifyRefreshComplete();
			APUtil.toast(this,
					getString(ResourceUtil.getStringId(context, "net_error")), Toast.LENGTH_SHORT);
		}
	}

	@Override
	public void onPTRMore() {
		if (APUtil.isNetConnected(this)) {
			loadMoreBookList();
		} else {
			listView.notifyMoreComplete();
			APUtil.toast(this,
					getString(ResourceUtil.getStringId(context, "net_error")), Toast.LENGTH_SHORT);
		}
	}

	@Override
	public void onContentReload() {
		// Reload shows the loading state first and then fetches page 1.
		if (APUtil.isNetConnected(this)) {
			contentWidget.showLoading();
			loadBookList();
		} else {
			contentWidget.showEmpty();
			APUtil.toast(this,
					getString(ResourceUtil.getStringId(context, "net_error")), Toast.LENGTH_SHORT);
		}
	}

}
