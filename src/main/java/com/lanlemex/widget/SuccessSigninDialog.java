/*
 * Shows a cancelable message dialog whose close image dismisses it; the message text is set once,
 * in the constructor.
 */
package com.lanlemex.widget;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanlemex.util.ResourceUtil;

public class SuccessSigninDialog extends APDialog {

    private ImageView closeView;

    private TextView msgView;

    public SuccessSigninDialog(Context context, String msg) {
        super(context, ResourceUtil.getLayoutId(context, "signin_dialog_layout"));
        this.setCancelable(true);
        this.setCanceledOnTouchOutside(true);
        closeView = (ImageView) findViewById(ResourceUtil.getId(context, "close_btn"));
        msgView = (TextView) findViewById(ResourceUtil.getId(context, "text_msg"));
        msgView.setText(msg);
        // The anonymous listener holds the outer dialog and dismisses it on a tap.
        closeView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                SuccessSigninDialog.this.dismiss();
            }
        });
    }

}
