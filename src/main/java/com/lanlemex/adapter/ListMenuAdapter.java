/*
 * Binds each APMenuItem to a row from the ap_item_list_menu layout and reuses convertView, with
 * layout and view ids looked up by name at run time.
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

/**
 * Rows of the action bar's "more" popup: each menu item's name, with its icon when it has one.
 */
public class ListMenuAdapter extends BaseAdapter {
	private Context context;
	private LayoutInflater inflater;
	private List<APMenuItem> menuItems;

	public ListMenuAdapter(Context context, List<APMenuItem> menuItems) {
		this.context = context;
		this.menuItems = menuItems;
		inflater = LayoutInflater.from(context);
	}

	@Override
	public int getCount() {
		// A null list gives zero rows instead of throwing.
		return menuItems != null ? menuItems.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		return menuItems.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (null == convertView) {
			// Inflated without a parent, so the layout params of the XML root are not applied.
			convertView = inflater.inflate(ResourceUtil.getLayoutId(context, "ap_item_list_menu"), null);
		}
		APMenuItem item = (APMenuItem) getItem(position);
		ImageView icon = (ImageView) convertView.findViewById(ResourceUtil.getId(context, "icon"));
		TextView name = (TextView) convertView.findViewById(ResourceUtil.getId(context, "name"));
		name.setVisibility(View.VISIBLE);
		name.setText(item.name);
		// Both -1 and 0 mean no icon; the else branch hides an icon that a recycled row showed
		// before.
		if (item.iconResId != -1 && item.iconResId != 0) {
			icon.setVisibility(View.VISIBLE);
			icon.setImageResource(item.iconResId);
		} else {
			icon.setVisibility(View.GONE);
		}
		return convertView;
	}
}
