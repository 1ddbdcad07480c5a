/*
 * Shares a webpage to Weibo through the newer Weibo SDK. share() reads the SINA config, installs
 * the SDK and registers a WbShareHandler. It then hands the handler and this object to
 * ZalnoNorShareCallbackUtils, the singleton that ZalnoNorShareAction forwards onNewIntent to, so
 * the three WbShareCallback methods can report the result. The message is then built and sent,
 * either straight away or after a thumbnail loads.
 */
package com.zalnonor.share.official.share.action.sinaAction;

import android.app.Activity;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.widget.ImageView;

import com.lanlemex.http.HttpHunter;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageRequest;
import com.android.volley.toolbox.Volley;
import com.zalnonor.common.share.ZalnoNorPlatformConfig;
import com.zalnonor.common.share.ZalnoNorShareContent;
import com.zalnonor.common.share.ZalnoNorShareUtils;
import com.zalnonor.common.share.SharePlatform;
import com.zalnonor.common.share.platform.SinaWeibo;
import com.zalnonor.common.utils.LogUtil;
import com.zalnonor.share.official.share.callbackUtil.ZalnoNorShareCallbackUtils;
import com.sina.weibo.sdk.WbSdk;
import com.sina.weibo.sdk.api.WebpageObject;
import com.sina.weibo.sdk.api.WeiboMultiMessage;
import com.sina.weibo.sdk.auth.AuthInfo;
import com.sina.weibo.sdk.share.WbShareCallback;
import com.sina.weibo.sdk.share.WbShareHandler;
import com.sina.weibo.sdk.utils.Utility;

public class SinaShareAction implements WbShareCallback {
    private Activity activity;
    private ZalnoNorShareContent shareContent;
    /**
     * Authorization scopes passed to AuthInfo together with the app id and redirect URL.
     */
    private static final String SCOPE =
            "email,direct_messages_read,direct_messages_write,"
                    + "friendships_groups_read,friendships_groups_write,statuses_to_me_read,"
                    + "follow_app_official_microblog," + "invitation_write";

    public SinaShareAction(Activity activity,ZalnoNorShareContent shareContent) {
        this.activity = activity;
        this.shareContent = shareContent;
    }

    public void share() {
        // Any exception during setup or sending is only printed, and no result reaches
        // ZalnoNorShareUtils.
        try {
            SinaWeibo sinaWeibo = (SinaWeibo) ZalnoNorPlatformConfig.configs.get(SharePlatform.SINA);
            AuthInfo config = new AuthInfo(activity, sinaWeibo.appid, sinaWeibo.redirectURL, SCOPE);
            WbSdk.install(activity,config);
            final WbShareHandler wbShareHandler = new WbShareHandler(activity);
            // registerApp runs before the handler is stored and before any shareMessage call on
            // it.
            wbShareHandler.registerApp();
            ZalnoNorShareCallbackUtils.getInstance().setShareHandler(wbShareHandler);
            ZalnoNorShareCallbackUtils.getInstance().setSinaCallback(this);

            final WeiboMultiMessage weiboMessage = new WeiboMultiMessage();
            final WebpageObject mediaObject = new WebpageObject();
            // Each share gets a fresh GUID as its identifier.
            mediaObject.identify = Utility.generateGUID();
            mediaObject.title = shareContent.mTitle;
            mediaObject.description = shareContent.mText;
            mediaObject.actionUrl = shareContent.mTargetUrl;
            // With an image URL the message is sent from inside the image callback; without one
            // it is sent with no thumbnail.
            if (!TextUtils.isEmpty(shareContent.mImageUrl)) {
                // The URL is passed through HttpHunter.route before loading. A max width and
                // height of 0 tell Volley to decode the image at full size, and RGB_565 uses two
                // bytes per pixel against four for ARGB_8888.
                ImageRequest mImageRequest = new  ImageRequest(HttpHunter.route(shareContent.mImageUrl),
                        new Response.Listener<Bitmap>() {
                            @Override
                            public void onResponse(Bitmap response) {
                                if (response != null) {
                                    // The thumbnail is forced to 120 by 120 pixels whatever the
                                    // source aspect ratio, with filtering on.
                                    Bitmap thumbBitmap = Bitmap.createScaledBitmap(response, 120, 120, true);
                                    mediaObject.setThumbImage(thumbBitmap);
                                    weiboMessage.mediaObject = mediaObject;
                                    // shareMessage runs only when a bitmap arrives. A null bitmap
                                    // ends the share with no result callback.
                                    wbShareHandler.shareMessage(weiboMessage, false);
                                }
                            }
                        }, 0, 0, ImageView.ScaleType.CENTER, Bitmap.Config.RGB_565,
                        new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                // A failed image load ends the share as a failure, and the message
                                // is never sent.
                                onWbShareFail();
                            }
                        });
                // A new request queue is created for each share.
                Volley.newRequestQueue(activity).add(mImageRequest);
            } else {
                weiboMessage.mediaObject = mediaObject;
                wbShareHandler.shareMessage(weiboMessage, false);
            }
        }catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onWbShareSuccess() {
        ZalnoNorShareUtils.shareSuccess();
        LogUtil.e("share_success");
    }

    @Override
    public void onWbShareCancel() {
        ZalnoNorShareUtils.shareCancel();
        LogUtil.e("share_cancel");
    }

    @Override
    public void onWbShareFail() {
        // Failures are reported through shareCancel, like a cancel.
        ZalnoNorShareUtils.shareCancel();
        LogUtil.e("share_fail");
    }
}
