package com.drabelix.reader.internal.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanlemex.adapter.OnItemBlockClickListener;
import com.lanlemex.adapter.SimpleItemBlockClickListener;
import com.lanlemex.util.ResourceUtil;
import com.drabelix.reader.internal.json.response.UserListResponse;
import com.squareup.picasso.Picasso;

import com.squareup.picasso.NetworkPolicy;
import java.util.List;

/**
 * List of users with a follow button per row.
 */
public class UserFollowAdapter extends ArrayAdapter<UserListResponse.UserInfo> {
	Context context;
	LayoutInflater inflater;

	OnItemBlockClickListener clickListener;

	String currentUid;

	public UserFollowAdapter(Context context, List<UserListResponse.UserInfo> objects) {
		super(context, 0, objects);

		this.context = context;
		inflater = LayoutInflater.from(context);
	}

	public void setClickListener(OnItemBlockClickListener clickListener) {
		this.clickListener = clickListener;
	}

	public void setCurrentUid(String uid) {
		currentUid = uid;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		View view;
		if (null == convertView) {
			view = inflater.inflate(
				ResourceUtil.getLayoutId(context, "item_list_user_follow_list"),
				parent, false);
		} else {
			view = convertView;
		}

		UserListResponse.UserInfo info = getItem(position);
		ImageView userImageView = (ImageView) view.findViewById(ResourceUtil.getId(
				context, "image_view_portrait"));
		// Default avatar set by hand with noPlaceholder, so recycled rows do not flash the
		// previous portrait.
		userImageView.setImageDrawable(context.getResources().getDrawable(
				ResourceUtil.getDrawableId(context, "icon_man")));
		Picasso.with(context).load(info.getImage()).noPlaceholder().networkPolicy(NetworkPolicy.NO_CACHE)
				.into(userImageView);

		TextView tvName = (TextView) view.findViewById(ResourceUtil.getId(context,
				"text_view_username"));
		tvName.setText(info.getNickname());

		TextView tvSign = (TextView) view.findViewById(ResourceUtil.getId(context,
				"text_view_sign"));
		tvSign.setText(info.getPersonalizedsignature());

		TextView tvFollow = (TextView) view.findViewById(ResourceUtil.getId(context,
				"text_view_follow"));
		// Follow button is hidden when no user is known or the row is the current user.
		if (TextUtils.isEmpty(currentUid) || currentUid.equals(info.getUid())) {
			tvFollow.setVisibility(View.INVISIBLE);
		} else {
			tvFollow.setVisibility(View.VISIBLE);
			// Only the string "1" counts as already followed; any other value shows the add-follow
			// state.
			if ("1".equals(info.getIsattention())) {
				tvFollow.setText(context.getResources().getString(
						ResourceUtil.getStringId(context, "str_is_attention")));
				tvFollow.setBackgroundDrawable(context.getResources().getDrawable(
						ResourceUtil.getDrawableId(context, "already_concern_bg")));
			} else {
				tvFollow.setText(context.getResources().getString(
						ResourceUtil.getStringId(context, "str_add_attention")));
				tvFollow.setBackgroundDrawable(context.getResources().getDrawable(
						ResourceUtil.getDrawableId(context, "signin_button_bg")));
			}

			// Block id 1 tells the listener the follow button was tapped; hidden buttons get no
			// new listener.
			tvFollow.setOnClickListener(new SimpleItemBlockClickListener(null, tvFollow,
					position, 1, clickListener));
		}

		return view;
	}
}
