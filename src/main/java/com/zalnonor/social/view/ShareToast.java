/*
 * Short toasts; like any Toast, they must be shown from the main thread.
 */
package com.zalnonor.social.view;

import android.content.Context;
import android.widget.Toast;

/**
 * Short notes after a share.
 */
public class ShareToast {

    public static void showMessage(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }

    public static void showSuccess(Context context) {
        showMessage(context, "分享成功");
    }
}
