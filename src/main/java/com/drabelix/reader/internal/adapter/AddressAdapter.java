/*
 * Feeds a list view with point-of-interest rows, each showing the name and address of the wrapped
 * map-search result and a tick icon when that entry's own selected flag is set. The selection
 * lives in the entries themselves, so clearSelection and selectPosition rewrite every flag and
 * then refresh the view; after selectPosition at most one entry is selected.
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
import com.baidu.mapapi.search.core.PoiInfo;
import com.drabelix.reader.internal.entity.MyPoiInfo;

import java.util.List;

/**
 * 地址项适配器
 *
 */
public class AddressAdapter extends BaseAdapter {
	private Context context;
	private LayoutInflater inflater;
	private List<MyPoiInfo> poiList;

	public AddressAdapter(Context context, List<MyPoiInfo> poiList) {
		this.context = context;
		inflater = LayoutInflater.from(context);
		this.poiList = poiList;
	}

	public int getCount() {
		return poiList.size();
	}

	public Object getItem(int position) {
		return poiList.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		AddressViewHolder viewHolder;
		// Only a fresh row is inflated and its three views looked up; the holder kept in the tag
		// lets recycled rows skip those lookups.
		if (convertView == null) {
			viewHolder = new AddressViewHolder();
			convertView = inflater.inflate(ResourceUtil.getLayoutId(context,"address_item_layout"), null);
			viewHolder.nameView = (TextView) convertView.findViewById(ResourceUtil.getId(context,"name"));
			viewHolder.addressView = (TextView) convertView.findViewById(ResourceUtil.getId(context,"adrees"));
			viewHolder.selectIcon = (ImageView) convertView.findViewById(ResourceUtil.getId(context,"select_icon"));
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (AddressViewHolder) convertView.getTag();
		}

		PoiInfo poiInfo = poiList.get(position).getPoiInfo();
		viewHolder.nameView.setText(poiInfo.name);
		viewHolder.addressView.setText(poiInfo.address);
		// Both branches set the icon because a recycled row still carries the previous entry's
		// state; INVISIBLE keeps the icon's space so the text does not shift.
		if(poiList.get(position).isSelected()) {
			viewHolder.selectIcon.setVisibility(View.VISIBLE);
		} else {
			viewHolder.selectIcon.setVisibility(View.INVISIBLE);
		}
		return convertView;
	}

	/**
	 * The list is held by reference, not copied, so later changes made by the caller show after
	 * the next refresh; getPoiList hands out this same list.
	 */
	public void setPoiList(List<MyPoiInfo> poiList) {
		this.poiList = poiList;
		notifyDataSetChanged();
	}


	public List<MyPoiInfo> getPoiList() {
		return poiList;
	}

	class AddressViewHolder {
		TextView nameView;
		TextView addressView;
		ImageView selectIcon;
	}

	public void clearSelection() {
		if(poiList.size() > 0) {
			for (MyPoiInfo myPoiInfo : poiList) {
				myPoiInfo.setSelected(false);
			}
			notifyDataSetChanged();
		}
	}

	/**
	 * A position outside 0..size-1 leaves every entry unselected; on an empty list nothing is
	 * refreshed.
	 */
	public void selectPosition(int position) {
		if(poiList.size() > 0) {
			for (int i = 0; i < poiList.size(); i++) {
				if(i == position) {
					poiList.get(i).setSelected(true);
				} else {
					poiList.get(i).setSelected(false);
				}
			}
			notifyDataSetChanged();
		}
	}

}
