/*
 * Lists FilterParam names in a single-choice style, tinting the row at selectedPosition light grey
 * and every other row white. setSelectedPosition redraws all rows, which clears the old highlight.
 */
package com.drabelix.reader.internal.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.lanlemex.util.ResourceUtil;
import com.drabelix.reader.internal.json.entity.FilterParam;

import java.util.List;

public class FilterParamAdapter2 extends ArrayAdapter<FilterParam> {
	Context context;
	LayoutInflater inflater;
	
	int selectedPosition;
	
	public FilterParamAdapter2(Context context,List<FilterParam> params) {
		super(context, 0, params);
		this.context = context;
		this.inflater = LayoutInflater.from(context);
		
		// Starts at -1, which no row index equals, so every row is white at first.
		selectedPosition = -1;
	}

	public void setSelectedPosition(int selectedPosition) {
		this.selectedPosition = selectedPosition;
		notifyDataSetChanged();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if(convertView==null){
			convertView = inflater.inflate(ResourceUtil.getLayoutId(context, "item_list_filter_param_first"), parent,false);
		}
		
		FilterParam param = getItem(position);
		
		TextView textView = (TextView)convertView.findViewById(ResourceUtil.getId(context, "text_view_title"));
		textView.setText(param.getName());
		
		// Both colours are set on each bind because a recycled row may still carry the highlight
		// from another position.
		if(position == selectedPosition){
			convertView.setBackgroundColor(Color.parseColor("#f5f5f5"));
		}else{
			convertView.setBackgroundColor(Color.parseColor("#ffffff"));
		}
		
		return convertView;
	}

}
