/*
 * Turns a list of Bookmark entities into rows showing chapter title, creation time and digest,
 * reusing convertView when the list offers one. The public nightMode flag is read on each getView
 * call, so a caller that changes it must then trigger a redraw for the rows to pick it up.
 */
package com.drabelix.reader.internal.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.lanlemex.util.ResourceUtil;
import com.drabelix.reader.internal.entity.Bookmark;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class BookmarkAdapter extends ArrayAdapter<Bookmark> {
	Context context;
	LayoutInflater inflater;
	/**
	 * Created once and reused for every row, so each bind does not build a new formatter.
	 */
	SimpleDateFormat dateFormat;
	
	public boolean nightMode;
	
	public BookmarkAdapter(Context context,List<Bookmark> bookmarks) {
		super(context, 0, bookmarks);
		this.context = context;
		this.inflater = LayoutInflater.from(context);
		
		dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm");
		
		nightMode = false;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if(convertView==null){
			convertView = inflater.inflate(ResourceUtil.getLayoutId(context, "item_list_book_mark"), parent,false);
		}
		
		Bookmark bookmark = getItem(position);
		
		TextView chapterTitle = (TextView)convertView.findViewById(ResourceUtil.getId(context, "text_view_chapter_title"));
		
		chapterTitle.setText(bookmark.getLastpositionChapterTitle());
		
		TextView createTime = (TextView)convertView.findViewById(ResourceUtil.getId(context, "text_view_create_time"));
		
		// Stays empty if building or formatting the date throws, so the row then shows a blank
		// time instead of failing the whole list.
		String time = "";
		long millis = bookmark.getCreateTimeMillis();
		
		try{
			Date date = new Date(millis);
			time = dateFormat.format(date);
		}catch(Exception e){
			
		}
		
		createTime.setText(time);
		
		TextView digest = (TextView)convertView.findViewById(ResourceUtil.getId(context, "text_view_digest"));
		
		digest.setText(bookmark.getDigest());
		
		// Only applies the night colours; when the flag is false nothing is set here, so day
		// styling comes from the inflated layout.
		if(nightMode){ // 夜间模式
			convertView.setBackgroundColor(context.getResources().getColor(ResourceUtil.getColorId(context, "night_bg")));
			chapterTitle.setTextColor(context.getResources().getColor(ResourceUtil.getColorId(context, "night_text_first")));
			createTime.setTextColor(context.getResources().getColor(ResourceUtil.getColorId(context, "night_text_first")));
			digest.setTextColor(context.getResources().getColor(ResourceUtil.getColorId(context, "night_text_first")));
		}
		return convertView;
	}

}
