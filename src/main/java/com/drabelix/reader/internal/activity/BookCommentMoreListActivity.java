/*
 * Lists a book's reviews, identified by an MD5 of book name plus author, with pull-to-refresh and
 * load-more. Each load is an AsyncTask that posts a form map in the background and parses the JSON
 * reply on the main thread. Success requires ret "1", and data.list is mapped with Gson to
 * BookCommentList. loadComments replaces the shared comments list; loadMoreComments appends to it
 * and sends the adapter's last review id as the cursor. ContentWidget switches between the
 * loading, content and empty states, and tapping a row opens the detail screen with that row
 * passed as JSON.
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
import com.drabelix.reader.internal.PreferenceStore;
import com.drabelix.reader.internal.adapter.BookCommentAdapter;
import com.drabelix.reader.internal.entity.BookCommentItemInterface;
import com.drabelix.reader.internal.entity.BookCommentList;
import com.drabelix.reader.internal.util.Md5Util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

public class BookCommentMoreListActivity extends BaseActivity
		implements AdapterView.OnItemClickListener,
		APActionBar.OnActionBarListener,
		ContentWidget.OnContentListener,
		PTRListView.OnRefreshListener{
	private APActionBar actionBar;
	private ContentWidget contentWidget;
	private PTRListView listView;
	private BookCommentAdapter adapter;
	private String author, bookName;
	/**
	 * Backing list shared with the adapter and mutated in place by both loaders.
	 */
	private List<BookCommentList> comments;

	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		setContentView(ResourceUtil.getLayoutId(context, "more_book_comment_list_layout"));
		Intent mIntent;
		mIntent = getIntent();
		author = mIntent.getStringExtra("author");
		bookName = mIntent.getStringExtra("bookname");
		initActionBar();
		contentWidget = (ContentWidget) findViewById(ResourceUtil.getId(context, "content_widget"));
		listView = (PTRListView) findViewById(ResourceUtil.getId(context, "list_view"));
		contentWidget.setOnContentListener(this);
		comments = new ArrayList<>();
		adapter = new BookCommentAdapter(context, comments, true);
		listView.setAdapter(adapter);
		// Lets the adapter show and hide the activity's progress dialog.
		adapter.setListener(new BookCommentItemInterface(){
			@Override
			public void showLoading(){
				showProgressDialog(getString(ResourceUtil.getStringId(context, "net_loading")));
			}

			@Override
			public void dismissLoading(){
				dismissProgressDialog();
			}
		});
		listView.setOnRefreshListener(this);
		listView.setEnableRefresh(true);
		if(APUtil.isNetConnected(this)){
			contentWidget.showLoading();
			loadComments();
		}else{
			contentWidget.showEmpty();
			APUtil.toast(this, getString(ResourceUtil.getStringId(context, "net_error")), Toast.LENGTH_SHORT);
		}
		listView.setOnItemClickListener(this);
	}

	@Override
	protected void onResume(boolean isFisrt){
		// Every resume reloads while online; the loading overlay and the offline message appear
		// only on the first one.
		if(APUtil.isNetConnected(this)){
			if(isFisrt){
				contentWidget.showLoading();
			}
			loadComments();
		}else{
			if(isFisrt){
				contentWidget.showEmpty();
				APUtil.toast(this, getString(ResourceUtil.getStringId(context, "net_error")), Toast.LENGTH_SHORT);
			}
		}
	}

	private void initActionBar(){
		actionBar = (APActionBar) findViewById(ResourceUtil.getId(context, "action_bar"));
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setTitle("书评");
		actionBar.setOnActionBarListener(this);
	}

	@Override
	public void onActionUp(APActionBar actionBar){
		finish();
	}

	@Override
	public void onAction(APActionBar actionBar, int id, View view){

	}

	@Override
	public void onContentReload(){
		if(APUtil.isNetConnected(context)){
			contentWidget.showLoading();
			loadComments();
		}else{
			contentWidget.showEmpty();
			APUtil.toast(context, getString(ResourceUtil.getStringId(context, "net_error")), Toast.LENGTH_SHORT);
		}
	}

	@Override
	public void onPTRRefresh(){
		if(APUtil.isNetConnected(context)){
			loadComments();
		}else{
			listView.notifyRefreshComplete();
			APUtil.toast(context, getString(ResourceUtil.getStringId(context, "net_error")), Toast.LENGTH_SHORT);
		}
	}

	@Override
	public void onPTRMore(){
		if(APUtil.isNetConnected(context)){
			loadMoreComments();
		}else{
			listView.notifyMoreComplete();
			APUtil.toast(context, getString(ResourceUtil.getStringId(context, "net_error")), Toast.LENGTH_SHORT);
		}
	}

	private void loadComments(){
		new AsyncTask<Void, Void, String>(){
			@Override
			protected String doInBackground(Void... voids){
				HashMap<String, String> params;
				String sidparams = "", result = null;
				params = new HashMap<String, String>();
				// The book key is the title followed directly by the author, with no separator,
				// hashed below.
				sidparams = bookName + author;
				// When the key is empty no request is made and result stays null, which
				// onPostExecute reports as a network error.
				if(!TextUtils.isEmpty(sidparams)){
					params.put("sidCode", Md5Util.md5(sidparams));
					if(PreferenceStore.isLoggedIn(context)){
						// uid is added only for a logged-in user.
						params.put("uid", PreferenceStore.getUid2(context));
					}
					result = HttpHunter.postMap(context, "https://api.reader.example/bookReview/reviewMore", params);
				}
				return result;
			}

			@Override
			protected void onPostExecute(String result){
				String msg;
				if(!isFinishing()){
					// Stops the refresh indicator whatever the outcome.
					listView.notifyRefreshComplete();
					msg = getString(ResourceUtil.getStringId(context, "net_error"));
					if(!TextUtils.isEmpty(result)){
						JSONObject json;
						try{
							json = new JSONObject(result);
							if(json.has("ret") && "1".equals(json.getString("ret"))){
								if(json.has("data") && !TextUtils.isEmpty(json.getString("data"))){
									contentWidget.showContent();
									// The "data" value is read as a string and parsed again as its
									// own object.
									json = new JSONObject(json.getString("data"));
									if(json.has("list") && !TextUtils.isEmpty(json.getString("list"))){
										List<BookCommentList> commentLists = new Gson().fromJson(json.getString("list"), new TypeToken<ArrayList<BookCommentList>>(){
										}.getType());
										// Rows are cleared only when a list is present, so a reply
										// without "list" keeps the old rows.
										comments.clear();
										if(commentLists != null){
											// More is assumed after any parsed first page;
											// load-more finds the real end.
											listView.setHasMore(true);
											comments.addAll(commentLists);
										}
										adapter.notifyDataSetChanged();
									}
								}else if(adapter.getCount() <= 0){
									contentWidget.showEmpty();
								}
							}else{
								msg = json.has("msg") && !TextUtils.isEmpty(json.getString("msg")) ? json.getString("msg") : msg;
								APUtil.toast(context, msg, Toast.LENGTH_SHORT);
								if(adapter.getCount() <= 0){
									contentWidget.showEmpty();
								}
							}
						}catch(Exception e){
							e.printStackTrace();
						}
					}else{
						if(adapter.getCount() <= 0){
							contentWidget.showEmpty();
						}
						APUtil.toast(context, getString(ResourceUtil.getStringId(context, "net_error")), Toast.LENGTH_SHORT);
					}
				}
			}
		}.execute();
	}

	private void loadMoreComments(){
		new AsyncTask<Void, Void, String>(){
			@Override
			protected String doInBackground(Void... voids){
				HashMap<String, String> params;
				String sidparams = "", result = null;
				params = new HashMap<String, String>();
				sidparams = bookName + author;
				if(!TextUtils.isEmpty(sidparams)){
					params.put("sidCode", Md5Util.md5(sidparams));
					if(PreferenceStore.isLoggedIn(context)){
						params.put("uid", PreferenceStore.getUid2(context));
					}
					// The cursor is the last review id known to the adapter. Without one no
					// request is sent, and the null result is reported as a network error.
					String reviewId = adapter.getLastReviewId();
					if(!TextUtils.isEmpty(reviewId)){
						params.put("reviewId", reviewId);
						result = HttpHunter.postMap(context, "https://api.reader.example/bookReview/reviewMore", params);
					}
				}
				return result;
			}

			@Override
			protected void onPostExecute(String result){
				String msg;
				if(!isFinishing()){
					listView.notifyMoreComplete();
					msg = getString(ResourceUtil.getStringId(context, "net_error"));
					if(!TextUtils.isEmpty(result)){
						JSONObject json;
						try{
							json = new JSONObject(result);
							if(json.has("ret") && "1".equals(json.getString("ret"))){
								if(json.has("data") && !TextUtils.isEmpty(json.getString("data"))){
									json = new JSONObject(json.getString("data"));
									if(json.has("list") && !TextUtils.isEmpty(json.getString("list"))){
										List<BookCommentList> commentLists = new Gson().fromJson(json.getString("list"), new TypeToken<ArrayList<BookCommentList>>(){
										}.getType());
										// An empty page marks the end of the list.
										if(commentLists.size() > 0){
											comments.addAll(commentLists);
											adapter.notifyDataSetChanged();
											listView.setHasMore(true);
										}else{
											listView.setHasMore(false);
										}
									}
								}
							}else{
								msg = json.has("msg") && !TextUtils.isEmpty(json.getString("msg")) ? json.getString("msg") : msg;
								APUtil.toast(context, msg, Toast.LENGTH_SHORT);
							}
						}catch(Exception e){
							e.printStackTrace();
						}
					}else{
						APUtil.toast(context, getString(ResourceUtil.getStringId(context, "net_error")), Toast.LENGTH_SHORT);
					}
				}
			}
		}.execute();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data){
		// After request 10001, a logged-in user gets page 1 reloaded, now sent with uid, and the
		// list scrolled to the top.
		if(10001 == requestCode){
			if(PreferenceStore.isLoggedIn(this)){
				loadComments();
				listView.setSelection(0);
			}
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id){
		// The click position is used directly as an index into the adapter's comments.
		BookCommentList item = (BookCommentList) adapter.getComments().get(position);
		Intent i = new Intent(this, BookCommentDetailActivity.class);
		// The row is passed to the detail screen as a Gson JSON string in the "json" extra.
		String str = new Gson().toJson(item).toString();
		i.putExtra("json", str);
		startActivity(i);
	}
}
