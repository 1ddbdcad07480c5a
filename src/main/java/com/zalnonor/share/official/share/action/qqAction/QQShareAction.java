/*
 * Shares a titled link to QQ or Qzone through the Tencent SDK. share() registers a result listener
 * with ZalnoNorShareCallbackUtils, where ZalnoNorShareAction sends onActivityResult, then builds a
 * Bundle and calls the platform's share method. The listener reports the outcome to
 * ZalnoNorShareUtils and unregisters itself.
 */
package com.zalnonor.share.official.share.action.qqAction;

import android.app.Activity;
import android.os.Bundle;

import com.zalnonor.common.share.ZalnoNorPlatformConfig;
import com.zalnonor.common.share.ZalnoNorShareContent;
import com.zalnonor.common.share.ZalnoNorShareUtils;
import com.zalnonor.common.share.SharePlatform;
import com.zalnonor.common.share.platform.QQZone;
import com.zalnonor.common.utils.LogUtil;
import com.zalnonor.share.official.share.callbackUtil.ZalnoNorShareCallbackUtils;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import java.util.ArrayList;

public class QQShareAction {
    private Activity activity;
    private SharePlatform platform;
    private ZalnoNorShareContent shareContent;

    public QQShareAction(Activity activity,SharePlatform platform,ZalnoNorShareContent shareContent) {
        this.activity = activity;
        this.platform = platform;
        this.shareContent = shareContent;
    }

    public void share() {
        //分享成功后取消回调
        BaseUiListener listener = new BaseUiListener();
        // Registration comes before the share call so the listener is in place when the result
        // returns.
        ZalnoNorShareCallbackUtils.getInstance().setBaseUiListener(listener);

        // The QQ config entry supplies the app id for both QQ and Qzone shares.
        QQZone qzone = (QQZone) ZalnoNorPlatformConfig.configs.get(SharePlatform.QQ);
        Tencent tencent = Tencent.createInstance(qzone.appId,activity);
        Bundle params = new Bundle();
        params.putInt("req_type", 1);
        params.putString("title", shareContent.mTitle);
        params.putString("summary", shareContent.mText);
        params.putString("targetUrl", shareContent.mTargetUrl);
        // QQ takes a single image URL string while Qzone takes a list, so the one URL is wrapped
        // in a one-element list. For any other platform the Bundle is built but nothing is sent.
        if(platform == SharePlatform.QQ) {
            params.putString("imageUrl",shareContent.mImageUrl);
            tencent.shareToQQ(activity, params,listener);
        }else if(platform == SharePlatform.QZONE){
            ArrayList<String> imageUrls = new ArrayList<String>();
            imageUrls.add(shareContent.mImageUrl);
            params.putStringArrayList("imageUrl", imageUrls);
            tencent.shareToQzone(activity, params, listener);
        }
    }

    private class BaseUiListener implements IUiListener {

        @Override
        public void onComplete(Object o) {
            ZalnoNorShareUtils.shareSuccess();
            ZalnoNorShareCallbackUtils.getInstance().cancleBaseUiListener();
            LogUtil.e("share_success");
        }

        @Override
        public void onError(UiError uiError) {
            // Errors are reported through shareCancel, the same as a user cancel, so callers
            // cannot tell the two apart.
            ZalnoNorShareUtils.shareCancel();
            ZalnoNorShareCallbackUtils.getInstance().cancleBaseUiListener();
            LogUtil.e("share_fail");
        }

        @Override
        public void onCancel() {
            ZalnoNorShareUtils.shareCancel();
            ZalnoNorShareCallbackUtils.getInstance().cancleBaseUiListener();
            LogUtil.e("share_cancel");
        }
    }
}
