/*
 * Builder-style wrapper around a Dialog showing a title, an editable message and two buttons.
 * Construction only reads the default display; build must be called before any other method,
 * because it inflates the layout and assigns every view and the dialog. The button setters return
 * this so calls can chain, and each wrapped button dismisses the dialog after the caller's
 * listener runs.
 */
package com.drabelix.reader.internal.widget;

import android.app.Dialog;
import android.content.Context;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lanlemex.util.ResourceUtil;

public class CustomAlertDialog {
    private Context context;
    private Dialog dialog;
    private TextView titleView;
    private EditText messageEdit;
    private TextView leftButton;
    private TextView rightButton;
    private Display display;
    private RelativeLayout contentLayout;

    public CustomAlertDialog(Context context) {
        this.context = context;
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        display = windowManager.getDefaultDisplay();
    }

    public CustomAlertDialog build() {
        View view = LayoutInflater.from(context).inflate(ResourceUtil.getLayoutId(context, "view_alertdialog"), null);

        contentLayout = (RelativeLayout) view.findViewById(ResourceUtil.getId(context, "layout"));
        titleView = (TextView) view.findViewById(ResourceUtil.getId(context, "title"));
        messageEdit = (EditText) view.findViewById(ResourceUtil.getId(context, "et_msg"));
        leftButton = (TextView) view.findViewById(ResourceUtil.getId(context, "btn_left"));
        rightButton = (TextView) view.findViewById(ResourceUtil.getId(context, "btn_right"));

        dialog = new Dialog(context, ResourceUtil.getStyleId(context, "AlertDialogStyle"));
        dialog.setContentView(view);

        // Width is 85 percent of the display width truncated to int, e.g. 1080 px gives 918 px;
        // height follows the content.
        contentLayout.setLayoutParams(new FrameLayout.LayoutParams((int) (display.getWidth() * 0.85), ViewGroup.LayoutParams.WRAP_CONTENT));
        return this;
    }

    /**
     * Returns null until build has run; afterwards it is the edit field shown in the dialog, for
     * reading entered text.
     */
    public EditText getMessageEdit() {
        return messageEdit;
    }

    public CustomAlertDialog setRightButtonListener(final android.view.View.OnClickListener listener) {
        // A null listener still installs a handler that only dismisses; calling the setter again
        // replaces the earlier handler.
        rightButton.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onClick(v);
                }
                dialog.dismiss();
            }
        });

        return this;
    }

    public CustomAlertDialog setLeftButtonListener(final android.view.View.OnClickListener listener) {
        leftButton.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onClick(v);
                }
                dialog.dismiss();
            }
        });

        return this;
    }

    public void show() {
        dialog.show();
    }

}
