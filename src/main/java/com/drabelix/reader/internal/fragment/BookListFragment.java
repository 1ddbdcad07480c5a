/*
 * Shows a paged list of books for one channel, fetched from a server and appended page by page.
 * The channel, category name and category id come from the fragment arguments. Becoming visible,
 * pull-to-refresh, load-more and content reload all go through loadPage, which resets or advances
 * page and runs the request on a new thread. That thread picks the endpoint from the channel,
 * posts the page number and parses the JSON reply into StoreBook entries, then hands them to
 * showBooks on the UI thread. page, retCode, message and nextPageNum are shared between the two
 * threads, and each request resets the last three before starting.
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

import com.lanlemex.http.HttpHunter;
import com.lanlemex.util.APUtil;
import com.lanlemex.util.ResourceUtil;
import com.lanlemex.widget.APActionBar;
import com.lanlemex.widget.ContentWidget;
import com.lanlemex.widget.PTRListView;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.drabelix.reader.internal.activity.NewBookDetailActivity;
import com.drabelix.reader.internal.adapter.StoreBookAdapter3;
import com.drabelix.reader.internal.entity.StoreBookInfo;
import com.drabelix.reader.internal.json.entity.StoreBook;
import com.drabelix.reader.internal.util.BookConverter;
import com.drabelix.reader.internal.util.PageStatTracker;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class BookListFragment extends BaseFragment implements AdapterView.OnItemClickListener, APActionBar.OnActionBarListener, ContentWidget.OnContentListener, PTRListView.OnRefreshListener{

	/**
	 * Set from the arguments in initViews; channel selects the endpoint in requestPage and the
	 * tracking name in register and unregister.
	 */
	protected String channel;
	protected String cname;
	protected String cid;
	/**
	 * 1-based page of the latest request; it stays 0 until the first load sets it.
	 */
	protected int page;
	/**
	 * Written by the request thread and read in the UI callback: retCode "1" marks success,
	 * message holds the server's text, and nextPageNum comes from the reply's data object, staying
	 * 0 when absent.
	 */
	String retCode;
	String message;
	int nextPageNum;
	
	private ContentWidget contentWidget;
	private PTRListView listView;
	private StoreBookAdapter3 adapter;
	/**
	 * Shared by reference with the adapter; showBooks clears it or appends to it in place.
	 */
	private List<StoreBook> books;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View contentView = inflater.inflate(ResourceUtil.getLayoutId(getActivity(), "fragment_book_recommend"), container,false);
		initViews(contentView);
		return contentView;
	}
	
	private void initViews(View contentView) {
		// Read before any request can run, because requestPage uses channel and cid; with no
		// arguments all three stay null and no channel branch in requestPage matches.
		Bundle arguments = getArguments();
		if(arguments != null){
			channel = arguments.getString("channel");
			cname = arguments.getString("cname");
			cid = arguments.getString("cid");
		}
		
		contentWidget = (ContentWidget) contentView.findViewById(ResourceUtil
				.getId(getActivity(), "content_widget"));
		listView = (PTRListView) contentView.findViewById(ResourceUtil.getId(
				getActivity(), "list_view"));
		contentWidget.setOnContentListener(this);
		books = new ArrayList<StoreBook>();
		adapter = new StoreBookAdapter3(getActivity(), books);
		listView.setAdapter(adapter);
		listView.setOnRefreshListener(this);
		listView.setOnItemClickListener(this);
		listView.setEnableRefresh(true);
	}

	@Override
	public void onResume(boolean isVisibleToUser) {
		if (isVisibleToUser) {
			if (APUtil.isNetConnected(getActivity())) {
				contentWidget.showLoading();
				loadPage(false);
			} else {
				contentWidget.showEmpty();
				APUtil.toast(getActivity(), getString(ResourceUtil.getStringId(
						getActivity(), "net_error")), Toast.LENGTH_SHORT);
			}
		}
	}
	
	/**
	 * next is true for load-more and false for a fresh first page.
	 */
	private void loadPage(boolean next) {
		requestPage(next);
	}
	
	/**
	 * Example: after page 2 has loaded, load-more sets page to 3 and posts pageNum=3; if the
	 * reply's ret is not "1", the UI callback sets page back to 2.
	 */
	protected void requestPage(final boolean next) {
		// Cleared so that a reply that never sets them is not read with the previous request's
		// values.
		retCode = "";
		message = "";
		nextPageNum = 0;
		if (!next) {
			page = 1;
		} else {
			// Moves on before the request; a failed load-more steps back so that page is tried again.
			page++;
		}
		new Thread(new Runnable() {		
			@Override
			public void run() {
				String url = "";
				Map<String, String> postParams = new HashMap<String, String>();
					
				// Each channel posts to its own endpoint, and only the sub-category channel also
				// sends the category id.
				if("channel_new".equals(channel)){
					url = "https://api.novelapp.example/bookCity/finish";
				}else if("channel_recommend".equals(channel)){
					url += "https://api.novelapp.example/bookCity/recommend";
				}else if("channel_rank".equals(channel)){
					url += "https://api.novelapp.example/bookCity/rank";
				}else if("channel_sub_category".equals(channel)){
					url += "https://api.novelapp.example/bookCity/classify";
					postParams.put("categoryId", cid);
				}
				
				// page is read here on the worker thread, using the value set before start().
				postParams.put("pageNum", Integer.toString(page));
				String result = HttpHunter.postMap(getActivity(),url,postParams);
				final List<StoreBook> oBooks = new ArrayList<StoreBook>();
				
				if (!TextUtils.isEmpty(result)) {
					try {
						JSONObject responseJson = new JSONObject(result);
						retCode = responseJson.getString("ret");
						message = responseJson.getString("msg");
						// Books are parsed only when ret is "1" and data is non-empty; data is
						// read as a string and parsed again as an object.
						if ("1".equals(retCode) && !TextUtils.isEmpty(responseJson.getString("data"))) {
							JSONObject jobj = new JSONObject(responseJson.getString("data"));
							if(jobj.has("nextPageNum")){
								nextPageNum = jobj.getInt("nextPageNum");
							}
							// A books array is used when present, otherwise a list array; both
							// hold StoreBookInfo items that BookConverter turns into StoreBook
							// entries.
							if(jobj.has("books")){
								Gson gson=new Gson();
								List<StoreBookInfo> bookInfos = gson.fromJson(jobj.getString("books"), new TypeToken<ArrayList<StoreBookInfo>>(){}.getType());
								oBooks.addAll(BookConverter.fromStoreBookInfos(bookInfos));
							}else if(jobj.has("list")){
								Gson gson=new Gson();
								List<StoreBookInfo> bookInfos = gson.fromJson(jobj.getString("list"), new TypeToken<ArrayList<StoreBookInfo>>(){}.getType());
								oBooks.addAll(BookConverter.fromStoreBookInfos(bookInfos));
							}
						}
					} catch (Exception e) {
						// Parse errors are only logged; the UI step below still runs with whatever
						// books were collected.
						e.printStackTrace();
					}
				}
				// Skips the UI update once the fragment has lost its activity or the activity is
				// finishing.
				if (getActivity() != null && !getActivity().isFinishing()) {
					getActivity().runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// A reply whose ret is not "1", including no reply at all, counts as a
							// failure here.
							if (next && !"1".equals(retCode)) {
								page--;
							}
							// Called on success and on failure alike; on failure oBooks is empty.
							showBooks(oBooks, next, nextPageNum);
							// The server's message is toasted only on failure and only when it is
							// non-empty.
							if (!"1".equals(retCode)
									&& !TextUtils.isEmpty(message)) {
								Toast.makeText(getActivity(), message,
										Toast.LENGTH_SHORT).show();
							}
						}
					});
				}			
			}
		}).start();
	}
	
	/**
	 * On a first page the list is replaced and scrolled to the top; on load-more the new books are
	 * appended. Has-more is only switched on here, when nextPageNum is positive, so a reply with
	 * nextPageNum 0 leaves the earlier setting. An empty list after a first page shows the empty
	 * view with its own text.
	 */
	private void showBooks(List<StoreBook> queryResult, boolean next, int nextPageNum){
		// Both indicators are ended because this method handles refresh and load-more results.
		listView.notifyRefreshComplete();
		listView.notifyMoreComplete();
		if (queryResult != null) {
			contentWidget.showContent();
			if(!next)
				books.clear();
			if(queryResult != null)
				books.addAll(queryResult);
			adapter.notifyDataSetChanged();
			if (books.size() == 0) {
				contentWidget.showEmpty("暂无数据", false);
			}
			if (nextPageNum > 0) {
				listView.setHasMore(true);
			}
			if(!next){
				listView.setSelection(0);
			}
		}else {
			if (!next) {
				contentWidget.showEmpty();
				APUtil.toast(getActivity(), getString(ResourceUtil.getStringId(
						getActivity(), "net_error")), Toast.LENGTH_SHORT);
			} else {
				listView.setHasMore(false);
			}
		}
	}

	@Override
	public void onActionUp(APActionBar actionBar) {
	}

	@Override
	public void onAction(APActionBar actionBar, int index, View actionView) {
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Reads the book from the adapter and passes the whole object to the detail screen as an
		// extra.
		StoreBook book = (StoreBook) adapter.getItem(position);
		Intent detailIntent = new Intent(getActivity(), NewBookDetailActivity.class);
		detailIntent.putExtra("store_book", book);
		startActivity(detailIntent);
	}

	@Override
	public void onPTRRefresh() {
		if (APUtil.isNetConnected(getActivity()))
			loadPage(false);
		else {
			listView.notifyRefreshComplete();
			APUtil.toast(getActivity(), getString(ResourceUtil.getStringId(
					getActivity(), "net_error")), Toast.LENGTH_SHORT);
		}
	}

	@Override
	public void onPTRMore() {
		if (APUtil.isNetConnected(getActivity()))
			loadPage(true);
		else {
			listView.notifyMoreComplete();
			APUtil.toast(getActivity(), getString(ResourceUtil.getStringId(
					getActivity(), "net_error")), Toast.LENGTH_SHORT);
		}
	}

	@Override
	public void onContentReload() {
		if (APUtil.isNetConnected(getActivity())) {
			contentWidget.showLoading();
			loadPage(false);
		} else {
			contentWidget.showEmpty();
			APUtil.toast(getActivity(), getString(ResourceUtil.getStringId(
					getActivity(), "net_error")), Toast.LENGTH_SHORT);
		}
	}
	
	@Override
	protected void register() {
		if("channel_new".equals(channel)){
			PageStatTracker.getInstance().onPageStart(getActivity(), "完本"); // 统计页面
		}else if("channel_recommend".equals(channel)){
			PageStatTracker.getInstance().onPageStart(getActivity(), "推荐"); // 统计页面
		}else if("channel_rank".equals(channel)){
			PageStatTracker.getInstance().onPageStart(getActivity(), "排行"); // 统计页面
		}else if("channel_sub_category".equals(channel)){
			PageStatTracker.getInstance().onPageStart(getActivity(), "子分类"); // 统计页面
		}
	}

	@Override
	protected void unregister() {
		if("channel_new".equals(channel)){
			PageStatTracker.getInstance().onPageEnd(getActivity(), "完本");
		}else if("channel_recommend".equals(channel)){
			PageStatTracker.getInstance().onPageEnd(getActivity(), "推荐");
		}else if("channel_rank".equals(channel)){
			PageStatTracker.getInstance().onPageEnd(getActivity(), "排行");
		}else if("channel_sub_category".equals(channel)){
			PageStatTracker.getInstance().onPageEnd(getActivity(), "子分类");
		}
	}
}
