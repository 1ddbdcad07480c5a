/*
 * Lists book lists as rows with a cover, a title and an author, and in selection mode adds a
 * checked or unchecked mark to each row. Each row's StateItem carries the selection flag and wraps
 * the payload, which getView casts to UserBookListItem, so the backing list must hold only
 * StateItems with that payload type. Toggling setSelectionMode redraws every row; changes to an
 * item's isSelected show once the adapter is next notified.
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
import com.drabelix.reader.internal.entity.StateItem;
import com.drabelix.reader.internal.json.entity.UserBookListItem;
import com.squareup.picasso.Picasso;

import java.util.List;

public class UserBookListAdapter extends ArrayAdapter<StateItem> {
	Context context;
	LayoutInflater inflater;

	boolean selectionMode;

	public UserBookListAdapter(Context context, List<StateItem> objects) {
		// Resource id 0 is passed because getView inflates its own layout and never uses
		// ArrayAdapter's default view.
		super(context, 0, objects);

		this.context = context;
		inflater = LayoutInflater.from(context);
	}

	public boolean isSelectionMode() {
		return selectionMode;
	}

	public void setSelectionMode(boolean selectionMode) {
		this.selectionMode = selectionMode;
		notifyDataSetChanged();
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		View view;
		if (null == convertView) {
			view = inflater.inflate(
				ResourceUtil.getLayoutId(context, "item_list_user_book_list"),
				parent, false);
		} else {
			view = convertView;
		}

		StateItem stateItem = getItem(position);
		UserBookListItem item = (UserBookListItem) stateItem.item;
		ImageView imageView = (ImageView) view.findViewById(ResourceUtil
				.getId(context, "image_cover"));
		TextView tvTitle = (TextView) view.findViewById(ResourceUtil.getId(context,
				"text_title"));
		TextView tvAuthor = (TextView) view.findViewById(ResourceUtil.getId(context,
				"text_desc"));
		ImageView ivSelected = (ImageView) view.findViewById(ResourceUtil.getId(
				context, "image_view_selected"));

		imageView.setVisibility(View.VISIBLE);
		imageView.setImageBitmap(null);
		Picasso.with(context).load(item.getImage()).into(imageView);
		tvTitle.setText(item.getTitle());
		tvAuthor.setVisibility(View.VISIBLE);
		if (!TextUtils.isEmpty(item.getAuthor())) {
			// The author gets a fixed label prefix; with no author the text is cleared so a
			// recycled row does not keep a stale name.
			tvAuthor.setText("作者:" + item.getAuthor());
		} else {
			tvAuthor.setText("");
		}

		if (selectionMode) {
			ivSelected.setVisibility(View.VISIBLE);
			if (stateItem.isSelected) {
				ivSelected.setImageResource(ResourceUtil.getDrawableId(context,
						"icon_xz"));
			} else {
				ivSelected.setImageResource(ResourceUtil.getDrawableId(context,
						"icon_wxz"));
			}
		} else {
			// INVISIBLE rather than GONE keeps the mark's space, so the row layout does not shift
			// when selection mode toggles.
			ivSelected.setVisibility(View.INVISIBLE);
		}

		return view;
	}
}
