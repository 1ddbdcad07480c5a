/*
 * Keeps one lazily created instance that holds the QQ listener and the Weibo share handler with
 * its callback, and forwards activity results and new intents to those SDKs. Callers set the
 * listener, or the handler and callback, first. Each forward is skipped while what it needs is
 * null.
 */
package com.zalnonor.share.official.share.callbackUtil;

import android.app.Activity;
import android.content.Intent;

import com.sina.weibo.sdk.share.WbShareCallback;
import com.sina.weibo.sdk.share.WbShareHandler;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;

public class ZalnoNorShareCallbackUtils {

    private WbShareHandler shareHandler;

    private static ZalnoNorShareCallbackUtils callbackUtils;

    private IUiListener baseUiListener;

    private WbShareCallback sinaCallback;

    private ZalnoNorShareCallbackUtils() {
    }

    public static ZalnoNorShareCallbackUtils getInstance(){
        if(callbackUtils == null){
            callbackUtils = new ZalnoNorShareCallbackUtils();
        }
        return callbackUtils;
    }

    public void setShareHandler(WbShareHandler shareHandler){
        this.shareHandler = shareHandler;
    }

    /**
     * Does nothing unless a listener was set; after cancleBaseUiListener, later results are no
     * longer forwarded.
     */
    public void onActivityResultData(int requestCode, int resultCode, Intent data){
        if(baseUiListener != null){
            Tencent.onActivityResultData(requestCode, resultCode, data, baseUiListener);
        }
    }

    public void onNewIntent(Activity activity, Intent data){
        // The intent is handled only when both the handler and the callback have been set.
        if (shareHandler != null && sinaCallback != null) {
            shareHandler.doResultIntent(data, sinaCallback);
        }
    }

    public void setBaseUiListener(IUiListener listener){
        this.baseUiListener = listener;
    }

    public void cancleBaseUiListener(){
        this.baseUiListener = null;
    }

    public void setSinaCallback(WbShareCallback sinaCallback){
        this.sinaCallback = sinaCallback;
    }

}
