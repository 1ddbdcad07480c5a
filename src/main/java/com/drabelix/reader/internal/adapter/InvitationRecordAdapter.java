/*
 * Lists invitation records, one row per invited friend showing the phone number, a formatted
 * update time and a registration label. Rows with status 1 get the 未注册 label in the
 * completed_orange color and a visible call button. Any other status gets 已注册 in the nick_name
 * color, with the button hidden. Tapping the call button opens the dialer prefilled with that
 * row's number. The divider is hidden only under the last entry.
 */
package com.drabelix.reader.internal.adapter;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.lanlemex.util.ResourceUtil;
import com.drabelix.reader.internal.entity.InviteListInfo;
import com.drabelix.reader.internal.util.ReaderHelper;

import java.util.List;

public class InvitationRecordAdapter extends BaseAdapter {
	private List<InviteListInfo> inviteInfos;
	private LayoutInflater inflater;
	private Context context;

	public InvitationRecordAdapter(Context mContext, List<InviteListInfo> infos) {

		super();
		this.context = mContext;

		inflater = LayoutInflater.from(mContext);
		this.inviteInfos = infos;
	}

	public int getCount() {
		return inviteInfos.size();
	}

	public Object getItem(int arg0) {
		return inviteInfos.get(arg0);
	}

	public long getItemId(int arg0) {
		return arg0;
	}

	class InvitationViewHolder {
		TextView phoneView;
		TextView timeView;
		TextView stateView;
		TextView callView;
		View dividerView;
	}

	public View getView(int position, View convertView, ViewGroup parent) {

		InvitationViewHolder holder = null;

		if (convertView == null) {
			holder = new InvitationViewHolder();
			convertView = inflater.inflate(ResourceUtil.getLayoutId(
					this.context, 
					"invitation_record_list_item"), null);
			holder.phoneView = (TextView) convertView
					.findViewById(ResourceUtil.getId(this.context,
							"phone_view"));
			holder.timeView = (TextView) convertView
					.findViewById(ResourceUtil.getId(this.context, 
							"time_view"));
			holder.stateView = (TextView) convertView
					.findViewById(ResourceUtil.getId(this.context, 
							"state_view"));
			holder.callView = (TextView) convertView
					.findViewById(ResourceUtil.getId(this.context,
							"call_view"));
			holder.dividerView = convertView.findViewById(ResourceUtil.getId(
							this.context, "line_view"));
			convertView.setTag(holder);
		} else {
			holder = (InvitationViewHolder) convertView.getTag();
		}

		final InviteListInfo inviteInfo = inviteInfos.get(position);

		holder.phoneView.setText(inviteInfo.getFriendPhone());
		
		// The update time goes through Long.valueOf before ReaderHelper formats it for display.
		holder.timeView.setText(ReaderHelper.formatTimestamp(Long.valueOf(inviteInfo.getUpdateTime())));

		if (inviteInfo.getStatus() == 1) {
			holder.stateView.setText("未注册");
			holder.stateView.setTextColor(this.context.getResources().getColor(ResourceUtil.getColorId(this.context, "completed_orange")));
			holder.callView.setVisibility(View.VISIBLE);
		} else {
			holder.stateView.setText("已注册");
			holder.stateView.setTextColor(this.context.getResources().getColor(ResourceUtil.getColorId(this.context, "nick_name")));
			holder.callView.setVisibility(View.GONE);
		}
		
		// Recomputed on each bind because a recycled row may have been the last one before.
		if (position == inviteInfos.size() - 1) {
			holder.dividerView.setVisibility(View.GONE);
		} else {
			holder.dividerView.setVisibility(View.VISIBLE);
		}

		// A new listener is attached on every bind so it captures this row's inviteInfo; one kept
		// from the row's earlier use would dial the wrong number.
		holder.callView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// ACTION_DIAL only opens the dialer with the number filled in; the user still has
				// to place the call.
				Intent dialIntent = new Intent(Intent.ACTION_DIAL,Uri.parse("tel:"+inviteInfo.getFriendPhone()));
				// NEW_TASK lets startActivity work when the adapter's context is not an Activity.
				dialIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(dialIntent);
			}
		});

		return convertView;
	}

}
