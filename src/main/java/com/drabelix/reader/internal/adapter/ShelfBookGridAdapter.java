/*
 * Shows at most the first four shelf books as grid cells, each with a Picasso-loaded cover and the
 * title. The list is held by reference and can be swapped with setBooks, which also refreshes the
 * grid; getBooks returns that same list.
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
import com.drabelix.reader.internal.entity.ShelfBook;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

public class ShelfBookGridAdapter extends BaseAdapter {

	private Context context;

	private LayoutInflater inflater;

	private List<ShelfBook> books = new ArrayList<ShelfBook>();

	public ShelfBookGridAdapter(Context context, List<ShelfBook> books) {
		this.context = context;
		this.books = books;
		inflater = LayoutInflater.from(context);
	}

	public int getCount() {
		// Caps the cell count at four: seven books give 4 cells and three give 3, so books past
		// index 3 are never bound.
		int count = 0;
		if (books.size() <= 4) {
			count = books.size();
		} else {
			count = 4;
		}
		return count;
	}

	public Object getItem(int position) {
		return books.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = inflater.inflate(
					ResourceUtil.getLayoutId(context, "book_grid_item_layout"),
					null);
			holder.cover = (ImageView) convertView.findViewById(ResourceUtil
					.getId(context, "book_image"));
			holder.name = (TextView) convertView.findViewById(ResourceUtil
					.getId(context, "book_name"));
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		ShelfBook book = books.get(position);
		// Clearing the cover first keeps a recycled cell from showing the previous book's cover
		// while Picasso fetches the new one.
		holder.cover.setImageBitmap(null);
		Picasso.with(context).load(book.getImage()).into(holder.cover);
		holder.name.setText(book.getTitle());
		return convertView;

	}

	public void setBooks(List<ShelfBook> books) {
		this.books = books;
		notifyDataSetChanged();
	}

	public List<ShelfBook> getBooks() {
		return books;
	}

	class ViewHolder {
		ImageView cover;
		TextView name;
	}
}
