/*
 * Binds discussion posts into comment rows: author portrait, nickname, creation time, floor number
 * and body text. It also turns each 《…》 book title in the body into a tappable link that opens a
 * book search. getView fills each row from the DiscussionInfo at that position, and linkBookTitles
 * scans the body with a regex and attaches a BookLinkSpan to each match. That span's onClick
 * starts BookSearchResultActivity with the title stripped of its brackets. Portrait taps go to the
 * listener given to setClickListener, which is captured when a row is bound, so it must be set
 * before rows are shown.
 */
package com.drabelix.reader.internal.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanlemex.adapter.OnItemBlockClickListener;
import com.lanlemex.adapter.SimpleItemBlockClickListener;
import com.lanlemex.util.ResourceUtil;
import com.drabelix.reader.internal.activity.BookSearchResultActivity;
import com.drabelix.reader.internal.json.entity.DiscussionInfo;
import com.drabelix.reader.internal.util.ReaderHelper;
import com.drabelix.reader.internal.widget.TextViewFixTouchConsume;
import com.squareup.picasso.NetworkPolicy;
import com.squareup.picasso.Picasso;

import java.text.SimpleDateFormat;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DiscussionAdapter extends BaseAdapter {
	protected Context context;
	private LayoutInflater inflater;
	private List<DiscussionInfo> discussions;
	private SimpleDateFormat dateFormat;

	private OnItemBlockClickListener clickListener;
	/**
	 * Read only by getItemViewType, which maps true to type 0 and false to type 1, so all rows
	 * share one type at any time.
	 */
	private boolean compactMode;

	public DiscussionAdapter(Context context, List<DiscussionInfo> discussions) {
		this.context = context;
		inflater = LayoutInflater.from(context);
		this.discussions = discussions;
		dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm");
	}

	public void setClickListener(OnItemBlockClickListener clickListener) {
		this.clickListener = clickListener;
	}

	public void setCompactMode(boolean compactMode) {
		this.compactMode = compactMode;
	}

	@Override
	public int getCount() {
		// A null list counts as empty, so the list view shows no rows instead of failing.
		return discussions != null ? discussions.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		return discussions.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		DiscussionInfo info = (DiscussionInfo) getItem(position);
		View view;
		// Inflated against the parent with attachToRoot false so the row keeps its XML layout
		// params; widgets are looked up again on every call because no holder is cached.
		if (null == convertView) {
			view = inflater.inflate(
				ResourceUtil.getLayoutId(context, "item_list_book_comment"),
				parent, false);
		} else {
			view = convertView;
		}
		
		ImageView userImageView = (ImageView) view.findViewById(ResourceUtil.getId(context, "image_portrait"));
		TextView nameTextView = (TextView) view.findViewById(ResourceUtil.getId(context, "text_name"));
		TextView dateTextView = (TextView) view.findViewById(ResourceUtil.getId(context, "text_time"));
		TextView floorTextView = (TextView) view.findViewById(ResourceUtil
				.getId(context, "text_floor"));
		
		TextViewFixTouchConsume contentTextView = (TextViewFixTouchConsume) view.findViewById(ResourceUtil.getId(context, "text_content"));
		// Null when the author or image is missing, which Picasso loads as no image.
		String image = null;
		if (null != info.getAuthor() && !TextUtils.isEmpty(info.getAuthor().getImage())) {
			image = info.getAuthor().getImage();
		}

		Drawable placeholder = context.getResources().getDrawable(ResourceUtil.getDrawableId(context, "icon_man"));
		// The default portrait is set by hand and noPlaceholder() stops Picasso from replacing it,
		// so it stays until a downloaded image arrives; NetworkPolicy.NO_CACHE makes the fetch
		// skip the HTTP cache.
		userImageView.setImageDrawable(placeholder);
		Picasso.with(context).load(image).noPlaceholder().networkPolicy(NetworkPolicy.NO_CACHE).into(userImageView);

		// The current clickListener reference is captured here, together with this row's position
		// and the constant 1, so a listener set later does not reach rows already bound.
		userImageView.setOnClickListener(new SimpleItemBlockClickListener(null,
				userImageView, position, 1, clickListener));

		if (null != info.getAuthor() && null != info.getAuthor().getNickname()) {
			nameTextView.setText(info.getAuthor().getNickname());
		} else {
			nameTextView.setText("");
		}

		dateTextView.setText(ReaderHelper.formatTimestamp(info.getCreatedtime()));

		String f = info.getFloor();
		// A floor such as "3" shows as "3#"; an empty or null floor clears the text so a recycled
		// row does not keep the old number.
		if (!TextUtils.isEmpty(f)) {
			floorTextView.setText(f + "#");
		} else {
			floorTextView.setText(null);
		}

		linkBookTitles(contentTextView, info.getText());

		return view;
	}

	private void linkBookTitles(TextView textView, String content) {
		if (!TextUtils.isEmpty(content)) {
			// Matches from a 《 to a closing 》 with no brackets in the text, while allowing one
			// extra run of 《 and one of 》 inside; for "read 《Dune》 now" the span covers "《Dune》",
			// from index 5 to 11.
			String regex = "《[^《》]+《*[^《》]*》*[^《》]*》";
			Pattern pattern = Pattern.compile(regex);
			Matcher matcher = pattern.matcher(content);

			SpannableString ss = new SpannableString(content);
			int start = 0;
			int end = 0;
			while (matcher.find()) {
				start = matcher.start();
				end = matcher.end();
				String title = matcher.group();
				if (end > start) {
					BookLinkSpan span = new BookLinkSpan(title);
					ss.setSpan(span, start, end, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
				}
			}

			textView.setText(ss);
			// This movement method dispatches taps to the ClickableSpans; without it the links
			// render but never fire.
			textView.setMovementMethod(TextViewFixTouchConsume.SpanLinkMovementMethod.getInstance());
		} else {
			// Empty or null content skips the regex scan and is set as it is.
			textView.setText(content);
		}
	}

	@Override
	public int getItemViewType(int position) {
		if (compactMode) {
			return 0;
		}

		return 1;
	}

	@Override
	public int getViewTypeCount() {
		return 2;
	}

	class BookLinkSpan extends ClickableSpan {
		String keyword;

		public BookLinkSpan(String keyword) {
			this.keyword = keyword;
		}

		@Override
		public void updateDrawState(TextPaint textPaint) {
			// Links are drawn in the text_link color with no underline.
			textPaint.setColor(context.getResources().getColor(
					ResourceUtil.getColorId(context, "text_link")));
			textPaint.setUnderlineText(false);
		}

		@Override
		public void onClick(View view) {
			String searchKey = keyword;
			// Removes one leading and one trailing bracket, each one character long, so "《Dune》"
			// becomes "Dune"; a keyword missing either bracket is searched unchanged.
			if (null != keyword && keyword.startsWith("《") && keyword.endsWith("》")) {
				searchKey = searchKey.substring("《".length(), searchKey.length()
						- "《".length());
			}

			if (!TextUtils.isEmpty(searchKey)) {
				Intent intent = new Intent(context, BookSearchResultActivity.class);
				intent.putExtra("key_search", searchKey);
				// Besides the key, the extras carry the fixed values search_type "2", server_type
				// 5002 and show_search true, which BookSearchResultActivity reads.
				intent.putExtra("search_type", "2");
				intent.putExtra("server_type", 5002);
				intent.putExtra("show_search", true);

				context.startActivity(intent);
			}
		}

	}
}
