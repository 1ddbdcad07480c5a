/*
 * Shows search history strings as list rows, with the ArrayAdapter holding the strings. A new row,
 * looked up by name via ResourceUtil, is inflated only when the list offers no recycled view, and
 * the item text goes into its title view.
 */
package com.drabelix.reader.internal.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.lanlemex.util.ResourceUtil;

import java.util.List;

public class SearchHistoryAdapter extends ArrayAdapter<String> {

	Context context;
	LayoutInflater inflater;
	
	public SearchHistoryAdapter(Context context, List<String> objects) {
		super(context, 0, objects);
		
		this.context = context;
		this.inflater = LayoutInflater.from(context);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		if(convertView == null){
			// Passing the parent with attachToRoot false gives the row the list's layout params
			// without adding it to the parent here.
			convertView = inflater.inflate(ResourceUtil.getLayoutId(context, "item_list_search_history"), parent, false);
		}
		
		String text = getItem(position);
		
		TextView titleText = (TextView)convertView.findViewById(ResourceUtil.getId(context, "text_title"));
		titleText.setText(text);
		
		return convertView;
	}

	
}
