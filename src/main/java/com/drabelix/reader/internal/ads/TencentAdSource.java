/*
 * Loads one Tencent native ad per showAd call and binds it into the image ad view, hiding the
 * fallback layout. The NativeAD is built once. Its listener records success or failure in
 * adPending and loadFailed and, on success, calls bindAd with the views saved by the latest
 * showAd. When the source has never loaded and has failed, showAd hides the whole ad container.
 */
package com.drabelix.reader.internal.ads;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.lanlemex.util.LogUtil;
import com.lanlemex.util.ResourceUtil;
import com.qq.e.ads.cfg.DownAPPConfirmPolicy;
import com.qq.e.ads.nativ.NativeAD;
import com.qq.e.ads.nativ.NativeADDataRef;
import com.qq.e.comm.util.AdError;
import com.squareup.picasso.Picasso;

import java.util.List;

public class TencentAdSource extends AdHolder {

    NativeAD nativeAd;
    boolean adPending = true;
    boolean loadFailed = false;
    private RelativeLayout adContainer;
    private RelativeLayout fallbackLayout;
    private ImageView imageView;

    public TencentAdSource(Context context) {
        super(context);
    }

    @Override
    public void showAd(final RelativeLayout adContainer, final RelativeLayout fallbackLayout,
                       final ImageView imageView) {
        LogUtil.e("showad", "显示腾讯广告");

        this.adContainer = adContainer;
        this.fallbackLayout = fallbackLayout;
        this.imageView = imageView;

        // Built once. The listener reads adContainer and imageView from the fields, so results
        // bind into the views of the latest call.
        if (nativeAd == null) {
            nativeAd = new NativeAD(context, "YOUR_TENCENT_APP_ID", "YOUR_TENCENT_POSITION_ID", new NativeAD.NativeAdListener() {
                @Override
                public void onNoAD(AdError error) {
                    loadFailed = true;
                    LogUtil.e("showad", "TencentNative onNoAD:" + error.getErrorMsg());
                }

                @Override
                public void onADLoaded(List<NativeADDataRef> ads) {
                    // A null or empty list leaves both flags unchanged and binds nothing.
                    if (ads != null && ads.size() > 0) {
                        adPending = false;
                        loadFailed = false;
                        bindAd(ads.get(0), TencentAdSource.this.adContainer, TencentAdSource.this.imageView);
                    }
                }

                @Override
                public void onADStatusChanged(NativeADDataRef ad) {
                    LogUtil.e("showad", "TencentNative onADStatusChanged:");
                }

                @Override
                public void onADError(NativeADDataRef ad, AdError error) {
                    loadFailed = true;
                    LogUtil.e("showad", "TencentNative onADError:" + error.getErrorMsg());
                }

            });
        }
        // The policy is reapplied and one ad is requested on every call, even when the NativeAD is
        // reused.
        nativeAd.setDownAPPConfirmPolicy(DownAPPConfirmPolicy.Default);
        nativeAd.loadAD(1);

        // Reads the flags as they stand when this line runs, so they reflect earlier attempts
        // unless a callback already came in during loadAD.
        if (adPending && loadFailed) {
            adContainer.setVisibility(View.GONE);
        }
    }

    @Override
    public boolean shouldFallback() {
        return adPending && loadFailed;
    }

    public void bindAd(final NativeADDataRef adItem, final RelativeLayout adContainer, final ImageView imageView) {

        // Exposure is reported against the container passed in, which is the adContainer field
        // when bindAd is called from the listener.
        adItem.onExposured(adContainer);

        // Type 1 marks a Tencent item; LuomiAdSource uses 2 for its own.
        imageView.setTag(ResourceUtil.getId(context, "ad_type"), 1);
        imageView.setTag(ResourceUtil.getId(context, "ad_data"), adItem);

        Picasso.with(context)
                .load(adItem.getImgUrl())
                .skipMemoryCache()
                .priority(Picasso.Priority.HIGH).noFade()
                .noPlaceholder().into(imageView);

        LogUtil.e("showad", "设置腾讯广告数据");

        // The layout hidden here is the field saved by showAd, while the image view is the
        // parameter.
        if (fallbackLayout.getVisibility() != View.GONE) {
            fallbackLayout.setVisibility(View.GONE);
        }
        if (imageView.getVisibility() != View.VISIBLE) {
            imageView.setVisibility(View.VISIBLE);
        }
    }
}
