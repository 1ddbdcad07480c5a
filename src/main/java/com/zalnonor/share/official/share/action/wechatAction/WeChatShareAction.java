/*
 * Shares a web page link to WeChat chat or Moments through the WeChat open SDK, calling its types
 * directly. The constructor creates and registers the IWXAPI once. share() sends both WeChat
 * platforms to wechatShare, which fills a WXMediaMessage from the share content and sends a
 * SendMessageToWX.Req. A thumbnail URL is fetched with Volley and the send happens in its
 * callbacks, and a resource id is decoded inline. In every branch a request is sent even when no
 * thumbnail could be made.
 */
package com.zalnonor.share.official.share.action.wechatAction;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.widget.ImageView;

import com.lanlemex.http.HttpHunter;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageRequest;
import com.android.volley.toolbox.Volley;
import com.zalnonor.common.share.ZalnoNorPlatformConfig;
import com.zalnonor.common.share.ZalnoNorShareContent;
import com.zalnonor.common.share.SharePlatform;
import com.zalnonor.common.share.platform.Weixin;
import com.zalnonor.common.utils.ImageUtil;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

public class WeChatShareAction {
    private final String appId;
    private IWXAPI api;
    private Activity activity;
    private SharePlatform platform;
    private ZalnoNorShareContent shareContent;
    private boolean useRandomWeChatTail;

    public WeChatShareAction(Activity activity, final SharePlatform platform, ZalnoNorShareContent shareContent, boolean useRandomWeChatTail) {
        this.activity = activity;
        this.platform = platform;
        this.shareContent = shareContent;
        this.useRandomWeChatTail = useRandomWeChatTail;
        // The id is read from the WECHAT config entry for both platforms; a missing or non-Weixin
        // entry makes the constructor throw.
        appId = ((Weixin) ZalnoNorPlatformConfig.configs.get(SharePlatform.WECHAT)).appId;
        api = WXAPIFactory.createWXAPI(activity, appId);
        // Registered once per action object, before share() can send.
        api.registerApp(appId);

    }

    public void share() {
        // Platforms other than WECHAT and WECHAT_CIRCLE are ignored.
        switch (platform) {
            case WECHAT:
                wechatShare(shareContent, platform);
                break;
            case WECHAT_CIRCLE:
                wechatShare(shareContent, platform);
                break;
        }
    }

    private void wechatShare(final ZalnoNorShareContent content, final SharePlatform platform) {
        final WXWebpageObject webpageObject = new WXWebpageObject();
        webpageObject.webpageUrl = content.mTargetUrl;
        // The Volley listeners below capture msg and fill thumbData later, which is why it is
        // final.
        final WXMediaMessage msg = new WXMediaMessage(webpageObject);
        msg.title = content.mTitle;
        msg.description = content.mText;

        if (!TextUtils.isEmpty(content.mImageUrl)) {
            // A request queue is created for each share, and the send runs in a listener after
            // this method returns.
            Volley.newRequestQueue(activity).add(new ImageRequest(HttpHunter.route(content.mImageUrl), new Response.Listener<Bitmap>() {
                @Override
                public void onResponse(final Bitmap response) {
                    // The bitmap work and sendReq are posted to the activity's UI thread.
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // A null bitmap only skips the thumbnail; the request below is still
                            // sent.
                            if (response != null) {
                                // A fixed 120x120 thumbnail that ignores aspect ratio; the source
                                // is recycled only when scaling made a new bitmap, since a source
                                // already 120x120 may come back as is.
                                Bitmap thumbBmp = Bitmap.createScaledBitmap(response, 120, 120, true);
                                if (thumbBmp != response) {
                                    response.recycle();
                                }
                                msg.thumbData = ImageUtil.bitmap2Bytes(thumbBmp, true);
                            }
                            SendMessageToWX.Req req = new SendMessageToWX.Req();
                            req.transaction = buildTransaction("webpage");
                            req.message = msg;
                            // WXSceneSession for WECHAT, WXSceneTimeline for Moments.
                            req.scene = (platform == SharePlatform.WECHAT ? SendMessageToWX.Req.WXSceneSession : SendMessageToWX.Req.WXSceneTimeline);
                            api.sendReq(req);
                        }
                    });
                }
            }, 0, 0, ImageView.ScaleType.CENTER, Bitmap.Config.RGB_565, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // After a download failure the message is sent without a thumbnail, directly
                    // from the error callback.
                    SendMessageToWX.Req req = new SendMessageToWX.Req();
                    req.transaction = buildTransaction("webpage");
                    req.message = msg;
                    req.scene = (platform == SharePlatform.WECHAT ? SendMessageToWX.Req.WXSceneSession : SendMessageToWX.Req.WXSceneTimeline);
                    api.sendReq(req);
                }
            }));
        } else if (content.mSourceId != null) {
            // Decoded synchronously; a null result only means there is no thumbnail.
            Bitmap response = BitmapFactory.decodeResource(activity.getResources(), content.mSourceId);
            if (response != null) {
                Bitmap thumbBmp = Bitmap.createScaledBitmap(response, 120, 120, true);
                if (thumbBmp != response) {
                    response.recycle();
                }
                msg.thumbData = ImageUtil.bitmap2Bytes(thumbBmp, true);
            }
            SendMessageToWX.Req req = new SendMessageToWX.Req();
            req.transaction = buildTransaction("webpage");
            req.message = msg;
            req.scene = (platform == SharePlatform.WECHAT ? SendMessageToWX.Req.WXSceneSession : SendMessageToWX.Req.WXSceneTimeline);
            api.sendReq(req);
        } else {
            // With no image source, the message carries only the link, title and description.
            SendMessageToWX.Req req = new SendMessageToWX.Req();
            req.transaction = buildTransaction("webpage");
            req.message = msg;
            req.scene = (platform == SharePlatform.WECHAT ? SendMessageToWX.Req.WXSceneSession : SendMessageToWX.Req.WXSceneTimeline);
            api.sendReq(req);
        }
    }


    /**
     * Appends the current millis to type, e.g. "webpage1234"; a null type gives just the millis.
     */
    private String buildTransaction(final String type) {
        return (type == null) ? String.valueOf(System.currentTimeMillis()) : (type + System.currentTimeMillis());
    }


}
