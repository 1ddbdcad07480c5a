/*
 * Backs a list of CostItem entries, each row showing a name, a price with a fixed suffix and an
 * optional background colour. Views are recycled through a CostItemHolder stored as the row's tag,
 * so findViewById runs only when a row is first inflated. setItems swaps the whole list and
 * notifies observers, and getItems returns the same list reference the adapter reads from.
 */
package com.drabelix.reader.internal.adapter;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lanlemex.util.ResourceUtil;
import com.drabelix.reader.internal.entity.CostItem;

import java.util.List;

public class CostItemAdapter extends BaseAdapter{
	protected Context context;
	private LayoutInflater inflater;
	private List<CostItem> items;
	
	public CostItemAdapter(Context context, List<CostItem> items){
		this.context = context;
		this.inflater = LayoutInflater.from(context);
		this.items = items;
	}
	
	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the id, so an id can point to a different item after setItems.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		CostItemHolder holder;
		if(convertView==null){
			holder = new CostItemHolder();
			convertView = inflater.inflate(ResourceUtil.getLayoutId(context, "cost_item_layout"), null);
			holder.nameText = (TextView)convertView.findViewById(ResourceUtil.getId(context, "name_text"));
			holder.priceText = (TextView)convertView.findViewById(ResourceUtil.getId(context, "price_text"));
			holder.backgroundLayout = (RelativeLayout)convertView.findViewById(ResourceUtil.getId(context, "back_ground"));
			convertView.setTag(holder);
		}else{
			holder = (CostItemHolder)convertView.getTag();
		}
		
		CostItem item = items.get(position);
		
		holder.nameText.setText(item.getName());
		holder.priceText.setText(item.getPrice()+ " 快币");
		
		// The colour comes without the leading hash, e.g. "ff8800" becomes "#ff8800";
		// Color.parseColor throws IllegalArgumentException on a string it cannot parse.
		if(!TextUtils.isEmpty(item.getColor())){
			holder.backgroundLayout.setBackgroundColor(Color.parseColor("#"+item.getColor()));
		}
		
		return convertView;
	}
	
	class CostItemHolder{
		TextView nameText;
		TextView priceText;
		
		RelativeLayout backgroundLayout;
	}

	public void setItems(List<CostItem> items){
		this.items = items;
		
		notifyDataSetChanged();
		
	}
	
	public List<CostItem> getItems(){
		return items;
	}
}
