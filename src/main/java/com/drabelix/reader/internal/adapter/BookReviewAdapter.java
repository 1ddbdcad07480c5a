/*
 * Shows book reviews with avatar, nickname, review time, floor number and text, reusing the
 * comment row layout. The avatar loads asynchronously over a default portrait. Review times arrive
 * as second-count strings and are converted to milliseconds before being formatted with one shared
 * SimpleDateFormat.
 */
package com.drabelix.reader.internal.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanlemex.util.ResourceUtil;
import com.drabelix.reader.internal.json.entity.BookReviewInfo;
import com.squareup.picasso.NetworkPolicy;
import com.squareup.picasso.Picasso;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class BookReviewAdapter extends BaseAdapter {

	protected Context context;
	private LayoutInflater inflater;
	private List<BookReviewInfo> reviews;
	/**
	 * Created once per adapter with the pattern yyyy/MM/dd HH:mm, in the default locale and time
	 * zone, and shared by every row.
	 */
	private SimpleDateFormat dateFormat;
	
	public BookReviewAdapter(Context context, List<BookReviewInfo> reviews) {
		this.context = context;
		this.inflater = LayoutInflater.from(context);
		this.reviews = reviews;
		dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm");
	}

	@Override
	public int getCount() {
		// A null review list counts as zero rows.
		return reviews != null ? reviews.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		return reviews.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		BookReviewInfo review = ((BookReviewInfo) getItem(position));
		if (convertView == null){
            // Views are not cached, so all five are looked up again on every bind.
            convertView = inflater.inflate(ResourceUtil.getLayoutId(context, "item_list_book_comment"), null);
        }

		ImageView imagePortrait = ((ImageView) convertView.findViewById(ResourceUtil.getId(context, "image_portrait")));
		TextView textViewName = ((TextView) convertView.findViewById(ResourceUtil.getId(context, "text_name")));
		TextView textViewTime = ((TextView) convertView.findViewById(ResourceUtil.getId(context, "text_time")));
		TextView textViewFloor = ((TextView) convertView.findViewById(ResourceUtil.getId(context, "text_floor")));
		TextView textViewContent = ((TextView) convertView.findViewById(ResourceUtil.getId(context, "text_content")));
		
		// The default portrait is set before the async load, so a reused row does not show the
		// previous reviewer's image.
		imagePortrait.setImageDrawable(context.getResources().getDrawable(ResourceUtil.getDrawableId(context, "icon_man")));

        // 异步加载头像
        Picasso picasso = Picasso.with(context);
        picasso.load(review.getImage()).noPlaceholder().networkPolicy(NetworkPolicy.NO_CACHE).into(imagePortrait);

		textViewName.setText(review.getNickname());
		// reviewtime is a string of seconds; "1500000000" becomes 1500000000000 milliseconds. A
		// null or non-numeric value throws NumberFormatException.
		long timeVal = Long.parseLong(review.getReviewtime()) * 1000;
		Date date = new Date(timeVal);
		textViewTime.setText(dateFormat.format(date));
		// The floor number is the 1-based list position, so the first row reads "1#".
		textViewFloor.setText((position + 1) + "#");
		textViewContent.setText(review.getText());
		return convertView;
	}

}
