/*
 * Renders a grid of play-duration choices from an int array of minutes. Each cell shows the value
 * as minutes or, from 60 up, as hours, and highlights the cell whose value equals the timing saved
 * in PreferenceStore. Cells are recycled through a view holder kept in the view tag, so every bind
 * resets all three selected states before it may set them again.
 */
package com.drabelix.reader.internal.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanlemex.util.ResourceUtil;
import com.drabelix.reader.internal.PreferenceStore;
import com.drabelix.reader.internal.entity.AudioPlaySelectTiming;

public class AudioTimingGridAdapter extends BaseAdapter {

	private Context context;
	private LayoutInflater inflater;
	/**
	 * Durations in minutes; each entry is both the label source and the value matched against the
	 * saved selection.
	 */
	private int[] timings;
	
	public AudioTimingGridAdapter(Context context, int[] timings) {
		this.context = context;
		this.timings = timings;
		this.inflater = LayoutInflater.from(context);
	}

	@Override
	public int getCount() {
		return timings.length;
	}

	@Override
	public Object getItem(int position) {
		return timings[position];
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		AudioTimingViewHolder holder;
		// First use inflates the cell and caches its three views in a holder stored as the tag;
		// later calls reuse that holder from the recycled view.
		if(convertView == null){
			holder = new AudioTimingViewHolder();
			convertView = inflater.inflate(ResourceUtil.getLayoutId(context, "audio_play_timing_grid_item"), null);
			holder.name = (TextView) convertView.findViewById(ResourceUtil.getId(context, "name_tv"));
			holder.title = (TextView) convertView.findViewById(ResourceUtil.getId(context, "title_tv"));
			holder.layout = (LinearLayout) convertView.findViewById(ResourceUtil.getId(context, "base_layout"));
			convertView.setTag(holder);
		}else{
			holder = (AudioTimingViewHolder) convertView.getTag();
		}
		int timing = timings[position];
		holder.name.setText(timing+"");
		
		// Values of 60 or more are shown in hours: 120 gives 2.0, whose fraction is zero, so the
		// long cast prints "2"; 90 gives 1.5 and prints "1.5".
		if(timing>=60){
			double tmpDot = timing /60.0f;
			if(tmpDot % 1 == 0){
				holder.name.setText((long)tmpDot+"");
			}else{
				holder.name.setText(tmpDot + "");
			}
			holder.title.setText("小时");
		}else{
			holder.name.setText(timing+"");
			holder.title.setText("分钟");
		}
		
		// The saved timing is read again on every bind, so a new selection shows up after the list
		// is redrawn.
		AudioPlaySelectTiming selectTiming = PreferenceStore.getAudioPlayTiming(context);
		// Clear the selected state first, because a recycled cell may still carry it from another
		// position.
		holder.layout.setSelected(false);
		holder.title.setSelected(false);
		holder.name.setSelected(false);
		if(selectTiming!=null && selectTiming.getSelectTime() == timing){
			holder.layout.setSelected(true);
			holder.title.setSelected(true);
			holder.name.setSelected(true);
		}
		return convertView;
	}
	
	class AudioTimingViewHolder{
		TextView name;
		TextView title;
		LinearLayout layout;
	}
}
