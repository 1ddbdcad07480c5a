/*
 * Shows an HTXD banner (HTAdView) in the fallback layout and hides the image ad view. The view is
 * rebuilt on first use or after a load failure and re-attached otherwise. The shared adListener
 * updates adFailed and adPending, which shouldFallback combines. pause, resume and destroy forward
 * to the view's onStop, onResume and onDestory, and do nothing before the first showAd.
 */
package com.drabelix.reader.internal.ads;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.lanlemex.util.APUtil;
import com.lanlemex.util.LogUtil;
import com.beldedex.adlib.callback.OnHTAdListener;
import com.beldedex.adlib.view.HTAdView;

public class HtxdAdSource extends AdHolder {

    HTAdView htxdView;
    boolean adFailed = false;
    boolean adPending = true;

    public HtxdAdSource(Context context) {
        super(context);
    }

    @Override
    public void showAd(final RelativeLayout adContainer, final RelativeLayout fallbackLayout, final ImageView imgAdView) {

        LogUtil.e("showad", "显示HTXD广告");

        if (htxdView == null || adFailed) {

            LogUtil.e("showad", "初始化HTXD广告");

            htxdView = new HTAdView(context);
            // Enables auto refresh with refresh time 6 and sizes the ad to full width and
            // APUtil.dp2px(context, 53) high, then starts showing.
            htxdView.setOnHTAdListener(adListener).setOpenAdRefresh(true)
                    .setRefreshTime(6).setAdParams(ViewGroup.LayoutParams.MATCH_PARENT, APUtil.dp2px(context, 53))
                    .setAdId("YOUR_HTXD_AD_ID").show();
            // removeAllViews stops the re-attach from throwing when the same view is still a child
            // of this layout.
            fallbackLayout.removeAllViews();
            fallbackLayout.addView(htxdView);
            if (fallbackLayout.getVisibility() != View.VISIBLE) {
                fallbackLayout.setVisibility(View.VISIBLE);
            }
            if (imgAdView.getVisibility() == View.VISIBLE) {
                imgAdView.setVisibility(View.GONE);
            }

        } else {
            fallbackLayout.removeAllViews();
            fallbackLayout.addView(htxdView);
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
        // Same rule as the other sources: fall back only before any successful load and after a
        // failure.
        return adPending && adFailed;
    }

    public void pause() {
        if (htxdView != null) {
            htxdView.onStop();
        }
    }

    public void resume() {
        if (htxdView != null) {
            htxdView.onResume();
        }
    }

    public void destroy() {
        if (htxdView != null) {
            htxdView.onDestory();
        }
    }

    //广告接口回调
    private OnHTAdListener adListener = new OnHTAdListener() {
        @Override
        public void onAdLoadSuccess() {
            // A success clears both flags; adPending never returns to true, so later failures no
            // longer trigger fallback.
            adFailed = false;
            adPending = false;
            LogUtil.e("showad", "加载广告成功");
        }

        @Override
        public void onAdLoadFail(int errorCode) {
            //广告加载失败回调方法。
            adFailed = true;
            LogUtil.e("showad", "加载广告失败");
        }

        @Override
        public void onAdClicked() {
            //点击广告回调方法。
            LogUtil.e("showad", "点击广告");
        }
    };

}
