/*
 * Lists RechargeItem options. Each row shows the name and the coin amount for the recharge; when
 * there is a bonus, it also shows an offer tag and the bonus coin amount. Rows reuse a
 * RechargeViewHolder, and setItems swaps the whole list and refreshes the view.
 */
package com.drabelix.reader.internal.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.lanlemex.util.ResourceUtil;
import com.drabelix.reader.internal.ReaderConstants;
import com.drabelix.reader.internal.entity.RechargeItem;

import java.util.List;

public class RechargeAdapter extends BaseAdapter {
    private LayoutInflater inflater;

    protected Context context;

    private List<RechargeItem> items;

    public RechargeAdapter(Context context, List<RechargeItem> items) {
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
    public View getView(int i, View view, ViewGroup viewGroup) {

        RechargeViewHolder holder;
        if (view == null) {
            holder = new RechargeViewHolder();
            view = inflater.inflate(ResourceUtil.getLayoutId(context, "recharge_item_layout"), null);
            holder.offerTagView = (TextView) view.findViewById(ResourceUtil.getId(context, "offer_tag"));
            holder.nameView = (TextView) view.findViewById(ResourceUtil.getId(context, "name_text"));
            holder.actualCoinView = (TextView) view.findViewById(ResourceUtil.getId(context, "actual_coin"));
            holder.giveTextView = (TextView) view.findViewById(ResourceUtil.getId(context, "give_text"));
            holder.giveCoinView = (TextView) view.findViewById(ResourceUtil.getId(context, "give_coin"));
            view.setTag(holder);
        } else {
            holder = (RechargeViewHolder) view.getTag();
        }
        RechargeItem rechargeItem = items.get(i);
        holder.nameView.setText(rechargeItem.getName());
        // The coin amount is the recharge rounded to the nearest whole number, times
        // ReaderConstants.defaultSpeed, formatted through the "unit" string resource. For example,
        // a recharge of 6.5 rounds to 7 and shows 7 times defaultSpeed.
        holder.actualCoinView.setText(context.getString(ResourceUtil.getStringId(context, "unit"), Long.valueOf(Math.round(rechargeItem.getRecharge()) * ReaderConstants.defaultSpeed)));
        // A positive bonus shows the offer tag with the rounded bonus and a bonus coin line worked
        // out the same way as the recharge. A bonus of zero or less hides all three bonus views.
        if (rechargeItem.getGive() > 0) {
            holder.offerTagView.setText(context.getString(ResourceUtil.getStringId(context, "offer"), Long.valueOf(Math.round(rechargeItem.getGive()))));
            holder.giveCoinView.setText(context.getString(ResourceUtil.getStringId(context, "unit"), Long.valueOf(Math.round(rechargeItem.getGive()) * ReaderConstants.defaultSpeed)));
            holder.offerTagView.setVisibility(View.VISIBLE);
            holder.giveTextView.setVisibility(View.VISIBLE);
            holder.giveCoinView.setVisibility(View.VISIBLE);
        } else {
            // GONE rather than INVISIBLE, so rows without a bonus collapse.
            holder.offerTagView.setVisibility(View.GONE);
            holder.giveTextView.setVisibility(View.GONE);
            holder.giveCoinView.setVisibility(View.GONE);
        }

        return view;
    }

    class RechargeViewHolder {
        TextView offerTagView;
        TextView nameView;
        TextView actualCoinView;
        TextView giveTextView;
        TextView giveCoinView;
    }

    /**
     * Replaces the backing list and calls notifyDataSetChanged so that every visible row is bound
     * again.
     */
    public void setItems(List<RechargeItem> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    public List<RechargeItem> getItems() {
        return items;
    }

}
