/*
 * Lists file-tree entries for import, each with a folder or file icon and its name. Rows are
 * recycled without a holder, and every item is cast to FileNode when bound.
 */
package com.drabelix.reader.internal.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanlemex.util.ResourceUtil;
import com.drabelix.reader.internal.file.tree.FileNode;
import com.drabelix.reader.internal.file.tree.FileNodeBase;

import java.util.List;

public class BookImportAdapter extends BaseAdapter {

	protected Context context;
	private List<FileNodeBase> items;
	private LayoutInflater inflater;
	
	public BookImportAdapter(Context context,List<FileNodeBase> items) {
		this.context = context;
		this.items = items;
		this.inflater = LayoutInflater.from(context);
	}

	@Override
	public int getCount() {
		// The item list must not be null.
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
	public View getView(int position, View convertView, ViewGroup parent) {
		if(convertView == null){
			convertView = inflater.inflate(ResourceUtil.getLayoutId(context, "item_list_book_import"), null);
        }
		
		// Items are used through the FileNode type, so only its directory flag and name are shown.
		FileNode item = (FileNode) getItem(position);
		
		// Both views are looked up on every bind, since no holder is kept in the tag.
		ImageView imageViewType = (ImageView)convertView.findViewById(ResourceUtil.getId(context, "image_type"));
		TextView textViewTitle = (TextView)convertView.findViewById(ResourceUtil.getId(context, "text_title"));
		
		// The icon is set in both branches, so a recycled row never keeps the wrong icon.
		if(item.isDirectory()){
			imageViewType.setImageResource(ResourceUtil.getDrawableId(context, "icon_folder"));
		}else{
			imageViewType.setImageResource(ResourceUtil.getDrawableId(context, "icon_file"));
		}
		textViewTitle.setText(item.getName());
		
		return convertView;
	}

}
