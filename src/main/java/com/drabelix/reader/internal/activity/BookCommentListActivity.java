/*
 * Shows a store book's detail header above a paged list of its reviews, and lets a logged-in user
 * add a review. onCreate takes the book from the launching intent and the detail response from the
 * session's local bundle, and finishes at once if either is missing. The first onResume fetches
 * page 1 under the tag "comment". Pull-to-refresh and a successful add repeat that fetch, while
 * load-more requests the page held in nextPage under the tag "comment_more". Both results return
 * through onAsyncTaskFinish, which routes them by tag: page 1 replaces the shared reviews list,
 * later pages append to it, and nextPage decides whether more can be loaded.
 */
package com.drabelix.reader.internal.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import com.lanlemex.task.APAsyncTask;
import com.lanlemex.util.APUtil;
import com.lanlemex.util.ResourceUtil;
import com.lanlemex.widget.APActionBar;
import com.lanlemex.widget.PTRListView;
import com.drabelix.reader.internal.PreferenceStore;
import com.drabelix.reader.internal.ReaderSession;
import com.drabelix.reader.internal.adapter.BookReviewAdapter;
import com.drabelix.reader.internal.json.entity.BookReviewInfo;
import com.drabelix.reader.internal.json.entity.StoreBook;
import com.drabelix.reader.internal.json.request.BookReviewListRequest;
import com.drabelix.reader.internal.json.response.BookDetailResponse;
import com.drabelix.reader.internal.json.response.BookReviewListResponse;
import com.drabelix.reader.internal.json.task.SimpleJsonTask;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

public class BookCommentListActivity extends BaseActivity implements View.OnClickListener, APAsyncTask.OnAsyncTaskListener, APActionBar.OnActionBarListener, PTRListView.OnRefreshListener {
	private APActionBar actionBar;
	private ImageView coverImage;
	private TextView authorText;
	private TextView starText;
	private RatingBar ratingBar;
	private TextView totalViewsText;
	private TextView categoryText;
	private TextView wordTotalText;
	private TextView finishFlagText;
	private TextView commentCountText;
	private PTRListView listView;
	private LinearLayout addCommentLayout;
	private BookReviewAdapter adapter;

	/**
	 * Backing list handed to the adapter. It is changed in place and followed by
	 * notifyDataSetChanged, so the adapter and this activity always share one instance.
	 */
	private List<BookReviewInfo> reviews;

	private StoreBook storeBook;
	private BookDetailResponse bookDetail;
	/**
	 * Paging token from the last successful response, sent unchanged by loadMoreComments. Null or
	 * empty turns load-more off.
	 */
	private String nextPage;

	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		setContentView(ResourceUtil.getLayoutId(context, "activity_book_comment_list"));
		Intent receiveIntent;
		View listHeaderView;
		receiveIntent = getIntent();
		if(receiveIntent != null){
			storeBook = receiveIntent.getParcelableExtra("store_book");
		}
		// The detail response arrives through the session's local bundle, not the intent. The next
		// line removes it, so each stored detail is read by one launch only.
		bookDetail = (BookDetailResponse) ReaderSession.getInstance(this).getLocalBundle().get("book_detail");
		ReaderSession.getInstance(this).getLocalBundle().remove("book_detail");
		// initActionBar, showBookDetail and both requests dereference storeBook, so returning here
		// before any view is set up is required.
		if(storeBook == null || bookDetail == null){
			finish();
			return;
		}
		initActionBar();
		// Inflated with no parent, so the header's views must be looked up on this view rather
		// than through the activity's findViewById.
		listHeaderView = LayoutInflater.from(this).inflate(ResourceUtil.getLayoutId(context, "item_list_header_book_detail"), null);
		coverImage = (ImageView) listHeaderView.findViewById(ResourceUtil.getId(context, "image_cover"));
		authorText = (TextView) listHeaderView.findViewById(ResourceUtil.getId(context, "text_author"));
		starText = (TextView) listHeaderView.findViewById(ResourceUtil.getId(context, "text_star"));
		ratingBar = (RatingBar) listHeaderView.findViewById(ResourceUtil.getId(context, "ratingbar_star"));
		totalViewsText = (TextView) listHeaderView.findViewById(ResourceUtil.getId(context, "text_totalviews"));
		categoryText = (TextView) listHeaderView.findViewById(ResourceUtil.getId(context, "text_category"));
		wordTotalText = (TextView) listHeaderView.findViewById(ResourceUtil.getId(context, "text_wordtotal"));
		finishFlagText = (TextView) listHeaderView.findViewById(ResourceUtil.getId(context, "text_finishflag"));
		commentCountText = (TextView) listHeaderView.findViewById(ResourceUtil.getId(context, "text_comment_count"));
		listView = (PTRListView) findViewById(ResourceUtil.getId(context, "list_view"));
		addCommentLayout = (LinearLayout) findViewById(ResourceUtil.getId(context, "layout_add_comment"));
		addCommentLayout.setOnClickListener(this);
		reviews = new ArrayList<BookReviewInfo>();
		adapter = new BookReviewAdapter(this, reviews);
		listView.setAdapter(adapter);
		listView.setOnRefreshListener(this);
		listView.setEnableRefresh(true);
		// The header is filled in before it is attached to the list.
		showBookDetail(bookDetail);
		listView.addHeaderView(listHeaderView);
	}

	private void initActionBar(){
		actionBar = (APActionBar) findViewById(ResourceUtil.getId(context, "action_bar"));
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setTitle(storeBook.getTitle());
		actionBar.setOnActionBarListener(this);
	}

	@Override
	protected void onResume(boolean isFisrt){
		// Only the first resume loads; later resumes keep the list as it is.
		if(isFisrt){
			if(APUtil.isNetConnected(this)){
				showProgressDialog(getString(ResourceUtil.getStringId(context, "net_loading")));
				loadComments();
			}else{
				APUtil.toast(this, getString(ResourceUtil.getStringId(context, "net_error")), Toast.LENGTH_SHORT);
			}
		}
	}

	private void showBookDetail(BookDetailResponse bookDetail){
		int star;
		if(bookDetail != null){
			// ret "0" is success; any other response leaves the header at its layout defaults.
			if("0".equals(bookDetail.getRet())){
				// Writes the update time back into the book object held by this activity, and only
				// when a non-empty time was sent.
				if(bookDetail.getLastupdateinfo() != null && !TextUtils.isEmpty(bookDetail.getLastupdateinfo().getUpdatetime())){
					storeBook.setLastupdate(bookDetail.getLastupdateinfo().getUpdatetime());
				}
				Picasso.with(this).load(bookDetail.getImage()).into(coverImage);
				authorText.setText("作者: " + bookDetail.getAuthor());
				starText.setText("星级: ");
				star = 0;
				if(!TextUtils.isEmpty(bookDetail.getStar())){
					// Clamps the parsed star count to 0..5, e.g. "7" gives 5, "-2" gives 0 and "3"
					// gives 3. Integer.parseInt throws NumberFormatException on non-numeric text.
					star = Math.min(Math.max(Integer.parseInt(bookDetail.getStar()), 0), 5);
				}
				ratingBar.setRating(star);
				totalViewsText.setText("人气: " + bookDetail.getTotalviews());
				categoryText.setText("分类: " + bookDetail.getCategoryname());
				wordTotalText.setText("字数: " + bookDetail.getWordtotal());
				// Only finishflag "0" gets the serialising label; any other value, null included,
				// gets the finished label.
				finishFlagText.setText("状态: " + ("0".equals(bookDetail.getFinishflag()) ? "连载中" : "已完结"));
			}
		}
	}

	private void loadComments(){
		BookReviewListRequest request;
		request = new BookReviewListRequest(this);
		request.setBookid(storeBook.getBookid());
		// Always page 1, so refreshes and post-add reloads start the list over.
		request.setPage("1");
		// The "comment" tag routes the result to onCommentsLoaded through onAsyncTaskFinish.
		SimpleJsonTask.from(this, "comment", this).configAndExecute(request, BookReviewListResponse.class);
	}

	private void onCommentsLoaded(BookReviewListResponse response){
		String msg;
		// The dialog and the refresh indicator are cleared before the result is checked, so
		// neither stays up when the load fails.
		dismissProgressDialog();
		listView.notifyRefreshComplete();
		if(response != null){
			if("0".equals(response.getRet())){
				String bookreviewtotoal = response.getBookreviewtotoal();
				if(!TextUtils.isEmpty(bookreviewtotoal)){
					// The total is shown verbatim inside the count label, e.g. "12" gives "共12条".
					commentCountText.setText("共" + bookreviewtotoal + "条");
				}else{
					commentCountText.setText("");
				}
				// Clear then addAll replaces the list; a null list leaves it empty.
				reviews.clear();
				if(response.getBookreviewlistinfo() != null){
					reviews.addAll(response.getBookreviewlistinfo());
				}
				adapter.notifyDataSetChanged();
				nextPage = response.getNextpage();
				// An empty token stops the list from offering another page.
				if(TextUtils.isEmpty(nextPage)){
					listView.setHasMore(false);
				}else{
					listView.setHasMore(true);
				}
			}else{
				// The server's msg is preferred; the string resource is the fallback.
				if(TextUtils.isEmpty(msg = response.getMsg())){
					msg = getString(ResourceUtil.getStringId(context, "net_error"));
				}
				APUtil.toast(this, msg, Toast.LENGTH_SHORT);
			}
		}else{
			APUtil.toast(this, getString(ResourceUtil.getStringId(context, "net_error")), Toast.LENGTH_SHORT);
		}
	}

	private void loadMoreComments(){
		BookReviewListRequest request;
		request = new BookReviewListRequest(this);
		request.setBookid(storeBook.getBookid());
		// Sends the token from the previous response unchanged.
		request.setPage(nextPage);
		SimpleJsonTask.from(this, "comment_more", this).configAndExecute(request, BookReviewListResponse.class);
	}

	private void onMoreCommentsLoaded(BookReviewListResponse response){
		String msg;
		// Unlike the first load, no progress dialog is shown, so only the load-more indicator is
		// cleared.
		listView.notifyMoreComplete();
		if(response != null){
			if("0".equals(response.getRet())){
				if(response.getBookreviewlistinfo() != null){
					// Appends after the rows already shown, without any duplicate check.
					reviews.addAll(response.getBookreviewlistinfo());
				}
				adapter.notifyDataSetChanged();
				nextPage = response.getNextpage();
				if(TextUtils.isEmpty(nextPage)){
					listView.setHasMore(false);
				}else{
					listView.setHasMore(true);
				}
			}else{
				if(TextUtils.isEmpty(msg = response.getMsg())){
					msg = getString(ResourceUtil.getStringId(context, "net_error"));
				}
				APUtil.toast(this, msg, Toast.LENGTH_SHORT);
			}
		}else{
			APUtil.toast(this, getString(ResourceUtil.getStringId(context, "net_error")), Toast.LENGTH_SHORT);
		}
	}

	private void openAddComment(){
		Intent intent;
		intent = new Intent(this, AddCommentForBookActivity.class);
		intent.putExtra("book_id", storeBook.getBookid());
		// Request code 1002 is matched in onActivityResult to reload after a review is added.
		startActivityForResult(intent, 1002);
	}

	@Override
	public void onClick(View v){
		if(addCommentLayout == v){
			if(!PreferenceStore.isLoggedIn(this)){
				// Request code 1001 sends the user to sign in; onActivityResult checks the login
				// again before continuing.
				startActivityForResult(new Intent(this, SignActivity.class), 1001);
			}else{
				openAddComment();
			}
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data){
		if(1001 == requestCode){
			// Continues to the add screen only if sign-in actually succeeded; a cancelled sign-in
			// does nothing.
			if(PreferenceStore.isLoggedIn(this)){
				openAddComment();
			}
		}else if(1002 == requestCode){
			// Only RESULT_OK reloads page 1, so the new review appears.
			if(Activity.RESULT_OK == resultCode){
				loadComments();
			}
		}
	}

	@Override
	public void onActionUp(APActionBar actionBar){
		finish();
	}

	@Override
	public void onAction(APActionBar actionBar, int id, View view){

	}

	@Override
	public void onAsyncTaskFinish(String tag, Object data){
		// Results that arrive while the activity is finishing are dropped, so no view is touched.
		if(!isFinishing()){
			if("comment".equals(tag)){
				onCommentsLoaded((BookReviewListResponse) data);
			}else if("comment_more".equals(tag)){
				onMoreCommentsLoaded((BookReviewListResponse) data);
			}
		}
	}

	@Override
	public void onPTRRefresh(){
		if(APUtil.isNetConnected(this)){
			loadComments();
		}else{
			// Offline refresh must still end the pull indicator, or it would keep spinning.
			listView.notifyRefreshComplete();
			APUtil.toast(this, getString(ResourceUtil.getStringId(context, "net_error")), Toast.LENGTH_SHORT);
		}
	}

	@Override
	public void onPTRMore(){
		if(APUtil.isNetConnected(this)){
			loadMoreComments();
		}else{
			listView.notifyMoreComplete();
			APUtil.toast(this, getString(ResourceUtil.getStringId(context, "net_error")), Toast.LENGTH_SHORT);
		}
	}
}
