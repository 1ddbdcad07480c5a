/*
 * Binds joke comments into rows showing the commenter's avatar and name, the text, the formatted
 * creation time and the floor number. Rows are recycled through a ViewHolder kept in the view tag.
 * Each bind rewrites every field, so nothing from a recycled row carries over.
 */
package com.drabelix.reader.internal.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanlemex.util.ResourceUtil;
import com.drabelix.reader.internal.entity.JokeComments;
import com.drabelix.reader.internal.util.ReaderHelper;
import com.squareup.picasso.NetworkPolicy;
import com.squareup.picasso.Picasso;

import java.util.List;

public class JokeCommentAdapter extends BaseAdapter {
	protected Context context;
	private LayoutInflater inflater;
	private List<JokeComments> comments;

	public JokeCommentAdapter(Context context, List<JokeComments> comments) {
		this.context = context;
		inflater = LayoutInflater.from(context);
		this.comments = comments;
	}

	@Override
	public int getCount() {
		return comments.size();
	}

	@Override
	public Object getItem(int position) {
		return comments.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = inflater.inflate(ResourceUtil.getLayoutId(context, "item_joke_comments_list"), null);

			holder.portrait = (ImageView) convertView
					.findViewById(ResourceUtil.getId(context, "image_portrait"));
			holder.name = (TextView) convertView
					.findViewById(ResourceUtil.getId(context, "text_name"));
			holder.content = (TextView) convertView
					.findViewById(ResourceUtil.getId(context, "text_content"));
			holder.time = (TextView) convertView
					.findViewById(ResourceUtil.getId(context, "text_time"));
			holder.floor = (TextView) convertView
					.findViewById(ResourceUtil.getId(context, "text_floor"));
			
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		
		final JokeComments c = comments.get(position);
		holder.content.setText(c.getContent());

		holder.time.setText(ReaderHelper.formatTimestamp(c.getCreated_at()+""));
		// A "#" is appended to the floor, so floor 3 shows as "3#".
		holder.floor.setText(c.getFloor() + "#");
		
		// The empty default becomes a null load at the Picasso call below, which leaves the
		// default icon. A missing user or login leaves the name blank.
		String tmpString = "";
		String name = "";
		if(c.getUser() != null) {
			if(!TextUtils.isEmpty(c.getUser().getThumb())) {
				tmpString = "http://"+c.getUser().getThumb();
			}
			if(!TextUtils.isEmpty(c.getUser().getLogin())) {
				name = c.getUser().getLogin();
			}
		}
		
		// The default icon is set before loading, so a recycled row never shows the previous
		// commenter's photo.
		holder.portrait.setImageDrawable(context.getResources().getDrawable(ResourceUtil.getDrawableId(context, "icon_man")));
		Picasso.with(context)
				.load(TextUtils.isEmpty(tmpString) ? null : tmpString)
				.noPlaceholder()
				.networkPolicy(NetworkPolicy.NO_CACHE)
				.into(holder.portrait);
		
		holder.name.setText(name);

		return convertView;
	}

	/**
	 * Caches the row's child views on the row's tag so recycled rows skip findViewById.
	 */
	class ViewHolder {
		ImageView portrait;
		TextView content;
		TextView time;
		TextView name;
		TextView floor;
	}
}
