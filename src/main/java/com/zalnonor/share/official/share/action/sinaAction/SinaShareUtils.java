/*
 * Runs a Weibo share inside the activity launched with the extras that ZalnoNorShareAction's
 * fallback sends. The constructor reads the content extras, creates and registers the Weibo API
 * object through WeiboShareSDK, then calls share(). share() builds the message and sends it either
 * at once or after a thumbnail loads. The host activity must pass its resume, its response intent
 * and its response callback to onResume, handleWeiboResponse and onResponse, which do nothing
 * until the API object exists. The activity is finished on a reflection failure, on every response
 * and on the second resume.
 */
package com.zalnonor.share.official.share.action.sinaAction;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.ImageView;

import com.lanlemex.http.HttpHunter;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageRequest;
import com.android.volley.toolbox.Volley;
import com.zalnonor.common.share.ZalnoNorPlatformConfig;
import com.zalnonor.common.share.ZalnoNorShareUtils;
import com.zalnonor.common.share.SharePlatform;
import com.zalnonor.common.share.platform.SinaWeibo;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * Drives the older, reflection-only Weibo SDK from the activity launched by ZalnoNorShareAction's
 * fallback. Every SDK type is reached by name, so nothing here needs that SDK at compile time.
 */
public class SinaShareUtils {
    /**
     * Set to null by success, cancel and fails, which lets the image error listener see that a
     * result has already been reported.
     */
    private Activity context;
    /**
     * False until the first onResume; the next onResume finishes the activity.
     */
    private boolean resume;
    private Object mWeiboShareAPI;
    private String title,description,actionUrl,mImageUrl;
    private Class<?> sdk;

    public SinaShareUtils(Activity activity,Intent mIntent) {
        this.context = activity;
        Bundle extras = mIntent.getExtras();
        // Intents without extras or without from_ad leave every field null, so the activity stays
        // open and the other public methods do nothing.
        if(extras != null && extras.containsKey("from_ad")) {
            title = mIntent.getStringExtra("title");
            description = mIntent.getStringExtra("description");
            actionUrl = mIntent.getStringExtra("actionUrl");
            mImageUrl = mIntent.getStringExtra("mImageUrl");
            SinaWeibo sinaWeibo = (SinaWeibo) ZalnoNorPlatformConfig.configs.get(SharePlatform.SINA);
            try {
                // sdk is set as soon as the class loads, before the API object is created. A
                // failure in these steps finishes the activity without reporting a result.
                sdk = Class.forName("com.sina.weibo.sdk.api.share.WeiboShareSDK");
                Method mWeiboShareAPI_Method = sdk.getDeclaredMethod("createWeiboAPI",Context.class,String.class);
                mWeiboShareAPI = mWeiboShareAPI_Method.invoke(null,context,sinaWeibo.appid);
                Method registerApp = mWeiboShareAPI.getClass().getDeclaredMethod("registerApp");
                registerApp.invoke(mWeiboShareAPI);
                share();
            }catch (Exception e) {
                e.printStackTrace();
                activity.finish();
            }
        }
    }

    public void handleWeiboResponse(Intent intent, Object response) {
        if(sdk != null) {
            try {
                if(mWeiboShareAPI != null) {
                    // The nested Response interface is named with $ so it can be loaded by name
                    // for the method lookup.
                    Class<?> sinaResponseCallbackClass = Class.forName("com.sina.weibo.sdk.api.share.IWeiboHandler$Response");
                    Method handleWeiboResponse = mWeiboShareAPI.getClass().getDeclaredMethod("handleWeiboResponse", Intent.class,sinaResponseCallbackClass);
                    handleWeiboResponse.invoke(mWeiboShareAPI,intent,response);
                }
            }catch (Exception e) {
                e.printStackTrace();
                context.finish();
            }
        }
    }

    public void onResume() {
        if(mWeiboShareAPI != null) {
            // The first resume only sets the flag; every later resume finishes the activity,
            // whether or not a response arrived.
            if(resume) {
                context.finish();
            }else {
                resume = true;
            }
        }
    }

    public void onResponse(Object response) {
        try {
            if(mWeiboShareAPI != null) {
                // The activity is finished before the result is read, so an unrecognised code
                // still closes it.
                context.finish();
                Class<?> baseResponse = Class.forName("com.sina.weibo.sdk.api.share.BaseResponse");
                Field errCode = baseResponse.getDeclaredField("errCode");
                // errCode is read by reflection from BaseResponse: 0 reports success, 1 reports
                // cancel and 2 reports failure. Any other value reports nothing.
                switch ((Integer) errCode.get(response)) {
                    case 0:
                        success();
                        break;
                    case 1:
                        cancel();
                        break;
                    case 2:
                        fails();
                        break;
                    default:
                        break;
                }
            }
        }catch (Exception e) {
            e.printStackTrace();
            context.finish();
        }
    }

    private void cancel() {
        ZalnoNorShareUtils.shareCancel();
        context = null;
    }

    private void success() {
        ZalnoNorShareUtils.shareSuccess();
        context = null;
    }

    /**
     * A failure is reported through shareCancel, the same as a cancel.
     */
    private void fails() {
        ZalnoNorShareUtils.shareCancel();
        context = null;
    }

    public Object getWeiboApi() {
        return mWeiboShareAPI;
    }

    private void share() {
        // The message, the media object and the media object's superclass are final so the image
        // callback below can use them.
        final Class<?> weiboMessageClass;
        final Object weiboMessage;
        final Class<?> superclass;
        final Object mediaObject;
        try {
            weiboMessageClass = Class.forName("com.sina.weibo.sdk.api.WeiboMessage");
            weiboMessage = weiboMessageClass.newInstance();
            Class<?> webpageObject = Class.forName("com.sina.weibo.sdk.api.WebpageObject");
            // identify, title, description, actionUrl and setThumbImage are looked up on
            // WebpageObject's superclass. getDeclaredField and getDeclaredMethod see only members
            // declared by that exact class.
            superclass = webpageObject.getSuperclass();
            mediaObject = webpageObject.newInstance();

            Class<?> utility = Class.forName("com.sina.weibo.sdk.utils.Utility");
            Method generateGUID = utility.getDeclaredMethod("generateGUID");
            Field identify = superclass.getDeclaredField("identify");
            identify.setAccessible(true);
            // generateGUID is static, so it is invoked with a null receiver.
            identify.set(mediaObject, generateGUID.invoke(null));

            Field titleField = superclass.getDeclaredField("title");
            titleField.setAccessible(true);
            titleField.set(mediaObject, title);

            Field descriptionField = superclass.getDeclaredField("description");
            descriptionField.setAccessible(true);
            descriptionField.set(mediaObject, description);

            Field actionUrlField = superclass.getDeclaredField("actionUrl");
            actionUrlField.setAccessible(true);
            actionUrlField.set(mediaObject, actionUrl);
        }catch (Exception e) {
            // A failure while building the media object finishes the activity before anything is
            // sent.
            e.printStackTrace();
            context.finish();
            return;
        }

        // As in SinaShareAction, with an image URL the message is sent from inside the image
        // callback; without one it is sent with no thumbnail.
        if (!TextUtils.isEmpty(mImageUrl)) {
            ImageRequest mImageRequest = new ImageRequest(HttpHunter.route(mImageUrl),
                    new Response.Listener<Bitmap>() {
                        @Override
                        public void onResponse(Bitmap response) {
                            // A null bitmap sends nothing and reports nothing, which leaves the
                            // activity for onResume or onResponse to close.
                            if (response != null) {
                                try {
                                    Bitmap thumbBitmap = Bitmap.createScaledBitmap(response, 120, 120, true);
                                    Method setThumbImage = superclass.getDeclaredMethod("setThumbImage",Bitmap.class);
                                    setThumbImage.invoke(mediaObject,thumbBitmap);
                                    Field mediaObjectField = weiboMessageClass.getDeclaredField("mediaObject");
                                    mediaObjectField.setAccessible(true);
                                    mediaObjectField.set(weiboMessage,mediaObject);
                                    sendShare(weiboMessage);
                                }catch (Exception e) {
                                    // Any reflective failure here still sends the message; if the
                                    // failure came before the media object was attached, the
                                    // message goes without it.
                                    sendShare(weiboMessage);
                                }
                            }
                        }
                    }, 0, 0, ImageView.ScaleType.CENTER, Bitmap.Config.RGB_565,
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            // The null check keeps a late image error from reporting a second
                            // result after success, cancel or fails has already cleared context.
                            if (context != null) {
                                context.finish();
                                fails();
                            }
                        }
                    });
            RequestQueue requestQueue = Volley.newRequestQueue(context);
            requestQueue.add(mImageRequest);
        } else {
            try {
                // If looking up or setting this field fails, the message is still sent without the
                // media object.
                Field mediaObjectField = weiboMessageClass.getDeclaredField("mediaObject");
                mediaObjectField.setAccessible(true);
                mediaObjectField.set(weiboMessage,mediaObject);
            }catch (Exception e) {
                e.printStackTrace();
            }
            sendShare(weiboMessage);
        }
    }

    /**
     * Builds a SendMessageToWeiboRequest by reflection and sends it through the API object, with
     * this activity. transaction is declared two levels up the request's class hierarchy, so it is
     * looked up on the grandparent. It is set to the current time in milliseconds as a decimal
     * string.
     */
    private void sendShare(Object weiboMessage) {
        try {
            Class<?> sendMessageToWeiboRequest = Class.forName("com.sina.weibo.sdk.api.share.SendMessageToWeiboRequest");
            Class<?> superclass = sendMessageToWeiboRequest.getSuperclass().getSuperclass();
            Object request = sendMessageToWeiboRequest.newInstance();
            Field transaction = superclass.getDeclaredField("transaction");
            transaction.setAccessible(true);
            transaction.set(request,String.valueOf(System.currentTimeMillis()));

            Field message = sendMessageToWeiboRequest.getDeclaredField("message");
            message.setAccessible(true);
            message.set(request,weiboMessage);

            Class<?> baseRequest = Class.forName("com.sina.weibo.sdk.api.share.BaseRequest");
            Method sendRequest = mWeiboShareAPI.getClass().getDeclaredMethod("sendRequest", Activity.class,baseRequest);
            sendRequest.invoke(mWeiboShareAPI,context,request);
        }catch (Exception e) {
            e.printStackTrace();
            // A send failure finishes the activity without reporting a result.
            context.finish();
        }
    }
}
