/*
 * Shows wallet history rows from CostListItem entries: item name, formatted creation time, coin
 * count and, for one record type only, a coloured line ending with the formatted end time. Rows
 * reuse a CostListHolder kept in the view tag. The list is given once in the constructor and there
 * is no setter here, so changes must be made on that same list object and announced with
 * notifyDataSetChanged.
 */
package com.drabelix.reader.internal.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.lanlemex.util.ResourceUtil;
import com.drabelix.reader.internal.entity.CostListItem;
import com.drabelix.reader.internal.util.DateUtil;

import java.util.List;

public class CostListAdapter extends BaseAdapter{
	private Context context;
	private LayoutInflater inflater;
	private List<CostListItem> items;
	
	public CostListAdapter(Context context, List<CostListItem> items){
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
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		CostListHolder holder;
		if(convertView == null){
			holder = new CostListHolder();
			convertView = inflater.inflate(ResourceUtil.getLayoutId(context, "my_wallet_list_item"), null);
			holder.titleText = (TextView)convertView.findViewById(ResourceUtil.getId(context, "title"));
			holder.timeText = (TextView)convertView.findViewById(ResourceUtil.getId(context, "time"));
			holder.coinsText = (TextView)convertView.findViewById(ResourceUtil.getId(context, "coin_total"));

			holder.descriptionText = (TextView)convertView.findViewById(ResourceUtil.getId(context, "description_text"));
			
			convertView.setTag(holder);
		}else{
			holder = (CostListHolder)convertView.getTag();
		}
		
		CostListItem item = items.get(position);
		
		holder.titleText.setText(item.getBuyItemName());
		holder.timeText.setText(DateUtil.formatDate(item.getCreateTime()));
		// Prefixing an empty string converts the coin count to a String, so setText never receives
		// a bare int, which TextView would take as a resource id.
		holder.coinsText.setText(""+item.getCoins());
		
		// Both branches set visibility because a recycled row may arrive with the description
		// still shown from a type-21001 item.
		if(21001 == item.getType()){
			holder.descriptionText.setText("有效至"+DateUtil.formatDate(item.getEndTime()));
			holder.descriptionText.setTextColor(context.getResources().getColor(ResourceUtil.getColorId(context, "signin_orange")));
			holder.descriptionText.setVisibility(View.VISIBLE);
		}else{
			holder.descriptionText.setVisibility(View.GONE);
		}
		
		return convertView;
	}
	
	class CostListHolder{
		TextView titleText;
		TextView timeText;
		TextView coinsText;
		
		TextView descriptionText;
	}

}
