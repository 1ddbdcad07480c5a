/*
 * builder() must run first: it creates the dialog and the sheetLayout that setTitle,
 * setCancelable, setCanceledOnTouchOutside and addSheetItem write into, and show() displays the
 * result. The view tree is a grey vertical root holding sheetLayout for the title and choices,
 * then a separate cancel row. showActionSheetDialog chains all of these for a list of items and
 * reports the item itself instead of its number.
 */
package com.lanlemex.view;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanlemex.util.APUtil;
import com.lanlemex.util.ResourceUtil;

import java.util.List;

/**
 * A sheet of choices that rises from the bottom of the screen, with a cancel row below them.
 * Tapping a choice closes the sheet and reports it.
 */
public class ActionSheetDialog {

	public enum SheetItemColor {
		Blue("#037BFF"), Black("#000000");

		private final String color;

		SheetItemColor(String color) {
			this.color = color;
		}
	}

	public interface OnSheetItemClickListener {
		void onClick(int which);
	}

	public interface OnItemClickListener {
		void onClick(Object item);
	}

	private Context context;
	private Dialog dialog;
	private LinearLayout sheetLayout;
	private int itemCount;

	public ActionSheetDialog(Context context) {
		this.context = context;
	}

	public ActionSheetDialog builder() {
		LinearLayout root = new LinearLayout(context);
		root.setOrientation(LinearLayout.VERTICAL);
		root.setBackgroundColor(Color.parseColor("#EEEEEE"));
		sheetLayout = new LinearLayout(context);
		sheetLayout.setOrientation(LinearLayout.VERTICAL);
		root.addView(sheetLayout);
		TextView cancel = createRow("取消", Color.parseColor(SheetItemColor.Blue.color));
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		// The 8 dp top margin lets the grey root show as a gap between the choices and the cancel
		// row.
		params.topMargin = APUtil.dp2px(context, 8);
		root.addView(cancel, params);
		cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Cancel only closes the sheet; no listener hears of it.
				dialog.dismiss();
			}
		});

		// The style is looked up by name; if the app has no ActionSheetDialogStyle the id is 0 and
		// Dialog falls back to its default theme.
		dialog = new Dialog(context, ResourceUtil.getStyleId(context, "ActionSheetDialogStyle"));
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(root);
		Window window = dialog.getWindow();
		// Bottom gravity with full width and wrapped height pins the sheet to the screen's lower
		// edge.
		window.setGravity(Gravity.LEFT | Gravity.BOTTOM);
		window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		return this;
	}

	public ActionSheetDialog setTitle(String title) {
		TextView titleView = createRow(title, Color.GRAY);
		// Index 0 keeps the title above every choice, even ones added before it.
		sheetLayout.addView(titleView, 0);
		return this;
	}

	public ActionSheetDialog setCancelable(boolean cancel) {
		dialog.setCancelable(cancel);
		return this;
	}

	public ActionSheetDialog setCanceledOnTouchOutside(boolean cancel) {
		dialog.setCanceledOnTouchOutside(cancel);
		return this;
	}

	/** Choices are numbered from 1 in the order they are added. */
	public ActionSheetDialog addSheetItem(String name, SheetItemColor color, final OnSheetItemClickListener listener) {
		// Pre-increment makes the first choice 1; which is captured per row, so each listener gets
		// its own number.
		final int which = ++itemCount;
		TextView row = createRow(name, Color.parseColor((color == null ? SheetItemColor.Blue : color).color));
		row.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The sheet closes before the listener runs, and a null listener just closes it.
				dialog.dismiss();
				if (listener != null) {
					listener.onClick(which);
				}
			}
		});
		sheetLayout.addView(row);
		return this;
	}

	/** A sheet with one choice per item, labelled with the item's text. */
	public void showActionSheetDialog(List<?> items, String title, final OnItemClickListener listener) {
		builder().setTitle(title).setCancelable(true).setCanceledOnTouchOutside(true);
		for (final Object item : items) {
			// Labels use String.valueOf, so a null item reads null; the number passed to onClick
			// is ignored in favour of the captured item.
			addSheetItem(String.valueOf(item), SheetItemColor.Black, new OnSheetItemClickListener() {
				@Override
				public void onClick(int which) {
					listener.onClick(item);
				}
			});
		}
		show();
	}

	public void show() {
		dialog.show();
	}

	private TextView createRow(String text, int color) {
		TextView row = new TextView(context);
		row.setText(text);
		row.setTextColor(color);
		row.setTextSize(18);
		row.setGravity(Gravity.CENTER);
		row.setBackgroundColor(Color.WHITE);
		int padding = APUtil.dp2px(context, 12);
		row.setPadding(padding, padding, padding, padding);
		return row;
	}
}
