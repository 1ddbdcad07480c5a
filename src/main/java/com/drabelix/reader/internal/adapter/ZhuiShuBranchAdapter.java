/*
 * Lists source branches of a book, with an extra first row for automatic selection while
 * autoItemShown is true. getCount adds one for that row, and getView shifts positions down by one
 * so the remaining rows map to book indexes. Both kinds of row share one recycled layout, so each
 * branch sets the visibility of every text view it touches. A selectedIndex of -1 means the
 * automatic row is the one marked.
 */
package com.drabelix.reader.internal.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.lanlemex.util.ResourceUtil;
import com.drabelix.reader.internal.json.entity.ZhuiShuBook;

import java.util.List;

public class ZhuiShuBranchAdapter extends ArrayAdapter<ZhuiShuBook> {

	Context context;

	LayoutInflater inflater;

	/**
	 * Book index of the marked row, not list position; -1, the starting value, marks the automatic
	 * row.
	 */
	int selectedIndex;

	/**
	 * Starts true, which adds the automatic row at the top.
	 */
	boolean autoItemShown;

	public ZhuiShuBranchAdapter(Context context, List<ZhuiShuBook> objects) {
		super(context, 0, objects);
		this.context = context;
		this.inflater = LayoutInflater.from(context);
		this.selectedIndex = -1;// initial value
		this.autoItemShown = true;
	}

	public boolean isAutoItemShown() {
		return autoItemShown;
	}

	/**
	 * getItem is not shifted, so callers mapping a list position to a book must subtract one while
	 * the automatic row is shown.
	 */
	@Override
	public int getCount() {
		int count = super.getCount();
		return autoItemShown ? count + 1 : count;
	}

	public void setSelectedIndex(int selectedIndex) {
		this.selectedIndex = selectedIndex;
		notifyDataSetChanged();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = inflater.inflate(
					ResourceUtil.getLayoutId(context, "item_list_book_server_branch"),
					parent, false);
		}
		// Shift to a book index: list position 0 becomes the automatic row, and list position 3
		// becomes book index 2.
		boolean first = false;
		if (autoItemShown) {
			first = position == 0;
			position--;
		}
		if (first) {
			View viewIndicator = convertView.findViewById(ResourceUtil.getId(
					context, "view_indicator"));
			viewIndicator.setVisibility(View.INVISIBLE);
			// The indicator is first hidden, then shown only when no specific branch is chosen.
			if (-1 == selectedIndex) {
				viewIndicator.setVisibility(View.VISIBLE);
			}
			TextView textViewTitle = (TextView) convertView.findViewById(ResourceUtil
					.getId(context, "text_view_title_center"));
			// The centered title is shown and the normal title and description hidden, because a
			// recycled view may come from a book row.
			textViewTitle.setVisibility(View.VISIBLE);
			textViewTitle.setText("自动选择");
			TextView textViewTitle2 = (TextView) convertView.findViewById(ResourceUtil
					.getId(context, "text_view_title"));
			textViewTitle2.setVisibility(View.GONE);
			TextView textViewDesc = (TextView) convertView
					.findViewById(ResourceUtil.getId(context, "text_view_desc"));
			textViewDesc.setVisibility(View.GONE);
		} else {
			ZhuiShuBook book = getItem(position);
			View viewIndicator = convertView.findViewById(ResourceUtil.getId(
					context, "view_indicator"));
			// 选中标识
			if (position == selectedIndex) {
				viewIndicator.setVisibility(View.VISIBLE);
			} else {
				viewIndicator.setVisibility(View.INVISIBLE);
			}
			TextView textViewTitle = (TextView) convertView.findViewById(ResourceUtil
					.getId(context, "text_view_title"));
			textViewTitle.setVisibility(View.VISIBLE);
			textViewTitle.setText(book.getHost());
			TextView textViewDesc = (TextView) convertView
					.findViewById(ResourceUtil.getId(context, "text_view_desc"));
			textViewDesc.setVisibility(View.VISIBLE);

			// 最新章节
			StringBuilder sb = new StringBuilder();
			if (!TextUtils.isEmpty(book.getLastChapter())) {
				sb.append(book.getLastChapter());
			}
			// The description is the latest chapter alone, or empty when that chapter is empty.
			textViewDesc.setText(sb.toString());
			TextView textViewTitle2 = (TextView) convertView.findViewById(ResourceUtil
					.getId(context, "text_view_title_center"));
			// Hidden here because a recycled view may come from the automatic row, which shows the
			// centered title.
			textViewTitle2.setVisibility(View.GONE);
		}

		return convertView;
	}
}
