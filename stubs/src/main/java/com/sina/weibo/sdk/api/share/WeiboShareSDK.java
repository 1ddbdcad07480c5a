/* Stand-in for the Sina Weibo SDK (older share API): makes the API as if Weibo is not installed,
   so nothing is sent, and a screen that asks for its share result gets a cancelled one. */
package com.sina.weibo.sdk.api.share;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

public class WeiboShareSDK {

    public static IWeiboShareAPI createWeiboAPI(Context context, String appKey) {
        return new IWeiboShareAPI() {
            public boolean isWeiboAppInstalled() {
                return false;
            }

            public boolean isWeiboAppSupportAPI() {
                return false;
            }

            public boolean registerApp() {
                return false;
            }

            // Answers "cancelled" for any intent, even one that holds no Weibo response; the real
            // API reads the result from the intent.
            public boolean handleWeiboResponse(Intent intent, IWeiboHandler.Response handler) {
                handler.onResponse(new BaseResponse(1));
                return true;
            }

            public boolean sendRequest(Activity activity, SendMultiMessageToWeiboRequest request) {
                return false;
            }
        };
    }
}
