/*
 * Fills the reader's wallpaper grid with one circular swatch per WallpaperReader, followed by two
 * fixed cells: an add button and a custom-color button. Each swatch is drawn according to the
 * item's from code, as a resource image, a text color, a background color or an image file. At
 * most one cell shows the checked state with padding: the custom-color cell when the custom-color
 * preference is set, otherwise the swatch at checkedPosition. Callers change the selection through
 * setCheckedPosition and then refresh the grid, since that setter does not notify.
 */
package com.drabelix.reader.internal.adapter;

import android.content.Context;
import android.graphics.Color;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.lanlemex.util.PixelUtil;
import com.lanlemex.util.ResourceUtil;
import com.lanlemex.widget.CheckableFrameLayout;
import com.drabelix.reader.internal.PreferenceStore;
import com.drabelix.reader.internal.json.entity.WallpaperReader;
import com.drabelix.reader.internal.widget.CircleImageView;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.List;

public class WallpaperAdapter extends BaseAdapter {

	protected Context context;
	private LayoutInflater inflater;

	private List<WallpaperReader> wallpapers;

	/**
	 * -1 means no swatch is checked; the value is ignored while the custom-color preference is
	 * set.
	 */
	public int checkedPosition;

	public WallpaperAdapter(Context context, List<WallpaperReader> wallpapers) {
		this.context = context;
		inflater = LayoutInflater.from(context);
		this.wallpapers = wallpapers;

		checkedPosition = -1;
	}

	public void setCheckedPosition(int position) {
		checkedPosition = position;
	}

	public int getCount() {
		if (wallpapers != null) {
			// Two extra cells: 5 wallpapers give 7 cells, with positions 0–4 as swatches, 5 as the
			// add button and 6 as the custom-color button; a null list leaves only the two
			// buttons.
			return (wallpapers.size() + 2);
		}
		return 2;
	}

	public Object getItem(int position) {
		// Valid only for positions below getCount() - 2; getView never calls it for the button
		// cells.
		return this.wallpapers.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	private static final int SIZE_DP = 40;

	public View getView(final int position, View convertView, ViewGroup parent) {
		View view;
		if (null == convertView) {
			view = inflater.inflate(
					ResourceUtil.getLayoutId(context, "item_grid_wallpaper_read"),
					parent, false);
		} else {
			view = convertView;
		}

		final boolean beSelectDefaultColor = PreferenceStore
				.isReaderColorCustomSelected(context);

		final CheckableFrameLayout layoutWrapper = (CheckableFrameLayout) view
				.findViewById(ResourceUtil.getId(context, "layout_wallpaper_wrapper"));
		CircleImageView wallpaper = (CircleImageView) view.findViewById(ResourceUtil
				.getId(context, "image_wallpaper"));

		// 4 dp of padding marks the checked cell, and swatches are resized to 40 dp squares
		// converted to pixels for the current density.
		final int selPadding = PixelUtil.dpToPx(context, 4);

		final int sizeW = PixelUtil.dpToPx(context, SIZE_DP);
		final int sizeH = PixelUtil.dpToPx(context, SIZE_DP);
		// The last two cells are the "add wallpaper" and "custom color" buttons
		if (position < (getCount() - 2)) {
			WallpaperReader item = (WallpaperReader) getItem(position);

			wallpaper.setVisibility(View.VISIBLE);
			if (beSelectDefaultColor) {
				layoutWrapper.setChecked(false);
			} else {
				if (checkedPosition == position) {
					layoutWrapper.setChecked(true);
				} else {
					layoutWrapper.setChecked(false);
				}
			}

			// Reset to a white background with no image first, because a recycled cell may still
			// hold another swatch.
			wallpaper.setImageDrawable(null);
			wallpaper.setBackgroundColor(Color.WHITE);
			// from selects the source: 1 loads the resource resId, 2 paints colorText, 4 paints
			// colorBg and 3 loads the file at path; any other value leaves the blank white swatch.
			if (item.from == 1) {
				Picasso.with(context).load(item.resId).resize(sizeW, sizeH)
						.into(wallpaper);
			} else if (item.from == 2) {
				wallpaper.setBackgroundColor(item.colorText);
			} else if (item.from == 4) {
				wallpaper.setBackgroundColor(item.colorBg);
			} else if (item.from == 3) {
				String uri = Uri.fromFile(new File(item.path)).toString();
				Picasso.with(context).load(uri).resize(sizeW, sizeH).into(wallpaper);
			}
		} else if (position == (getCount() - 2)) {
			wallpaper.setVisibility(View.VISIBLE);
			layoutWrapper.setChecked(false);

			Picasso.with(context).load(
					ResourceUtil.getDrawableId(context, "icon_plus_book_in_reader_circle"))
					.resize(sizeW, sizeH).into(wallpaper);

		} else {
			wallpaper.setVisibility(View.VISIBLE);
			Picasso.with(context).load(
					ResourceUtil.getDrawableId(context,
							"icon_read_menu_color_custom_circle"))
					.resize(sizeW, sizeH).into(wallpaper);
			// The custom-color cell is checked exactly when the preference says custom color is in
			// use, the same case in which every swatch is unchecked.
			layoutWrapper.setChecked(beSelectDefaultColor);
		}

		// Padding follows the checked state set above, so a recycled cell loses the padding when
		// it becomes unchecked.
		if (layoutWrapper.isChecked()) {
			layoutWrapper.setPadding(selPadding, selPadding, selPadding, selPadding);
		} else {
			layoutWrapper.setPadding(0, 0, 0, 0);
		}
		return view;
	}

	public void setWallpapers(List<WallpaperReader> wallpapers) {
		this.wallpapers = wallpapers;
		notifyDataSetChanged();
	}

	public List<WallpaperReader> getWallpapers() {
		return this.wallpapers;
	}
}
