/*
 * Shows book categories as rows with a title and a description, taken straight from each
 * BookCategory. Views are recycled but not cached, so both text views are looked up again on every
 * bind.
 */
package com.drabelix.reader.internal.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.lanlemex.util.ResourceUtil;
import com.drabelix.reader.internal.json.entity.BookCategory;

import java.util.List;

public class BookCategoryAdapter extends BaseAdapter {

	protected Context context;
	private LayoutInflater inflater;
	private List<BookCategory> categories;
	
	public BookCategoryAdapter(Context context, List<BookCategory> categories) {
		this.context = context;
		this.inflater = LayoutInflater.from(context);
		this.categories = categories;
	}

	@Override
	public int getCount() {
		// A null category list counts as zero rows, although getItem still expects a real list.
		return categories != null ? categories.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		return categories.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		BookCategory category = (BookCategory) getItem(position);
		if(convertView == null){
			// Inflated with no parent; the row's text is rebound on every call whether or not the
			// view was reused.
			convertView = inflater.inflate(ResourceUtil.getLayoutId(context, "item_list_book_category"), null);
        }
		((TextView) convertView.findViewById(ResourceUtil.getId(context, "title"))).setText(category.getTitle());
		((TextView) convertView.findViewById(ResourceUtil.getId(context, "description"))).setText(category.getDescription());
		return convertView;
	}

}
