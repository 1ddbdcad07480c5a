/*
 * Shows the current user's book requests in a pull-to-refresh list, along with the coin and
 * request counts the server reports. Each resume, content reload or pull-down calls loadRequests,
 * which posts page 1 and replaces the shared askBookList. A pull-up calls loadMoreRequests, which
 * posts nextPageNum and appends to that list. Both loaders run the HTTP post on an AsyncTask and
 * parse the JSON in onPostExecute on the UI thread. Both also read and write nextPageNum, which
 * decides whether the list offers another page.
 */
package com.drabelix.reader.internal.activity;

import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.lanlemex.http.HttpHunter;
import com.lanlemex.util.APUtil;
import com.lanlemex.util.ResourceUtil;
import com.lanlemex.widget.APActionBar;
import com.lanlemex.widget.ContentWidget;
import com.lanlemex.widget.PTRListView;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.drabelix.reader.internal.PreferenceStore;
import com.drabelix.reader.internal.adapter.AskBookAdapter;
import com.drabelix.reader.internal.entity.AskBookInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

public class AskBookListActivity extends BaseActivity implements APActionBar.OnActionBarListener,
		ContentWidget.OnContentListener, PTRListView.OnRefreshListener {

	private APActionBar actionBar;
	private ContentWidget contentWidget;
	private PTRListView listView;
	private AskBookAdapter adapter;
	private List<AskBookInfo> askBookList;
	private TextView requestCountView, requestCoinView;
	/**
	 * Page number sent by the next load-more post; set from the server's nextPageNum, and a value
	 * of zero or below turns off the list's load-more.
	 */
	private int nextPageNum = 0;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(ResourceUtil.getLayoutId(context,
				"activity_ask_book_list_layout"));
		initActionBar();
		initViews();
	}

	/**
	 * Loading runs on every resume, not only at creation, so the list is fetched again from page 1
	 * whenever the screen returns to the foreground.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		if (APUtil.isNetConnected(context)) {
			contentWidget.showLoading();
			loadRequests(true);
		} else {
			contentWidget.showEmpty();
			APUtil.toast(
					context,
					getString(ResourceUtil.getStringId(context, "net_error")),
					Toast.LENGTH_SHORT);
		}
	}

	private void initActionBar() {
		actionBar = (APActionBar) findViewById(ResourceUtil.getId(this,
				"action_bar"));
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setTitle("求蜀");
		actionBar.setOnActionBarListener(this);
	}

	private void initViews() {
		contentWidget = (ContentWidget) findViewById(ResourceUtil.getId(this,
				"content_widget"));
		listView = (PTRListView) findViewById(ResourceUtil.getId(this,
				"list_view"));
		requestCountView = (TextView) this.findViewById(ResourceUtil.getId(this, "requestcount"));
		requestCoinView = (TextView) this.findViewById(ResourceUtil.getId(this, "requestcoin"));
		contentWidget.setOnContentListener(this);
		askBookList = new ArrayList<AskBookInfo>();
		// The adapter is built over this same list instance, so the loaders change askBookList in
		// place and then call notifyDataSetChanged.
		adapter = new AskBookAdapter(this, askBookList);
		listView.setAdapter(adapter);
		listView.setOnRefreshListener(this);
		listView.setEnableRefresh(true);
	}

	@Override
	public void onActionUp(APActionBar actionBar) {
		finish();
	}

	@Override
	public void onAction(APActionBar actionBar, int position, View actionView) {
	}
	/**
	 * showEmpty is true on the initial and reload paths and false for pull-to-refresh, so a
	 * refresh with no results keeps the rows already shown instead of switching to the empty view.
	 */
	public void loadRequests(final boolean showEmpty) {
		new AsyncTask<Void, Void, String>() {
			@Override
			protected String doInBackground(Void... params) {
				return fetchRequestPage(params);
			}

			protected String fetchRequestPage(Void... params) {
				HashMap<String, String> postMap = new HashMap<String, String>();
				// Always asks for the first page; later pages go through loadMoreRequests.
				postMap.put("pageNum", "1");
				postMap.put("userId", PreferenceStore.getUid2(context));
				String resp = HttpHunter.postMap(context,
						"https://api.reader.example/book/requestList", postMap);
				return resp;
			}

			@Override
			protected void onPostExecute(String result) {
				handleRequestResult(result);
			}

			protected void handleRequestResult(final String result) {
				// The response can arrive after the activity has begun finishing; returning here
				// leaves its views untouched.
				if (isFinishing()) {
					return;
				}
				// The refresh spinner and the loading view are ended before parsing, so they end
				// even when the body is empty or the JSON fails to parse.
				listView.notifyRefreshComplete();
				contentWidget.showContent();
				String errorHint = getString(ResourceUtil.getStringId(context,
						"net_error"));
				if (!TextUtils.isEmpty(result)) {
					try {
						JSONObject obj = new JSONObject(result);
						// getString converts a numeric ret to text, so both 1 and "1" count as
						// success; any other value, or no ret, goes to the error branch.
						if (obj.has("ret") && "1".equals(obj.getString("ret"))) {
							if (obj.has("data")
									&& !TextUtils
											.isEmpty(obj.getString("data"))) {
								JSONObject dataObj = obj.getJSONObject("data");
								if(dataObj.has("coins")){
									int coins = dataObj.getInt("coins");
									requestCoinView.setText(getString(ResourceUtil.getStringId(context,
											"ask_book_requestcoin"), coins + ""));
								}else{
									requestCoinView.setText(getString(ResourceUtil.getStringId(context,
											"ask_book_requestcoin"), "0"));
								}
								if(dataObj.has("requets")){
									int requets = dataObj.getInt("requets");
									requestCountView.setText(getString(ResourceUtil.getStringId(context,
											"ask_book_requestcount"), requets + ""));
								}
								
								List<AskBookInfo> data = new ArrayList<AskBookInfo>();
								if(dataObj.has("list")){
									String jsonStr = dataObj.getString("list");
									Gson gson = new Gson();
									data = gson.fromJson(jsonStr,
											new TypeToken<List<AskBookInfo>>() {
											}.getType());
									// Only a non-empty page replaces the rows and updates paging;
									// an empty page keeps the old rows and nextPageNum. For
									// example, nextPageNum 2 calls setHasMore(true) and the next
									// pull-up posts pageNum 2, while nextPageNum 0 calls
									// setHasMore(false).
									if (data.size() > 0) {
										askBookList.clear();
										askBookList.addAll(data);
										adapter.notifyDataSetChanged();
										if (dataObj.has("nextPageNum")) {
											nextPageNum = dataObj.getInt("nextPageNum");
										}
										if (nextPageNum <= 0) {
											listView.setHasMore(false);
										} else {
											listView.setHasMore(true);
										}
									} else if (showEmpty) {
										contentWidget.showEmpty("暂无数据", false);
									}
								}
							}
						} else {
							// A non-empty server msg replaces the generic network error text in
							// the toast.
							if(obj.has("msg") && !TextUtils.isEmpty(obj.getString("msg"))){
								errorHint = obj.getString("msg");
							}
							APUtil.toast(context,
									errorHint,
									Toast.LENGTH_SHORT);
							if (showEmpty) {
								contentWidget.showEmpty();
							}
						}
					} catch (Exception e) {
						// Parse failures are only logged.
						e.printStackTrace();
					}
				} else {
					// An empty body is treated as a network failure.
					if (showEmpty) {
						contentWidget.showEmpty("暂无数据", false);
					}
					APUtil.toast(
							context,
							getString(ResourceUtil
									.getStringId(context, "net_error")),
							Toast.LENGTH_SHORT);
				}
			}
		}.execute();
	}

	/**
	 * Appends the page named by nextPageNum; unlike loadRequests it leaves the counts and the
	 * content widget alone and ends a load-more rather than a refresh.
	 */
	public void loadMoreRequests() {
		new AsyncTask<Void, Void, String>() {
			@Override
			protected String doInBackground(Void... params) {
				return fetchRequestPage(params);
			}

			protected String fetchRequestPage(Void... params) {
				HashMap<String, String> postMap = new HashMap<String, String>();
				postMap.put("pageNum", nextPageNum + "");
				postMap.put("userId", PreferenceStore.getUid2(context));
				String resp = HttpHunter.postMap(context,
						"https://api.reader.example/book/requestList", postMap);
				return resp;
			}

			@Override
			protected void onPostExecute(String result) {
				handleRequestResult(result);
			}

			protected void handleRequestResult(final String result) {
				if (isFinishing()) {
					return;
				}
				listView.notifyMoreComplete();
				String errorHint = getString(ResourceUtil.getStringId(context,
						"net_error"));
				if (!TextUtils.isEmpty(result)) {
					try {
						JSONObject obj = new JSONObject(result);
						if (obj.has("ret") && "1".equals(obj.getString("ret"))) {
							if (obj.has("data")
									&& !TextUtils
											.isEmpty(obj.getString("data"))) {
								JSONObject dataObj = obj.getJSONObject("data");
								List<AskBookInfo> data = new ArrayList<AskBookInfo>();
								if(dataObj.has("list")){
									String jsonStr = dataObj.getString("list");
									Gson gson = new Gson();
									data = gson.fromJson(jsonStr,
											new TypeToken<ArrayList<AskBookInfo>>() {
											}.getType());
									if (data.size() > 0) {
										// Added without clearing, so rows build up across pages
										// until loadRequests replaces them.
										askBookList.addAll(data);
										adapter.notifyDataSetChanged();
									}
								}
								// Here paging is updated even when the page is empty, so an empty
								// last page that carries nextPageNum 0 still turns off load-more.
								if (dataObj.has("nextPageNum")) {
									nextPageNum = dataObj.getInt("nextPageNum");
								}
								if (nextPageNum <= 0) {
									listView.setHasMore(false);
								} else {
									listView.setHasMore(true);
								}
							}
						} else {
							if(obj.has("msg") && !TextUtils.isEmpty(obj.getString("msg"))){
								errorHint = obj.getString("msg");
							}
							APUtil.toast(context,
									errorHint,
									Toast.LENGTH_SHORT);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				} else {

					APUtil.toast(
							context,
							getString(ResourceUtil
									.getStringId(context, "net_error")),
							Toast.LENGTH_SHORT);
				}
			}
		}.execute();
	}
	@Override
	public void onContentReload() {
		if (APUtil.isNetConnected(context)) {
			contentWidget.showLoading();
			loadRequests(true);
		} else {
			contentWidget.showEmpty();
			APUtil.toast(
					context,
					getString(ResourceUtil.getStringId(context, "net_error")),
					Toast.LENGTH_SHORT);
		}
	}

	/**
	 * Offline, no request runs to end the pull-down, so the refresh indicator is ended here.
	 */
	@Override
	public void onPTRRefresh() {
		if (APUtil.isNetConnected(this)) {
			loadRequests(false);
		} else {
			listView.notifyRefreshComplete();
			APUtil.toast(
					this,
					getString(ResourceUtil.getStringId(context, "net_error")),
					Toast.LENGTH_SHORT);
		}
	}

	@Override
	public void onPTRMore() {
		if (APUtil.isNetConnected(this)) {
			loadMoreRequests();
		} else {
			// Same reason as for refresh: without a request nothing else ends the load-more
			// indicator.
			listView.notifyMoreComplete();
			APUtil.toast(
					this,
					getString(ResourceUtil.getStringId(context, "net_error")),
					Toast.LENGTH_SHORT);
		}
	}
}
