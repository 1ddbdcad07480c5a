/*
 * Lists PraiseInfo records. Each row shows the app store name, version, time, message, a status
 * with its coin text, and a screenshot. Rows reuse a PraiseViewHolder kept as the view's tag. The
 * screenshot view carries its image URL as its tag, and the adapter, acting as the click listener,
 * opens ImageCheckActivity with that URL.
 */
package com.drabelix.reader.internal.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanlemex.util.ResourceUtil;
import com.drabelix.reader.internal.activity.ImageCheckActivity;
import com.drabelix.reader.internal.entity.PraiseInfo;
import com.drabelix.reader.internal.util.ReaderHelper;
import com.squareup.picasso.Picasso;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PraiseAdapter extends BaseAdapter implements View.OnClickListener {

	private LayoutInflater inflater;

	private List<PraiseInfo> praises;
	
	/**
	 * Maps the numeric store codes returned by getAppStore to display names; the constructor fills
	 * it. A code that is not in the map gives null.
	 */
	private Map<String, String> storeNames = new HashMap<String, String>();
	
	private Context context;

	public PraiseAdapter(Context context, List<PraiseInfo> praises) {
		this.context = context;
		this.inflater = LayoutInflater.from(context);
		this.praises = praises;
		storeNames.put("50001", "百度手机助手");
		storeNames.put("50002", "应用宝");
		storeNames.put("50003", "360手机助手");
		storeNames.put("50004", "小米应用商店");
		storeNames.put("50005", "豌豆荚");
		storeNames.put("50006", "华为应用市场");
		storeNames.put("50007", "魅族应用商店");
		storeNames.put("50008", "vivo应用商店");
		storeNames.put("50009", "OPPO软件商店");
	}

	@Override
	public int getCount() {
		return praises.size();
	}

	@Override
	public Object getItem(int position) {
		return praises.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int i, View view, ViewGroup viewGroup) {
		PraiseViewHolder holder;
		if (view == null) {
			holder = new PraiseViewHolder();
			view = inflater.inflate(ResourceUtil.getLayoutId(context, "praise_list_item_layout"), null);
			holder.shopNameView = (TextView) view.findViewById(ResourceUtil.getId(context, "shop_name"));
			holder.versionNameView = (TextView) view.findViewById(ResourceUtil.getId(context, "version_name"));
			holder.timeView = (TextView) view.findViewById(ResourceUtil.getId(context, "time_view"));
			holder.statusView = (TextView) view.findViewById(ResourceUtil.getId(context, "status_view"));
			holder.coinView = (TextView) view.findViewById(ResourceUtil.getId(context, "coin_view"));
			holder.imageView = (ImageView) view.findViewById(ResourceUtil.getId(context, "image"));
			holder.lineView = view.findViewById(ResourceUtil.getId(context, "line"));
			holder.messageView = (TextView) view.findViewById(ResourceUtil.getId(context, "msg_view"));
			view.setTag(holder);
		} else {
			holder = (PraiseViewHolder) view.getTag();
		}
		PraiseInfo praiseInfo = praises.get(i);
		// The first row hides its divider line so that no line sits above the top item; every
		// later row shows it.
		if(i == 0){
			holder.lineView.setVisibility(View.GONE);
		}else{
			holder.lineView.setVisibility(View.VISIBLE);
		}
		
		holder.shopNameView.setText(storeNames.get(praiseInfo.getAppStore()));
		holder.versionNameView.setText(praiseInfo.getVersion());
		holder.timeView.setText(ReaderHelper.formatTimestamp(Long.valueOf(praiseInfo.getCreateTime())));
		holder.messageView.setText(praiseInfo.getMsg());
		// Status 1 shows pending text with "..."; 2 shows a reward with "+ " and the coin amount,
		// so a coin of 20 gives "+ 20"; 3 shows failure with no coin text; 4 shows under-review
		// text with "...".
		switch (praiseInfo.getStatus()) {
			case 1:
				holder.statusView.setText("未完成");
				holder.coinView.setText("...");
				break;
			case 2:
				holder.statusView.setText("奖励");
				holder.coinView.setText("+ " + praiseInfo.getCoin());
				break;
			case 3:
				holder.statusView.setText("失败");
				holder.coinView.setText("");
				break;
			case 4:
				holder.statusView.setText("审核中");
				holder.coinView.setText("...");
				break;

			default:
				break;

		}
		// Any status other than 1 loads the screenshot and falls back to the img_default drawable
		// if loading fails. Status 1 makes the view invisible but keeps its layout space.
		if (praiseInfo.getStatus() != 1) {
			holder.imageView.setVisibility(View.VISIBLE);
			Picasso.with(context).load(praiseInfo.getImage()).error(ResourceUtil.getDrawableId(context, "img_default"))
					.into(holder.imageView);
		}else{
			holder.imageView.setVisibility(View.INVISIBLE);
		}
		// onClick reads this URL tag back. It is set on every bind, so a recycled row opens the
		// current record's image.
		holder.imageView.setTag(praiseInfo.getImage());
		holder.imageView.setOnClickListener(this);
		
		return view;
	}

	class PraiseViewHolder {
		TextView shopNameView;
		TextView versionNameView;
		TextView timeView;
		TextView statusView;
		TextView coinView;
		TextView messageView;
		ImageView imageView;
		View lineView;
	}

	@Override
	public void onClick(View v) {
		// Both a matching view id and a non-null tag are needed before the tag is cast to a String
		// and sent as the "url" extra.
		if(v.getId() == ResourceUtil.getId(context, "image") && v.getTag() != null){
			String url = (String) v.getTag();
			Intent intent = new Intent(context,ImageCheckActivity.class);
			intent.putExtra("url", url);
			context.startActivity(intent);
		}
	}
	/**
	 * Returns the list the adapter reads from, not a copy, so changes made to it appear after
	 * notifyDataSetChanged.
	 */
	public List<PraiseInfo> getPraises() {
		return praises;
	}
}
