/*
 * Base for ad sources: keeps the Context and requires showAd, which places an ad into the given
 * views, and shouldFallback.
 */
package com.drabelix.reader.internal.ads;

import android.content.Context;
import android.widget.ImageView;
import android.widget.RelativeLayout;

public abstract class AdHolder {

    public Context context;
    
    public AdHolder(Context context) {
        this.context = context;
    }

    public abstract void showAd(final RelativeLayout adContainer, final RelativeLayout fallbackLayout, final ImageView imgAdView);
    
    public abstract boolean shouldFallback();
}
