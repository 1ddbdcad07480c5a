/*
 * Sizes the popup to its content view and passes the caller's focusable flag straight to
 * PopupWindow; the caller still has to show it.
 */
package com.lanlemex.util;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

/**
 * Builds popup windows around a content view; a touch outside the popup closes it.
 */
public class WindowUtil {

    public static PopupWindow generatePopupWindow(Context context, View contentView, boolean focusable) {
        PopupWindow window = new PopupWindow(contentView, ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, focusable);
        // A background is what lets the popup see touches outside it.
        window.setBackgroundDrawable(new ColorDrawable(0));
        // With the transparent background set above, a touch outside now dismisses the popup.
        window.setOutsideTouchable(true);
        return window;
    }
}
