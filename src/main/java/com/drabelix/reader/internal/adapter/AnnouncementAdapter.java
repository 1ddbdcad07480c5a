/*
 * Renders a list of Announcement entries as list rows, each showing the description, a formatted
 * publish time and the title beside a fixed announcement icon. The caller's list is held by
 * reference, so the count and the rows follow whatever it holds when the list view asks. getView
 * inflates a row only when no recycled view is offered, and caches that row's widgets in a
 * ViewHolder stored as the view tag so later calls skip the lookups.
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
import com.drabelix.reader.internal.entity.Announcement;
import com.drabelix.reader.internal.util.ReaderHelper;

import java.util.List;

public class AnnouncementAdapter extends BaseAdapter {
	protected Context context;
	private LayoutInflater inflater;
	private List<Announcement> announcements;
	/**
	 * Stores the caller's list itself rather than a copy, so changes to it appear the next time
	 * the list view rebinds.
	 */
	public AnnouncementAdapter(Context context, List<Announcement> announcements) {
		this.context = context;
		inflater = LayoutInflater.from(context);
		this.announcements = announcements;
	}

	public int getCount() {
		return announcements.size();
	}

	public Object getItem(int position) {
		return announcements.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = inflater.inflate(ResourceUtil.getLayoutId(context, "item_notice_list"),
					null);
			holder.contentText = (TextView) convertView.findViewById(ResourceUtil.getId(context, "content_text"));
			holder.timeText = (TextView) convertView.findViewById(ResourceUtil.getId(context, "time"));
			holder.titleText = (TextView) convertView.findViewById(ResourceUtil.getId(context, "title_text"));
			holder.iconView = (ImageView) convertView.findViewById(ResourceUtil.getId(context, "icon"));
			// The icon background and image are the same for every row, so they are set once at
			// inflate time and survive recycling.
			holder.iconView.setBackgroundDrawable(context.getResources().getDrawable(ResourceUtil.getDrawableId(context, "green_announcement_round_bg")));
			holder.iconView.setImageResource(ResourceUtil.getMipMapId(context, "announcement_icon"));
			convertView.setTag(holder);
		}else {
			holder = (ViewHolder) convertView.getTag();
		}
		// The text fields are rebound on every call, for new and recycled rows alike, so a reused
		// row never keeps the previous announcement's text.
		Announcement announcement = announcements.get(position);
		holder.contentText.setText(announcement.getDescription());
		// The publish date goes through Long.valueOf before ReaderHelper.formatTimestamp turns it
		// into display text.
		holder.timeText.setText(ReaderHelper.formatTimestamp(Long.valueOf(announcement.getPublishdate())));
		holder.titleText.setText(announcement.getTitle());
		return convertView;
	}

	class ViewHolder {
		TextView timeText;
		TextView contentText;
		TextView titleText;
		ImageView iconView;
	}
}
