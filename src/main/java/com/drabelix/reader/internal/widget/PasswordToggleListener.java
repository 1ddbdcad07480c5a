/*
 * Switches an EditText between masked and plain text from a checkable button: checked shows the
 * text, unchecked masks it.
 */
package com.drabelix.reader.internal.widget;

import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.widget.CompoundButton;
import android.widget.EditText;

public class PasswordToggleListener implements CompoundButton.OnCheckedChangeListener {

	public EditText editText;

	public PasswordToggleListener(EditText editText) {
		this.editText = editText;
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		if (!isChecked) {
			// 显示成密文
			editText.setTransformationMethod(PasswordTransformationMethod
					.getInstance());
			// Puts the cursor back at the end of the text after the switch; the other branch does
			// the same.
			editText.setSelection(editText.getText().toString().length());
		} else {
			// 显示成明文
			editText.setTransformationMethod(HideReturnsTransformationMethod
					.getInstance());
			editText.setSelection(editText.getText().toString().length());
		}
	}
}
