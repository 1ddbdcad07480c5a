/*
 * Lists completed recharge records. Each row shows a title with the amount paid, the finish date
 * formatted by DateUtil, and the total coins credited. Rows reuse a WalletViewHolder stored as the
 * view's tag.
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
import com.drabelix.reader.internal.entity.RechargeListItem;
import com.drabelix.reader.internal.util.DateUtil;

import java.util.List;

public class RechargeListAdapter extends BaseAdapter {
    private LayoutInflater inflater;

    private List<RechargeListItem> rechargeListItems;

    private Context context;

    public RechargeListAdapter(Context context, List<RechargeListItem> rechargeListItems) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.rechargeListItems = rechargeListItems;
    }


    @Override
    public int getCount() {
        return rechargeListItems.size();
    }

    @Override
    public Object getItem(int position) {
        return rechargeListItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        WalletViewHolder holder;
        if (view == null) {
            holder = new WalletViewHolder();
            view = inflater.inflate(ResourceUtil.getLayoutId(context, "my_wallet_list_item"), null);
            holder.titleView = (TextView) view.findViewById(ResourceUtil.getId(context, "title"));
            holder.timeView = (TextView) view.findViewById(ResourceUtil.getId(context, "time"));
            holder.coinTotalView = (TextView) view.findViewById(ResourceUtil.getId(context, "coin_total"));
            holder.descriptionView = (TextView) view.findViewById(ResourceUtil.getId(context, "description_text"));
            view.setTag(holder);
        } else {
            holder = (WalletViewHolder) view.getTag();
        }
        RechargeListItem rechargeListItem = rechargeListItems.get(i);
        // The title wraps the raw recharge amount in recharge-and-yuan text.
        holder.titleView.setText("充值" + rechargeListItem.getRechargeMoney() + "元");
        holder.timeView.setText(DateUtil.formatDate(rechargeListItem.getFinishTime()));
        // A recharge of exactly 0.01 is multiplied by 100 before the bonus is added, so with no
        // bonus the total is round(1 + 0) = 1 times defaultSpeed. Any other amount adds the bonus
        // directly: 30 with a bonus of 5 gives round(35) = 35 times defaultSpeed.
        long coinTotal = 0;
        // 0.01元的充值金额按100倍换算
        if (0.01 == rechargeListItem.getRechargeMoney()) {
            coinTotal = Math.round(rechargeListItem.getRechargeMoney() * 100.0 + rechargeListItem.getGiveMoney()) * ReaderConstants.defaultSpeed;
        } else {
            coinTotal = Math.round(rechargeListItem.getRechargeMoney() + rechargeListItem.getGiveMoney()) * ReaderConstants.defaultSpeed;
        }
        // The long total is joined to an empty string so that setText gets a String.
        holder.coinTotalView.setText(coinTotal + "");
        return view;
    }

    class WalletViewHolder {
        TextView titleView;
        TextView timeView;
        TextView coinTotalView;
        TextView descriptionView;
    }
}
