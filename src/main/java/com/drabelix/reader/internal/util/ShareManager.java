/*
 * Sends share requests carrying a title, text, link and thumbnail to WeChat, Weibo, QQ, Qzone and
 * the SMS composer, each through its own SDK or an intent. Each share method builds its SDK client
 * afresh from the passed Activity. Where the SDK can check, it confirms the target app is present,
 * and it shows a toast instead of sharing when it is not. The WeChat and Weibo clients live in
 * static fields, so every instance shares them and each new share call replaces the previous one.
 * Responses come back to this object's handler methods, to weiboResponseHandler for Weibo when it
 * is set, or to qqListener for QQ. The handlers defined here only log or ignore what they receive.
 */
package com.drabelix.reader.internal.util;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.lanlemex.util.LogUtil;
import com.lanlemex.util.ResourceUtil;
import com.sina.weibo.sdk.api.TextObject;
import com.sina.weibo.sdk.api.VideoObject;
import com.sina.weibo.sdk.api.WebpageObject;
import com.sina.weibo.sdk.api.WeiboMultiMessage;
import com.sina.weibo.sdk.api.share.BaseResponse;
import com.sina.weibo.sdk.api.share.IWeiboHandler;
import com.sina.weibo.sdk.api.share.IWeiboShareAPI;
import com.sina.weibo.sdk.api.share.SendMultiMessageToWeiboRequest;
import com.sina.weibo.sdk.api.share.WeiboShareSDK;
import com.sina.weibo.sdk.auth.AuthInfo;
import com.sina.weibo.sdk.auth.sso.SsoHandler;
import com.sina.weibo.sdk.utils.Utility;
import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXMediaMessage;
import com.tencent.mm.sdk.modelmsg.WXVideoObject;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import java.util.ArrayList;

/**
 * Implements both SDK callback interfaces so that an instance can be passed as the response
 * handler to the WeChat and Weibo clients.
 */
public class ShareManager implements IWeiboHandler.Response,IWXAPIEventHandler {

   /**
    * Shares a link to WeChat, with type used directly as the request scene. Nothing is sent when
    * WeChat is missing or its installed version lacks API support; a toast names the case instead.
    */
   public void shareWebpageToWeChat(Activity activity,int type,Bitmap regbmp, String url, String title, String description){
       // Replaces the shared static client on every call, so a later share from another Activity
       // swaps the instance that earlier calls stored.
       wxApi = WXAPIFactory.createWXAPI(activity, "YOUR_WEIXIN_APP_ID",false);
       if(!wxApi.isWXAppInstalled()){
           Toast.makeText(activity,activity.getResources().getString(ResourceUtil.getStringId(activity,"please_install_weixin")),Toast.LENGTH_SHORT).show();
       }else if(!wxApi.isWXAppSupportAPI()){
           Toast.makeText(activity,activity.getResources().getString(ResourceUtil.getStringId(activity,"please_update_weixin")),Toast.LENGTH_SHORT).show();
       }else {
           // The app is registered before anything is sent. handleIntent passes the Activity's
           // current intent to this object, so any WeChat callback carried by that intent reaches
           // onReq or onResp.
           wxApi.registerApp("YOUR_WEIXIN_APP_ID");
           wxApi.handleIntent(activity.getIntent(),this);
           WXWebpageObject obj = new WXWebpageObject();
           obj.webpageUrl = url;
           WXMediaMessage msg = new WXMediaMessage(obj);
           msg.title = title;
           // When type is 1 the title is overwritten with the description, so both fields carry
           // the same text. For any other value the caller's title is kept; for example, type 0
           // sends title and description separately.
           if(type == 1){
               msg.title = description;
           }
           msg.description = description;
           // A null bitmap leaves thumbData unset, so the message goes out without a thumbnail;
           // otherwise BitmapUtil2 compresses the bitmap into bytes.
           if (regbmp != null){
               msg.thumbData = BitmapUtil2.compressBitmap(regbmp,false);
           }
           SendMessageToWX.Req req = new SendMessageToWX.Req();
           // The transaction is a fixed prefix followed by the current millisecond time, so
           // requests sent in different milliseconds get different ids.
           req.transaction = "webpage" + System.currentTimeMillis();
           req.message = msg;
           // The same int that may have swapped the title above now picks the scene.
           req.scene = type;
           wxApi.sendReq(req);
       }
   }

    /**
     * Follows the same checks and steps as shareWebpageToWeChat. The differences are that the URL
     * is wrapped as a video object and the transaction prefix is "video".
     */
    public void shareVideoToWeChat(Activity activity,int type,Bitmap regbmp, String url, String title, String description){
        wxApi = WXAPIFactory.createWXAPI(activity, "YOUR_WEIXIN_APP_ID",false);
        if(!wxApi.isWXAppInstalled()){
            Toast.makeText(activity,activity.getResources().getString(ResourceUtil.getStringId(activity,"please_install_weixin")),Toast.LENGTH_SHORT).show();
        }else if(!wxApi.isWXAppSupportAPI()){
            Toast.makeText(activity,activity.getResources().getString(ResourceUtil.getStringId(activity,"please_update_weixin")),Toast.LENGTH_SHORT).show();
        }else {
            wxApi.registerApp("YOUR_WEIXIN_APP_ID");
            wxApi.handleIntent(activity.getIntent(),this);
            WXVideoObject obj = new WXVideoObject();
            obj.videoUrl = url;
            WXMediaMessage msg = new WXMediaMessage(obj);
            msg.title = title;
            if(type == 1){
                msg.title = description;
            }
            msg.description = description;
            if (regbmp != null){
                msg.thumbData = BitmapUtil2.compressBitmap(regbmp,false);
            }
            SendMessageToWX.Req req = new SendMessageToWX.Req();
            req.transaction = "video" + System.currentTimeMillis();
            req.message = msg;
            req.scene = type;
            wxApi.sendReq(req);
        }
    }

    /**
     * Shared by all instances and overwritten by each Weibo share call; the Weibo share methods
     * return it when a request was sent.
     */
    private static IWeiboShareAPI weiboApi = null;

    /**
     * Optional outside receiver for Weibo responses; while it is null, this object's onResponse
     * gets them. It must be set before a share call to apply to that call.
     */
    public IWeiboHandler.Response weiboResponseHandler;

    /**
     * Shares a page whose link is always the fixed download address. Returns the client after
     * sending, or null after showing a toast when Weibo is missing or too old.
     */
    public  IWeiboShareAPI shareWebpageToWeibo(Activity a,String title, String intro,Bitmap tbmp){
        AuthInfo authInfo = new AuthInfo(a,"YOUR_WEIBO_APP_KEY","http://www.redirect.example/",
                "email,direct_messages_read,direct_messages_write,friendships_groups_read,friendships_groups_write,statuses_to_me_read,follow_app_official_microblog,invitation_write");
        SsoHandler ssoHandler = new SsoHandler(a,authInfo);
        weiboApi = WeiboShareSDK.createWeiboAPI(a, "YOUR_WEIBO_APP_KEY");
        // A single toast covers both the not-installed case and the unsupported case.
        if(!weiboApi.isWeiboAppInstalled() ||  !weiboApi.isWeiboAppSupportAPI()) {
            Toast.makeText(a,a.getString(ResourceUtil.getStringId(a,"please_install_weibo")), Toast.LENGTH_SHORT).show();
        }else {
            weiboApi.registerApp();
            // The intent check happens before the new request is built, and it goes to whichever
            // handler is current at this moment.
            if(weiboResponseHandler!=null){
                weiboApi.handleWeiboResponse(a.getIntent(), weiboResponseHandler);
            }else{
                weiboApi.handleWeiboResponse(a.getIntent(), this);
            }
            WeiboMultiMessage weiboMessage = new WeiboMultiMessage();
            WebpageObject mediaObject = new WebpageObject();
            TextObject textObject = new TextObject();
            // Each share gets a freshly generated GUID as its identifier.
            mediaObject.identify = Utility.generateGUID();
            // A null or empty title falls back to the app name resource, for both the media title
            // and the post text. An empty intro falls back to the app name too. For example, title
            // "Ch. 3" with intro "" gives the title "Ch. 3" and the app name as description.
            if(TextUtils.isEmpty(title)){
                mediaObject.title = a.getString(ResourceUtil.getStringId(a,"app__name"));
                textObject.text = a.getString(ResourceUtil.getStringId(a,"app__name"));
            }else{
                mediaObject.title = title;
                textObject.text = title;
            }
            if (TextUtils.isEmpty(intro)){
                mediaObject.description = a.getString(ResourceUtil.getStringId(a,"app__name"));
            }else{
                mediaObject.description = intro;
            }
            mediaObject.setThumbImage( tbmp );
            // The link is fixed here; use shareWebpageToWeiboWithUrl to send a caller-chosen link.
            mediaObject.actionUrl = "https://www.reader.example/static/download.html";
            mediaObject.defaultText = "Webpage 默认文案";
            weiboMessage.mediaObject = mediaObject;
            weiboMessage.textObject  = textObject;
            SendMultiMessageToWeiboRequest request = new SendMultiMessageToWeiboRequest();
            // Unlike WeChat, the transaction id here is only the millisecond time, with no prefix.
            request.transaction = String.valueOf(System.currentTimeMillis());
            request.multiMessage = weiboMessage;
            weiboApi.sendRequest(a,request);
            return weiboApi;
        }
        return null;
    }

    /**
     * Video variant: vurl becomes the action link and duration is fixed at 10. The title and intro
     * fallbacks and the return value match shareWebpageToWeibo.
     */
    public  IWeiboShareAPI shareVideoToWeibo(Activity a,String vurl,String title, String intro, Bitmap tbmp){
        AuthInfo authInfo = new AuthInfo(a,"YOUR_WEIBO_APP_KEY","http://www.redirect.example/",
                "email,direct_messages_read,direct_messages_write,friendships_groups_read,friendships_groups_write,statuses_to_me_read,follow_app_official_microblog,invitation_write");
        SsoHandler ssoHandler = new SsoHandler(a,authInfo);
        weiboApi = WeiboShareSDK.createWeiboAPI(a, "YOUR_WEIBO_APP_KEY");
        if(!weiboApi.isWeiboAppInstalled() ||  !weiboApi.isWeiboAppSupportAPI()) {
            Toast.makeText(a,a.getString(ResourceUtil.getStringId(a,"please_install_weibo")), Toast.LENGTH_SHORT).show();
        }else {
            weiboApi.registerApp();
            if(weiboResponseHandler!=null){
                weiboApi.handleWeiboResponse(a.getIntent(), weiboResponseHandler);
            }else{
                weiboApi.handleWeiboResponse(a.getIntent(), this);
            }
            WeiboMultiMessage weiboMessage = new WeiboMultiMessage();
            VideoObject mediaObject = new VideoObject();
            TextObject textObject = new TextObject();
            mediaObject.identify = Utility.generateGUID();
            if(TextUtils.isEmpty(title)){
                mediaObject.title = a.getString(ResourceUtil.getStringId(a,"app__name"));
                textObject.text = a.getString(ResourceUtil.getStringId(a,"app__name"));
            }else{
                mediaObject.title = title;
                textObject.text = title;
            }
            if (TextUtils.isEmpty(intro)){
                mediaObject.description = a.getString(ResourceUtil.getStringId(a,"app__name"));
            }else{
                mediaObject.description = intro;
            }
            mediaObject.setThumbImage( tbmp );
            mediaObject.actionUrl = vurl;
            mediaObject.duration = 10;
            mediaObject.defaultText = "video 默认文案";
            weiboMessage.mediaObject = mediaObject;
            weiboMessage.textObject  = textObject;
            SendMultiMessageToWeiboRequest request = new SendMultiMessageToWeiboRequest();
            request.transaction = String.valueOf(System.currentTimeMillis());
            request.multiMessage = weiboMessage;
            weiboApi.sendRequest(a,request);
            return weiboApi;
        }
        return null;
    }

    /**
     * Identical to shareWebpageToWeibo except that the caller supplies the link in url.
     */
    public  IWeiboShareAPI shareWebpageToWeiboWithUrl(Activity a,String title, String intro,Bitmap tbmp,String url){
        AuthInfo authInfo = new AuthInfo(a,"YOUR_WEIBO_APP_KEY","http://www.redirect.example/",
                "email,direct_messages_read,direct_messages_write,friendships_groups_read,friendships_groups_write,statuses_to_me_read,follow_app_official_microblog,invitation_write");
        SsoHandler ssoHandler = new SsoHandler(a,authInfo);
        weiboApi = WeiboShareSDK.createWeiboAPI(a, "YOUR_WEIBO_APP_KEY");
        if(!weiboApi.isWeiboAppInstalled() ||  !weiboApi.isWeiboAppSupportAPI()) {
            Toast.makeText(a,a.getString(ResourceUtil.getStringId(a,"please_install_weibo")), Toast.LENGTH_SHORT).show();
        }else {
            weiboApi.registerApp();
            if(weiboResponseHandler!=null){
                weiboApi.handleWeiboResponse(a.getIntent(), weiboResponseHandler);
            }else{
                weiboApi.handleWeiboResponse(a.getIntent(), this);
            }
            WeiboMultiMessage weiboMessage = new WeiboMultiMessage();
            WebpageObject mediaObject = new WebpageObject();
            TextObject textObject = new TextObject();
            mediaObject.identify = Utility.generateGUID();
            if(TextUtils.isEmpty(title)){
                mediaObject.title = a.getString(ResourceUtil.getStringId(a,"app__name"));
                textObject.text = a.getString(ResourceUtil.getStringId(a,"app__name"));
            }else{
                mediaObject.title = title;
                textObject.text = title;
            }
            if (TextUtils.isEmpty(intro)){
                mediaObject.description = a.getString(ResourceUtil.getStringId(a,"app__name"));
            }else{
                mediaObject.description = intro;
            }
            mediaObject.setThumbImage( tbmp );
            mediaObject.actionUrl = url;
            mediaObject.defaultText = "Webpage 默认文案";
            weiboMessage.mediaObject = mediaObject;
            weiboMessage.textObject  = textObject;
            SendMultiMessageToWeiboRequest request = new SendMultiMessageToWeiboRequest();
            request.transaction = String.valueOf(System.currentTimeMillis());
            request.multiMessage = weiboMessage;
            weiboApi.sendRequest(a,request);
            return weiboApi;
        }
        return null;
    }
    public ShareManager(){

    }
    /**
     * Receives Weibo results when this object was the chosen handler, and only logs them.
     */
    @Override
    public void onResponse(BaseResponse baseResponse) {
        Log.e("share",""+baseResponse);
    }

    /**
     * Shared by all instances; each WeChat share call recreates it from the calling Activity.
     */
    private static IWXAPI wxApi;
    @Override
    public void onReq(BaseReq baseReq) {
        // Every request type falls to the default branch, so incoming WeChat requests are ignored.
        switch (baseReq.getType()){
            default:
                break;
        }
    }

    @Override
    public void onResp(BaseResp baseResp) {
        Log.e("share", ""+baseResp);
    }



    /**
     * A single listener serves both QQ share methods. Every outcome is only logged, and errors are
     * reduced to their code.
     */
    IUiListener qqListener=new IUiListener() {
        @Override
        public void onComplete(Object o) {
            LogUtil.e("eeee","onComplete");
        }

        @Override
        public void onError(UiError uiError) {
            LogUtil.e("eeee",""+uiError.errorCode);

        }

        @Override
        public void onCancel() {
            LogUtil.e("eeee","onCancel");
        }
    };

    /**
     * Shares a link to QQ with a title and summary. The thumbnail is always the fixed icon URL,
     * and the app name is read from resources.
     */
    public void shareToQQ(Activity act,String title,String content,String targeturl){
        String appId=act.getResources().getString(ResourceUtil.getStringId(act,"tencent_app_id"));
        String appName=act.getResources().getString(ResourceUtil.getStringId(act,"app__name"));
        // A new Tencent instance is created on every call from the app id resource, using the
        // application context rather than the Activity.
        Tencent mTencent = Tencent.createInstance(appId, act.getApplicationContext());
        final Bundle params = new Bundle();
        // Keys are the SDK's parameter names written as raw strings; the same req_type value 1 is
        // used for the Qzone share.
        params.putInt("req_type", 1);
        params.putString("title", title);
        params.putString("summary", content);
        params.putString("targetUrl",targeturl);
        params.putString("imageUrl", "http://res.reader.example/download/app_icon.png");
        params.putString("appName", appName);
        mTencent.shareToQQ(act , params, qqListener);
    }

    /**
     * Qzone variant of shareToQQ. It sends no appName, and it passes imageUrl as a string list
     * holding only the fixed icon.
     */
    public void shareToQzone(Activity act,String title,String content,String targeturl){
        String appId=act.getResources().getString(ResourceUtil.getStringId(act,"tencent_app_id"));
        Tencent mTencent = Tencent.createInstance(appId, act.getApplicationContext());
        ArrayList<String> imageUrls = new ArrayList<String>();
        imageUrls.add("http://res.reader.example/download/app_icon.png");
        final Bundle params = new Bundle();
        params.putInt("req_type",
                1);
        params.putString("title", title);
        params.putString("summary", content);
        params.putString("targetUrl", targeturl);
        // Qzone reads imageUrl as a list, so putString here would not match what shareToQQ sends.
        params.putStringArrayList("imageUrl", imageUrls);
        mTencent.shareToQzone(act, params, qqListener);
    }

    /**
     * Opens the SMS composer with the title and text; the picture is not sent.
     */
    public void shareToSms(Activity act, String title, String content, Bitmap bmp) {
        // The bare "smsto:" target opens the composer with no recipient filled in.
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:"));
        // A null title or content appears as the text "null", because of string concatenation.
        intent.putExtra("sms_body", title + "\n" + content);
        act.startActivity(intent);
    }
}
