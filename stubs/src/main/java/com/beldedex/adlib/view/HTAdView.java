/* Stand-in for the HT banner ad view: an empty view that loads no ad and tells its listener so
   through onAdLoadFail. */
package com.beldedex.adlib.view;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.beldedex.adlib.callback.OnHTAdListener;

public class HTAdView extends View {

    private OnHTAdListener listener;

    public HTAdView(Context context) {
        super(context);
    }

    public HTAdView setOnHTAdListener(OnHTAdListener listener) {
        this.listener = listener;
        return this;
    }

    public HTAdView setOpenAdRefresh(boolean refresh) {
        return this;
    }

    public HTAdView setRefreshTime(int seconds) {
        return this;
    }

    public HTAdView setAdParams(int width, int height) {
        return this;
    }

    public HTAdView setAdId(String adId) {
        return this;
    }

    /** The load answers later on the main thread, as a network load would: no ad. */
    public void show() {
        // Each show call posts one failure with code -1. The refresh, size and id settings are not
        // kept, so no later load follows.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onAdLoadFail(-1);
                }
            }
        });
    }

    public void onResume() {
    }

    public void onStop() {
    }

    public void onDestory() {
    }
}
