/*
 * Shows a list of Notice entries, one row each, with the title, the content and the formatted
 * creation time. Rows are reused through a NoticeViewHolder kept as the view's tag, so child views
 * are looked up only when a row is first inflated.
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
import com.drabelix.reader.internal.entity.Notice;
import com.drabelix.reader.internal.util.ReaderHelper;

import java.util.List;

public class NoticeAdapter extends BaseAdapter {
	private LayoutInflater inflater;
	
	private List<Notice> notices;
	
	protected Context context;
	
	public NoticeAdapter(Context context, List<Notice> notices) {
		this.context = context;
		this.inflater = LayoutInflater.from(context);
		this.notices = notices;
	}
	
	@Override
	public int getCount() {
		// The list must be non-null, because it is read directly with no null check.
		return notices.size();
	}

	@Override
	public Object getItem(int position) {
		return notices.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int i, View view, ViewGroup viewGroup) {
		NoticeViewHolder holder;
		if (view == null) {
			holder = new NoticeViewHolder();
			view = inflater.inflate(ResourceUtil.getLayoutId(context, "item_notice_list"), null);
			holder.contentText = (TextView) view.findViewById(ResourceUtil.getId(context, "content_text"));
			holder.timeText = (TextView) view.findViewById(ResourceUtil.getId(context, "time"));
			holder.titleText = (TextView) view.findViewById(ResourceUtil.getId(context, "title_text"));
			holder.iconView = (ImageView) view.findViewById(ResourceUtil.getId(context, "icon"));
			// The icon background and image are the same for every notice, so they are set once at
			// inflation and stay in place through recycling.
			holder.iconView.setBackgroundDrawable(context.getResources().getDrawable(ResourceUtil.getDrawableId(context, "blue_system_information_round_bg")));
			holder.iconView.setImageResource(ResourceUtil.getMipMapId(context,"system_information_icon"));
			view.setTag(holder);
		} else {
			holder = (NoticeViewHolder) view.getTag();
		}

		// Only the text fields change from row to row. They are overwritten on every bind, so a
		// recycled row shows the current notice.
		Notice tempNotice = notices.get(i);
		holder.contentText.setText(tempNotice.getContent());
		// The creation time is converted to a Long and turned into display text by
		// ReaderHelper.formatTimestamp.
		holder.timeText.setText(ReaderHelper.formatTimestamp(Long.valueOf(tempNotice.getCreateTime())));
		holder.titleText.setText(tempNotice.getTitle());
		
		return view;
	}

	/**
	 * Holds a row's child views; it is stored as the row's tag.
	 */
	class NoticeViewHolder {
		TextView contentText;
		ImageView iconView;
		TextView timeText;
		TextView titleText;
	}
}
