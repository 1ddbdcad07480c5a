/*
 * Shows a list of joke posts, each with the author's avatar and name, the text, the time, up-vote
 * and comment counts and an optional picture. Rows are recycled through a ViewHolder kept in the
 * view tag. For posts whose format is image, the row shows the low-resolution address. Tapping
 * that picture opens ImageCheckActivity with the high-resolution address passed as the "url"
 * extra.
 */
package com.drabelix.reader.internal.adapter;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lanlemex.util.ResourceUtil;
import com.drabelix.reader.internal.activity.ImageCheckActivity;
import com.drabelix.reader.internal.entity.JokeRoot;
import com.drabelix.reader.internal.util.ReaderHelper;
import com.squareup.picasso.NetworkPolicy;
import com.squareup.picasso.Picasso;

import java.util.List;

public class JokeAdapter extends BaseAdapter {
	protected Context context;
	private LayoutInflater inflater;
	private List<JokeRoot> jokes;

	/**
	 * Caches one row's child views on the row's tag so a recycled row skips findViewById.
	 */
	class ViewHolder {
		ImageView portrait;  //头像
		TextView content;    //内容
		TextView time;		//时间
		TextView name;		//姓名
		TextView digCount;		//赞
		TextView commentCount;		//回帖数
		ImageView jokeImage;
	}

	public JokeAdapter(Context context, List<JokeRoot> jokes) {
		this.context = context;
		inflater = LayoutInflater.from(context);
		this.jokes = jokes;
	}

	@Override
	public int getCount() {
		return jokes.size();
	}

	@Override
	public Object getItem(int position) {
		return jokes.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = inflater.inflate(ResourceUtil.getLayoutId(context, "list_item_joke"), null);

			holder.portrait = (ImageView) convertView
					.findViewById(ResourceUtil.getId(context, "image_portrait"));
			holder.name = (TextView) convertView
					.findViewById(ResourceUtil.getId(context, "text_name"));
			holder.content = (TextView) convertView
					.findViewById(ResourceUtil.getId(context, "text_content"));
			holder.time = (TextView) convertView
					.findViewById(ResourceUtil.getId(context, "text_time"));
			holder.digCount = (TextView) convertView
					.findViewById(ResourceUtil.getId(context, "dig_text"));
			holder.commentCount = (TextView) convertView
					.findViewById(ResourceUtil.getId(context, "comment_text"));
			holder.jokeImage = (ImageView) convertView
					.findViewById(ResourceUtil.getId(context, "joke_img"));

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		
		final JokeRoot j = jokes.get(position);
		holder.content.setText(j.getContent());

		// The creation time is concatenated into a string before formatting.
		holder.time.setText(ReaderHelper.formatTimestamp(j.getCreated_at() + ""));
		
		// The thumb URL defaults to null, which Picasso treats as no image, and the name to empty,
		// so a row with no user, thumb or login still overwrites any text or image left from a
		// recycled row.
		String tmpString = null;
		String name = "";
		if (j.getUser() != null) {
			if(!TextUtils.isEmpty(j.getUser().getThumb())) {
				tmpString = "http://" + j.getUser().getThumb();
			}

			if(!TextUtils.isEmpty(j.getUser().getLogin())) {
				name = j.getUser().getLogin();
			}
		}

		// The default icon is set before the load, so a recycled row does not show the previous
		// author's photo.
		holder.portrait.setImageDrawable(context.getResources().getDrawable(ResourceUtil.getDrawableId(context, "icon_man")));
		Picasso.with(context)
				.load(tmpString)
				.noPlaceholder()
				.networkPolicy(NetworkPolicy.NO_CACHE)
				.into(holder.portrait);

		
		holder.name.setText(name);

		// Only the exact format "image" shows the picture. Any other value, including null, hides
		// it.
		if("image".equals(j.getFormat())) {
			holder.jokeImage.setVisibility(View.VISIBLE);
			String imgUrl = j.getLow_loc();
			if(!j.getLow_loc().contains("http://")) {
				imgUrl = "http:"+j.getLow_loc();
			}

			if(j.getImage_size() != null) {
				//设置照片的高和宽
				int width = j.getImage_size().getS().get(0);
				// The first two entries of the size list are taken as width and height and
				// doubled, so 120 by 90 gives 240 by 180 pixels. The list needs at least two
				// entries, and the image's parent must be a RelativeLayout for the cast.
				int height = j.getImage_size().getS().get(1);

				RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)holder.jokeImage.getLayoutParams();
				params.width = width * 2;
				params.height = height * 2;
				holder.jokeImage.setLayoutParams(params);
			}

			// Cleared first so the picture from a recycled row does not show while the new one
			// loads.
			holder.jokeImage.setImageDrawable(null);
			Picasso.with(context)
					.load(imgUrl)
					.noPlaceholder()
					.networkPolicy(NetworkPolicy.NO_CACHE)
					.into(holder.jokeImage);
		} else {
			holder.jokeImage.setVisibility(View.GONE);
		}

		// The up-vote count falls back to 0 when the post has no votes object.
		int up = 0;
		if(j.getVotes() != null) {
			up = j.getVotes().getUp();
		}
		holder.digCount.setText(up+"");
		holder.commentCount.setText(j.getComments_count()+"");

		// A new listener is set on every bind so it captures this row's post. It checks the format
		// again and does nothing for posts that are not images.
		holder.jokeImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if("image".equals(j.getFormat())) {
					String imgUrl = j.getHigh_loc();
					if(!j.getHigh_loc().contains("http://")) {
						imgUrl = "http:"+j.getHigh_loc();
					}

					Intent intent = new Intent(context, ImageCheckActivity.class);
					intent.putExtra("url", imgUrl);
					context.startActivity(intent);
				}
			}
		});

		return convertView;
	}

}
