/*
 * Grid adapter over cover image URLs that loads each image with Picasso and marks at most one
 * cell, the one at selectedPosition, with a visible select icon. setSelectedPosition stores the
 * index and redraws, and getSelectedPosition lets callers read the choice back.
 */
package com.drabelix.reader.internal.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import com.lanlemex.util.ResourceUtil;
import com.squareup.picasso.Picasso;

import java.util.List;

public class CoverAdapter extends ArrayAdapter<String> {
	LayoutInflater inflater;
	Context context;
	int selectedPosition;
	
	public CoverAdapter(Context context,List<String> list) {
		super(context, 0,list);
		this.context = context;
		inflater = LayoutInflater.from(context);
		// -1 matches no position, so nothing is marked until a selection is set.
		selectedPosition = -1;
	}
	
	public void setSelectedPosition(int selectedPosition) {
		this.selectedPosition = selectedPosition;
		notifyDataSetChanged();
	}
	
	public int getSelectedPosition(){
		return selectedPosition;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = inflater.inflate(ResourceUtil.getLayoutId (context, "item_grid_change_cover"), parent ,false);
		}
		
		String url = getItem(position);
		
		ImageView cover = (ImageView) convertView.findViewById(ResourceUtil.getId(context, "image_view_cover"));
		ImageView select = (ImageView) convertView.findViewById(ResourceUtil.getId(context, "image_view_select"));
		
		Picasso.with(context).load(url).into(cover);
		
		if(position == selectedPosition){
			select.setVisibility(View.VISIBLE);
		}else{
			// INVISIBLE rather than GONE keeps the icon's space, so the cell size does not change
			// when the selection moves.
			select.setVisibility(View.INVISIBLE);
		}

		return convertView;
	}
}
