/*
 * A non-cancelable dialog that shows a message in the layout's indicator text view; from() is a
 * factory, and setMessage returns this for chaining.
 */
package com.lanlemex.widget;

import android.content.Context;
import android.widget.TextView;

import com.lanlemex.util.ResourceUtil;

public class APProgressDialog extends APDialog {

    private TextView msgTextView;

    public static APProgressDialog from(Context context) {
        return new APProgressDialog(context);
    }

    public APProgressDialog(Context context) {
        super(context, ResourceUtil.getLayoutId(context, "ap_dialog_progress"));
        msgTextView = (TextView) findViewById(ResourceUtil.getId(context, "indicator"));
        // Callers such as APActivity may change these flags after construction.
        setCancelable(false);
        setCanceledOnTouchOutside(false);
    }

    public APProgressDialog setMessage(String message) {
        msgTextView.setText(message);
        return this;
    }
}
