/*
 * Loads a Tencent native ad and renders it in the same way as the Baidu provider: it tags the
 * layout with type 1 and the ad object, reports exposure, then loads the image through Picasso.
 * The NativeAD instance is created lazily on the first showAd and then reused, so its listener
 * keeps the layout, image view and callback from that first call. Later calls on the same provider
 * reload an ad into those first views, not the ones passed in.
 */
package com.drabelix.reader.internal.ad;

import android.content.Context;
import android.text.TextUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.lanlemex.util.LogUtil;
import com.lanlemex.util.ResourceUtil;
import com.qq.e.ads.nativ.NativeAD;
import com.qq.e.ads.nativ.NativeADDataRef;
import com.qq.e.comm.util.AdError;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.util.List;

public class TencentAdProvider extends AdProvider {

    NativeAD nativeAd;

    public TencentAdProvider(Context context) {
        super(context);

    }

    @Override
    public void showAd(final FrameLayout frameLayoutNativeAdLayout, final ImageView ivNative, final Callback callback) {
        LogUtil.e("showad","章节末显示腾讯信息流");

        if(nativeAd==null){
            nativeAd = new NativeAD(context, "YOUR_TENCENT_APP_ID", "YOUR_TENCENT_POS_ID", new NativeAD
                    .NativeAdListener() {
                @Override
                public void onADLoaded(List<NativeADDataRef> list) {
                    // Only the first ad of the list is rendered; a null or empty list is ignored.
                    if (list != null && list.size() > 0) {
                        //广告请求成功
                        renderAd(list.get(0),frameLayoutNativeAdLayout,ivNative,callback);
                    }
                }

                @Override
                public void onNoAD(AdError adError) {
                    LogUtil.e("showad","TencentNative onNoAD:"+adError.getErrorMsg());
                }

                @Override
                public void onADStatusChanged(NativeADDataRef nativeADDataRef) {
                    LogUtil.e("showad","TencentNative onADStatusChanged:");

                }

                @Override
                public void onADError(NativeADDataRef nativeADDataRef, AdError adError) {
                    LogUtil.e("showad","TencentNative onADError:"+adError.getErrorMsg());

                }
            });
        }

        // Requests a single ad; the result arrives later in the listener above.
        nativeAd.loadAD(1);

    }


    private void renderAd(NativeADDataRef adItem,FrameLayout frameLayoutNativeAdLayout,ImageView ivNative,Callback callback) {
        frameLayoutNativeAdLayout.setTag(ResourceUtil.getId(context,"native_ad_type"), 1);
        frameLayoutNativeAdLayout.setTag(ResourceUtil.getId(context,"native_ad_data"),adItem);
        adItem.onExposured(frameLayoutNativeAdLayout);//上报广告曝光
        if(!TextUtils.isEmpty(adItem.getImgUrl())){
            // A null callback skips the image load entirely, unlike the Baidu provider, which
            // passes the callback straight to Picasso.
            if(callback == null){
                LogUtil.e("showad","章节末回调为空");
            }else{
                Picasso.with(context).load(adItem.getImgUrl()).into(ivNative,callback);
            }


        }else{
            LogUtil.e("showad","章节末信息流为空");
        }
    }
}
