/*
 * Shows a list of strings, one per row, in a simple text layout looked up by name. A null list is
 * shown as empty, and rows are inflated only when no recycled view is offered.
 */
package com.drabelix.reader.internal.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.lanlemex.util.ResourceUtil;

import java.util.List;

public class SimpleTextAdapter extends BaseAdapter{
	
	protected Context context;
	private LayoutInflater inflater;
	
	private List<String> items;
	
	public SimpleTextAdapter(Context context, List<String> items){
		
		this.context = context;
		this.inflater = LayoutInflater.from(context);
		
		this.items = items;
	}
	
	@Override
	public int getCount() {
		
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
		
		String item = (String)getItem(position);
		
		if(null == convertView){
			
			// Inflating with a null root means the layout params declared on the XML root are not
			// applied; the list assigns default ones when it adds the row.
			convertView = inflater.inflate(ResourceUtil.getLayoutId(context, "item_list_simple_text"), null);
		}
		
		TextView titleText = (TextView)convertView.findViewById(ResourceUtil.getId(context, "text_title"));
		
		titleText.setText(item);
		
		return convertView;
	}

}
