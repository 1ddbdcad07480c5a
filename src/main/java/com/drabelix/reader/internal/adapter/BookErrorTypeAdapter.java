/*
 * Lists selectable error types and draws the selected one with a distinct background and white
 * text. Selection lives in each BookErrorType's own flag rather than in the adapter. selectItem
 * keeps at most one flag set, and hasSelection and getSelectedType scan the list for it. Replacing
 * the list with setErrorTypes keeps whatever flags the new objects already carry.
 */
package com.drabelix.reader.internal.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.lanlemex.util.ResourceUtil;
import com.drabelix.reader.internal.entity.BookErrorType;

import java.util.List;

public class BookErrorTypeAdapter extends BaseAdapter {

	/**
	 * type LIST
	 */
	private List<BookErrorType> errorTypes;
	
	protected Context context;
	private LayoutInflater inflater;
	
	
	public BookErrorTypeAdapter(Context context,List<BookErrorType> errorTypes){
		
		this.context = context;
		this.inflater = LayoutInflater.from(context);
		this.errorTypes = errorTypes;
	}
	
	
	@Override
	public int getCount() {
		
		// The error-type list must not be null.
		return errorTypes.size();
	}

	@Override
	public Object getItem(int position) {
		
		return errorTypes.get(position);
	}

	@Override
	public long getItemId(int position) {
		
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ErrorTypeViewHolder holder;
		// Holds only the label view; the holder is created with the row and reused from the tag.
		if(convertView == null){
			holder = new ErrorTypeViewHolder();
			convertView = inflater.inflate(ResourceUtil.getLayoutId(context, "book_erroe_type_item_layout"), null);
			holder.label = (TextView)convertView.findViewById(ResourceUtil.getId(context, "error_type"));
			
			convertView.setTag(holder);
		}else{
			holder = (ErrorTypeViewHolder)convertView.getTag();
		}
		
		BookErrorType errorType = errorTypes.get(position);
		
		holder.label.setText(errorType.getValue());
		
		// Both branches set background and text color, so a recycled label never keeps the other
		// state's styling.
		if(errorType.isSelect()){
			//选中
			holder.label.setBackgroundDrawable(context.getResources()
					.getDrawable(ResourceUtil.getDrawableId(
						context, "book_erroe_type_select_bg")));
			holder.label.setTextColor(context.getResources().getColor
					(ResourceUtil.getColorId(context, "white")));
		}
		else{
			holder.label.setBackgroundDrawable(context.getResources()
					.getDrawable(ResourceUtil.getDrawableId(
						context, "book_erroe_type_unselect_bg")));
			holder.label.setTextColor(context.getResources().getColor
					(ResourceUtil.getColorId(context, "black_01")));
		}

		return convertView;
	}
	
	/**
	 * Linear scan that stops at the first selected type; false for an empty list.
	 */
	public boolean hasSelection () {
		boolean ret = false;
		for(BookErrorType errorType : errorTypes){
			if(errorType.isSelect()){
				ret = true;
				break;
			}
		}
		
		return ret;
	}
	
	/**
	 * Clears every flag before setting one, so afterwards exactly one type is selected. The clear
	 * runs first, so an out-of-range position throws with nothing selected.
	 */
	public void selectItem (int position) {
		for(BookErrorType errorType : errorTypes){
			errorType.setSelect(false);
		}
		
		BookErrorType errorType = errorTypes.get(position);
		errorType.setSelect(true);;
		
		this.notifyDataSetChanged();
	}
	
	/**
	 * Returns the first selected type, or null when none is selected or the list is empty.
	 */
	public BookErrorType getSelectedType () {
		BookErrorType ret = null;
		for (BookErrorType errorType1 : errorTypes) {
			if (errorType1.isSelect()) {
				ret = errorType1;
				break;
			}
		}
		return ret;
	}
	
	class ErrorTypeViewHolder{
		TextView label;
	}

	/**
	 * The list is replaced, not copied; the new objects' flags decide what is shown as selected.
	 */
	public void setErrorTypes(List<BookErrorType> errorTypes) {
		this.errorTypes = errorTypes;
		this.notifyDataSetChanged();
	}

	
}
