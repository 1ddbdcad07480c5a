/*
 * Shows a pull-to-refresh list of store books for the channel and title passed in the launching
 * Intent, fetched from one remote endpoint. onCreate and onContentReload show the loading state
 * and call loadBooks(true), pull-to-refresh calls loadBooks(false), and reaching the list end
 * calls loadMoreBooks. Each loader posts a form map on a background AsyncTask, then on the UI
 * thread parses the JSON reply into StoreBook objects in the shared books list that the adapter
 * displays. nextPageNum carries the next page the server reported into the following load-more
 * request, and a tap opens the detail screen for that book.
 */
package com.drabelix.reader.internal.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Toast;

import com.lanlemex.http.HttpHunter;
import com.lanlemex.util.APUtil;
import com.lanlemex.util.ResourceUtil;
import com.lanlemex.widget.APActionBar;
import com.lanlemex.widget.ContentWidget;
import com.lanlemex.widget.PTRListView;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.drabelix.reader.internal.adapter.StoreBookAdapter2;
import com.drabelix.reader.internal.entity.StoreBookInfo;
import com.drabelix.reader.internal.json.entity.StoreBook;
import com.drabelix.reader.internal.util.BookConverter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

public class BookStoreListActivity extends BaseActivity implements AdapterView.OnItemClickListener,
		APActionBar.OnActionBarListener, ContentWidget.OnContentListener, PTRListView.OnRefreshListener {

	private APActionBar actionBar;
	private ContentWidget contentWidget;
	private PTRListView listView;
	private StoreBookAdapter2 adapter;
	/**
	 * The same list instance is handed to the adapter, so every change to it must be followed by
	 * adapter.notifyDataSetChanged(). A refresh replaces its contents and a load-more appends to
	 * them.
	 */
	private List<StoreBook> books;
	private String channel;
    private String title;
	/**
	 * Stays 0 until a reply carries "nextPageNum". Any value of 0 or below switches load-more off
	 * in the list view.
	 */
	private int nextPageNum = 0;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(ResourceUtil.getLayoutId(context, "activity_book_search_result"));
		Intent intent = getIntent();
		// The "type" extra becomes the "channel" form field of every request, and "title" must be
		// read before initViews because initActionBar shows it.
		this.channel = intent.getStringExtra("type");
        this.title = intent.getStringExtra("title");
		// Views and the adapter must exist before any load starts, since the loaders' UI-thread
		// callbacks use listView, contentWidget and adapter.
		initViews();
		// When offline, no request is made: the empty view and a network-error toast are shown
		// instead.
		if(APUtil.isNetConnected(context)) {
			contentWidget.showLoading();
			loadBooks(true);
		} else {
			contentWidget.showEmpty();
			APUtil.toast(context, getString(ResourceUtil.getStringId(context, "net_error")), Toast.LENGTH_SHORT);
		}
	}

	private void initViews() {
		initActionBar();
		contentWidget = (ContentWidget) findViewById(ResourceUtil.getId(context, "content_widget"));
		listView = (PTRListView) findViewById(ResourceUtil.getId(context, "list_view"));
		contentWidget.setOnContentListener(this);
		books = new ArrayList<StoreBook>();
		adapter = new StoreBookAdapter2(this, books);
		listView.setAdapter(adapter);
		listView.setOnRefreshListener(this);
		listView.setOnItemClickListener(this);
		listView.setEnableRefresh(true);
	}
	
	private void initActionBar() {
		actionBar = (APActionBar) findViewById(ResourceUtil.getId(context, "action_bar"));
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setTitle(title);
		actionBar.setOnActionBarListener(this);
	}
	
	public void onActionUp(APActionBar bar) {
		finish();
	}

	public void onAction(APActionBar bar, int menuId, View menuView) {
	}
	
	/**
	 * showEmpty is true for the first load and for a reload, so a failure or an empty result shows
	 * the empty view. It is false for pull-to-refresh, which leaves the rows already shown in
	 * place.
	 */
	public void loadBooks(final boolean showEmpty) {
		new AsyncTask<Void, Void, String>() {

			@Override
			protected String doInBackground(Void... params) {
				return requestBooks(params);
			}

			@Override
			protected void onPostExecute(String result) {
				onBooksLoaded(result);
			}
			
			protected String requestBooks(Void... params) {
				HashMap<String, String> map = new HashMap<String, String>();
				// A refresh always asks for page "1", whatever nextPageNum holds.
				map.put("pageNum", "1");
				map.put("channel", channel);
				String result = HttpHunter.postMap(context, "https://service.example/bookCity/getMore", map);
				return result;
			}
			
			protected void onBooksLoaded(String json) {
				// The reply can arrive after the screen began closing, and then no view is
				// touched.
				if (isFinishing()) {
					return;
				}
				// The refresh spinner and loading state are cleared before parsing, so every
				// outcome ends with the list visible or with an empty view shown over it.
				listView.notifyRefreshComplete();
				contentWidget.showContent();
				String errorMsg = getString(ResourceUtil.getStringId(context, "net_error"));
				if (!TextUtils.isEmpty(json)) {
					try {
						JSONObject jo = new JSONObject(json);
						boolean success = false;
						// Success requires a "ret" whose string value is "1". A missing key or any
						// other value takes the error branch below.
						if (jo.has("ret") && "1".equals(jo.getString("ret"))) {
							success = true;
						}
						if (success) {
							// A successful reply with no "data", or with empty "data", changes
							// nothing and shows no message.
							if (jo.has("data") && !TextUtils.isEmpty(jo.getString("data"))) {
								JSONObject data = jo.getJSONObject("data");
								List<StoreBook> list = new ArrayList<StoreBook>();
								List<StoreBookInfo> infos = new ArrayList<StoreBookInfo>();
								if (data.has("books")) {
									Gson gson = new Gson();
									// The "books" array is taken as a JSON string, parsed by Gson
									// into StoreBookInfo objects, and then mapped to StoreBook by
									// BookConverter.
									infos = gson.fromJson(data.getString("books"), new TypeToken<ArrayList<StoreBookInfo>>() {}.getType());
									list = BookConverter.fromStoreBookInfos(infos);
									// Only a non-empty page replaces the rows. An empty page keeps
									// the old rows, leaves nextPageNum unchanged and, when
									// showEmpty is set, shows the empty view.
									if (list.size() > 0) {
										books.clear();
										books.addAll(list);
										adapter.notifyDataSetChanged();
										if (data.has("nextPageNum")) {
											nextPageNum = data.getInt("nextPageNum");
										}
										// For example, nextPageNum 2 enables load-more, and the
										// next load-more asks for page "2". A reply without the
										// key keeps the old value, which is 0 on a first load and
										// disables load-more.
										if (nextPageNum <= 0) {
											listView.setHasMore(false);
										} else {
											listView.setHasMore(true);
										}
									} else {
										if (showEmpty) {
											contentWidget.showEmpty();
										}
									}
								}
							}
						} else {
							String msg;
							// The server's "msg" is used as the toast text, falling back to the
							// network-error string when it is missing or empty.
							if (!jo.has("msg") || TextUtils.isEmpty(msg = jo.getString("msg"))) {
								msg = errorMsg;
							}
							APUtil.toast(context, msg, Toast.LENGTH_SHORT);
							if (showEmpty) {
								contentWidget.showEmpty();
							}
						}
					} catch (Exception e) {
						// A malformed reply is only printed. The spinner has already stopped, so
						// the list stays as it was and no toast appears.
						e.printStackTrace();
					}
				} else {
					if (showEmpty) {
						contentWidget.showEmpty();
					}
					APUtil.toast(context, getString(ResourceUtil.getStringId(context, "net_error")), Toast.LENGTH_SHORT);
				}
			}
			
		}.execute();
	}
	
	/**
	 * Follows the same path as loadBooks, but it sends nextPageNum, appends rather than replaces,
	 * and never shows the empty view.
	 */
	public void loadMoreBooks() {
		new AsyncTask<Void, Void, String>() {

			@Override
			protected String doInBackground(Void... params) {
				return requestBooks(params);
			}

			@Override
			protected void onPostExecute(String result) {
				onBooksLoaded(result);
			}
			
			protected String requestBooks(Void... params) {
				HashMap<String, String> map = new HashMap<String, String>();
				// For example, nextPageNum 3 is sent as "3".
				map.put("pageNum", "" + nextPageNum);
				map.put("channel", channel);
				String result = HttpHunter.postMap(context, "https://service.example/bookCity/getMore", map);
				return result;
			}
			
			protected void onBooksLoaded(String json) {
				if (isFinishing()) {
					return;
				}
				// Ends the footer's loading state before the reply is parsed.
				listView.notifyMoreComplete();
				String errorMsg = getString(ResourceUtil.getStringId(context, "net_error"));
				if (!TextUtils.isEmpty(json)) {
					try {
						JSONObject jo = new JSONObject(json);
						boolean success = false;
						if (jo.has("ret") && "1".equals(jo.getString("ret"))) {
							success = true;
						}
						if (success) {
							if (jo.has("data") && !TextUtils.isEmpty(jo.getString("data"))) {
								JSONObject data = jo.getJSONObject("data");
								List<StoreBook> list = new ArrayList<StoreBook>();
								List<StoreBookInfo> infos = new ArrayList<StoreBookInfo>();
								if (data.has("books")) {
									Gson gson = new Gson();
									infos = gson.fromJson(data.getString("books"), new TypeToken<ArrayList<StoreBookInfo>>() {}.getType());
									list = BookConverter.fromStoreBookInfos(infos);
									if (list.size() > 0) {
										// New rows go after the existing ones, and rows already
										// shown are not filtered out.
										books.addAll(list);
										adapter.notifyDataSetChanged();
									}
								}
								// Unlike in loadBooks, nextPageNum and the has-more flag are
								// updated whenever "data" is present, even when the page held no
								// books.
								if (data.has("nextPageNum")) {
									nextPageNum = data.getInt("nextPageNum");
								}
								if (nextPageNum <= 0) {
									listView.setHasMore(false);
								} else {
									listView.setHasMore(true);
								}
							}
						} else {
							String msg;
							if (!jo.has("msg") || TextUtils.isEmpty(msg = jo.getString("msg"))) {
								msg = errorMsg;
							}
							APUtil.toast(context, msg, Toast.LENGTH_SHORT);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				} else {
					APUtil.toast(context, getString(ResourceUtil.getStringId(context, "net_error")), Toast.LENGTH_SHORT);
				}
			}
			
		}.execute();
	}

	/**
	 * Called by ContentWidget through its listener, and it takes the same path as onCreate.
	 */
	public void onContentReload() {
		if(APUtil.isNetConnected(context)) {
			contentWidget.showLoading();
			loadBooks(true);
		} else {
			contentWidget.showEmpty();
			APUtil.toast(context, getString(ResourceUtil.getStringId(context, "net_error")), Toast.LENGTH_SHORT);
		}
	}

	public void onPTRRefresh() {
		if(APUtil.isNetConnected(this)) {
			loadBooks(false);
		} else {
			// When offline, the spinner must still be stopped here, because no loader will run to
			// stop it.
			listView.notifyRefreshComplete();
			APUtil.toast(this, getString(ResourceUtil.getStringId(context, "net_error")), Toast.LENGTH_SHORT);
		}
	}

	public void onPTRMore() {
		if(APUtil.isNetConnected(this)) {
			loadMoreBooks();
		} else {
			// When offline, the footer's loading state is ended here for the same reason.
			listView.notifyMoreComplete();
			APUtil.toast(this, getString(ResourceUtil.getStringId(context, "net_error")), Toast.LENGTH_SHORT);
		}
	}

	public void onItemClick(AdapterView<?> adptView, View view, int position, long aid) {
		// The adapter item at the clicked position is passed to NewBookDetailActivity as the
		// "store_book" extra.
		StoreBook book = (StoreBook) adapter.getItem(position);
		Intent intent = new Intent(this, NewBookDetailActivity.class);
		intent.putExtra("store_book", book);
		startActivity(intent);
	}
	
}
