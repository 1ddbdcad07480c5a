/*
 * builder() must run first: it creates the 300 dp wide content column and the dialog, and every
 * setter writes into them. The column holds the title, any text fields, and last a horizontal row
 * where each added button takes an equal share. Buttons appear left to right in the order they are
 * added; setPositiveButton and setNegativeButton build them the same way.
 */
package com.lanlemex.widget;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanlemex.util.APUtil;

/**
 * A small alert with a title, an optional text field and up to two buttons; a button runs its
 * listener and closes the alert.
 */
public class MyAlertDialog {

	private Activity activity;
	private Dialog dialog;
	private LinearLayout contentLayout;
	private LinearLayout buttonLayout;
	private TextView titleView;

	public MyAlertDialog(Activity activity) {
		this.activity = activity;
	}

	public MyAlertDialog builder() {
		int padding = APUtil.dp2px(activity, 16);
		contentLayout = new LinearLayout(activity);
		contentLayout.setOrientation(LinearLayout.VERTICAL);
		contentLayout.setBackgroundColor(Color.WHITE);
		contentLayout.setPadding(padding, padding, padding, padding);
		titleView = new TextView(activity);
		titleView.setTextSize(18);
		titleView.setTextColor(Color.BLACK);
		contentLayout.addView(titleView);
		buttonLayout = new LinearLayout(activity);
		contentLayout.addView(buttonLayout);

		dialog = new Dialog(activity);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(contentLayout, new ViewGroup.LayoutParams(
				APUtil.dp2px(activity, 300), ViewGroup.LayoutParams.WRAP_CONTENT));
		return this;
	}

	public MyAlertDialog setTitle(String title) {
		titleView.setText(title);
		return this;
	}

	/**
	 * Returns nothing, so it cannot sit inside a builder chain.
	 */
	public void setCanceledOnTouchOutside(boolean cancel) {
		dialog.setCanceledOnTouchOutside(cancel);
	}

	/** Adds a text field under the title and returns it. */
	public EditText setEditer() {
		EditText editText = new EditText(activity);
		// Inserting at the button row's index puts each new field below the title and earlier
		// fields, above the buttons.
		contentLayout.addView(editText, contentLayout.indexOfChild(buttonLayout));
		return editText;
	}

	public MyAlertDialog setPositiveButton(String text, View.OnClickListener listener) {
		addButton(text, listener);
		return this;
	}

	public MyAlertDialog setNegativeButton(String text, View.OnClickListener listener) {
		addButton(text, listener);
		return this;
	}

	private void addButton(String text, final View.OnClickListener listener) {
		Button button = new Button(activity);
		button.setText(text);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The caller's listener runs before the dialog closes; a null listener only closes
				// it.
				if (listener != null) {
					listener.onClick(v);
				}
				dialog.dismiss();
			}
		});
		// Width 0 with weight 1 splits the row equally: two buttons get half each.
		buttonLayout.addView(button, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
	}

	public void show() {
		dialog.show();
	}
}
