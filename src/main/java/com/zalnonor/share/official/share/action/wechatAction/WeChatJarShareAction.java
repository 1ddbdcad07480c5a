/*
 * Shares a web page link to WeChat chat or Moments through the legacy WeChat SDK, reaching each
 * SDK class and member by reflection rather than by direct reference. The constructor creates and
 * registers the API object once. share() then routes both WeChat platforms to wechatShare, which
 * builds the page object and media message, attaches a 120x120 thumbnail when one can be loaded,
 * and sends a request. A thumbnail from a URL is fetched asynchronously with Volley, so the
 * request is sent from its callbacks, while a resource thumbnail is decoded inline. Reflection
 * failures are printed and that share is dropped.
 */
package com.zalnonor.share.official.share.action.wechatAction;

import android.app.Activity;
import android.content.Context;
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

import java.lang.reflect.InvocationTargetException;

public class WeChatJarShareAction {
    private final String appId;
    private Activity activity;
    private SharePlatform platform;
    private ZalnoNorShareContent shareContent;
    /**
     * The WXApiImplV10 class object; at send time sendReq is looked up on it and invoked on api.
     */
    private Class<?> apiImp;
    /**
     * Result of the reflective createWXAPI call; it stays null if the constructor's reflection
     * failed, and then each later sendReq invocation throws and is only printed.
     */
    private Object api;

    public WeChatJarShareAction(Activity activity, SharePlatform platform, ZalnoNorShareContent shareContent, boolean useRandomWeChatTail) {
        this.activity = activity;
        this.platform = platform;
        this.shareContent = shareContent;
        // The app id always comes from the WECHAT config entry, Moments shares included; a missing
        // entry or one that is not a Weixin throws here, outside the try below, so the constructor
        // itself fails.
        appId = ((Weixin) ZalnoNorPlatformConfig.configs.get(SharePlatform.WECHAT)).appId;
        // the legacy WeChat SDK jar is only reached through reflection
        try {
            // createWXAPI is static, hence the null target; registerApp runs right after creation,
            // so the id is registered before share() can send anything.
            api = Class.forName("com.tencent.mm.sdk.openapi.WXAPIFactory").getDeclaredMethod("createWXAPI", Context.class, String.class).invoke(null, activity, appId);
            apiImp = Class.forName("com.tencent.mm.sdk.openapi.WXApiImplV10");
            apiImp.getDeclaredMethod("registerApp", String.class).invoke(api, appId);
        } catch (Exception e) {
            // Any reflective failure is only printed; the object is still built, with api or
            // apiImp possibly null.
            e.printStackTrace();
        }
    }

    public void share() {
        try {
            // Only the two WeChat platforms do anything; any other value falls through silently.
            switch (platform) {
                case WECHAT:
                    wechatShare(shareContent, platform);
                    break;
                case WECHAT_CIRCLE:
                    wechatShare(shareContent, platform);
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void wechatShare(ZalnoNorShareContent content, SharePlatform platform) throws ClassNotFoundException, IllegalAccessException, InstantiationException, NoSuchFieldException, NoSuchMethodException, InvocationTargetException {
        Class<?> WXWebpageObjectClass = Class.forName("com.tencent.mm.sdk.modelmsg.WXWebpageObject");
        Object WXWebpageObject = WXWebpageObjectClass.newInstance();
        WXWebpageObjectClass.getDeclaredField("webpageUrl").set(WXWebpageObject, content.mTargetUrl);

        Class msgClass = Class.forName("com.tencent.mm.sdk.modelmsg.WXMediaMessage");
        // The constructor is looked up by the nested IMediaObject interface type, which
        // Class.forName needs written with the $ separator.
        Object msg = msgClass.getConstructor(Class.forName("com.tencent.mm.sdk.modelmsg.WXMediaMessage$IMediaObject")).newInstance(WXWebpageObject);
        msgClass.getDeclaredField("title").set(msg, content.mTitle);
        msgClass.getDeclaredField("description").set(msg, content.mText);

        // The thumbnail source is chosen in order: a non-empty image URL, else a resource id, else
        // none.
        if (!TextUtils.isEmpty(content.mImageUrl)) {
            // Volley calls the listeners later, so msg and platform are captured and the send
            // happens after wechatShare has already returned.
            Volley.newRequestQueue(activity).add(new ImageRequest(HttpHunter.route(content.mImageUrl), new Response.Listener<Bitmap>() {
                @Override
                public void onResponse(Bitmap response) {
                    try {
                        // A null bitmap sends nothing in this branch.
                        if (response != null) {
                            // Scales to a fixed 120x120 regardless of aspect ratio, so a 640x320
                            // image is squashed; an already 120x120 source can come back as the
                            // same object, so the original is recycled only when a new bitmap was
                            // made.
                            Bitmap thumbBmp = Bitmap.createScaledBitmap(response, 120, 120, true);
                            if (thumbBmp != response) {
                                response.recycle();
                            }
                            msgClass.getDeclaredField("thumbData").set(msg, ImageUtil.bitmap2Bytes(thumbBmp, true));
                            Class<?> reqClass = Class.forName("com.tencent.mm.sdk.modelmsg.SendMessageToWX$Req");
                            // getDeclaredField sees only fields declared by the class itself, so
                            // transaction is looked up on the superclass of Req.
                            Class superReqClass = reqClass.getSuperclass();
                            Object req = reqClass.newInstance();
                            superReqClass.getDeclaredField("transaction").set(req, buildTransaction("webpage"));
                            reqClass.getDeclaredField("message").set(req, msg);
                            // Scene 0 is used for WECHAT and 1 for any other platform, which here
                            // can only be WECHAT_CIRCLE.
                            reqClass.getDeclaredField("scene").set(req, platform == SharePlatform.WECHAT ? 0 : 1);
                            Class<?> IReqClass = Class.forName("com.tencent.mm.sdk.modelbase.BaseReq");
                            // sendReq is resolved on WXApiImplV10 by its BaseReq parameter type,
                            // then invoked on the api instance.
                            apiImp.getDeclaredMethod("sendReq", IReqClass).invoke(api, req);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }, 0, 0, ImageView.ScaleType.CENTER, Bitmap.Config.RGB_565, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // After a download failure the share still goes out, only without thumbData.
                    try {
                        Class<?> reqClass = Class.forName("com.tencent.mm.sdk.modelmsg.SendMessageToWX$Req");
                        Object req = reqClass.newInstance();
                        reqClass.getSuperclass().getDeclaredField("transaction").set(req, buildTransaction("webpage"));
                        reqClass.getDeclaredField("message").set(req, msg);
                        reqClass.getDeclaredField("scene").set(req, platform == SharePlatform.WECHAT ? 0 : 1);
                        apiImp.getDeclaredMethod("sendReq", Class.forName("com.tencent.mm.sdk.modelbase.BaseReq")).invoke(api, req);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }));
        } else if (content.mSourceId != null) {
            // Decoded synchronously on the calling thread; if decoding returns null, nothing is
            // sent.
            Bitmap response = BitmapFactory.decodeResource(activity.getResources(), content.mSourceId);
            if (response != null) {
                Bitmap thumbBmp = Bitmap.createScaledBitmap(response, 120, 120, true);
                if (thumbBmp != response) {
                    response.recycle();
                }
                try {
                    msgClass.getDeclaredField("thumbData").set(msg, ImageUtil.bitmap2Bytes(thumbBmp, true));

                    Class<?> reqClass = Class.forName("com.tencent.mm.sdk.modelmsg.SendMessageToWX$Req");
                    Object req = reqClass.newInstance();
                    reqClass.getSuperclass().getDeclaredField("transaction").set(req, buildTransaction("webpage"));
                    reqClass.getDeclaredField("message").set(req, msg);
                    reqClass.getDeclaredField("scene").set(req, platform == SharePlatform.WECHAT ? 0 : 1);
                    apiImp.getDeclaredMethod("sendReq", Class.forName("com.tencent.mm.sdk.modelbase.BaseReq")).invoke(api, req);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } else {
            // With no image source, the message carries only the URL, title and description.
            try {
                Class<?> reqClass = Class.forName("com.tencent.mm.sdk.modelmsg.SendMessageToWX$Req");
                Object req = reqClass.newInstance();
                reqClass.getSuperclass().getDeclaredField("transaction").set(req, buildTransaction("webpage"));
                reqClass.getDeclaredField("message").set(req, msg);
                reqClass.getDeclaredField("scene").set(req, platform == SharePlatform.WECHAT ? 0 : 1);
                apiImp.getDeclaredMethod("sendReq", Class.forName("com.tencent.mm.sdk.modelbase.BaseReq")).invoke(api, req);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Appends the current time in milliseconds to type, so "webpage" at 1234 ms gives
     * "webpage1234"; a null type yields just the digits, and two calls in the same millisecond
     * give equal values.
     */
    private String buildTransaction(final String type) {
        return (type == null) ? String.valueOf(System.currentTimeMillis()) : (type + System.currentTimeMillis());
    }


}
