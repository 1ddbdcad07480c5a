/*
 * Keeps its own checked flag and mirrors it into the view's selected state, so a selector drawable
 * can show on and off. Clicks and direct setChecked calls go through the same change check.
 */
package com.drabelix.reader.internal.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

/**
 * An on/off switch drawn as an image: a click flips it, it shows as selected while on, and the
 * listener hears each change.
 */
public class ToggleImageView extends ImageView {

    public interface OnToggleChangeListener {
        void onToggleChanged(View view, boolean isOn);
    }

    private boolean checked;
    private OnToggleChangeListener listener;

    public ToggleImageView(Context context) {
        super(context);
    }

    public ToggleImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        // Setting the current value again does nothing and fires no callback.
        if (this.checked != checked) {
            this.checked = checked;
            setSelected(checked);
            if (listener != null) {
                listener.onToggleChanged(this, checked);
            }
        }
    }

    public void setOnCheckedChangeListener(OnToggleChangeListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean performClick() {
        // The state flips before super.performClick, so an OnClickListener already sees the new
        // state.
        setChecked(!checked);
        return super.performClick();
    }
}
