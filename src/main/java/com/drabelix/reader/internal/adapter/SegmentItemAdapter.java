/*
 * Builds settings-style rows from a list of SegmentItem: each row shows left and right text, then
 * a right arrow or a checkbox switch chosen by the item's useWhat code, plus a new marker. Clicks
 * on the switch area go through a SimpleItemBlockClickListener built from parentView and
 * itemBlockClickListener. setParentView and setItemBlockClickListener therefore need to run before
 * rows are drawn, because each row keeps the values it captured when it was bound. The row layout
 * comes from the constructor's layoutId or, when none is given, from a default layout resolved on
 * first use.
 */
package com.drabelix.reader.internal.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanlemex.adapter.OnItemBlockClickListener;
import com.lanlemex.adapter.SimpleItemBlockClickListener;
import com.lanlemex.util.ResourceUtil;
import com.drabelix.reader.internal.entity.SegmentItem;

import java.util.List;

public class SegmentItemAdapter extends BaseAdapter{
	
	protected Context context;
	private LayoutInflater inflater;
	
	private List<SegmentItem> items;
	
	private View parentView;
	
	private OnItemBlockClickListener itemBlockClickListener;
	
	/**
	 * -1 means no layout was passed; getView replaces it with the default layout id on the first
	 * inflation and keeps that id for all later rows.
	 */
	private int layoutId = -1;	// 如果指定,从此id获取layout

	public void setParentView(View parentView) {
		this.parentView = parentView;
	}

	public void setItemBlockClickListener(
			OnItemBlockClickListener itemBlockClickListener) {
		this.itemBlockClickListener = itemBlockClickListener;
	}

	public SegmentItemAdapter(Context context, List<SegmentItem> items){
		
		this.context = context;
		this.inflater = LayoutInflater.from(context);
		
		this.items = items;
	}
	
	public SegmentItemAdapter(Context context, List<SegmentItem> items, int layoutId){
		
		this.context = context;
		this.inflater = LayoutInflater.from(context);
		
		this.items = items;
		this.layoutId = layoutId;
	}
	
	@Override
	public int getCount() {
		
		// A null list is shown as empty, so the list asks this adapter for no rows and getItem is
		// not reached.
		return null != items ? items.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		SegmentItem item = (SegmentItem)getItem(position);
		
		if(null == convertView){
			
			if(layoutId == -1){ // 如果没有指定,自动从相应id获取layout
				layoutId = ResourceUtil.getLayoutId(context, "item_segment_user_setting");
			}
			
			convertView = inflater.inflate(layoutId, parent, false);
		}
		
		TextView titleText = (TextView)convertView.findViewById(ResourceUtil.getId(context, "text_title"));
		TextView descText = (TextView)convertView.findViewById(ResourceUtil.getId(context, "text_desc"));
		ImageView arrowImage = (ImageView)convertView.findViewById(ResourceUtil.getId(context, "image_right_arrow"));
		LinearLayout switchLayout = (LinearLayout)convertView.findViewById(ResourceUtil.getId(context, "layout_switch"));
		CheckBox checkBox = (CheckBox)convertView.findViewById(ResourceUtil.getId(context, "checkbox"));
		View hasNewView = convertView.findViewById(ResourceUtil.getId(context, "has_new_view"));
		
		titleText.setText(item.getLeftText());
		descText.setText(item.getRightText());
		
		if(1 == item.getUseWhat()){	// 箭头
			
			arrowImage.setVisibility(View.VISIBLE);
			switchLayout.setVisibility(View.GONE);
			
		}else if(2 == item.getUseWhat()){	// 开关
			
			arrowImage.setVisibility(View.GONE);
			switchLayout.setVisibility(View.VISIBLE);
			
			checkBox.setChecked(item.isChecked());
			
			// The listener is created anew on every bind so it carries this row's current
			// position; the constant 1 is passed through unchanged alongside it.
			switchLayout.setOnClickListener(new SimpleItemBlockClickListener(parentView, switchLayout, position, 1, itemBlockClickListener));
		}
		
		if(item.isHasNew()){
			hasNewView.setVisibility(View.VISIBLE);
		}else{
			hasNewView.setVisibility(View.GONE);
		}
		
		return convertView;
	}

}
