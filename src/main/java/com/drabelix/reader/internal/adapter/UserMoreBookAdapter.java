/*
 * Shows a user's books as grid cells sized to a third of the screen width, each with a
 * Picasso-loaded cover and the title. The constructor reads the display size from the hosting
 * activity, so the context must be a BaseActivity. getView uses that width to size each newly
 * inflated cell. setBooks swaps the backing list and refreshes the grid.
 */
package com.drabelix.reader.internal.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanlemex.util.ResourceUtil;
import com.drabelix.reader.internal.activity.BaseActivity;
import com.drabelix.reader.internal.entity.ShelfBook;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

public class UserMoreBookAdapter extends BaseAdapter {
	private List<ShelfBook> books = new ArrayList<ShelfBook>();

	private LayoutInflater inflater;
	private Context context;

	protected int pressedX;
	protected int pressedY;

	protected int width;
	protected int height;

	public UserMoreBookAdapter(Context context, List<ShelfBook> books) {

		this.context = context;
		this.books = books;
		inflater = LayoutInflater.from(context);

		// The cast throws ClassCastException if the adapter is built from a context that is not a
		// BaseActivity.
		WindowManager windowManager = ((BaseActivity) context).getWindowManager();
		final int w = windowManager.getDefaultDisplay().getWidth();
		final int h = windowManager.getDefaultDisplay().getHeight();

		width = w;
		// 45 is subtracted in raw pixels, not dp; getView only compares the result against -1.
		height = h - 45;

		pressedX = -1;
		pressedY = -1;
	}

	public int getCount() {
		return books.size();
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
					ResourceUtil.getLayoutId(context, "user_more_book_item_layout"), null);
			holder.cover = (ImageView) convertView.findViewById(

					ResourceUtil.getId(context, "image_cover"));
			holder.title = (TextView) convertView.findViewById(ResourceUtil.getId(context,
					"title"));

			holder.coverLayout = convertView.findViewById(ResourceUtil.getId(context,
					"layout_cover"));
			
		    if (width != -1 && height != -1) {
					// Each cell takes a third of the display width; for example, 1080 px gives
					// cells 360 px wide whose height wraps the content.
					int w = width / 3;
					ViewGroup.LayoutParams params = convertView.getLayoutParams();
					// Inflated with a null root, the view has no params yet, so AbsListView params
					// are created; they are applied only here at inflate time, and recycled cells
					// keep them.
					if (null == params) {
						params = new AbsListView.LayoutParams(
							w, AbsListView.LayoutParams.WRAP_CONTENT);
					}
					params.width = w;
					params.height = AbsListView.LayoutParams.WRAP_CONTENT;

					convertView.setLayoutParams(params);
		   }

			convertView.setTag(holder);

		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		ShelfBook book = books.get(position);
		// Cleared before the asynchronous load so a reused cell does not show the previous cover.
		holder.cover.setImageBitmap(null);
		Picasso.with(context).load(book.getImage()).into(holder.cover);

		holder.title.setText(book.getTitle());
		return convertView;

	}

	public void setBooks(List<ShelfBook> books) {
		this.books = books;
		notifyDataSetChanged();
	}

	class ViewHolder {
		ImageView cover;
		TextView title;
		View coverLayout;
	}
}
