/*
 * Shows one discussion thread and the first page of its replies, and lets users reply, open author
 * profiles, search for book titles named in the text and, for admins, delete the thread or a
 * reply. onCreate reads the "thread_id" extra and binds the views. The first onResume starts a
 * "detail" JSON task. onAsyncTaskFinish routes results by job id, and only a successful showDetail
 * goes on to start the "reply" task that fills the reply list. Actions that need a login send the
 * user to SignActivity first, and onActivityResult resumes them by request code.
 */
package com.drabelix.reader.internal.activity;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lanlemex.adapter.OnItemBlockClickListener;
import com.lanlemex.task.APAsyncTask.OnAsyncTaskListener;
import com.lanlemex.util.APUtil;
import com.lanlemex.util.LogUtil;
import com.lanlemex.util.ResourceUtil;
import com.lanlemex.widget.APActionBar;
import com.lanlemex.widget.APActionBar.OnActionBarListener;
import com.lanlemex.widget.APPromptDialog;
import com.lanlemex.widget.ContentWidget;
import com.lanlemex.widget.ContentWidget.OnContentListener;
import com.lanlemex.widget.ListLayout;
import com.lanlemex.widget.ListLayout.OnItemClickListener;
import com.lanlemex.widget.OnDialogClickListener;
import com.drabelix.reader.internal.PreferenceStore;
import com.drabelix.reader.internal.adapter.DiscussionAdapter;
import com.drabelix.reader.internal.json.entity.DiscussionInfo;
import com.drabelix.reader.internal.json.entity.UserInfo;
import com.drabelix.reader.internal.json.request.DeleteDiscussComentsRequest;
import com.drabelix.reader.internal.json.request.DeleteDiscussRequest;
import com.drabelix.reader.internal.json.request.DiscussComentsListRequest;
import com.drabelix.reader.internal.json.request.DiscussContentRequest;
import com.drabelix.reader.internal.json.response.DiscussComentsListResponse;
import com.drabelix.reader.internal.json.response.DiscussContentResponse;
import com.drabelix.reader.internal.json.response.JsonResponse;
import com.drabelix.reader.internal.json.task.SimpleJsonTask;
import com.squareup.picasso.NetworkPolicy;
import com.squareup.picasso.Picasso;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Show thread content, thread replies.
 */
public class ThreadDetailActivity extends BaseActivity implements
		OnClickListener, OnItemBlockClickListener, OnAsyncTaskListener,
		OnActionBarListener, OnContentListener, OnItemClickListener {

	private APActionBar actionBar;
	private ContentWidget contentWidget;
	private ImageView portraitImage;
	private TextView authorText;
	private TextView levelText;
	private TextView titleText;
	private TextView timeText;
	private TextView contentText;
	private TextView deleteText;
	private Button addReplyButton;
	private LinearLayout replyLayout;
	private ListLayout replyList;
	/**
	 * Comment list from the last successful reply response; it is replaced, not appended, on each
	 * reload.
	 */
	private List<DiscussionInfo> replies;
	private LinearLayout moreReplyLayout;
	private Button moreReplyButton;
	private String threadId;
	/**
	 * Set only when a detail response succeeds; openAuthorInfo reads the thread author's uid from
	 * it.
	 */
	private DiscussContentResponse threadResponse;
	/**
	 * Decides whether the thread delete entry is shown and whether the reply adapter runs in
	 * compact mode.
	 */
	private boolean isAdmin;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(ResourceUtil.getLayoutId(context,
				"activity_thread_detail"));

		Intent intent = getIntent();
		if (intent != null) {
			threadId = intent.getStringExtra("thread_id");
		}

		// Without an id no request can name a thread, so the screen closes before any view is
		// bound or any load starts.
		if (TextUtils.isEmpty(threadId)) {
			finish();
			return;
		}

		initActionBar();
		contentWidget = (ContentWidget) findViewById(ResourceUtil.getId(
				context, "content_widget"));
		portraitImage = (ImageView) findViewById(ResourceUtil.getId(context,
				"image_portrait"));
		authorText = (TextView) findViewById(ResourceUtil.getId(context,
				"text_author"));
		levelText = (TextView) findViewById(ResourceUtil.getId(context,
				"text_level"));
		titleText = (TextView) findViewById(ResourceUtil.getId(context,
				"text_title"));
		timeText = (TextView) findViewById(ResourceUtil.getId(context,
				"text_time"));
		contentText = (TextView) findViewById(ResourceUtil.getId(context,
				"text_content"));
		deleteText = (TextView) findViewById(ResourceUtil.getId(context,
				"text_view_delete"));

		addReplyButton = (Button) findViewById(ResourceUtil.getId(context,
				"btn_add_reply"));
		replyLayout = (LinearLayout) findViewById(ResourceUtil.getId(context,
				"layout_reply"));
		replyList = (ListLayout) findViewById(ResourceUtil.getId(context,
				"list_reply"));

		moreReplyLayout = (LinearLayout) findViewById(ResourceUtil.getId(
				context, "layout_more_reply"));
		moreReplyButton = (Button) findViewById(ResourceUtil.getId(context,
				"btn_more_reply"));

		// Only the exact string "1" makes the user an admin; null or any other value leaves this
		// false.
		isAdmin = false;
		String isadmin = UserInfo.readFromLocal(context).getIsadmin();
		if ("1".equals(isadmin)) {
			isAdmin = true;
		}

		// deleteText gets its listener later, in showDetail, and only for admins.
		contentWidget.setOnContentListener(this);
		portraitImage.setOnClickListener(this);
		addReplyButton.setOnClickListener(this);
		replyList.setOnItemClickListener(this);
		moreReplyButton.setOnClickListener(this);
	}

	private void initActionBar() {
		actionBar = (APActionBar) findViewById(ResourceUtil.getId(context,
				"action_bar"));
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setTitle("主题内容");
		actionBar.setOnActionBarListener(this);
	}

	@Override
	protected void onResume(boolean isFirst) {
		// The detail is loaded only on the first resume; returning from other screens does not
		// reload it, and replies are refreshed through onActivityResult instead.
		if (isFirst) {
			if (APUtil.isNetConnected(this)) {
				contentWidget.showLoading();
				loadDetail();
			} else {
				contentWidget.showEmpty();
				APUtil.toast(this, getString(ResourceUtil.getStringId(context, "net_error")),
						Toast.LENGTH_SHORT);
			}
		}
	}

	/**
	 * The job id "detail" must match the string that onAsyncTaskFinish checks, or the response is
	 * dropped.
	 */
	private void loadDetail() {
		DiscussContentRequest req = new DiscussContentRequest(this);
		req.setDisscussid(threadId);
		SimpleJsonTask.from(this, "detail", this)
				.configAndExecute(req, DiscussContentResponse.class);
	}

	private void showDetail(DiscussContentResponse resp) {
		if (resp == null) {
			contentWidget.showEmpty();
			APUtil.toast(this, getString(ResourceUtil.getStringId(context, "net_error")),
					Toast.LENGTH_SHORT);
		} else {
			// Success needs both ret "0" and a non-null thread body; anything else shows the empty
			// state with the server message, or the net_error string when that message is empty.
			if ("0".equals(resp.getRet()) && resp.getDiscusscontent() != null) {
				contentWidget.showContent();
				this.threadResponse = resp;
				DiscussionInfo info = resp.getDiscusscontent();
				// portrait
				String imgUrl = null;
				// The portrait URL is used only when an author exists and its image string is
				// non-empty.
				if (info.getAuthor() != null && !TextUtils.isEmpty(info.getAuthor().getImage())) {
					imgUrl = info.getAuthor().getImage();
				}
				// A null URL, which loads nothing, is passed on when the author or image is
				// missing, and no placeholder is set.
				Picasso.with(this).load(imgUrl).noPlaceholder()
						.networkPolicy(NetworkPolicy.NO_CACHE).into(portraitImage);

				// author
				String author = "";
				if (info.getAuthor() != null
						&& info.getAuthor().getNickname() != null) {
					author = info.getAuthor().getNickname();
				}
				authorText.setText("楼主: " + author);

				// level
				String level = "";
				if (info.getAuthor() != null) {
					level = info.getAuthor().getLevel();
				}
				if (!TextUtils.isEmpty(level)) {
					levelText.setText("LV" + level);
				} else {
					levelText.setVisibility(View.GONE);
				}
				levelText.setVisibility(View.GONE);

				// title
				String title = info.getTitle();
				String titleStr = "标题: " + title;
				// The prefix and the title get separate colours. With title "ABC" the prefix "标题:
				// " is 4 characters, so indexes 0–4 are gray and 4–7 are black.
				Spannable sp = new SpannableString(titleStr);
				String prefix = "标题: ";
				int prelen = prefix.length();

				sp.setSpan(new ForegroundColorSpan(Color.GRAY), 0, prelen,
						Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				int len = title.length();
				sp.setSpan(new ForegroundColorSpan(Color.BLACK), prelen, prelen
						+ len, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				titleText.setText(sp);

				// time
				String sCreatedTime = "";
				if (info.getCreatedtime() != null) {
					String createdTime = info.getCreatedtime();
					// createdtime is read as seconds and scaled to milliseconds, so "60" becomes
					// 60000. A value that fails to parse falls back to 0, the epoch start, which
					// is then formatted in the device's default time zone.
					long ts = 0;
					try {
						ts = Long.parseLong(createdTime) * 1000;
					} catch (Exception e) {
						ts = 0;
					}

					// yyyy/MM/dd HH:mm
					sCreatedTime = new SimpleDateFormat("yyyy/MM/dd HH:mm")
							.format(new Date(ts));
				}
				timeText.setText("时间: " + sCreatedTime);

				// delete entry, admins only
				if (isAdmin) {
					deleteText.setVisibility(View.VISIBLE);
					deleteText.setOnClickListener(this);
				} else {
					deleteText.setVisibility(View.GONE);
				}

				// content
				String textContent = info.getText();
				showContentText(textContent);

				// Replies are requested only after a successful detail load, so a failed detail
				// never fills the reply list.
				loadReplies();
			} else {
				contentWidget.showEmpty();
				String msg = resp.getMsg();
				APUtil.toast(
						this,
						(TextUtils.isEmpty(msg) ? getString(ResourceUtil.getStringId(context, "net_error"))
								: msg), Toast.LENGTH_SHORT);
			}
		}
	}

	/**
	 * Wraps every 《…》 run in the text in a clickable BookTitleSpan. For "读《三体》" the match covers
	 * indexes 1 to 5. The pattern also accepts one nested pair, as in "《A《B》C》". Empty or null
	 * text is set as it is, with no spans or movement method.
	 */
	private void showContentText(String textContent) {
		if (!TextUtils.isEmpty(textContent)) {
			// book titles in 《》 become clickable search links
			String patternstr = "《[^《》]+《*[^《》]*》*[^《》]*》";
			Matcher mat = Pattern.compile(patternstr).matcher(textContent);
			SpannableString ss = new SpannableString(textContent);
			while (mat.find()) {
				int start = mat.start();
				int end = mat.end();
				String bookName = mat.group();
				if (end > start) {
					ss.setSpan(new BookTitleSpan(bookName), start, end,
							Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
				}
			}
			contentText.setText(ss);
			// LinkMovementMethod is what sends touches to the ClickableSpans; without it the
			// titles are coloured but do nothing when tapped.
			contentText.setMovementMethod(LinkMovementMethod.getInstance());
		} else {
			contentText.setText(textContent);
		}
	}

	/**
	 * Holds the matched text with its brackets and opens a book search for it when tapped.
	 */
	class BookTitleSpan extends ClickableSpan {
		String bookName;

		public BookTitleSpan(String bookname) {
			this.bookName = bookname;
		}

		@Override
		public void updateDrawState(TextPaint ds) {
			// Draws the title in the text_link colour with no underline, replacing the default
			// link look.
			ds.setColor(getResources().getColor(
					ResourceUtil.getColorId(context, "text_link")));
			ds.setUnderlineText(false);
		}

		@Override
		public void onClick(View v) {
			String name = this.bookName;
			// Strips one leading and one trailing bracket, so "《三体》" (length 4) becomes
			// substring(1, 3), which is "三体". Text without both brackets is searched as it is.
			if (name != null && name.startsWith("《") && name.endsWith("》")) {
				int start = "《".length();
				int end = name.length() - "《".length();
				name = name.substring(start, end);
			}
			// The search opens only when a non-empty name remains after stripping.
			if (!TextUtils.isEmpty(name)) {
				Intent intent = new Intent(ThreadDetailActivity.this,
						BookSearchResultActivity.class);
				intent.putExtra("key_search", name);
				intent.putExtra("search_type", "2");
				intent.putExtra("server_type", 5002);
				startActivity(intent);
			}
		}

	}

	/**
	 * Always asks for page "1" under the job id "reply". It runs after the detail loads, after a
	 * reply is deleted, and when the add-reply screen returns RESULT_OK.
	 */
	private void loadReplies() {
		DiscussComentsListRequest req = new DiscussComentsListRequest(this);
		req.setDisscussid(threadId);
		req.setPage("1");
		SimpleJsonTask.from(this, "reply", this).configAndExecute(req,
				DiscussComentsListResponse.class);
	}

	/**
	 * A null response or a ret other than "0" leaves the current list and the "more" row as they
	 * were.
	 */
	private void showReplies(DiscussComentsListResponse resp) {

		if (resp != null) {
			if ("0".equals(resp.getRet())) {
				replies = resp.getCommentslist();
				if (replies != null && replies.size() > 0) {
					replyLayout.setVisibility(View.VISIBLE);
					// A new adapter is built for each response, and this activity receives its
					// block clicks through onItemBlockClick.
					DiscussionAdapter adapter = new DiscussionAdapter(this,
							replies);
					adapter.setClickListener(this);
					adapter.setCompactMode(isAdmin);
					replyList.setAdapter(adapter);
				} else {
					replyLayout.setVisibility(View.GONE);
				}

				// The "more replies" row shows only when the server gives a non-empty next page;
				// the full list opens in ThreadReplyListActivity.
				if (!TextUtils.isEmpty(resp.getNextpage())) {// 有下一页
					moreReplyLayout.setVisibility(View.VISIBLE);
				} else {
					moreReplyLayout.setVisibility(View.GONE);
				}

			}
		}
	}

	/**
	 * Started for a result under request code 1002, so a successful new reply triggers loadReplies
	 * in onActivityResult.
	 */
	private void openAddReply() {
		Intent intent = new Intent(this, AddReplyForThreadActivity.class);
		intent.putExtra("thread_id", threadId);
		startActivityForResult(intent, 1002);
	}

	private void openReplyList() {
		Intent intent = new Intent(this, ThreadReplyListActivity.class);
		intent.putExtra("thread_id", threadId);
		startActivity(intent);
	}

	/**
	 * If the detail has not loaded, or the author is missing, the getter chain throws; the
	 * exception is logged and nothing opens.
	 */
	private void openAuthorInfo() {
		String ouid = null;
		try {
			ouid = threadResponse.getDiscusscontent().getAuthor().getUid();
		} catch (Exception e) {
			LogUtil.x(e);
		}

		if (!TextUtils.isEmpty(ouid)) {
			Intent intent = new Intent(this, NewUserInfoActivity.class);
			intent.putExtra("ouid", ouid);
			startActivity(intent);
		}
	}

	/**
	 * The left button confirms and deletes; the right button only dismisses the dialog.
	 */
	public void confirmDeleteThread() {
		OnDialogClickListener leftListener = new OnDialogClickListener() {

			@Override
			public void onDialogClick(Dialog dialog) {
				if (dialog != null) {
					dialog.dismiss();
				}
				deleteThread();
			}
		};
		OnDialogClickListener rightListener = new OnDialogClickListener() {

			@Override
			public void onDialogClick(Dialog dialog) {
				if (dialog != null) {
					dialog.dismiss();
				}
			}
		};

		APPromptDialog dialog = APPromptDialog.Builder.from(context)
				.setMsg("确定要删除吗?").setLeftButton("确定", leftListener)
				.setRightButton("取消", rightListener).create();
		dialog.show();
	}

	/**
	 * The uid is attached only for a logged-in user. The result goes to an anonymous listener with
	 * an empty job id, so the activity's own onAsyncTaskFinish does not handle it.
	 */
	private void deleteThread() {
		DeleteDiscussRequest req = new DeleteDiscussRequest(context);
		req.setDisscussid(threadId);
		if (PreferenceStore.isLoggedIn(context)) {
			req.setUid(PreferenceStore.getUid2(context));
		}
		showProgressDialog(getString(ResourceUtil.getStringId(context, "task_processing")));
		SimpleJsonTask.from(context, "",
				new OnAsyncTaskListener() {

					@Override
					public void onAsyncTaskFinish(String jobId, Object result) {
						onDeleteThreadResult((JsonResponse) result);
					}
				}).configAndExecute(req, JsonResponse.class);
	}

	/**
	 * When the activity is finishing, this returns before dismissing the progress dialog.
	 */
	private void onDeleteThreadResult(JsonResponse resp) {
		if (isFinishing()) {
			return;
		}
		dismissProgressDialog();
		if (resp != null) {
			if ("0".equals(resp.getRet())) {
				APUtil.toast(context, "已删除", Toast.LENGTH_SHORT);
				// RESULT_OK is returned before closing so that the screen that opened this one can
				// tell the thread was removed.
				setResult(RESULT_OK);
				finish();
			} else {
				String msg = resp.getMsg();
				msg = (TextUtils.isEmpty(msg) ? getString(ResourceUtil.getStringId(context, "net_error"))
						: msg);
				APUtil.toast(context, msg, Toast.LENGTH_SHORT);
			}
		} else {
			APUtil.toast(context, getString(ResourceUtil.getStringId(context, "net_error")),
					Toast.LENGTH_SHORT);
		}
	}

	/**
	 * info is final so that the confirm listener can pass the tapped reply to deleteReply.
	 */
	public void confirmDeleteReply(final DiscussionInfo info) {
		OnDialogClickListener leftListener = new OnDialogClickListener() {

			@Override
			public void onDialogClick(Dialog dialog) {
				if (dialog != null) {
					dialog.dismiss();
				}
				deleteReply(info);
			}
		};
		OnDialogClickListener rightListener = new OnDialogClickListener() {

			@Override
			public void onDialogClick(Dialog dialog) {
				if (dialog != null) {
					dialog.dismiss();
				}
			}
		};

		APPromptDialog dialog = APPromptDialog.Builder.from(context)
				.setMsg("确定要删除吗?").setLeftButton("确定", leftListener)
				.setRightButton("取消", rightListener).create();
		dialog.show();
	}

	private void deleteReply(DiscussionInfo info) {
		DeleteDiscussComentsRequest req = new DeleteDiscussComentsRequest(
				context);
		// The reply is identified only by its own comment id; the thread id is not sent.
		req.setDiscusscomentsid(info.getDiscusscomentsid());
		if (PreferenceStore.isLoggedIn(context)) {
			req.setUid(PreferenceStore.getUid2(context));
		}
		showProgressDialog(getString(ResourceUtil.getStringId(context, "task_processing")));
		SimpleJsonTask.from(context, "",
				new OnAsyncTaskListener() {

					@Override
					public void onAsyncTaskFinish(String jobId, Object result) {
						onDeleteReplyResult((JsonResponse) result);
					}
				}).configAndExecute(req, JsonResponse.class);
	}

	private void onDeleteReplyResult(JsonResponse resp) {
		if (isFinishing()) {
			return;
		}
		dismissProgressDialog();
		if (resp != null) {
			if ("0".equals(resp.getRet())) {
				APUtil.toast(context, "已删除", Toast.LENGTH_SHORT);
				// After a successful delete, page 1 is fetched again and the list is rebuilt,
				// rather than the item being removed locally.
				loadReplies();
			} else {
				String msg = resp.getMsg();
				msg = (TextUtils.isEmpty(msg) ? getString(ResourceUtil.getStringId(context, "net_error"))
						: msg);
				APUtil.toast(context, msg, Toast.LENGTH_SHORT);
			}
		} else {
			APUtil.toast(context, getString(ResourceUtil.getStringId(context, "net_error")),
					Toast.LENGTH_SHORT);
		}
	}

	@Override
	public void onClick(View v) {
		// setResult(RESULT_OK) runs before the login check, so the caller gets OK even if the user
		// never posts. A user who is not logged in goes to SignActivity under 1001 and continues
		// in onActivityResult.
		if (addReplyButton == v) {
			setResult(RESULT_OK);
			if (!PreferenceStore.isLoggedIn(this)) {
				Intent intent = new Intent(this, SignActivity.class);
				startActivityForResult(intent, 1001);
			} else {
				openAddReply();
			}
		} else if (moreReplyButton == v) {
			openReplyList();
		} else if (portraitImage == v) {
			// The portrait tap follows the same login gate, using request code 1003 to resume
			// openAuthorInfo.
			if (!PreferenceStore.isLoggedIn(this)) {
				Intent intent = new Intent(this, SignActivity.class);
				startActivityForResult(intent, 1003);
			} else {
				openAuthorInfo();
			}
		} else if (deleteText == v) {
			confirmDeleteThread();
		}
	}

	@Override
	public void onItemClick(ListLayout listLayout, int position, View itemView) {

	}

	@Override
	public void onItemBlockClick(View itemView, View block, int position,
			int type) {
		BaseAdapter adapter = replyList.getAdapter();
		// Guards against a position outside the adapter's current items before the cast and
		// lookup.
		if (position < 0 || position >= adapter.getCount())
			return;

		DiscussionInfo item = (DiscussionInfo) adapter.getItem(position);

		// 1: nickname clicked, 2: delete clicked
		if (1 == type) {
			// This sign-in is started without a request code, so after logging in the user must
			// tap the nickname again.
			if (!PreferenceStore.isLoggedIn(this)) {
				Intent intent = new Intent(this, SignActivity.class);
				startActivity(intent);
			} else {
				String ouid = null;
				try {
					ouid = item.getAuthor().getUid();
				} catch (Exception e) {
					LogUtil.x(e);
				}
				if (!TextUtils.isEmpty(ouid)) {
					Intent intent = new Intent(this, NewUserInfoActivity.class);
					intent.putExtra("ouid", ouid);
					startActivity(intent);
				}
			}
		} else if (2 == type) {
			// Reply deletion goes through the same confirm dialog as thread deletion.
			confirmDeleteReply(item);
		}

	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// For 1001 and 1003 the login state is checked again instead of the result code, so a
		// login finished by any route resumes the action.
		if (1001 == requestCode) {
			if (PreferenceStore.isLoggedIn(this)) {
				openAddReply();
			}
		} else if (1002 == requestCode) {
			// Replies are reloaded only when the add-reply screen reports RESULT_OK.
			if (RESULT_OK == resultCode) {
				loadReplies();
			}
		} else if (1003 == requestCode) {
			if (PreferenceStore.isLoggedIn(this)) {
				openAuthorInfo();
			}
		}
	}

	@Override
	public void onActionUp(APActionBar ab) {
		this.finish();
	}

	@Override
	public void onAction(APActionBar ab, int positionId, View itemView) {

	}

	@Override
	public void onAsyncTaskFinish(String job, Object result) {
		// Results that arrive after the activity started finishing are ignored. Each job id
		// decides which response type the result is cast to, and unknown ids are dropped.
		if (isFinishing())
			return;
		if ("detail".equals(job)) {
			showDetail((DiscussContentResponse) result);
		} else if ("reply".equals(job)) {
			showReplies((DiscussComentsListResponse) result);
		}
	}

	@Override
	public void onContentReload() {
		// Follows the same path as the first resume: it restarts the whole detail-then-replies
		// chain, or shows the empty state and a toast when offline.
		if (APUtil.isNetConnected(this)) {
			contentWidget.showLoading();
			loadDetail();
		} else {
			contentWidget.showEmpty();
			APUtil.toast(this, getString(ResourceUtil.getStringId(context, "net_error")),
					Toast.LENGTH_SHORT);
		}
	}

}
