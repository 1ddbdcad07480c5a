package com.drabelix.reader.internal.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lanlemex.util.ResourceUtil;
import com.drabelix.reader.internal.entity.BookCategory;
import com.drabelix.reader.internal.ui.OnDeleteListener;

import java.util.ArrayList;
import java.util.List;

public class CategoryAdapter extends ArrayAdapter<BookCategory> {

	Context context;
	LayoutInflater inflater;

	private List<BookCategory> categories = new ArrayList<BookCategory>();
	boolean editable;// 是编辑模式

	public void setEditable(boolean editable) {
		this.editable = editable;
	}

	OnDeleteListener categoryListener;
	public void setCategoryListener(OnDeleteListener categoryListener) {
		this.categoryListener = categoryListener;
	}

	public List<BookCategory> getCategories() {
		return categories;
	}

	/**
	 * The same list backs ArrayAdapter and getCategories, so changes made through either one are
	 * seen by both.
	 */
	public CategoryAdapter(Context context, List<BookCategory> categories) {
		super(context, 0, categories);
		this.categories = categories;
		this.context = context;
		inflater = LayoutInflater.from(context);
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		// Check if an existing view is being reused, otherwise inflate the view
		if (convertView == null) {
			convertView = inflater.inflate(ResourceUtil.getLayoutId(context,"sort_item_layout"), parent, false);
		}

		// Get the data item for this position
		final BookCategory category = getItem(position);

		// Lookup view for data population
		TextView name = (TextView) convertView.findViewById(ResourceUtil.getId(context,"text_view_name"));
		RelativeLayout deleteLayout = (RelativeLayout) convertView.findViewById(ResourceUtil.getId(context,"delete_click"));
		RelativeLayout addLayout = (RelativeLayout) convertView.findViewById(ResourceUtil.getId(context,"add_click"));

		// Cate id -11 is the add tile. Its name is cleared, only the add area shows, and it never
		// gets a delete cross, even in edit mode.
		if (-11 == category.getCateId()) {// 添加按钮项
			// Populate the data into the template view using the data object
			name.setText("");
			addLayout.setVisibility(View.VISIBLE);// 设置可见
			deleteLayout.setVisibility(View.GONE);// 设置不可见
		} else {
			// Populate the data into the template view using the data object
			name.setText(category.getName() + "(" + category.getCount() + ")");

			// Every path sets both areas' visibility because recycled rows keep the previous
			// item's state.
			addLayout.setVisibility(View.GONE);// 设置不可见
			// 编辑状态，显示叉号
			if (editable) {
				// Ids -10002 and -10003 never show the delete cross, even in edit mode.
				if(category.getCateId() == -10002 || category.getCateId() == -10003) {
					deleteLayout.setVisibility(View.GONE);
				} else {
					deleteLayout.setVisibility(View.VISIBLE);
				}
			} else {
				deleteLayout.setVisibility(View.GONE);
			}
		}

		// 处理叉号的动作
		deleteLayout.setOnClickListener(new View.OnClickListener() {

			// A new listener is set on every bind, so a recycled row reports its current position
			// rather than the one it was created for.
			@Override
			public void onClick(View view) {
				if (categoryListener != null) {
					categoryListener.onDelete(position);
				}
			}
		});

		// Return the completed view to render on screen
		return convertView;
	}

	public void setCategories(List<BookCategory> categories) {
		if (categories != this.categories) {
			List<BookCategory> copy = new ArrayList<BookCategory>(categories);
			this.categories.clear();
			this.categories.addAll(copy);
		}
		notifyDataSetChanged();
	}

	public void notifyDataSetChanged() {
		super.notifyDataSetChanged();
	}

}
