/*
 * Lets the user choose a new cover image for the shelf book passed in as the "item" extra. On the
 * first resume, loadCovers runs five title searches, one after another on a single background
 * thread, merges the cover URLs they return, and hands a copy to the UI thread. There, showCovers
 * adds the URLs to the list the grid adapter shows. Tapping a cell only marks it selected in the
 * adapter. The confirm menu item writes the selected URL into the book's "image" column through
 * BookshelfDao and closes the screen.
 */
package com.drabelix.reader.internal.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.Toast;

import com.lanlemex.http.HttpHunter;
import com.lanlemex.model.APMenu;
import com.lanlemex.util.APUtil;
import com.lanlemex.util.LogUtil;
import com.lanlemex.util.ResourceUtil;
import com.lanlemex.widget.APActionBar;
import com.lanlemex.widget.ContentWidget;
import com.drabelix.reader.internal.ReaderSession;
import com.drabelix.reader.internal.adapter.CoverAdapter;
import com.drabelix.reader.internal.database.BookshelfDao;
import com.drabelix.reader.internal.entity.ShelfBook;
import com.drabelix.reader.internal.util.ReaderHelper;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ChangeCoverActivity extends BaseActivity implements AdapterView.OnItemClickListener,
		APActionBar.OnActionBarListener, ContentWidget.OnContentListener {

	private APActionBar actionBar;
	private ContentWidget contentWidget;
	private GridView gridView;
	private CoverAdapter coverAdapter;
	private List<String> covers;
	private ShelfBook book;
	/**
	 * When true, a result is kept only if its title equals the shelf book's title exactly
	 * (String.equals). When false, every result with a cover is kept.
	 */
	boolean exactMatch = true;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(ResourceUtil.getLayoutId(context, "activity_change_cover"));
		Intent intent = getIntent();
		if(intent != null){
			book = intent.getParcelableExtra("item");
		}
		// Without a book there is nothing to search, so the screen finishes without building its
		// views.
		if(book == null){
			finish();
		} else {
			initActionBar();
			contentWidget = (ContentWidget) findViewById(ResourceUtil.getId(context, "content_widget"));
			gridView = (GridView) findViewById(ResourceUtil.getId(context, "grid_view"));
			contentWidget.setOnContentListener(this);
			// Shared with CoverAdapter. It is cleared and filled only on the UI thread, by
			// loadCovers and showCovers.
			covers = new ArrayList<String>();
			coverAdapter = new CoverAdapter(this, covers);
			gridView.setAdapter(coverAdapter);
			gridView.setOnItemClickListener(this);
		}
	}
	
	private void initActionBar() {
		actionBar = (APActionBar) findViewById(ResourceUtil.getId(context, "action_bar"));
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setTitle("切换封面");
		actionBar.setOnActionBarListener(this);
		APMenu menu = new APMenu();
		// 1017 is the id that onAction checks for the confirm action.
		menu.add(1017, ResourceUtil.getDrawableId(context, "icon_action_ok"), "确定").showAsIcon();
		actionBar.setMenu(menu);
	}

	@Override
	public void onResume(boolean isFirst) {
		// Covers load only on the first resume, so coming back to this screen keeps the earlier
		// results.
		if(isFirst) {
			if(APUtil.isNetConnected(this)) {
				contentWidget.showLoading();
				loadCovers();
			} else {
				contentWidget.showEmpty();
				APUtil.toast(this, getString(ResourceUtil.getStringId(context, "net_error")), Toast.LENGTH_SHORT);
			}
		}
	}
	
	private void loadCovers() {
		// Clearing on the UI thread before the worker starts makes a reload replace the old
		// results instead of adding to them. The grid learns of this only in showCovers.
		covers.clear();
		new Thread(new Runnable() {
			@Override
			public void run() {
				List<String> list = new ArrayList<String>();
				String bookname = book.getTitle();
				// Each search has its own try block, so one failing service does not stop the
				// rest. Results keep the order the services are called in, and duplicate URLs from
				// different services are all kept.
				try {
					List<String> tempList = searchQidian(bookname);
					if(tempList != null){
						list.addAll(tempList);
					}
				} catch (Exception e) {
					LogUtil.x(e);
				}
				try {
					List<String> tempList = search17k(bookname);
					if(tempList != null){
						list.addAll(tempList);
					}
				} catch (Exception e) {
					LogUtil.x(e);
				}
				try {
					List<String> tempList = searchZongheng(bookname);
					if(tempList != null){
						list.addAll(tempList);
					}
				} catch (Exception e) {
					LogUtil.x(e);
				}
				try {
					List<String> tempList = searchEasou(bookname);
					if(tempList != null){
						list.addAll(tempList);
					}
				} catch (Exception e) {
					LogUtil.x(e);
				}
				try {
					List<String> tempList = searchZhuishu(bookname);
					if(tempList != null){
						list.addAll(tempList);
					}
				} catch (Exception e) {
					LogUtil.x(e);
				}
				// When the screen is closing, the results are dropped rather than posted to views
				// that are going away.
				if(isFinishing()) {
					return;
				}
				// A final copy is needed so that the UI-thread Runnable can capture it.
				final List<String> result = new ArrayList<String>();
				result.addAll(list);
				runOnUiThread(new Runnable() {
					public void run() {
						showCovers(result);
					}
				});
			}
		}).start();
	}
	
	private void showCovers(List<String> list) {
		contentWidget.showContent();
		if(list != null){
			covers.addAll(list);
		}
		// The check covers the whole list, so the empty view appears only when no search produced
		// a cover.
		if(covers.size() <= 0){
			contentWidget.showEmpty("没有数据", false);
		}
		coverAdapter.notifyDataSetChanged();
	}
	
	/**
	 * Reads Data.search_response.books and keeps each cover URL as given. This method, like each
	 * search method, returns an empty list when the request or the parsing fails.
	 */
	private List<String> searchQidian(String bookname){
		List<String> list = new ArrayList<String>();
		try{
			// The one-argument URLEncoder.encode uses the platform's default charset to encode the
			// title.
			String url = String.format("http://m.qidian.com/ajax/top.ashx?ajaxMethod=getsearchbooks&pageindex=1&pagesize=20&isvip=-1&categoryid=-1&sort=0&action=-1&key=%s&site=-1&again=0&range=-1", URLEncoder.encode(bookname));
			String json = HttpHunter.get(url);
			if(!TextUtils.isEmpty(json)){
				JSONObject jo = new JSONObject(json);
				JSONArray books = jo.getJSONObject("Data").getJSONObject("search_response").getJSONArray("books");
				for(int i = 0; i < books.length(); i++){
					JSONObject book = books.getJSONObject(i);
					String coverImg = book.getString("coverurl");
					String title = book.getString("bookname");
					// An entry without a cover is skipped before its title is checked.
					if(TextUtils.isEmpty(coverImg)){
						continue;
					}
					if(exactMatch){
						// this.book is the ShelfBook field. The loop's local JSONObject named book
						// shadows it.
						if(this.book.getTitle().equals(title)){
							list.add(coverImg);
						}
					} else {
						list.add(coverImg);
					}
				}
			}
		}catch(Exception e){
			LogUtil.x(e);
		}
		return list;
	}
	
	private List<String> search17k(String bookname){
		List<String> list = new ArrayList<String>();
		try{
			String url = String.format("http://search.17k.com/h5/sl?page=1&pageSize=10&searchType=0&q=%s", URLEncoder.encode(bookname));
			String json = HttpHunter.get(url);
			if(!TextUtils.isEmpty(json)){
				JSONObject jo = new JSONObject(json);
				JSONArray books = jo.getJSONArray("viewList");
				for(int i = 0; i < books.length(); i++){
					JSONObject book = books.getJSONObject(i);
					String coverImg = book.getString("coverImageUrl");
					String title = book.getString("bookName");
					if(TextUtils.isEmpty(coverImg)){
						continue;
					}
					if(exactMatch){
						if(this.book.getTitle().equals(title)){
							// This service returns a relative cover path, which is appended to a
							// fixed image base URL.
							list.add("http://img.17k.com/images/bookcover" + coverImg);
						}
					} else {
						list.add("http://img.17k.com/images/bookcover" + coverImg);
					}
				}
			}
		}catch(Exception e){
			LogUtil.x(e);
		}
		return list;
	}
	
	private List<String> searchZongheng(String bookname){
		List<String> list = new ArrayList<String>();
		try{
			String url = String.format("http://m.zongheng.com/h5/ajax/search?h5=1&keywords=%s&pageNum=1&field=all&pageCount=5&callback=jsonp2", URLEncoder.encode(bookname));
			String json = HttpHunter.get(url);
			if(!TextUtils.isEmpty(json)){
				// unwrap the JSONP callback
				if(json.startsWith("jsonp2(")){
					// start is 0 here. lastIndexOf finds the call's closing parenthesis, so
					// parentheses inside the payload survive: jsonp2({"a":"(x)"}) becomes
					// {"a":"(x)"}.
					int start = json.indexOf("jsonp2(");
					int end = json.lastIndexOf(")");
					if(start != -1 && end != -1 && start < end){
						json = json.substring(start + "jsonp2(".length(), end);
					}
				}
				JSONObject jo = new JSONObject(json);
				JSONArray books = jo.getJSONObject("searchlist").getJSONArray("searchBooks");
				for(int i = 0; i < books.length(); i++){
					JSONObject book = books.getJSONObject(i);
					String coverImg = book.getString("coverUrl");
					String title = book.getString("bookName");
					if(title != null){
						// The title goes through ReaderHelper.stripHtml and has its line breaks
						// removed before the exact comparison with the shelf title.
						title = ReaderHelper.stripHtml(title);
						if(title != null) title = title.replace("\r\n", "").replace("\n", "");
					}
					if(TextUtils.isEmpty(coverImg)){
						continue;
					}
					if(exactMatch){
						if(this.book.getTitle().equals(title)){
							// The relative cover path is appended to a fixed upload base URL, as
							// in search17k.
							list.add("http://static.zongheng.com/upload/s_image" + coverImg);
						}
					} else {
						list.add("http://static.zongheng.com/upload/s_image" + coverImg);
					}
				}
			}
		}catch(Exception e){
			LogUtil.x(e);
		}
		return list;
	}
	
	private List<String> searchEasou(String bookname){
		List<String> list = new ArrayList<String>();
		try{
			String url = String.format("http://api.easou.com/api/bookapp/search.m?word=%s&type=0&sort_type=0&page_id=1&count=20&cid=eef_&version=002&os=ios&udid=YOUR_UDID&appverion=1028&ch=bnf1", URLEncoder.encode(bookname));
			String json = HttpHunter.get(url);
			if(!TextUtils.isEmpty(json)){
				JSONObject jo = new JSONObject(json);
				// Reads the top-level "items" array and keeps cover URLs as given.
				JSONArray books = jo.getJSONArray("items");
				for(int i = 0; i < books.length(); i++){
					JSONObject book = books.getJSONObject(i);
					String coverImg = book.getString("imgUrl");
					String title = book.getString("name");
					if(TextUtils.isEmpty(coverImg)){
						continue;
					}
					if(exactMatch){
						if(this.book.getTitle().equals(title)){
							list.add(coverImg);
						}
					} else {
						list.add(coverImg);
					}
				}
			}
		}catch(Exception e){
			LogUtil.x(e);
		}
		return list;
	}
	
	private List<String> searchZhuishu(String bookname){
		List<String> list = new ArrayList<String>();
		try{
			String url = String.format("http://api.zhuishushenqi.com/book/fuzzy-search?query=%s&start=0&limit=100", URLEncoder.encode(bookname));
			String json = HttpHunter.get(url);
			if(!TextUtils.isEmpty(json)){
				JSONObject jo = new JSONObject(json);
				JSONArray books = jo.getJSONArray("books");
				for(int i = 0; i < books.length(); i++){
					JSONObject book = books.getJSONObject(i);
					String coverImg = book.getString("cover");
					String title = book.getString("title");
					if(TextUtils.isEmpty(coverImg)){
						continue;
					}
					// The prefix is removed only when it is at the very start, and the rest is
					// decoded as BookConverter does: a lone '%' and a '+' stay as they are.
					if(coverImg.indexOf("/agent/") == 0){
						coverImg = coverImg.substring("/agent/".length());
					}
					// For example, "a%zz.jpg" becomes "a%25zz.jpg", so decode yields "a%zz.jpg"
					// instead of throwing. "a+b.jpg" becomes "a%2Bb.jpg", which decodes back to
					// "a+b.jpg" rather than a space.
					coverImg = coverImg.replaceAll("%(?![0-9a-fA-F]{2})", "%25");
					// After stripping the prefix, "img%2Fc.jpg" decodes to "img/c.jpg".
					coverImg = URLDecoder.decode(coverImg.replaceAll("\\+", "%2B"), "UTF-8");
					if(exactMatch){
						if(this.book.getTitle().equals(title)){
							list.add(coverImg);
						}
					} else {
						list.add(coverImg);
					}
				}
			}
		}catch(Exception e){
			LogUtil.x(e);
		}
		return list;
	}

	public void onItemClick(AdapterView<?> adptView, View item, int position, long aid) {
		// This only records the selection. Nothing is saved until the confirm action.
		coverAdapter.setSelectedPosition(position);
	}
	
	public void onActionUp(APActionBar bar) {
		finish();
	}

	public void onAction(APActionBar bar, int menuId, View menuView) {
		if(menuId == 1017){
			String coverImg = null;
			int selectedPosition = coverAdapter.getSelectedPosition();
			// -1 means no cell is selected. Both that case and an empty URL close the screen
			// without saving.
			if(selectedPosition != -1){
				coverImg = coverAdapter.getItem(selectedPosition);
				if(!TextUtils.isEmpty(coverImg)){
					// The row is found by book id together with server tag, and only its "image"
					// column is replaced.
					BookshelfDao.getInstance(context).updateColumn(book.getBookid(), book.getServertag(), "image", coverImg);
					ReaderSession.getInstance(context).setEnabled(true);
				}
			}
			finish();
		}
	}
	
	@Override
	public void onAsyncTaskFinish(String className, Object result) {
	}

	/**
	 * Takes the same path as the first resume, and loadCovers clears earlier results before the
	 * new ones arrive.
	 */
	public void onContentReload() {
		if(APUtil.isNetConnected(this)) {
			contentWidget.showLoading();
			loadCovers();
		} else {
			contentWidget.showEmpty();
			APUtil.toast(this, getString(ResourceUtil.getStringId(context, "net_error")), Toast.LENGTH_SHORT);
		}
	}
	
}
