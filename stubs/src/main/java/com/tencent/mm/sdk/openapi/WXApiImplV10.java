/* Stand-in for the WeChat SDK (com.tencent.mm.sdk): the API as if the WeChat app is not
   installed, so nothing is shared or paid and no answer comes back. The app's share code also
   reaches this class by name. */
package com.tencent.mm.sdk.openapi;

import android.content.Intent;

import com.tencent.mm.sdk.modelbase.BaseReq;

public class WXApiImplV10 implements IWXAPI {

    public boolean isWXAppInstalled() {
        return false;
    }

    public boolean isWXAppSupportAPI() {
        return false;
    }

    public boolean registerApp(String appId) {
        return false;
    }

    public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
        return false;
    }

    public boolean sendReq(BaseReq req) {
        return false;
    }
}
