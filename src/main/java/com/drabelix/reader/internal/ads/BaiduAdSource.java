/*
 * Puts a Baidu banner AdView into the fallback layout and hides the image ad view. A view is built
 * on the first call or after a reported failure; otherwise the existing view is re-attached. The
 * listener sets adFailed and adPending, which shouldFallback reads so the caller can try another
 * source.
 */
package com.drabelix.reader.internal.ads;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.lanlemex.util.LogUtil;
import com.baidu.mobads.AdView;
import com.baidu.mobads.AdViewListener;

import org.json.JSONObject;

public class BaiduAdSource extends AdHolder {

    /**
     * Shared across calls; it is replaced only when null or after onAdFailed.
     */
    AdView adView = null;
    boolean adFailed = false;
    /**
     * Starts true and is cleared on the first onAdShow; nothing sets it back.
     */
    boolean adPending = true;

    public BaiduAdSource(Context context) {
        super(context);
    }

    @Override
    public void showAd(final RelativeLayout adContainer, final RelativeLayout fallbackLayout, final ImageView imgAdView) {

        LogUtil.e("showad", "设置百度广告");

        if (adView == null || adFailed) {

            LogUtil.e("showad", "初始化百度广告");

            adView = new AdView(context, "YOUR_BAIDU_AD_PLACE_ID");
            adView.setListener(new AdViewListener() {

                @Override
                public void onAdSwitch() {
                }

                @Override
                public void onAdShow(JSONObject info) {
                    adFailed = false;
                    adPending = false;
                }

                @Override
                public void onAdReady(AdView adView) {
                }

                @Override
                public void onAdFailed(String reason) {
                    adFailed = true;
                }

                @Override
                public void onAdClick(JSONObject info) {
                }

                @Override
                public void onAdClose(JSONObject info) {
                }
            });

            // Clearing first detaches the current view if it is still a child here, because adding
            // a view that already has a parent throws.
            fallbackLayout.removeAllViews();
            fallbackLayout.addView(adView);
            if (fallbackLayout.getVisibility() != View.VISIBLE) {
                fallbackLayout.setVisibility(View.VISIBLE);
            }
            if (imgAdView.getVisibility() == View.VISIBLE) {
                imgAdView.setVisibility(View.GONE);
            }

        } else {
            fallbackLayout.removeAllViews();
            fallbackLayout.addView(adView);
            if (fallbackLayout.getVisibility() != View.VISIBLE) {
                fallbackLayout.setVisibility(View.VISIBLE);
            }
            if (imgAdView.getVisibility() == View.VISIBLE) {
                imgAdView.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public boolean shouldFallback() {
        // True only while no ad has been shown and the latest attempt failed; after one success it
        // stays false for good.
        return adPending && adFailed;
    }

    public void destroy() {
        if (adView != null) {
            adView.destroy();
        }
    }
}
