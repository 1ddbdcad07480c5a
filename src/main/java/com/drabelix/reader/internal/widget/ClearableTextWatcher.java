/*
 * The constructor sets the button's starting visibility and its click handler. The caller must
 * still register this watcher on the EditText with addTextChangedListener; otherwise typing never
 * updates the button.
 */
package com.drabelix.reader.internal.widget;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;

/**
 * Shows the clear button only while the field holds text; tapping the button empties the field.
 */
public class ClearableTextWatcher implements TextWatcher {

	private EditText editText;
	private View clearView;

	public ClearableTextWatcher(EditText editText, View clearView) {
		this.editText = editText;
		this.clearView = clearView;
		// INVISIBLE rather than GONE keeps the button's space, so the layout does not shift when
		// text appears.
		clearView.setVisibility(editText.length() > 0 ? View.VISIBLE : View.INVISIBLE);
		clearView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Once the watcher is registered, this clearing runs afterTextChanged, which hides
				// the button again.
				ClearableTextWatcher.this.editText.setText("");
			}
		});
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}

	@Override
	public void afterTextChanged(Editable s) {
		clearView.setVisibility(s.length() > 0 ? View.VISIBLE : View.INVISIBLE);
	}
}
