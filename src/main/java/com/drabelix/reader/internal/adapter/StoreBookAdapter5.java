/*
 * Renders store book entries in two layouts: the first row uses a larger layout with a cover image
 * and view count, every later row a text-only layout. getItemViewType chooses the layout by
 * position and getViewTypeCount reports two types, which lets the list hand getView only
 * convertViews of the matching type, so each holder cast matches what was inflated. setBooks
 * replaces the backing list and redraws.
 */
package com.drabelix.reader.internal.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanlemex.util.APUtil;
import com.lanlemex.util.LogUtil;
import com.lanlemex.util.ResourceUtil;
import com.drabelix.reader.internal.entity.StoreBookInfo;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

public class StoreBookAdapter5 extends BaseAdapter {
	/**
	 * This empty list is replaced by the constructor argument, so getCount reflects whatever list
	 * the caller passes.
	 */
	private List<StoreBookInfo> books = new ArrayList<StoreBookInfo> ();
	private Context context;
	private LayoutInflater inflater;
	public StoreBookAdapter5(Context ctx, List<StoreBookInfo>list){
		this.context = ctx;
		books = list;
		inflater = LayoutInflater.from(ctx);
	}
	
	@Override
	public int getCount() {
		return books.size();
	}

	@Override
	public Object getItem(int index) {
		return books.get(index);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int index, View v, ViewGroup parent) {
		int viewType = getItemViewType(index);
		LogUtil.e("eeee", "viewType-------"+viewType+"---------"+v);
		switch(viewType){
			case 0:{
				OneTypeHolder holder;
				if(v == null){
					holder = new OneTypeHolder();
					v = inflater.inflate(ResourceUtil.getLayoutId(context, "editorial_book_item_one_type"), null);
					holder.coverImage = (ImageView) v.findViewById(ResourceUtil.getId(context, "book_image"));
					holder.titleText = (TextView)v.findViewById(ResourceUtil.getId(context, "book_title"));
					holder.authorText = (TextView)v.findViewById(ResourceUtil.getId(context, "book_author"));
					holder.categoryText = (TextView)v.findViewById(ResourceUtil.getId(context, "book_categoryname"));
					holder.introText = (TextView)v.findViewById(ResourceUtil.getId(context, "book_info"));
					holder.viewsText = (TextView)v.findViewById(ResourceUtil.getId(context, "book_views"));
					v.setTag(holder);
				}else{
					holder = (OneTypeHolder)v.getTag();
				}
				
				StoreBookInfo item = books.get(index);
				
				// Clearing the bitmap first stops a recycled row from showing the previous book's
				// cover while Picasso loads the new one asynchronously.
				holder.coverImage.setImageBitmap(null);
				Picasso.with(context).load(item.getCoverUrl()).into(holder.coverImage);
				
				holder.titleText.setText(item.getName());
				holder.authorText.setText(item.getAuthor());
				holder.categoryText.setText(item.getCategoryName());
				holder.introText.setText(item.getIntro());
				// The book_views string resource is used as a format pattern, with the count
				// formatted by APUtil.formatNum as its argument.
				holder.viewsText.setText(context.getString(ResourceUtil.getStringId(context, "book_views"), APUtil.formatNum(item.getViews())));
				
				break;
			}
			// Type 1 covers every position after the first; e.g. with five books, rows 1 to 4 come
			// here.
			case 1:{
				TwoTypeHolder holder;
				if(v == null){
					holder = new TwoTypeHolder();
					v = inflater.inflate(ResourceUtil.getLayoutId(context, "editorial_book_item_two_type"), null);
					holder.titleText = (TextView)v.findViewById(ResourceUtil.getId(context, "book_title"));
					holder.authorText = (TextView)v.findViewById(ResourceUtil.getId(context, "book_author"));
					holder.categoryText = (TextView)v.findViewById(ResourceUtil.getId(context, "book_categoryname"));
					holder.introText = (TextView)v.findViewById(ResourceUtil.getId(context, "book_info"));
					v.setTag(holder);
				}else{
					holder = (TwoTypeHolder)v.getTag();
				}
				
				StoreBookInfo item = books.get(index);
				
				holder.titleText.setText(item.getName());
				holder.authorText.setText(item.getAuthor());
				holder.categoryText.setText(item.getCategoryName());
				holder.introText.setText(item.getIntro());
			
				break;
			}			
		}		return v;
	}
	
	@Override
	public int getItemViewType(int position) {
		// Only index 0 gets type 0, whatever book sits there.
		if(position == 0){
			return 0;
		}
		return 1;
	}
	
	@Override
	public int getViewTypeCount() {
		// Must equal the number of distinct values getItemViewType returns (0 and 1); the list
		// sizes its recycling pools from this count.
		return 2;
	}
	
	public void setBooks(List<StoreBookInfo> books) {
		this.books = books;
		
		notifyDataSetChanged();
	}

	/**
	 * Holds views of the first-row layout, including the cover and view count that TwoTypeHolder
	 * lacks.
	 */
	class OneTypeHolder{
		ImageView coverImage;
		TextView titleText;
		TextView authorText;
		TextView categoryText;
		TextView viewsText;
		TextView introText;
	}
	

	class TwoTypeHolder{
		TextView titleText;
		TextView authorText;
		TextView categoryText;
		TextView introText;
	}

}
