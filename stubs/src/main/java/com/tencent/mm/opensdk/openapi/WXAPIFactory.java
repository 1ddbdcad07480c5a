/* Stand-in for the WeChat OpenSDK (com.tencent.mm.opensdk): makes the API as if the WeChat app
   is not installed, so a request is not sent (sendReq answers false) and no answer comes back. */
package com.tencent.mm.opensdk.openapi;

import android.content.Context;

import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;

public class WXAPIFactory {
    public static IWXAPI createWXAPI(Context context, String appId) {
        return new IWXAPI() {
            public boolean registerApp(String id) {
                return false;
            }

            public boolean sendReq(SendMessageToWX.Req req) {
                return false;
            }
        };
    }
}
