/*
 * Shows shelf books as selectable rows. Each StateShelfBook's wrapped ShelfBook supplies the
 * cover, title and author, and its isSelected flag picks between two drawables for the selection
 * mark. Views are inflated only when the list gives no recycled row, so each bind sets every field
 * it uses.
 */
package com.drabelix.reader.internal.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanlemex.util.ResourceUtil;
import com.drabelix.reader.internal.entity.ShelfBook;
import com.drabelix.reader.internal.entity.StateShelfBook;
import com.squareup.picasso.Picasso;

import java.util.List;

public class SelectShelfBookAdapter extends ArrayAdapter<StateShelfBook>{

	Context context;
	LayoutInflater inflater;
	
	public SelectShelfBookAdapter(Context context, List<StateShelfBook> objects) {
		super(context, 0, objects);
		
		this.context = context;
		this.inflater = LayoutInflater.from(context);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		if(convertView == null){
			convertView = inflater.inflate(ResourceUtil.getLayoutId(context, "item_list_select_shelf_book"), parent, false);
		}
		
		ImageView coverView = (ImageView)convertView.findViewById(ResourceUtil.getId(context, "image_cover"));
		TextView titleText = (TextView)convertView.findViewById(ResourceUtil.getId(context, "text_title"));
		TextView descText = (TextView)convertView.findViewById(ResourceUtil.getId(context, "text_desc"));
		ImageView selectedView = (ImageView)convertView.findViewById(ResourceUtil.getId(context, "image_view_selected"));
		
		StateShelfBook stateBook = getItem(position);
		ShelfBook book = stateBook.shelfBook;
		
		coverView.setVisibility(View.VISIBLE);
		
		// Clearing the bitmap first keeps a recycled row from showing the previous book's cover
		// while Picasso loads the new one.
		coverView.setImageBitmap(null);
		Picasso.with(context).load(book.getImage()).into(coverView);
		
		titleText.setText(book.getTitle());
		
		descText.setVisibility(View.VISIBLE);
		
		// With no author the text is set to empty rather than left alone, since a reused row would
		// otherwise keep the last book's author line.
		if(!TextUtils.isEmpty(book.getAuthor())){
			
			descText.setText("作者:" + book.getAuthor());
		}else{
			descText.setText("");
		}
		
		if(stateBook.isSelected){
			selectedView.setImageResource(ResourceUtil.getDrawableId(context, "icon_xz"));
		}else{
			selectedView.setImageResource(ResourceUtil.getDrawableId(context, "icon_wxz"));
		}
		
		return convertView;
	}

}
