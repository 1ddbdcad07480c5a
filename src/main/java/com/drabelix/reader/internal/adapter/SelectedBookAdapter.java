/*
 * Lists store books with a cover, name, author, category, intro, an end marker for finished books
 * and a divider line. Rows are recycled through a ViewHolder kept in the view tag. setBooks swaps
 * the list and redraws. The divider is hidden on the last row, so it separates rows without
 * trailing the list.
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
import com.igexin.sdk.GTServiceManager;
import com.drabelix.reader.internal.entity.StoreBookInfo;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

public class SelectedBookAdapter extends BaseAdapter {
	/**
	 * Replaced by the constructor's argument and by setBooks, so the empty list is only a starting
	 * value.
	 */
	private List<StoreBookInfo> books = new ArrayList<StoreBookInfo>();

	private Context context;
	private LayoutInflater inflater;

	public SelectedBookAdapter(Context context, List<StoreBookInfo> books) {
		this.context = context;
		this.books = books;
		this.inflater = LayoutInflater.from(context);
	}

	@Override
	public int getCount() {
		return books.size();
	}

	@Override
	public Object getItem(int position) {
		return books.get(position);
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
			convertView = inflater.inflate(ResourceUtil.getLayoutId(context, "ktreader_selected_book_item"), null);
			
			holder.image = (ImageView) convertView.findViewById(ResourceUtil.getId(context, "book_image"));
			holder.name = (TextView) convertView.findViewById(ResourceUtil.getId(context, "book_name"));
			holder.end = (TextView) convertView.findViewById(ResourceUtil.getId(context, "book_end"));
			holder.author = (TextView) convertView.findViewById(ResourceUtil.getId(context, "book_author"));
			holder.categoryName = (TextView) convertView.findViewById(ResourceUtil.getId(context, "book_categoryname"));
			holder.info = (TextView) convertView.findViewById(ResourceUtil.getId(context, "book_info"));
			holder.line = convertView.findViewById(ResourceUtil.getId(context, "line_view"));
			
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		StoreBookInfo book = books.get(position);

		// Cleared so a recycled row does not show the previous cover while the new one loads.
		holder.image.setImageBitmap(null);
		Picasso.with(GTServiceManager.context)
				.load(book.getCoverUrl())
				.into(holder.image);

		holder.name.setText(book.getName());
		
		holder.author.setText(book.getAuthor());

		holder.categoryName.setText(book.getCategoryName());
		holder.info.setText(book.getIntro());
		
		// INVISIBLE keeps the marker's space, so the row layout does not shift between finished
		// and unfinished books.
		if (book.isFull()) {
			holder.end.setVisibility(View.VISIBLE);
		} else {
			holder.end.setVisibility(View.INVISIBLE);
		}
		// With 4 books, position 3 hides the line and positions 0 to 2 show it. Visibility is set
		// on every bind because a recycled row may carry either state.
		if (position == (books.size() - 1)) {
			holder.line.setVisibility(View.GONE);
		} else {
			holder.line.setVisibility(View.VISIBLE);
		}

		return convertView;
	}

	/**
	 * Keeps the caller's list by reference and redraws.
	 */
	public void setBooks(List<StoreBookInfo> books) {
		this.books = books;
		notifyDataSetChanged();
	}

	class ViewHolder {
		ImageView image;
		TextView name;
		TextView end;
		TextView author;
		TextView categoryName;
		TextView info;
		
		View line;
	}
}
