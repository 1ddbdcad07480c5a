/*
 * Requests a Baidu native feed ad and, once it loads, tags the host layout with the ad type and
 * response, records an impression, and loads the ad image into the image view via Picasso. Loading
 * is asynchronous: showAd only starts the request, and rendering happens in the network listener's
 * success callback. Failures are only logged, so the Picasso callback is never invoked when the
 * request fails.
 */
package com.drabelix.reader.internal.ad;

import android.content.Context;
import android.text.TextUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.lanlemex.util.LogUtil;
import com.lanlemex.util.ResourceUtil;
import com.baidu.mobad.feeds.BaiduNative;
import com.baidu.mobad.feeds.NativeErrorCode;
import com.baidu.mobad.feeds.NativeResponse;
import com.baidu.mobad.feeds.RequestParameters;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.util.List;

public class BaiduAdProvider extends AdProvider {

    @Override
    public void showAd(final FrameLayout frameLayoutNativeAdLayout, final ImageView ivNative, final Callback callback) {
        LogUtil.e("showad","章节末显示百度信息流");

        BaiduNative baiduAdNative = new BaiduNative(context,
                "YOUR_BAIDU_AD_PLACE_ID",
                new BaiduNative.BaiduNativeNetworkListener() {
                    @Override
                    public void onNativeFail(NativeErrorCode errorCode) {
                        LogUtil.e("showad","onNativeFail reason:" + errorCode.name());
                    }

                    @Override
                    public void onNativeLoad(List<NativeResponse> responses) {
                        LogUtil.e("showad","NativeResponse size:" + responses.size());
                        // 广告请求成功，返回广告信息组
                        if (responses != null && responses.size() > 0) {
                            // Only the first response is used; any further ads in the list are
                            // ignored.
                            final NativeResponse nativeResponse = responses.get(0);

                            // An ad that reports itself unavailable is dropped without notice,
                            // leaving the layout untouched and the callback uncalled.
                            if(nativeResponse.isAdAvailable(context)){
                                renderAd(nativeResponse,frameLayoutNativeAdLayout,ivNative,callback);
                            }
                        }
                    }
                });
        RequestParameters requestParameters = new RequestParameters.Builder().downloadAppConfirmPolicy(
                2).build();
        baiduAdNative.makeRequest(requestParameters);
    }

    public BaiduAdProvider(Context context) {
        super(context);
    }


    public void renderAd(NativeResponse nativeResponse, final FrameLayout frameLayoutNativeAdLayout, final ImageView ivNative, final Callback callback) {
        // Type tag 2 marks a Baidu ad (the Tencent provider writes 1), and the data tag holds the
        // response object, so code reading these tags from the layout can tell which SDK object it
        // carries.
        frameLayoutNativeAdLayout.setTag(ResourceUtil.getId(context,"native_ad_type"), 2);
        frameLayoutNativeAdLayout.setTag(ResourceUtil.getId(context,"native_ad_data"),nativeResponse);
        nativeResponse.recordImpression(frameLayoutNativeAdLayout);
        // With no image URL nothing is loaded and the callback is not called, although the
        // impression has already been recorded above.
        if(!TextUtils.isEmpty(nativeResponse.getImageUrl())){
            Picasso.with(context).load(nativeResponse.getImageUrl()).into(ivNative,callback);

        }else{
            LogUtil.e("showad","nativeResponse ImageUrl-----"+nativeResponse.getImageUrl());
        }
    }

}
