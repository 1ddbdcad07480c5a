/*
 * Runs a book search for the keyword passed in the Intent and shows the merged results in one
 * pull-to-refresh list. A first resume starts a chain. A legal-check request runs first. If it
 * succeeds, one ad is requested and the server search starts 500 ms later. Its results replace the
 * list, and a second search then appends its results and inserts an ad row. If the spare-source
 * preference is on, one thread per source tag is started. Each worker posts its results back with
 * runOnUiThread, and a shared counter detects when the whole round has finished. Unless fuzzy mode
 * is on, only books whose title or author equals the key are kept, and an empty result offers to
 * rerun the chain in fuzzy mode. While the activity is resumed, a timer reloads the ad every 6
 * seconds.
 */
package com.drabelix.reader.internal.activity;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;
import android.widget.Toast;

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
import com.drabelix.reader.internal.adapter.StoreBookAdapter2;
import com.drabelix.reader.internal.json.entity.StoreBook;
import com.drabelix.reader.internal.json.entity.ZWZXBook;
import com.drabelix.reader.internal.json.request.EstimateilLegalRequest;
import com.drabelix.reader.internal.json.response.JsonResponse;
import com.drabelix.reader.internal.json.response.SearchBookListResponse;
import com.drabelix.reader.internal.json.response.TheServerBookListResponse;
import com.drabelix.reader.internal.json.response.ZhuiShuBookListResponse;
import com.drabelix.reader.internal.json.task.SimpleJsonTask;
import com.drabelix.reader.internal.util.BookConverter;
import com.drabelix.reader.internal.util.BookSourceSearcher;
import com.drabelix.reader.internal.util.ReaderHelper;
import com.qq.e.ads.cfg.DownAPPConfirmPolicy;
import com.qq.e.ads.nativ.NativeAD;
import com.qq.e.ads.nativ.NativeADDataRef;
import com.qq.e.comm.util.AdError;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 搜索结果
 */
public class BookSearchResultActivity extends BaseActivity implements
		View.OnClickListener, AdapterView.OnItemClickListener, APAsyncTask.OnAsyncTaskListener,
		APActionBar.OnActionBarListener, ContentWidget.OnContentListener,
		PTRListView.OnRefreshListener {

	/**
	 * When true the action bar shows the bare key as title; otherwise it is prefixed with a search
	 * label.
	 */
	private boolean showSearch = false;

	private APActionBar actionBar;

	private ContentWidget contentWidget;

	private PTRListView listView;

	private StoreBookAdapter2 adapter;

	/**
	 * Cleared by the server and second-source responses; set from the response in onMoreResponse.
	 */
	private String nextPage;

	/**
	 * 1-based page for the per-source searches; loadSource sends page - 1 as the source's page
	 * index, and a finished round with results advances it.
	 */
	private int page;

	/**
	 * When false, filterByKeyword drops every book whose title and author both differ from the
	 * key.
	 */
	private boolean isFuzzy;

	/**
	 * Same list instance the adapter was built on, so add, remove or clear on it followed by
	 * notifyDataSetChanged updates the rows.
	 */
	private List<StoreBook> books;

	private List<ZWZXBook> zwzxBooks;

	private String searchKey;
	private String searchType;
	/**
	 * Read from the Intent with 5001 as the default.
	 */
	protected int serverType;
	/**
	 * Its size is the number of source callbacks a round waits for before it counts as finished.
	 */
	private List<String> sourceTags;
	/**
	 * Set when a load-more round starts and cleared by the first source that returns non-empty
	 * filtered data; the page advances only if it was cleared.
	 */
	private boolean isLoadingMore;
	private boolean hasResult;
	/**
	 * Counts source callbacks in the current round, failures included, because loadSource posts a
	 * result even after an exception.
	 */
	private int finishedSourceCount;
	private TimerTask refreshTask;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(ResourceUtil.getLayoutId(context,
				"activity_book_search_result"));

		Intent intent = getIntent();
		if (intent != null) {
			searchKey = intent.getStringExtra("key_search");
			searchType = intent.getStringExtra("search_type");
			// An empty or missing search type falls back to "0".
			searchType = TextUtils.isEmpty(searchType) ? "0" : searchType;
			serverType = intent.getIntExtra("server_type", 5001);
			isFuzzy = intent.getBooleanExtra("is_fuzzy", false);
			showSearch = intent.getBooleanExtra("show_search", false);
		}

		// Without a key nothing is wired up, so no later callback can reach the null views or a
		// null searchKey.
		if (searchKey == null) {
			finish();
		} else {
			initActionBar();
			
			contentWidget = (ContentWidget) findViewById(ResourceUtil.getId(
					context, "content_widget"));
			listView = (PTRListView) findViewById(ResourceUtil.getId(context,
					"list_view"));
			
			closeButton = (TextView) findViewById(ResourceUtil.getId(context, "close_btn"));
			closeButton.setOnClickListener(this);

			contentWidget.setOnContentListener(this);

			books = new ArrayList<StoreBook>();
			zwzxBooks = new ArrayList<ZWZXBook>();
			// The adapter keeps a reference to books, so every later change to books shows up in
			// the list.
			adapter = new StoreBookAdapter2(this, books);

			listView.setAdapter(adapter);
			listView.setOnRefreshListener(this);
			listView.setOnItemClickListener(this);
			listView.setEnableRefresh(true);
			
			initSourceTags();
		}
	}

	private void initActionBar() {
		actionBar = (APActionBar) findViewById(ResourceUtil.getId(context,
				"action_bar"));
		actionBar.setDisplayHomeAsUpEnabled(true);
		if (!showSearch) {
			actionBar.setTitle("搜索: " + searchKey);
		} else {
			actionBar.setTitle(searchKey);
		}
		actionBar.setOnActionBarListener(this);
	}

	@Override
	public void onResume(boolean isFirstResume) {
		// Only the first resume starts loading; later resumes keep the current list and just
		// restart the ad timer.
		if (isFirstResume) {
			if (APUtil.isNetConnected(this)) {
				contentWidget.showLoading();
				reload();
			} else {
				contentWidget.showEmpty();
				APUtil.toast(this, getString(ResourceUtil.getStringId(context,
						"net_error")), Toast.LENGTH_SHORT);
			}
		}
		// Paired with stopRefreshTimer in onPause, so ads refresh only while the activity is
		// visible.
		startRefreshTimer();
	}

	@Override
	protected void onPause() {
		stopRefreshTimer();
		super.onPause();
	}

	/**
	 * The order of tags is the order the worker threads start, but rows are appended in the order
	 * the results come back.
	 */
	private void initSourceTags() {
		if (sourceTags == null) {
			sourceTags = new ArrayList<String>();
		}
		sourceTags.clear();

		sourceTags.add("tag_luoqiu");
		sourceTags.add("tag_biquge");
		sourceTags.add("tag_miaobige");
		sourceTags.add("tag_35zw");
		sourceTags.add("tag_80dzs");
		sourceTags.add("tag_45xs");
		sourceTags.add("tag_mcwx");
		sourceTags.add("tag_liumao");
		sourceTags.add("tag_youyisi");
		sourceTags.add("tag_mianhuatang");
		sourceTags.add("tag_wksz");
		sourceTags.add("tag_klxsw");
	}

	private void reload() {
		// Every reload path, including refresh, retry and the fuzzy rerun, goes through the legal
		// check first.
		requestLegalCheck();
	}

	private void loadServerBooksDelayed() {
		// refresh is false, so the loaded ad is only stored in adList; onZhuiShuResponse inserts
		// it as a row later.
		loadNativeAd(false);
		// The Handler posts to the calling thread's looper, and the server search then starts its
		// own worker thread.
		new Handler().postDelayed(new Runnable() {

			@Override
			public void run() {
				loadTheServerBooks();
			}

		}, 500);
	}

	protected void loadZhuiShuBooks(final boolean refresh) {
		new Thread(new Runnable() {

			@Override
			public void run() {
				ZhuiShuBookListResponse response = null;
				// Exceptions are swallowed, so a failure leaves response null and the UI callback
				// still runs with empty data.
				try {
					response = BookSourceSearcher.create2(context).searchZhuiShu(searchKey, "1");
				} catch (Exception e) {

				}
				if (!isFinishing()) {
					final ZhuiShuBookListResponse response1 = response;
					runOnUiThread(new Runnable() {

						@Override
						public void run() {
							onZhuiShuResponse(response1, refresh);
						}
					});
				}
			}
		}).start();
	}

	private void onZhuiShuResponse(ZhuiShuBookListResponse response, boolean refresh) {
		// Called with false from onServerBookResponse, so these results are appended after the
		// server results instead of replacing them.
		if (refresh) {
			listView.notifyRefreshComplete();
			contentWidget.showContent();
			books.clear();
		}
		List<StoreBook> data = null;
		if (response != null && response.getBooks() != null) {
			data = BookConverter.fromZhuiShuBooks(response.getBooks());
		}
		filterByKeyword(data);
		if (data != null) {
			books.addAll(data);
		}
		nextPage = null;
		// An ad row is added only when an ad is stored and at least one book exists. With 8 books
		// it goes to index 4, making 9 rows; with 3 books it is appended at index 3.
		if(adList.size() > 0 && books.size() > 0){
			NativeADDataRef ad = adList.get(0);
			final StoreBook storeBook = new StoreBook();
			storeBook.setImage(ad.getImgUrl());
			storeBook.setTitle(ad.getTitle());
			storeBook.setDescription(ad.getDesc());
			storeBook.setServertag("ad");
			// set ad data
			storeBook.setNativeADDataRef(ad);
			if (books.size() > 5) {
				books.add(4, storeBook);
			} else {
				books.add(storeBook);
			}
		}
		adapter.notifyDataSetChanged();

		// With spare sources enabled, the empty check waits until every source has reported.
		if (PreferenceStore.isSpareSourceOpen(context)) {
			loadAllSources();
		} else {
			handleEmptyResult();
		}
	}

	protected void loadAllSources() {
		// Starts a fresh round: the counter is reset and page 1 is used, so each source is asked
		// for page index "0".
		hasResult = false;
		page = 1;
		finishedSourceCount = 0;
		for (int i = 0; i < sourceTags.size(); i++) {
			loadSource(sourceTags.get(i), page, false);
		}
	}

	protected void loadMoreSources() {
		isLoadingMore = true;
		// Reuses the page reached by the last finished round. After the first round this is 2,
		// which is sent as index "1".
		finishedSourceCount = 0;
		for (int i = 0; i < sourceTags.size(); i++) {
			loadSource(sourceTags.get(i), page, true);
		}
	}

	/**
	 * Runs one source search on a new thread. The tag picks the searcher method, and the data list
	 * is filled in place.
	 */
	protected void loadSource(final String tag, final int page, final boolean isLoadMore) {
		new Thread(new Runnable() {

			@Override
			public void run() {
				final List<StoreBook> data = new ArrayList<StoreBook>();
				String pageIndex = Integer.toString(page - 1);
				try {
					if ("tag_biquge".equals(tag)) {
						List<StoreBook> siteBooks = BookSourceSearcher.create2(context).searchBiquge(searchKey, pageIndex);
						if (siteBooks != null) {
							data.addAll(siteBooks);
						}
					} else if ("tag_luoqiu".equals(tag)) {
						List<StoreBook> siteBooks = BookSourceSearcher.create2(context).searchLuoqiu(searchKey, pageIndex);
						if (siteBooks != null) {
							data.addAll(siteBooks);
						}
					} else if ("tag_shuqi".equals(tag)) {
						List<StoreBook> siteBooks = BookSourceSearcher.create2(context).searchShuqi(searchKey, pageIndex);
						if (siteBooks != null) {
							data.addAll(siteBooks);
						}
					} else if ("tag_dingdian".equals(tag)) {
						List<StoreBook> siteBooks = BookSourceSearcher.create2(context).searchDingdian(searchKey, pageIndex);
						if (siteBooks != null) {
							data.addAll(siteBooks);
						}
					} else if ("tag_miaobige".equals(tag)) {
						// This source is queried only on the first page. During load-more it
						// returns an empty list but still reports, so the counter can reach the
						// total.
						if (!isLoadMore) {
							List<StoreBook> siteBooks = BookSourceSearcher.create2(context).searchMiaobige(searchKey, pageIndex);
							if (siteBooks != null) {
								data.addAll(siteBooks);
							}
						}
					} else if ("tag_250sy".equals(tag)) {
						List<StoreBook> siteBooks = BookSourceSearcher.create2(context).search250sy(searchKey, pageIndex);
						if (siteBooks != null) {
							data.addAll(siteBooks);
						}
					} else if ("tag_35zw".equals(tag)) {
						List<StoreBook> siteBooks = BookSourceSearcher.create2(context).search35zw(searchKey, pageIndex);
						if (siteBooks != null) {
							data.addAll(siteBooks);
						}
					} else if ("tag_80dzs".equals(tag)) {
						List<StoreBook> siteBooks = BookSourceSearcher.create2(context).search80dzs(searchKey, pageIndex);
						if (siteBooks != null) {
							data.addAll(siteBooks);
						}
					} else if ("tag_dingdian_two".equals(tag)) {
						List<StoreBook> siteBooks = BookSourceSearcher.create2(context).searchDingdianTwo(searchKey, pageIndex);
						if (siteBooks != null) {
							data.addAll(siteBooks);
						}
					} else if ("tag_dingdian_three".equals(tag)) {
						List<StoreBook> siteBooks = BookSourceSearcher.create2(context).searchDingdianThree(searchKey, pageIndex);
						if (siteBooks != null) {
							data.addAll(siteBooks);
						}
					} else if ("tag_45xs".equals(tag)) {
						List<StoreBook> siteBooks = BookSourceSearcher.create2(context).search45xs(searchKey, pageIndex);
						if (siteBooks != null) {
							data.addAll(siteBooks);
						}
					} else if ("tag_nunusf".equals(tag)) {
						List<StoreBook> siteBooks = BookSourceSearcher.create2(context).searchNunusf(searchKey, pageIndex);
						if (siteBooks != null) {
							data.addAll(siteBooks);
						}
					} else if ("tag_yueduku".equals(tag)) {
						List<StoreBook> siteBooks = BookSourceSearcher.create2(context).searchYueduku(searchKey, pageIndex);
						if (siteBooks != null) {
							data.addAll(siteBooks);
						}
					} else if ("tag_mcwx".equals(tag)) {
						List<StoreBook> siteBooks = BookSourceSearcher.create2(context).searchMcwx(searchKey, pageIndex);
						if (siteBooks != null) {
							data.addAll(siteBooks);
						}
					} else if ("tag_liumao".equals(tag)) {
						if (!isLoadMore) {
							List<StoreBook> siteBooks = BookSourceSearcher.create2(context).searchLiumao(searchKey, pageIndex);
							if (siteBooks != null) {
								data.addAll(siteBooks);
							}
						}
					} else if ("tag_youyisi".equals(tag)) {
						if (!isLoadMore) {
							List<StoreBook> siteBooks = BookSourceSearcher.create2(context).searchYouyisi(searchKey, pageIndex);
							if (siteBooks != null) {
								data.addAll(siteBooks);
							}
						}
					} else if ("tag_mianhuatang".equals(tag)) {
						List<StoreBook> siteBooks = BookSourceSearcher.create2(context).searchMianhuatang(searchKey, pageIndex);
						if (siteBooks != null) {
							data.addAll(siteBooks);
						}
					} else if ("tag_wksz".equals(tag)) {
						if (!isLoadMore) {
							List<StoreBook> siteBooks = BookSourceSearcher.create2(context).searchWksz(searchKey, pageIndex);
							if (siteBooks != null) {
								data.addAll(siteBooks);
							}
						}
					} else if ("tag_klxsw".equals(tag)) {
						List<StoreBook> siteBooks = BookSourceSearcher.create2(context).searchKlxsw(searchKey, pageIndex);
						if (siteBooks != null) {
							data.addAll(siteBooks);
						}
					}
				} catch (Exception e) {
					// After a failure, data holds whatever was added before the exception, usually
					// nothing, and the callback is still posted.
					LogUtil.x(e);
				}
				if (!isFinishing()) {
					runOnUiThread(new Runnable() {

						@Override
						public void run() {
							// The same data list goes to the first-page or the load-more handler,
							// depending on how this search was started.
							if (!isLoadMore) {
								onSourceResult(data, tag);
							} else {
								onLoadMoreResult(data, tag);
							}
						}
					});
				}
			}
		}).start();
	}

	protected void onSourceResult(List<StoreBook> data, String intag) {
		listView.notifyRefreshComplete();
		contentWidget.showContent();
		// Turns true on the first source callback of a round, even if that callback is empty.
		if (!hasResult) {
			hasResult = true;
		}
		if (data != null && data.size() > 0) {
			// filterByKeyword removes entries from data in place, so the size is checked again
			// before appending.
			filterByKeyword(data);
			if (data.size() > 0) {
				books.addAll(data);
			}
		}
		adapter.notifyDataSetChanged();

		finishedSourceCount++;

		// With 12 tags, the 12th callback makes the count 12 and closes the round. Load-more is
		// enabled only if the adapter has rows, and the empty check runs once per round.
		if (finishedSourceCount >= sourceTags.size()) {
			if (adapter.getCount() > 0) {
				page++;
				listView.setHasMore(true);
			}
			// 全局处理
			handleEmptyResult();
		}
	}

	private void onLoadMoreResult(List<StoreBook> data, String inTag) {
		// Called for every source callback, so the footer is marked complete more than once per
		// round.
		listView.notifyMoreComplete();
		if (data != null && data.size() > 0) {
			filterByKeyword(data);
			if (data.size() > 0) {
				isLoadingMore = false;
				books.addAll(data);
			}
		}
		adapter.notifyDataSetChanged();

		finishedSourceCount++;

		// If every source returned nothing after filtering, isLoadingMore stays true, the page
		// does not advance, and hasMore is not set again.
		if (finishedSourceCount >= sourceTags.size()) {
			if (!isLoadingMore) {
				page++;
				listView.setHasMore(true);
			}
		}

	}

	/**
	 * Reached through onAsyncTaskFinish with the "refresh" tag. A ret of "0" means success;
	 * otherwise the server message is shown, or the network error text if the message is empty.
	 */
	private void onSearchResponse(SearchBookListResponse response) {
		listView.notifyRefreshComplete();
		contentWidget.showContent();
		if (response != null) {
			if ("0".equals(response.getRet())) {
				List<StoreBook> data = response.getSearchbooklistinfo();
				filterByKeyword(data);
				if (data != null) {
					books.addAll(data);
				}
				adapter.notifyDataSetChanged();

			} else {
				String msg = response.getMsg();
				msg = TextUtils.isEmpty(msg) ? getString(ResourceUtil
						.getStringId(context, "net_error")) : msg;
				APUtil.toast(this, msg, Toast.LENGTH_SHORT);
			}
		} else {
			APUtil.toast(this, getString(ResourceUtil.getStringId(context,
					"net_error")), Toast.LENGTH_SHORT);
		}
	}

	/**
	 * Sends the key and the app's version code. The result goes to the anonymous listener, not to
	 * the activity's onAsyncTaskFinish.
	 */
	protected void requestLegalCheck() {
		EstimateilLegalRequest request = new EstimateilLegalRequest(this);
		request.setBookname(searchKey);
		int versionCode = APUtil.getVersionCode(context);
		request.setVersionCode(versionCode);
		SimpleJsonTask.from(this, "", new APAsyncTask.OnAsyncTaskListener() {

			@Override
			public void onAsyncTaskFinish(String tag, Object result) {
				onLegalCheckResponse((JsonResponse) result);
			}
		}).configAndExecute(request, JsonResponse.class);
	}

	private void onLegalCheckResponse(JsonResponse response) {
		if (response != null) {
			// Only a ret of "0" lets loading continue; any other answer or a null response ends in
			// the empty state with a toast.
			if ("0".equals(response.getRet())) {
				// 加载追书和"我的服务器"的资源
				loadServerBooksDelayed();
			} else {
				contentWidget.showEmpty();
				String msg = response.getMsg();
				msg = TextUtils.isEmpty(msg) ? getString(ResourceUtil
						.getStringId(context, "net_error")) : msg;
				APUtil.toast(this, msg, Toast.LENGTH_SHORT);
			}
		} else {
			contentWidget.showEmpty();
			APUtil.toast(this, getString(ResourceUtil.getStringId(context,
					"net_error")), Toast.LENGTH_SHORT);
		}
	}

	/**
	 * Reached through the "more" tag. A non-empty nextpage turns load-more on and an empty one
	 * turns it off. These rows are appended without keyword filtering.
	 */
	private void onMoreResponse(SearchBookListResponse response) {
		listView.notifyMoreComplete();
		if (response != null) {
			if ("0".equals(response.getRet())) {
				if (response.getSearchbooklistinfo() != null) {
					books.addAll(response.getSearchbooklistinfo());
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
				msg = TextUtils.isEmpty(msg) ? getString(ResourceUtil
						.getStringId(context, "net_error")) : msg;
				APUtil.toast(this, msg, Toast.LENGTH_SHORT);
			}
		} else {
			APUtil.toast(this, getString(ResourceUtil.getStringId(context,
					"net_error")), Toast.LENGTH_SHORT);
		}
	}

	private void handleEmptyResult() {
		int count = adapter.getCount();
		// In exact mode an empty list offers the fuzzy search; in fuzzy mode it only shows a
		// toast. An ad row is added only when books exist, so a count of 0 means no books.
		if (!isFuzzy) {
			if (count <= 0) {
				showFuzzyDialog();
			}
		} else {
			if(count <= 0){
				APUtil.toast(context, "没有找到", Toast.LENGTH_SHORT);
			}
		}
	}

	private void filterByKeyword(List<StoreBook> data) {
		if (!isFuzzy && data != null) {
			// The index advances only when a book is kept, because remove shifts the next entry
			// into slot i. With key "A" and books titled A, B and C-by-author-A, B is removed at i
			// = 1 and C-by-author-A then sits at 1 and is kept.
			for (int i = 0; i < data.size();) {
				StoreBook book = data.get(i);
				// Exact, case-sensitive equality. It relies on searchKey being non-null, which
				// onCreate guarantees.
				if (!searchKey.equals(book.getTitle())
						&& !searchKey.equals(book.getAuthor())) {
					data.remove(i);
				} else {
					i++;
				}
			}
		}
	}

	private void showFuzzyDialog() {
		APPromptDialog.Builder
				.from(this)
				.setMsg("没有找到，是否开启模糊查找?")
				.setLeftButton("确定", new OnDialogClickListener() {

					@Override
					public void onDialogClick(Dialog dialog) {
						if (dialog != null) {
							dialog.dismiss();
						}

						// The flag must be set before reload, because it changes filtering and
						// empty handling for the whole rerun.
						isFuzzy = true;
						contentWidget.showLoading();
						reload();
					}
				}).setRightButton("取消", new OnDialogClickListener() {

					@Override
					public void onDialogClick(Dialog dialog) {
						if (dialog != null) {
							dialog.dismiss();
						}
						// Declining the fuzzy search closes the screen.
						finish();
					}
				}).create().show();
	}

	@Override
	public void onItemClick(AdapterView<?> arg0, View view, int position, long arg3) {
		// Positions below the adapter's ZWZX count hold ZWZXBook items that open as a web page
		// built from the book id; every other position is a StoreBook.
		if (adapter.getZwzxBookCount() > 0 && position < adapter.getZwzxBookCount()) {
			StringBuffer url = new StringBuffer();
			url.append("http://ktxx.ikanshu.cn/book/");
			ZWZXBook book =(ZWZXBook) adapter.getItem(position);
			url.append(book.getBookid());
			url.append(".html");
			
			ReaderHelper.openWebPage(this, null, url.toString());
		} else {
			StoreBook book = (StoreBook) adapter.getItem(position);
			// Ad rows forward the click to the first stored ad instead of opening a detail page.
			if("ad".equals(book.getServertag())){
        		adList.get(0).onClicked(view);
        	}else{
        		Intent intent = new Intent(this, NewBookDetailActivity.class);
        		intent.putExtra("store_book", book);
        		startActivity(intent);
        	}
		}
	}

	@Override
	public void onActionUp(APActionBar actionBar) {
		finish();
	}

	@Override
	public void onAction(APActionBar actionBar, int id, View actionView) {

	}

	@Override
	public void onAsyncTaskFinish(String tag, Object result) {
		// Results that arrive after finish has started are dropped.
		if (!isFinishing()) {
			if ("refresh".equals(tag)) {
				onSearchResponse((SearchBookListResponse) result);
			} else if ("more".equals(tag)) {
				onMoreResponse((SearchBookListResponse) result);
			}
		}
	}

	@Override
	public void onPTRRefresh() {
		// No loading widget is shown here because the pull header already shows progress; the
		// whole chain reruns and replaces the list.
		if (APUtil.isNetConnected(this)) {
			reload();
		} else {
			listView.notifyRefreshComplete();
			APUtil.toast(this, getString(ResourceUtil.getStringId(context,
					"net_error")), Toast.LENGTH_SHORT);
		}
	}

	@Override
	public void onPTRMore() {
		if (APUtil.isNetConnected(this)) {
			// Only the per-source searches are paged; the server and second-source searches are
			// not asked for more.
			loadMoreSources();
		} else {
			listView.notifyMoreComplete();
			APUtil.toast(this, getString(ResourceUtil.getStringId(context,
					"net_error")), Toast.LENGTH_SHORT);
		}
	}

	@Override
	public void onContentReload() {
		if (APUtil.isNetConnected(this)) {
			contentWidget.showLoading();
			reload();
		} else {
			contentWidget.showEmpty();
			APUtil.toast(this, getString(ResourceUtil.getStringId(context,
					"net_error")), Toast.LENGTH_SHORT);
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	/**
	 * 广告关闭按钮
	 */
	private TextView closeButton;

	@Override
	public void onClick(View view) {
		// Hides the ad banner and sets the list's bottom padding to 0, so the list can use the
		// freed space.
		if (closeButton == view) {
			findViewById(ResourceUtil.getId(context, "base_ad_layout"))
			.setVisibility(View.GONE);
			View listView2 = findViewById(ResourceUtil.getId(context, "list_view"));
			listView2.setPadding(listView2.getPaddingLeft(),
                    listView2.getPaddingTop(),
                    listView2.getPaddingRight(),
                    0);
		}
	}

	/**
	 * First data step after the legal check. It always asks for page "1", and any exception
	 * results in a null response.
	 */
	public void loadTheServerBooks() {
		new Thread(new Runnable() {

			@Override
			public void run() {

				TheServerBookListResponse response = null;
				try {
					response = BookSourceSearcher.create2(context).searchTheServer(searchKey, "1");
				} catch (Exception e) {

				}
				if (!isFinishing()) {
					final TheServerBookListResponse response1 = response;
					runOnUiThread(new Runnable() {

						@Override
						public void run() {
							onServerBookResponse(response1);
						}
					});
				}
			}
		}).start();
	}

	public void onServerBookResponse(TheServerBookListResponse response) {
		listView.notifyRefreshComplete();
		contentWidget.showContent();
		// Clearing here starts a new result set, so a refresh or fuzzy rerun replaces old rows, ad
		// rows included.
		books.clear();
		List<StoreBook> data = null;
		if (response != null && response.getData() != null) {
			data = BookConverter.fromTheServerBooks(response.getData());
		}
		filterByKeyword(data);
		if (data != null) {
			books.addAll(data);
		}
		nextPage = null;

		adapter.notifyDataSetChanged();

		// Chains the next search, which appends because refresh is false.
		loadZhuiShuBooks(false);
	}

	// 记录广告
	private List<NativeADDataRef> adList = new ArrayList<NativeADDataRef>();

	/**
	 * Requests one ad. With refresh false the result is only stored; with refresh true any ad row
	 * is replaced by the newest ad.
	 */
	public void loadNativeAd(final boolean refresh) {
		NativeAD nativeAD = new NativeAD(this, "YOUR_APP_ID",
				"YOUR_PLACEMENT_ID", new NativeAD.NativeAdListener() {

					@Override
					public void onNoAD(AdError arg0) {
						LogUtil.e("showad", "TencentNative onNoAD:"+ arg0.getErrorMsg());
					}

					@Override
					public void onADLoaded(List<NativeADDataRef> adlist) {
						// An empty or null load keeps the previously stored ads.
						if (adlist != null && adlist.size() > 0) {
							adList.clear();
							adList.addAll(adlist);
						}
						// 如果不是刷新广告，直接返回
						if(!refresh){
							return ;
						}
						// 添加广告数据，将广告添加到booklist里面！
						if(adList.size() > 0 && books.size() > 0){
							// 先从已经集合中移除广告
							for (int i = books.size() -1; i >= 0; i--) {
								StoreBook storeBook = books.get(i);
								if("ad".equals(storeBook.getServertag())){
									books.remove(storeBook);
								}
							}
							NativeADDataRef ad = adList.get(0);
							final StoreBook storeBook = new StoreBook();
							storeBook.setImage(ad.getImgUrl());
							storeBook.setTitle(ad.getTitle());
							storeBook.setDescription(ad.getDesc());
							storeBook.setServertag("ad");
							// set ad data
							storeBook.setNativeADDataRef(ad);
							// Uses the same placement as onZhuiShuResponse: index 4 when there are
							// more than 5 books, otherwise the end of the list.
							if (books.size() > 5) {
								books.add(4, storeBook);
							} else {
								books.add(storeBook);
							}
							adapter.notifyDataSetChanged();
						}
					}

					@Override
					public void onADStatusChanged(NativeADDataRef arg0) {
						LogUtil.e("showad", "TencentNative onADStatusChanged:");
					}

					@Override
					public void onADError(NativeADDataRef arg0, AdError arg1) {
						LogUtil.e("showad", "TencentNative onADError:"+ arg1.getErrorMsg());
					}
				});
		nativeAD.setDownAPPConfirmPolicy(DownAPPConfirmPolicy.Default);
		nativeAD.loadAD(1);
	}
	
	/**
	 * A cancelled Timer cannot schedule again, so stopRefreshTimer sets this to null and the next
	 * start creates a new one.
	 */
	private Timer refreshTimer = null;
	private void startRefreshTimer() {
		if (refreshTimer == null) {
			refreshTimer = new Timer();
		}
		if (refreshTask == null) {
			refreshTask = new TimerTask() {
				@Override
				public void run() {
					Message message = new Message();
					message.what = 1;
					handler.sendMessage(message);
				}
			};
		}

		if (refreshTimer != null && refreshTask != null) {
			// First run after 6000 ms, then every 6000 ms. The timer thread only sends a message,
			// so the ad load runs on the handler's thread.
			refreshTimer.schedule(refreshTask, 6000, 6000);
		}
	}

	private void stopRefreshTimer() {
		if (refreshTimer != null) {
			refreshTimer.cancel();
			refreshTimer = null;
		}

		if (refreshTask != null) {
			refreshTask.cancel();
			refreshTask = null;
		}
	}

	/**
	 * Created with the thread that builds the activity as its looper. Any message, whatever its
	 * what value, triggers an ad refresh.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// 每 6 秒刷新广告
			loadNativeAd(true);
			super.handleMessage(msg);
		}

	};
}
