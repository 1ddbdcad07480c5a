/* Stand-in for the WeChat SDK (com.tencent.mm.sdk): makes the API to the WeChat app. */
package com.tencent.mm.sdk.openapi;

import android.content.Context;

public class WXAPIFactory {
    public static IWXAPI createWXAPI(Context context, String appId) {
        return new WXApiImplV10();
    }

    /**
     * The checkSignature flag is ignored, so no app signature check runs.
     */
    public static IWXAPI createWXAPI(Context context, String appId, boolean checkSignature) {
        return new WXApiImplV10();
    }
}
