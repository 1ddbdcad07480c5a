/*
 * A base dialog that sets its content layout at construction and stores gravity, size and dim
 * values. onCreate copies those values into the window attributes, so the setters only take effect
 * if called before the dialog is first created. The Builder offers the same options and returns
 * null when no layout was given.
 */
package com.lanlemex.widget;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.lanlemex.util.ResourceUtil;

public class APDialog extends Dialog {

    protected int width;
    protected int height;
    protected int gravity;
    protected float dimAmount;

    public APDialog(Context context, int layoutResId) {
        // The theme is the style resource named "dialog".
        super(context, ResourceUtil.getStyleId(context, "dialog"));
        setContentView(layoutResId);
        // Clears translucent navigation for the dialog window.
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
        gravity = Gravity.CENTER;
        width = ViewGroup.LayoutParams.WRAP_CONTENT;
        height = ViewGroup.LayoutParams.WRAP_CONTENT;
        // -1 means "leave the window's own dim amount"; onCreate only overrides it for other
        // values.
        dimAmount = -1;
    }

    public APDialog(Context context, int layoutResId, int theme) {
        super(context, theme);
        setContentView(layoutResId);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
        gravity = Gravity.CENTER;
        // Unlike the default constructor, a themed dialog defaults to full parent width.
        width = ViewGroup.LayoutParams.FILL_PARENT;
        height = ViewGroup.LayoutParams.WRAP_CONTENT;
        dimAmount = -1;
    }

    public void setGravity(int gravity) {
        this.gravity = gravity;
    }

    public void setLayoutParams(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public void setDimAmount(float dimAmount) {
        this.dimAmount = dimAmount;
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WindowManager.LayoutParams params = getWindow().getAttributes();
        params.gravity = gravity;
        params.width = width;
        params.height = height;
        // Example: after setDimAmount(0.3f) the window dims to 0.3; left at -1, the window default
        // is kept.
        if (-1 != dimAmount) {
            params.dimAmount = dimAmount;
        }
        getWindow().setAttributes(params);
    }

    public static class Builder {

        public static Builder from(Context context) {
            return new Builder(context);
        }


        private Context bContext;
        private int bGravity;
        private int bWidth;
        private int bHeight;
        private float bDimAmount;
        private int bLayoutResourceId;

        private Builder(Context context) {
            bContext = context;
            bGravity = Gravity.CENTER;
            bWidth = ViewGroup.LayoutParams.WRAP_CONTENT;
            bHeight = ViewGroup.LayoutParams.WRAP_CONTENT;
            bDimAmount = -1;
            // -1 marks "no layout set yet", which create checks.
            bLayoutResourceId = -1;
        }

        public Builder setGravity(int gravity) {
            bGravity = gravity;
            return this;
        }

        public Builder setLayoutParams(int width, int height) {
            bWidth = width;
            bHeight = height;
            return this;
        }

        public Builder setDimAmount(float dimAmount) {
            bDimAmount = dimAmount;
            return this;
        }

        public Builder setContentView(int layoutResourceId) {
            bLayoutResourceId = layoutResourceId;
            return this;
        }

        public APDialog create() {
            APDialog dialog = null;
            // Without setContentView on the builder, create returns null rather than a dialog.
            if (-1 !=  bLayoutResourceId) {
                dialog = new APDialog(bContext, bLayoutResourceId);
                dialog.setGravity(bGravity);
                dialog.setLayoutParams(bWidth, bHeight);
                dialog.setDimAmount(bDimAmount);
            }
            return dialog;
        }
    }
}
