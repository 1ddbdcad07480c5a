/*
 * Shows a paged list of book reviews for one book, keyed by the author, book name and anchor
 * extras passed in the starting Intent. onCreate wires the action bar, content widget and
 * pull-to-refresh list to one adapter built over the comments list. Each user trigger (first open,
 * resume, reload, pull down, pull up, return with request code 10001) calls either loadComments,
 * which fetches the first page, or loadMoreComments, which fetches the next one. Each fetch is an
 * AsyncTask that posts on a background thread and applies the JSON reply on the main thread in
 * onPostExecute.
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
import java.util.Map;

import org.json.JSONObject;

/**
 * 请求参数：
 *
 * sidCode	书籍唯一标识，由书名、作者、主播名拼接后编码
 * uid	用户ID，仅在已登录时传递
 */
@SuppressWarnings({"unchecked", "deprecation"})
public class AudioBookCommentMoreListActivity extends BaseActivity
		implements AdapterView.OnItemClickListener, APActionBar.OnActionBarListener,
		ContentWidget.OnContentListener, PTRListView.OnRefreshListener {
	// 评论列表
	private List<BookCommentList> comments;
	// widget
	private APActionBar actionBar;
	private PTRListView listView;
	private ContentWidget contentWidget;
	// adapter
	private BookCommentAdapter adapter;
	// 文章书名
	private String bookName;
	// 文章作者
	private String author;
	// 主播名
	private String anchor;
	
	// Builds the views, then loads at once only when the network is up; otherwise it shows the
	// empty state and a network-error toast.
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(ResourceUtil.getLayoutId(context, "more_book_comment_list_layout"));
		Intent intent = getIntent();
		author = intent.getStringExtra("author");
		bookName = intent.getStringExtra("bookname");
		anchor = intent.getStringExtra("anchor");
		initActionBar();
		contentWidget = (ContentWidget)findViewById(ResourceUtil.getId(context, "content_widget"));
		listView = (PTRListView)findViewById(ResourceUtil.getId(context, "list_view"));
		contentWidget.setOnContentListener(this);
		comments = new ArrayList<BookCommentList>();
		// The comments list is handed to the adapter, and both load paths change this list and
		// then call notifyDataSetChanged.
		adapter = new BookCommentAdapter(context, comments, true);
		listView.setAdapter(adapter);
		adapter.setListener(new BookCommentItemInterface() {
            @Override
            public void showLoading() {
                showProgressDialog(getString(ResourceUtil.getStringId(
                        context, "net_loading")));
            }

            @Override
            public void dismissLoading() {
                dismissProgressDialog();
            }
        });
		listView.setOnRefreshListener(this);
		listView.setEnableRefresh(true);
		if (APUtil.isNetConnected(this)) {
			contentWidget.showLoading();
			loadComments();
		} else {
			contentWidget.showEmpty();
			APUtil.toast(this, getString(ResourceUtil.getStringId(
					context, "net_error")), Toast.LENGTH_SHORT);
		}
		listView.setOnItemClickListener(this);
	}
	
	// When toast is false this reloads silently: the content widget is left alone and no toast
	// appears when offline.
	@Override
	protected void onResume(boolean toast) {
		if (APUtil.isNetConnected(this)) {
			if (toast) {
                contentWidget.showLoading();
            }
			loadComments();
		} else {
			if (toast) {
                contentWidget.showEmpty();
                APUtil.toast(this, getString(ResourceUtil.getStringId(
                        context, "net_error")), Toast.LENGTH_SHORT);
            }
		}
	}
	
	// 初始化Action Bar
	private void initActionBar() {
		actionBar = (APActionBar)findViewById(ResourceUtil.getId(context, "action_bar"));
		actionBar.setNewBackground(getResources().getColor(
				ResourceUtil.getColorId(context, "actionbar_blue")));
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setTitle("书评");
		actionBar.setOnActionBarListener(this);
	}

	@Override
	public void onActionUp(APActionBar actionBar) {
		finish();
	}

	@Override
	public void onAction(APActionBar actionBar, int operationType, View view) {

	}

	// Called by the content widget's reload action; it shows the loading state again before
	// fetching the first page.
	@Override
	public void onContentReload() {
		if (APUtil.isNetConnected(context)) {
			contentWidget.showLoading();
			loadComments();
		} else {
			contentWidget.showEmpty();
			APUtil.toast(context, getString(ResourceUtil.getStringId(
					context, "net_error")), Toast.LENGTH_SHORT);
		}
	}

	@Override
	public void onPTRRefresh() {
		if (APUtil.isNetConnected(context)) {
			loadComments();
		} else {
			// Even when offline the refresh header must be told the refresh is done, or it keeps
			// spinning.
			listView.notifyRefreshComplete();
			APUtil.toast(context, getString(ResourceUtil.getStringId(
					context, "net_error")), Toast.LENGTH_SHORT);
		}
	}

	@Override
	public void onPTRMore() {
		if (APUtil.isNetConnected(context)) {
			loadMoreComments();
		} else {
			// The footer gets the same release as the refresh header when offline, so a later
			// pull-up can start again.
			listView.notifyMoreComplete();
			APUtil.toast(context, getString(ResourceUtil.getStringId(
					context, "net_error")), Toast.LENGTH_SHORT);
		}
	}
	
	// 加载第一页书评
	private void loadComments() {
		new AsyncTask<Void, Void, String>() {
			
			@Override
			protected String doInBackground(Void... p) {
				return requestComments(p);
			}
			
			@Override
		    protected void onPostExecute(String result) {
		        showComments(result);
		    }
			
			protected String requestComments(Void... p) {
				Map<String, String> params = new HashMap<String, String>();
				// Java string joining turns a null extra into the text "null", so str is empty
				// only when all three extras are non-null and empty. In that case no request is
				// sent and the null result leads to the network-error toast.
				String str = bookName + author + anchor;
				if (!TextUtils.isEmpty(str)) {
					params.put("sidCode", Md5Util.md5(str));
					if (PreferenceStore.isLoggedIn(context)) {
						// uid is sent only for a logged-in user, so anonymous readers get the same
						// list without per-user fields.
						params.put("uid", PreferenceStore.getUid2(context));
					}
					return HttpHunter.postMap(context, "https://api.bookreview.example/bookReview/reviewMore", params);
				}
				return null;
			}
			
			@SuppressWarnings("ConstantConditions")
            protected void showComments(String result) {
				if (isFinishing()) {
				    return;
                }
				// The refresh header is released before parsing, so it stops spinning whatever the
				// outcome, including a parse exception.
				listView.notifyRefreshComplete();
				String netError = getString(ResourceUtil.getStringId(context, "net_error"));
				if (!TextUtils.isEmpty(result)) {
					try {
						JSONObject obj = new JSONObject(result);
						// JSONObject.getString coerces values, so both a numeric 1 and the string
						// "1" count as success.
						if (obj.has("ret") && "1".equals(obj.getString("ret"))) {
							String key = "data";
							if (obj.has(key) && !TextUtils.isEmpty(obj.getString(key))) {
								contentWidget.showContent();
								// The list is cleared only after a non-empty "list" is parsed. A
								// failed or empty refresh therefore keeps the comments already
								// shown instead of blanking the list.
								JSONObject dataObj = new JSONObject(obj.getString(key));
								key = "list";
								if (dataObj.has(key) && !TextUtils.isEmpty(dataObj.getString(key))) {
									List<BookCommentList> data = new Gson().fromJson(
											dataObj.getString(key), new TypeToken<ArrayList<BookCommentList>>() {}.getType());
									comments.clear();
									if (null != data) {
										// A loaded first page always re-enables pull-up paging,
										// even after an earlier page turned it off.
										listView.setHasMore(true);
										comments.addAll(data);
									}
									adapter.notifyDataSetChanged();
								}
								
							} else if (adapter.getCount() <= 0) {
								contentWidget.showEmpty();
							}
						} else {
							// A server "msg" replaces the default network-error text in the toast.
							String key = "msg";
							if (obj.has(key) && !TextUtils.isEmpty(obj.getString(key))) {
                                netError = obj.getString(key);
							}
							APUtil.toast(context, netError, Toast.LENGTH_SHORT);
							if (adapter.getCount() <= 0) {
                                contentWidget.showEmpty();
                            }
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				} else {
					if (adapter.getCount() <= 0) {
						contentWidget.showEmpty();
					}
					APUtil.toast(context, getString(ResourceUtil.getStringId(
							context, "net_error")), Toast.LENGTH_SHORT);
				}
			}
		}.execute();
	}
	
	// 加载第N页读者评论
	private void loadMoreComments() {
		new AsyncTask<Void, Void, String>() {
			
			@Override
			protected String doInBackground(Void... p) {
				return requestMoreComments(p);
			}
			
			@Override
		    protected void onPostExecute(String result) {
		        showMoreComments(result);
		    }
			
			// The next page is requested from the adapter's last review id. With no such id, for
			// example before any page has loaded, no request is made and the null result shows the
			// network-error toast.
			protected String requestMoreComments(Void... p) {
				Map<String, String> params = new HashMap<String, String>();
				String str = bookName + author + anchor;
				if (!TextUtils.isEmpty(str)) {
					params.put("sidCode", Md5Util.md5(str));
					if (PreferenceStore.isLoggedIn(context)) {
						params.put("uid", PreferenceStore.getUid2(context));
					}
					str = adapter.getLastReviewId();
					if (!TextUtils.isEmpty(str)) {
						params.put("reviewId", str);
					} else {
						return null;
					}
					return HttpHunter.postMap(context, "https://api.bookreview.example/bookReview/reviewMore", params);
				}
				return null;
			}
			
			@SuppressWarnings("ConstantConditions")
            protected void showMoreComments(String result) {
				if (isFinishing()) {
                    return;
                }
				listView.notifyMoreComplete();
				String netError = getString(ResourceUtil.getStringId(context, "net_error"));
				if (!TextUtils.isEmpty(result)) {
					try {
						JSONObject obj = new JSONObject(result);
						if (obj.has("ret") && "1".equals(obj.getString("ret"))) {
							String key = "data";
							if (obj.has(key) && !TextUtils.isEmpty(obj.getString(key))) {
								JSONObject dataObj = new JSONObject(obj.getString(key));
								if (dataObj.has("list") && !TextUtils.isEmpty(dataObj.getString("list"))) {
									List<BookCommentList> data = new Gson().fromJson(
											dataObj.getString("list"),
											new TypeToken<ArrayList<BookCommentList>>() {}.getType());
									// An empty page turns pull-up paging off; each non-empty page
									// adds its items to the end of the list and keeps paging on.
									if (data.size() > 0) {
										comments.addAll(data);
										adapter.notifyDataSetChanged();
										listView.setHasMore(true);
									} else {
										listView.setHasMore(false);
									}
								}
								
							}
						} else {
                            String key = "msg";
							if (obj.has(key) && !TextUtils.isEmpty(obj.getString(key))) {
                                netError = obj.getString(key);
							}
							APUtil.toast(context, netError, Toast.LENGTH_SHORT);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				} else {
					APUtil.toast(context, getString(ResourceUtil.getStringId(
							context, "net_error")), Toast.LENGTH_SHORT);
				}
			}
		}.execute();
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// After returning with request code 10001 and a logged-in user, the first page is fetched
		// again and the list scrolls to the top.
		if (10001 == requestCode) {
			if (PreferenceStore.isLoggedIn(this)) {
				loadComments();
				listView.setSelection(0);
			}
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// The list position indexes the adapter's own comments. The item is sent to the detail
		// screen as Gson JSON in the "json" extra, not as a shared object.
		BookCommentList bookCommentList = (BookCommentList) adapter.getComments().get(position);
		Intent intent = new Intent(AudioBookCommentMoreListActivity.this,
				BookCommentDetailActivity.class);
		intent.putExtra("json", new Gson().toJson(bookCommentList).toString());
		startActivity(intent);		
	}
}
