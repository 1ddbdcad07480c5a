/*
 * Base for native ad sources: each subclass loads an ad and renders it into the given layout and
 * image view, reporting image loading through a Picasso callback.
 */
package com.drabelix.reader.internal.ad;

import android.content.Context;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.squareup.picasso.Callback;

public abstract class AdProvider {
    public Context context;
    public  AdProvider(Context context){
        this.context = context;
    }
    public abstract void showAd(FrameLayout frameLayoutNativeAdLayout, ImageView ivNative, Callback callback);

}
