/*
 * Renders forum discussion rows and handles the two tappable parts of each row: the like counter
 * and the delete button, which is shown only in admin mode. getView fills in the author, pinned
 * marker, title, counts and time, and turns each book title in 《》 in the body into a link that
 * opens a book search. A like tap first requires login; otherwise it shows the listener's loading
 * state and posts a like or unlike in the background. Only a success reply flips the cached like
 * flag and count before the list refreshes.
 */
package com.drabelix.reader.internal.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.lanlemex.adapter.OnItemBlockClickListener;
import com.lanlemex.http.HttpHunter;
import com.lanlemex.util.APUtil;
import com.lanlemex.util.ResourceUtil;
import com.lanlemex.widget.APActivity;
import com.drabelix.reader.internal.PreferenceStore;
import com.drabelix.reader.internal.activity.BookSearchResultActivity;
import com.drabelix.reader.internal.activity.SignActivity;
import com.drabelix.reader.internal.entity.BookCommentItemInterface;
import com.drabelix.reader.internal.json.entity.DiscussionInfo;
import com.drabelix.reader.internal.util.ReaderHelper;
import com.squareup.picasso.NetworkPolicy;
import com.squareup.picasso.Picasso;

import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

/**
 * ListView Adapter for discussions
 *
 */
public class DiscussAdapter extends BaseAdapter implements OnClickListener{

	private LayoutInflater inflater;
	private APActivity activity;
	protected Context context;
	private OnItemBlockClickListener blockClickListener;


	private List<DiscussionInfo> discussions;
	private SimpleDateFormat dateFormat;
	private boolean useTopLayout;
	private boolean admin;

	/**
	 * The context is cast to APActivity here and to Activity when a like reply arrives, so it must
	 * be an activity of that type.
	 */
	public DiscussAdapter(Context context, List<DiscussionInfo> discussions) {
		this.context = context;
		activity = (APActivity) context;
		inflater = LayoutInflater.from(context);
		this.discussions = discussions;
		dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm");
		useTopLayout = false;
	}
	public void setBlockClickListener(
			OnItemBlockClickListener blockClickListener) {
		this.blockClickListener = blockClickListener;
	}

	/**
	 * An admin sees the delete button of every row; a tap on it goes to the block listener as
	 * block 1.
	 */
	public void setAdmin(boolean admin) {
		this.admin = admin;
		notifyDataSetChanged();
	}

	public void setUseTopLayout(boolean useTopLayout) {
		this.useTopLayout = useTopLayout;
	}

	public int getCount() {
		// A null list is treated as empty.
		return discussions != null ? discussions.size() : 0;
	}

	public Object getItem(int position) {
		return discussions.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {

		DiscussionInfo discussion = (DiscussionInfo) getItem(position);

		// Rows are recycled without a holder, so every child view is looked up again on each call.
		if (view == null) {
			view = inflater.inflate(ResourceUtil.getLayoutId(context,"item_list_thread"), null);
		}

		ImageView portraitView = (ImageView) view.findViewById(ResourceUtil.getId(context,"image_portrait"));
		TextView nameView = (TextView) view.findViewById(ResourceUtil.getId(context,"text_author"));
		TextView topView = (TextView) view.findViewById(ResourceUtil.getId(context,"text_type"));
		TextView titleView = (TextView) view.findViewById(ResourceUtil.getId(context,"text_title"));
		TextView viewCountView = (TextView) view.findViewById(ResourceUtil.getId(context,"text_view_count"));
		TextView replyCountView = (TextView) view.findViewById(ResourceUtil.getId(context,"text_reply_count"));
		TextView lastUpdateView = (TextView) view.findViewById(ResourceUtil.getId(context,"text_last_update_time"));
		TextView deleteView = (TextView) view.findViewById(ResourceUtil.getId(context,"text_view_delete"));
		TextView likeCountView = (TextView) view.findViewById(ResourceUtil.getId(context,"text_like_count"));
		TextView contentView=(TextView) view.findViewById(ResourceUtil.getId(context,"content_text"));

		String portrait = (discussion.getAuthor() != null && !TextUtils.isEmpty(discussion.getAuthor().getImage()) ? discussion.getAuthor().getImage() : null);
		// The default portrait is set first so a recycled row never shows the previous author's
		// picture; noPlaceholder leaves it in place while Picasso loads, and NO_CACHE skips
		// reading a cached copy.
		portraitView.setImageDrawable(context.getResources().getDrawable(ResourceUtil.getDrawableId(context,"icon_man")));
		Picasso.with(context).load(portrait).noPlaceholder().networkPolicy(NetworkPolicy.NO_CACHE).into(portraitView);

        nameView.setText(discussion.getAuthor() != null && discussion.getAuthor().getNickname() != null ? discussion.getAuthor().getNickname():"");
		// Only the type "top" shows the pinned marker; INVISIBLE keeps its space on other rows.
		if("top".equals(discussion.getType())) {
			topView.setVisibility(View.VISIBLE);
		} else {
			topView.setVisibility(View.INVISIBLE);
		}
		titleView.setText(discussion.getTitle());

		applyBookTitleSpans(contentView, discussion.getContent());
		viewCountView.setText(discussion.getClickcount());
		replyCountView.setText(discussion.getReplycount());
		// Like flag "0" means not yet liked; any other value, null included, shows the counter as
		// selected.
		if ("0".equals(discussion.getLike())) {// 未点赞
			likeCountView.setSelected(false);
		} else {// 已点赞
			likeCountView.setSelected(true);
		}
		likeCountView.setText(discussion.getLikeCount());
		// The row position is stored on both tappable views, and the adapter itself is their click
		// listener, so onClick reads the tag to find the entry; the tag is rewritten on every call
		// because views are reused.
		likeCountView.setTag(position);
		likeCountView.setOnClickListener(this);
		deleteView.setVisibility(admin ? View.VISIBLE : View.GONE);
		deleteView.setTag(position);
		deleteView.setOnClickListener(this);

		lastUpdateView.setText(ReaderHelper.formatTimestamp(discussion.getUpdatedtime()));

		return view;
	}

	@Override
	public int getItemViewType(int position) {
		return (useTopLayout ? 0 : 1);
	}

	@Override
	public int getViewTypeCount() {
		return 2;
	}

	private void applyBookTitleSpans(TextView textView, String content) {
		if (!TextUtils.isEmpty(content)) {
			// Matches a title in 《》 and allows one level of nested brackets; in "read 《Dune》 now"
			// the span covers 《Dune》, and 《A《B》C》 is taken as one title.
			Pattern pattern = Pattern.compile("《[^《》]+《*[^《》]*》*[^《》]*》");
			Matcher matcher = pattern.matcher(content);
			SpannableString spannableString = new SpannableString(content);
			while (matcher.find()) {
				int start = matcher.start();
				int end = matcher.end();
				String group = matcher.group();
				if (end > start) {
					ClickableSpan clickSpan = new BookTitleSpan(group);
					spannableString.setSpan(clickSpan, start, end, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
				}
			}
			textView.setText(spannableString);
		} else {
			textView.setText(content);
		}
	}

	/**
	 * 书籍名称标记
	 */
	class BookTitleSpan extends ClickableSpan {
		String title;
		public BookTitleSpan(String title) {
			super();
			this.title = title;
		}

		@Override
		public void updateDrawState(TextPaint ds) {
			ds.setColor(context.getResources().getColor(ResourceUtil.getColorId(context,"text_link")));
			ds.setUnderlineText(false);
		};

		@Override
		public void onClick(View widget) {
			// The span text starts and ends with a bracket, so one bracket's length is cut from
			// each end, turning 《Dune》 into Dune; a bare 《》 gives an empty keyword and no search
			// is started.
			String keyword = title;
			if (keyword != null && keyword.startsWith("《") && keyword.endsWith("》")) {
				keyword = keyword.substring("《".length(), keyword.length() - "《".length());
			}
			if (!TextUtils.isEmpty(keyword)) {
				Intent intent = new Intent(context, BookSearchResultActivity.class);
				intent.putExtra("key_search", keyword);
				intent.putExtra("search_type", "2");
				intent.putExtra("server_type", 5002);
				intent.putExtra("show_search", true);
				context.startActivity(intent);
			}
		}
	}

	public void onClick(View view) {
		// View ids are resolved through ResourceUtil at runtime, so the two views are told apart
		// by comparing ids. A logged-out user is sent to sign in with request code 10001 through
		// the hosting activity, and the tap itself is dropped.
		if (view.getId() == ResourceUtil.getId(context,"text_like_count")) {
			boolean logged = PreferenceStore.isLoggedIn(context);

			// try log in
			if (!logged) {
				Intent signIntent = new Intent(context, SignActivity.class);
				activity.startActivityForResult(signIntent, 10001);
			} else {
				int position = (Integer) view.getTag();
				if (commentListener != null) {
					commentListener.showLoading();
				}
				toggleLike(position);
			}
		} else if (view.getId() == ResourceUtil.getId(context,"text_view_delete") && blockClickListener != null) {
			// A delete tap passes no parent view, the row position from the tag, and block index
			// 1.
			blockClickListener.onItemBlockClick(null, view, (Integer) view.getTag(), 1);
		}

	}

	private BookCommentItemInterface commentListener;
	public void setCommentListener(BookCommentItemInterface commentListener) {
		this.commentListener = commentListener;
	}

	/**
	 * The entry is captured before the task starts, so the reply updates that same object even if
	 * the adapter's list has changed in the meantime.
	 */
	private void toggleLike(int position) {
		final DiscussionInfo discussion = discussions.get(position);
		AsyncTask<Void, Void, String> task = new AsyncTask<Void, Void, String>() {

			@Override
			protected String doInBackground(Void... params) {

				// "0"未赞，"1"已赞
				String status = "0";
				// The status sent is the opposite of the current flag: "0" (not liked) asks for a
				// like with "1", and any other value asks for an unlike with "0".
				if ("0".equals(discussion.getLike())) {// 未点赞
					status = "1";// do like
				} else {
					status = "0";
				}

				HashMap<String, String> params2 = new HashMap<String, String>();
				params2.put("uid", PreferenceStore.getUid2(context));
				params2.put("topicId", discussion.getDisscussid());
				params2.put("status", status);

				return HttpHunter.postMap(context, "https://api.reader.example/forum/like", params2);
			}

			@Override
			protected void onPostExecute(String s) {
				onLikeResult(s);
			}

			protected void onLikeResult(String jsonData) {

				// The reply can arrive after the screen has closed; a finishing activity gets no
				// UI updates.
				if (context == null || ((Activity) context).isFinishing()) {
					return;
				}

				if (commentListener != null) {
					commentListener.dismissLoading();
				}

				String netErrorText = context.getString(ResourceUtil.getStringId(context,"net_error"));
				String errorText = null;

				// The server's msg, if present, becomes the error text; an empty reply, or a
				// failure without a msg, falls back to the net_error string.
				if (!TextUtils.isEmpty(jsonData)) {
					try {
						JSONObject jObj = new JSONObject(jsonData);
						if (jObj.has("msg")) {
							errorText = jObj.getString("msg");
						}
						// Only ret "1" changes local state, so the counter never moves for a
						// failed request. For example, a liked entry with count 1 becomes unliked
						// with 0, and a count already at 0 stays at 0.
						if (jObj.has("ret") && "1".equals(jObj.getString("ret"))) {// Success
							int likeCount = Integer.valueOf(discussion.getLikeCount());
							if ("0".equals(discussion.getLike())) {// 未点赞
								discussion.setLike("1");
								discussion.setLikeCount("" + (likeCount + 1));
							} else {
								discussion.setLike("0");
								if(likeCount - 1 > 0) {
									discussion.setLikeCount("" + (likeCount - 1));
								} else {
									discussion.setLikeCount("0");
								}
							}
							notifyDataSetChanged();

						} else {// Error
							if (TextUtils.isEmpty(errorText)) {
								errorText = netErrorText;
							}
							APUtil.toast(context, errorText, Toast.LENGTH_SHORT);
						}

					} catch (Exception e) {
						e.printStackTrace();
					}

				} else {// 返回空字符串
					APUtil.toast(context, netErrorText, Toast.LENGTH_SHORT);
				}
			}
		};

		task.execute();
	}

	/**
	 * Out-of-range positions are ignored. Otherwise the click count rises by one and the reply
	 * count is replaced, so a click count of "7" becomes "8"; a non-numeric click count throws
	 * NumberFormatException.
	 */
	public void updateReplyCount(int postion, String count) {
		if (discussions.size() > postion) {
			DiscussionInfo discussion = discussions.get(postion);
			discussion.setClickcount("" + (Integer.valueOf(discussion.getClickcount()) + 1));
			discussion.setReplycount(count);
			notifyDataSetChanged();
		}
	}
}
