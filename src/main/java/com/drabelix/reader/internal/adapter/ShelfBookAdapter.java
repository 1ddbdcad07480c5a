/*
 * Renders the bookshelf from StateShelfBook entries. A TYPE_BOOK entry shows its cover, title,
 * update and last-read lines, a download state (progress, waiting or none), new and top tags, a
 * hidden marker and, when select mode is on, a selection mark. Any other type is drawn as an add
 * slot. selectMode is set from outside through setSelectMode and read on each bind, so existing
 * rows follow a change only after the list is redrawn.
 */
package com.drabelix.reader.internal.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lanlemex.util.ResourceUtil;
import com.drabelix.reader.internal.entity.ShelfBook;
import com.drabelix.reader.internal.entity.StateShelfBook;
import com.squareup.picasso.Picasso;

import java.util.List;

public class ShelfBookAdapter extends BaseAdapter{
	
	protected Context context;
	private LayoutInflater inflater;
	
	private List<StateShelfBook> books;
	
	// flag indicates select mode is enabled
	private boolean selectMode;
	
	public ShelfBookAdapter(Context context, List<StateShelfBook> books){
		
		this.context = context;
		this.books = books;
		this.inflater = LayoutInflater.from(context);
		
		this.selectMode = false;
	}
	
	public void setSelectMode(boolean selectMode){
		
		this.selectMode = selectMode;
	}
	
	@Override
	public int getCount() {
		
		return null != books ? books.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		
		// Positions past the end of the list return the position boxed as an Integer instead of an
		// entry; getCount equals the list size, so the list itself asks only for entries.
		return (position < books.size()) ? books.get(position) : Integer.valueOf(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		if(null == convertView){
			
			convertView = inflater.inflate(ResourceUtil.getLayoutId(context, "item_list_shelf_book"), parent, false);
		}

		ImageView coverView = (ImageView)convertView.findViewById(ResourceUtil.getId(context, "image_cover"));
		ImageView addView = (ImageView)convertView.findViewById(ResourceUtil.getId(context, "image_add"));
		TextView titleText = (TextView)convertView.findViewById(ResourceUtil.getId(context, "text_title"));
		LinearLayout percentLayout = (LinearLayout)convertView.findViewById(ResourceUtil.getId(context, "layout_state"));
		TextView percentText = (TextView)convertView.findViewById(ResourceUtil.getId(context, "text_percent"));
		ProgressBar percentBar = (ProgressBar)convertView.findViewById(ResourceUtil.getId(context, "progress_percent"));
		TextView lastUpdateText = (TextView)convertView.findViewById(ResourceUtil.getId(context, "text_last_update"));
		LinearLayout tagLayout = (LinearLayout)convertView.findViewById(ResourceUtil.getId(context, "layout_tag"));
		TextView newTagText = (TextView)convertView.findViewById(ResourceUtil.getId(context, "tag_new"));
		TextView unTopTagText = (TextView)convertView.findViewById(ResourceUtil.getId(context, "tag_top"));
		ImageView selectedView = (ImageView)convertView.findViewById(ResourceUtil.getId(context, "image_view_selected"));
		TextView textLastRead = (TextView)convertView.findViewById(ResourceUtil.getId(context, "text_last_read"));
		RelativeLayout selectLayout = (RelativeLayout)convertView.findViewById(ResourceUtil.getId(context, "select_layout"));
		ImageView bookHideImage = (ImageView)convertView.findViewById(ResourceUtil.getId(context, "book_hide_image"));
		
		StateShelfBook stateBook = (StateShelfBook)getItem(position);

		if(StateShelfBook.TYPE_BOOK == stateBook.type){
			
			ShelfBook book = stateBook.shelfBook;
			
			// These widgets are reset before the branches below because a recycled row may come
			// from an add slot or from a book in a different state.
			coverView.setVisibility(View.VISIBLE);
			addView.setVisibility(View.INVISIBLE);
			percentLayout.setVisibility(View.INVISIBLE);
			tagLayout.setVisibility(View.INVISIBLE);
			
			coverView.setImageBitmap(null);
			Picasso.with(context).load(book.getImage()).into(coverView);
			
			titleText.setText(book.getTitle());
			lastUpdateText.setVisibility(View.INVISIBLE);
			textLastRead.setVisibility(View.INVISIBLE);
			// Both lines start hidden above. The last-read line is shown only when a latest
			// chapter title exists, so a book with a read position but no latest chapter shows
			// neither line.
			if(!book.getIsnative()){ // 本地书籍无需显示更新提示
				
				String lastChapterName = stateBook.shelfBook.getLastChapterTitle();
				if(!TextUtils.isEmpty(lastChapterName)){
					lastUpdateText.setVisibility(View.VISIBLE);
					lastUpdateText.setText("更新至: " + lastChapterName);
					textLastRead.setVisibility(View.VISIBLE);
					if (!TextUtils.isEmpty(stateBook.shelfBook.getLastpositionChapterTitle())) {
						textLastRead.setText("已读至：" + stateBook.shelfBook.getLastpositionChapterTitle());
					}else{
						textLastRead.setVisibility(View.INVISIBLE);
					}
				}
			}
			
			if(stateBook.state == StateShelfBook.STATE_NORMAL){

				percentLayout.setVisibility(View.INVISIBLE);
				
				boolean onTop = false;
				if(stateBook.bookOrder != null){
					onTop = stateBook.bookOrder.isOnTop();
				}
				
				// Tags appear only in the normal state. With neither flag set, the tag layout
				// stays hidden from the reset above; inside it, an unused tag is GONE so the other
				// one takes its place.
				if(stateBook.shelfBook.getHasnew() || onTop){
					
					tagLayout.setVisibility(View.VISIBLE);
					
					if(stateBook.shelfBook.getHasnew()){
						newTagText.setVisibility(View.VISIBLE);
					}else{
						newTagText.setVisibility(View.GONE);
					}
					
					if(onTop){
						unTopTagText.setVisibility(View.VISIBLE);
					}else{
						unTopTagText.setVisibility(View.GONE);
					}
				}				

			}else if(stateBook.state == StateShelfBook.STATE_LOADING){	// 下载中
				
				percentLayout.setVisibility(View.VISIBLE);
				percentText.setVisibility(View.VISIBLE);
				percentBar.setVisibility(View.VISIBLE);
				// percent feeds both the text and the bar, e.g. 42 shows "42%" and sets the bar to
				// 42 of its maximum.
				percentText.setText(stateBook.percent + "%");
				percentBar.setProgress(stateBook.percent);
				
			}else if(stateBook.state == StateShelfBook.STATE_WAITING_FOR_LOADING){	// 等待下载
				
				percentLayout.setVisibility(View.VISIBLE);
				percentText.setVisibility(View.VISIBLE);
				percentBar.setVisibility(View.VISIBLE);
				percentText.setText("等待下载");
				percentBar.setProgress(0);
			}else{
				// Any other state hides the progress area.
				percentLayout.setVisibility(View.INVISIBLE);
			}
			
			// Only the value 1 shows the hidden marker; every other value removes it from the
			// layout.
			if(book.getHide() == 1){  // 隐藏
				bookHideImage.setVisibility(View.VISIBLE);
			}else{
				bookHideImage.setVisibility(View.GONE);
			}
			
			// In select mode the mark follows isSelected on every bind, so toggling an entry's
			// flag shows once the list is redrawn.
			if(selectMode){
				
				selectLayout.setVisibility(View.VISIBLE);
				
				if(stateBook.isSelected){
					selectedView.setImageResource(ResourceUtil.getMipMapId(context, "book_select"));
				}else{
					selectedView.setImageResource(ResourceUtil.getMipMapId(context, "book_unselect"));
				}
				
			}else{
				selectLayout.setVisibility(View.GONE);
			}
			
		}else{
			
			// The add slot clears the title and hides the cover, progress, tags, info lines and
			// selection area that a recycled book row may have left visible.
			addView.setVisibility(View.VISIBLE);
			coverView.setVisibility(View.INVISIBLE);
			percentLayout.setVisibility(View.INVISIBLE);
			tagLayout.setVisibility(View.INVISIBLE);
			titleText.setText("");
			lastUpdateText.setVisibility(View.GONE);
			selectLayout.setVisibility(View.GONE);
			textLastRead.setVisibility(View.GONE);
		}
		
		return convertView;
	}

}
