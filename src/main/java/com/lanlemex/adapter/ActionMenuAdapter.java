/*
 * Supplies rows for an action-bar menu list. Each APMenuItem becomes a row shown as an icon or as
 * text, and when hasMore is set one extra row at the end shows the "more" icon. getCount adds that
 * slot after the items, and getView tells the two kinds of row apart by comparing the position
 * with the item count.
 */
package com.lanlemex.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanlemex.model.APMenuItem;
import com.lanlemex.util.ResourceUtil;

import java.util.List;

public class ActionMenuAdapter extends BaseAdapter {
	/**
	 * 上下文环境
	 */
	private Context context;
	/**
	 * 视图填充器
	 */
	private LayoutInflater inflater;
	/**
	 * 菜单集合
	 */
	private List<APMenuItem> menuItems;
	/**
	 * 是否显示“更多”项
	 */
	private boolean hasMore;

	public ActionMenuAdapter(Context context, List<APMenuItem> menuItems,
			boolean hasMore) {
		super();
		this.context = context;
		this.menuItems = menuItems;
		this.hasMore = hasMore;
		inflater = LayoutInflater.from(context);
	}

	@Override
	public int getCount() {
		// The count is the items plus one for the trailing "more" row. For example, 3 items with
		// hasMore gives 4, and a null list with hasMore gives 1.
		int size = 0;
		if (hasMore) {
			size += 1;//more
		}
		if (menuItems != null) {
			size += menuItems.size();
		}
		return size;
	}

	@Override
	public Object getItem(int position) {
		 
		return menuItems.get(position);
	}

	@Override
	public long getItemId(int position) {
	 
		return position;
	}

	@SuppressWarnings("deprecation")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled row is reused as it is. A new row is inflated from a layout that is looked up
		// by name at runtime.
		if (null == convertView) {
			convertView = inflater.inflate(ResourceUtil.getLayoutId(context,
					"ap_item_action_menu"), null);
		}
		// Positions below count map to menu items, and any position at or past it is the "more"
		// row. For example, with 3 items, position 3 is the "more" row.
		int count = menuItems!=null?menuItems.size():0;
		if (position < count) {
			APMenuItem item = (APMenuItem) getItem(position);
			ImageView icon = (ImageView) convertView.findViewById(ResourceUtil
					.getId(context, "icon"));
			TextView name = (TextView) convertView.findViewById(ResourceUtil
					.getId(context, "name"));
			// Visibility is set again on every bind because a recycled row may still hold the
			// other mode's state. An iconResId of -1 clears the image, so a reused row shows no
			// stale icon.
			if (item.showAsIcon) {
				icon.setVisibility(View.VISIBLE);
				name.setVisibility(View.GONE);
				if (item.iconResId != -1) {
					icon.setImageDrawable(context.getResources().getDrawable(
							item.iconResId));
				} else {
					icon.setImageDrawable(null);
				}
			}
			// When both flags are set, this block runs last, so the row ends up showing text.
			if (item.showAsText) {
				name.setVisibility(View.VISIBLE);
				icon.setVisibility(View.GONE);
				name.setText(item.name);
			}

		} else {
			ImageView icon = (ImageView) convertView.findViewById(ResourceUtil
					.getId(context, "icon"));
			TextView name = (TextView) convertView.findViewById(ResourceUtil
					.getId(context, "name"));
			icon.setVisibility(View.VISIBLE);
			name.setVisibility(View.GONE);
			icon.setImageDrawable(context.getResources().getDrawable(
					ResourceUtil.getMipMapId(context,
							"app_actionbar_more")));
		}
		return convertView;
	}
}
