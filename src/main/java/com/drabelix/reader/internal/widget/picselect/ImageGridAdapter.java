/*
 * Shows one album's photos as a grid of thumbnails and keeps selectedPaths in step with each
 * ImageItem's isSelected flag. A tap on a cell calls toggle, which flips the flag, updates the
 * path list and sends a message to the handler, then redraws the grid and reports the new count to
 * the optional listener.
 */
package com.drabelix.reader.internal.widget.picselect;

import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.lanlemex.util.ResourceUtil;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The photos of one album, tapped to select (up to nine) or to drop again. The handler is told:
 * 0 when no more can be selected, 1 when a photo was selected.
 */
public class ImageGridAdapter extends BaseAdapter {

	private static final int MAX_SELECTED = 9;

	/**
	 * Full image paths in the order they were picked; its size is what the nine-photo limit is
	 * checked against.
	 */
	public List<String> selectedPaths = new ArrayList<String>();

	private Context context;
	private List<ImageItem> images;
	private Handler handler;
	private OnSelectionChangedListener listener;

	public ImageGridAdapter(Context context, List<ImageItem> images, Handler handler) {
		this.context = context;
		// A null list becomes an empty one, so getCount returns 0 instead of throwing.
		this.images = images != null ? images : new ArrayList<ImageItem>();
		this.handler = handler;
	}

	public void setOnSelectionChangedListener(OnSelectionChangedListener listener) {
		this.listener = listener;
	}

	@Override
	public int getCount() {
		return images.size();
	}

	@Override
	public Object getItem(int position) {
		return images.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(ResourceUtil.getLayoutId(context, "item_grid_image"), null);
		}
		final ImageItem item = images.get(position);
		ImageView image = (ImageView) convertView.findViewById(ResourceUtil.getId(context, "image"));
		View selected = convertView.findViewById(ResourceUtil.getId(context, "selected_mark"));
		Picasso.with(context).load(new File(item.thumbnailPath)).resize(200, 200).centerCrop().into(image);
		selected.setVisibility(item.isSelected ? View.VISIBLE : View.GONE);
		// Set on every bind, so a recycled cell toggles the item it shows now, not an earlier one.
		convertView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				toggle(item);
			}
		});
		return convertView;
	}

	private void toggle(ImageItem item) {
		if (item.isSelected) {
			item.isSelected = false;
			selectedPaths.remove(item.imagePath);
		} else if (selectedPaths.size() >= MAX_SELECTED) {
			handler.sendEmptyMessage(0);
			return;
		} else {
			item.isSelected = true;
			selectedPaths.add(item.imagePath);
			handler.sendEmptyMessage(1);
		}
		notifyDataSetChanged();
		if (listener != null) {
			listener.onSelectionChanged(selectedPaths.size());
		}
	}

	public interface OnSelectionChangedListener {
		void onSelectionChanged(int selectedCount);
	}
}
