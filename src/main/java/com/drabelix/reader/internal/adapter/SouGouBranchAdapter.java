/*
 * Lists source branches of a book, showing the site as title and the update date plus latest
 * chapter as description. One row can be marked with an indicator, chosen by setSelectedIndex,
 * which redraws the list. Data is held by ArrayAdapter, and getView inflates its own row layout.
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
import com.drabelix.reader.internal.json.entity.SouGouBook;

import java.util.List;

public class SouGouBranchAdapter extends ArrayAdapter<SouGouBook> {

	Context context;

	LayoutInflater inflater;

	/**
	 * Position of the marked row; -1, the starting value, marks none.
	 */
	int selectedIndex;
	
	public SouGouBranchAdapter(Context context, List<SouGouBook> objects) {
		// The resource id 0 is never inflated by ArrayAdapter here, because getView supplies its
		// own layout.
		super(context, 0, objects);
		this.context = context;
		this.inflater = LayoutInflater.from(context);
		this.selectedIndex = -1;// initial value
	}

	public void setSelectedIndex(int selectedIndex) {
		this.selectedIndex = selectedIndex;
		notifyDataSetChanged();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = inflater.inflate(
					ResourceUtil.getLayoutId(context, "item_list_book_server_branch"), parent,
					false);
		}
		SouGouBook book = getItem(position);
		View viewIndicator = convertView.findViewById(ResourceUtil.getId(context,
				"view_indicator"));
		// 选中标识
		if (position == selectedIndex) {
			viewIndicator.setVisibility(View.VISIBLE);
		} else {
			viewIndicator.setVisibility(View.INVISIBLE);
		}
		TextView textViewTitle = (TextView) convertView.findViewById(ResourceUtil.getId(
				context, "text_view_title"));
		textViewTitle.setText(book.getSite());
		TextView textViewDesc = (TextView) convertView.findViewById(ResourceUtil.getId(
				context, "text_view_desc"));

		// 更新日期和最新章节
		StringBuilder sb = new StringBuilder();
		// Date and chapter are joined with a space after the date: both give "date chapter", only
		// a date gives "date ", neither gives "".
		if (!TextUtils.isEmpty(book.getDate())) {
			sb.append(book.getDate()).append(" ");
		}
		if (!TextUtils.isEmpty(book.getChapter())) {
			sb.append(book.getChapter());
		}
		textViewDesc.setText(sb.toString());
		return convertView;
	}
}
