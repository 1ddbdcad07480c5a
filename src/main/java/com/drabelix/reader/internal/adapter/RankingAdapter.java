/*
 * Shows leaderboard rows with a portrait, rank number, name and score, using a view holder so that
 * recycled rows skip view lookups. The first three list positions each get their own medal icon
 * and an accent score colour; the rest hide the icon and use a dark colour. setRankings swaps in a
 * whole new list and refreshes the view.
 */
package com.drabelix.reader.internal.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanlemex.util.ResourceUtil;
import com.drabelix.reader.internal.entity.RankingList;
import com.squareup.picasso.NetworkPolicy;
import com.squareup.picasso.Picasso;

import java.util.List;

/**
 * 达人榜项适配器
 *
 */
public class RankingAdapter extends BaseAdapter {
	private Context context;
	private LayoutInflater inflater;
	private List<RankingList> rankings;

	public RankingAdapter(Context context, List<RankingList> rankings) {
		this.context = context;
		inflater = LayoutInflater.from(context);
		this.rankings = rankings;
	}

	/**
	 * There is no null check, so the list must be non-null before the view asks for a count.
	 */
	public int getCount() {
		return rankings.size();
	}

	public Object getItem(int position) {
		return rankings.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		RankingViewHolder viewHolder;
		if (convertView == null) {
			viewHolder = new RankingViewHolder();
			convertView = inflater.inflate(ResourceUtil.getLayoutId(context,"star_list_item"), null);
			viewHolder.portraitView = (ImageView) convertView.findViewById(ResourceUtil.getId(context,"image_portrait"));
			viewHolder.sortNumView = (TextView) convertView.findViewById(ResourceUtil.getId(context,"sort_num"));
			viewHolder.userNameView = (TextView) convertView.findViewById(ResourceUtil.getId(context,"name_view"));
			viewHolder.tagIconView = (ImageView) convertView.findViewById(ResourceUtil.getId(context,"tag_icon"));
			viewHolder.scoreView = (TextView) convertView.findViewById(ResourceUtil.getId(context,"score_view"));
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (RankingViewHolder) convertView.getTag();
		}

		RankingList ranking = rankings.get(position);

		// Medals follow the list position, not the sort number shown, so they match the ranks only
		// when the list arrives in rank order.
		if (position == 0) {
			viewHolder.tagIconView.setImageResource(ResourceUtil.getMipMapId(context,"champion_icon"));
			viewHolder.tagIconView.setVisibility(View.VISIBLE);
			viewHolder.scoreView.setTextColor(context.getResources().getColor(ResourceUtil.getColorId(context,"bg_actionbar")));
		} else if (position == 1) {
			viewHolder.tagIconView.setImageResource(ResourceUtil.getMipMapId(context,"runner_up_icon"));
			viewHolder.tagIconView.setVisibility(View.VISIBLE);
			viewHolder.scoreView.setTextColor(context.getResources().getColor(ResourceUtil.getColorId(context,"bg_actionbar")));
		} else if (position == 2) {
			viewHolder.tagIconView.setImageResource(ResourceUtil.getMipMapId(context,"third_icon"));
			viewHolder.tagIconView.setVisibility(View.VISIBLE);
			viewHolder.scoreView.setTextColor(context.getResources().getColor(ResourceUtil.getColorId(context,"bg_actionbar")));
		} else {
			// Every branch sets both the icon visibility and the score colour, because a recycled
			// row keeps whatever the last row set.
			viewHolder.tagIconView.setVisibility(View.GONE);
			viewHolder.scoreView.setTextColor(context.getResources().getColor(ResourceUtil.getColorId(context,"actionsheet_black")));
		}
		// The default portrait goes in first so a recycled row never shows the previous user's
		// photo; noPlaceholder leaves it showing until Picasso delivers, and NO_CACHE skips cached
		// copies.
		viewHolder.portraitView.setImageDrawable(context.getResources().getDrawable(ResourceUtil.getDrawableId(context,"icon_man")));
		Picasso.with(context).load(ranking.getPhoto()).noPlaceholder().networkPolicy(NetworkPolicy.NO_CACHE).into(viewHolder.portraitView);
		// Concatenating with an empty string always passes a CharSequence, so the number is shown
		// as text and not taken as a string-resource id by the int overload of setText.
		viewHolder.sortNumView.setText("" + ranking.getSortNum());
		viewHolder.scoreView.setText("" + ranking.getScore());
		viewHolder.userNameView.setText(ranking.getUserName());
		return convertView;
	}

	/**
	 * The new list replaces the old one by reference; no copy is made.
	 */
	public void setRankings(List<RankingList> rankings) {
		this.rankings = rankings;
		notifyDataSetChanged();
	}


	class RankingViewHolder {
		ImageView portraitView;
		TextView sortNumView;
		TextView userNameView;
		TextView scoreView;
		ImageView tagIconView;
	}
}
