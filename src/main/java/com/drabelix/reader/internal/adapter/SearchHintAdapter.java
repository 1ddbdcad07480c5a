/*
 * Shows plain strings as search hint rows. ArrayAdapter holds the strings, and getView inflates
 * the hint row layout only when the list offers no recycled view. It looks that layout up by name
 * through ResourceUtil, then writes the item text into the row's title view.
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

public class SearchHintAdapter extends ArrayAdapter<String> {

	Context context;
	LayoutInflater inflater;
	
	public SearchHintAdapter(Context context, List<String> objects) {
		super(context, 0, objects);
		
		this.context = context;
		this.inflater = LayoutInflater.from(context);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		if(convertView == null){
			convertView = inflater.inflate(ResourceUtil.getLayoutId(context, "item_list_search_hint"), parent, false);
		}
		
		String text = getItem(position);
		
		TextView titleText = (TextView)convertView.findViewById(ResourceUtil.getId(context, "text_title"));
		titleText.setText(text);
		
		// The tag holds the title TextView, so code that reads the row's tag gets that view rather
		// than the string.
		convertView.setTag(titleText);
		
		return convertView;
	}

	
}
