/*
 * Forwards a view click to onDialogClick with the dialog field, which is null unless assigned
 * beforehand.
 */
package com.lanlemex.widget;

import android.app.Dialog;
import android.view.View;

public class OnDialogClickListener implements View.OnClickListener {

	public Dialog dialog;

	@Override
	public void onClick(View view) {
		onDialogClick(dialog);
	}

	public void onDialogClick(Dialog dialog) {
	}

}
