/*
 * After inflation watch() walks the child tree and makes this group the listener of each
 * CheckableWidget. When one reports checked, uncheckOthers walks the tree again and unchecks every
 * other CheckableWidget, then the group listener gets the checked view's id.
 */
package com.lanlemex.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Checkable;
import android.widget.LinearLayout;

/**
 * A radio group for any checkable views inside it (at any depth), such as CheckableFrameLayout:
 * checking one unchecks the others and tells the listener which one is checked now.
 */
public class ExtRadioGroup extends LinearLayout implements OnExtCheckedChangeListener {

	public interface OnCheckedChangeListener {
		void onCheckedChanged(ExtRadioGroup group, int checkedId);
	}

	private OnCheckedChangeListener listener;

	public ExtRadioGroup(Context context) {
		super(context);
	}

	public ExtRadioGroup(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setOnCheckedChangeListener(OnCheckedChangeListener listener) {
		this.listener = listener;
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		// Runs once, so views added after inflation are not watched.
		watch(this);
	}

	private void watch(ViewGroup group) {
		for (int i = 0; i < group.getChildCount(); i++) {
			View child = group.getChildAt(i);
			// A CheckableWidget is not searched further, so checkables nested inside one are
			// neither watched nor unchecked.
			if (child instanceof CheckableWidget) {
				((CheckableWidget) child).setOnExtCheckedChangeListener(this);
			} else if (child instanceof ViewGroup) {
				watch((ViewGroup) child);
			}
		}
	}

	@Override
	public void onExtCheckedChanged(View v, boolean checked) {
		// Unchecks that this group causes arrive with false and are ignored, which stops the loop.
		if (checked) {
			uncheckOthers(this, v);
			if (listener != null) {
				// A view with no id set reports View.NO_ID.
				listener.onCheckedChanged(this, v.getId());
			}
		}
	}

	private void uncheckOthers(ViewGroup group, View checkedView) {
		for (int i = 0; i < group.getChildCount(); i++) {
			View child = group.getChildAt(i);
			if (child instanceof CheckableWidget) {
				if (child != checkedView) {
					((Checkable) child).setChecked(false);
				}
			} else if (child instanceof ViewGroup) {
				uncheckOthers((ViewGroup) child, checkedView);
			}
		}
	}
}
