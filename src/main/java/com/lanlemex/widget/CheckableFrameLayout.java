/*
 * setChecked is the single place the state changes: it rebuilds the drawable state and tells the
 * one OnExtCheckedChangeListener, which an ExtRadioGroup sets. performClick only ever checks,
 * never unchecks.
 */
package com.lanlemex.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Checkable;
import android.widget.FrameLayout;

/**
 * A frame that is checked like a radio button: a tap checks it, and its drawables and the children
 * that copy the parent's state show state_checked. An ExtRadioGroup around it keeps one checked.
 */
public class CheckableFrameLayout extends FrameLayout implements Checkable, CheckableWidget {

	private static final int[] CHECKED_STATE_SET = { android.R.attr.state_checked };

	private boolean checked;
	private OnExtCheckedChangeListener listener;

	public CheckableFrameLayout(Context context) {
		this(context, null);
	}

	public CheckableFrameLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Clickable so taps reach performClick even without a click listener.
		setClickable(true);
	}

	@Override
	public boolean isChecked() {
		return checked;
	}

	@Override
	public void setChecked(boolean checked) {
		// Only a real change notifies, so the group unchecking an already unchecked frame sends
		// nothing.
		if (this.checked != checked) {
			this.checked = checked;
			refreshDrawableState();
			if (listener != null) {
				listener.onExtCheckedChanged(this, checked);
			}
		}
	}

	@Override
	public void toggle() {
		setChecked(!checked);
	}

	@Override
	public boolean performClick() {
		if (!checked) {
			setChecked(true);
		}
		return super.performClick();
	}

	@Override
	public void setOnExtCheckedChangeListener(OnExtCheckedChangeListener l) {
		this.listener = l;
	}

	@Override
	protected int[] onCreateDrawableState(int extraSpace) {
		// One extra slot is reserved for state_checked; mergeDrawableStates writes into that
		// space.
		int[] state = super.onCreateDrawableState(extraSpace + 1);
		if (checked) {
			mergeDrawableStates(state, CHECKED_STATE_SET);
		}
		return state;
	}
}
