/*
 * Adapts wallet records to a list, one row per record with a title, description, creation time and
 * coin amount. Each new row is inflated once, and its four text views are cached in a holder kept
 * in the row's tag; recycled rows reuse that holder. Every bind overwrites all four texts from the
 * record's description, declare value, formatted create time and coin count.
 */
package com.drabelix.reader.internal.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.lanlemex.util.ResourceUtil;
import com.drabelix.reader.internal.entity.GiveListItem;
import com.drabelix.reader.internal.util.DateUtil;

import java.util.List;

public class WalletListAdapter extends BaseAdapter {
	private List<GiveListItem> items;
	private LayoutInflater inflater;
	private Context context;

	public WalletListAdapter(Context context, List<GiveListItem> infos) {
		super();
		this.context = context;
		inflater = LayoutInflater.from(context);
		this.items = infos;
	}

	/**
	 * Holds the row's text views so recycled rows skip the findViewById lookups.
	 */
	class WalletViewHolder 
	{
		TextView titleView;
		TextView timeView;
		TextView coinsView;
		TextView descriptionView;
	}

	public int getCount() {
		return items.size();
	}

	public Object getItem(int arg0) {
		return items.get(arg0);
	}

	public long getItemId(int arg0) {
		return arg0;
	}

	/**
	 * Every call rewrites all four text views, so no text from a recycled row's earlier record
	 * survives.
	 */
	public View getView(int position, View convertView, ViewGroup parent) {

		WalletViewHolder holder = null;

		if (convertView == null) {
			holder = new WalletViewHolder();
			convertView = inflater.inflate(ResourceUtil.getLayoutId(context, "my_wallet_list_item"), null);
			holder.titleView = (TextView) convertView.findViewById(ResourceUtil.getId(context, "title"));
			holder.timeView = (TextView) convertView.findViewById(ResourceUtil.getId(context, "time"));
			holder.coinsView = (TextView) convertView.findViewById(ResourceUtil.getId(context, "coin_total"));
			holder.descriptionView = (TextView) convertView.findViewById(ResourceUtil.getId(context, "description_text"));

			convertView.setTag(holder);
		} else {
			holder = (WalletViewHolder) convertView.getTag();
		}

		GiveListItem item = items.get(position);

		String titlePattern = "give_title";
		String promptPattern = "give_prompt";
		String titleName = "";
		String promptName = "";

		switch (item.getType()) {
			case 20001:{
				titlePattern += "_03";
				promptPattern += "_03";
				titleName = context.getString(ResourceUtil.getStringId(
						context, titlePattern));

				promptName = context.getString(ResourceUtil.getStringId(
						context, promptPattern));
				break;
			}
			case 20002:
				titlePattern += "_02";
				promptPattern += "_02";

				titleName = context.getString(ResourceUtil.getStringId(
						context, titlePattern));

				promptName = context.getString(ResourceUtil.getStringId(
						context, promptPattern));
				break;
			case 20003:
				titlePattern += "_01";
				promptPattern += "_01";

				titleName = context.getString(ResourceUtil.getStringId(
						context, titlePattern));

				promptName = context.getString(ResourceUtil.getStringId(
						context, promptPattern));
				break;
			case 20004:
				titlePattern += "_04";
				promptPattern += "_04";
				titleName = context.getString(ResourceUtil.getStringId(
						context, titlePattern));

				break;
		}

		//标题、说明、金额
		holder.titleView.setText(item.getDescription());
		// The description view shows the record's declare value, while the title view above shows
		// its description.
		holder.descriptionView.setText(item.getDeclare());
		// DateUtil.formatTime turns the record's create time into the displayed text.
		holder.timeView.setText(DateUtil.formatTime(item.getCreateTime()));
		// Concatenating with an empty string hands setText a CharSequence, so the amount is shown
		// as text and never read as a string resource id.
		holder.coinsView.setText(""+item.getCoins());

		return convertView;
	}

}
