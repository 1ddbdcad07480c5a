/* Stand-in for the Sina Weibo SDK's setup: accepted; the stand-in acts as if Weibo is not
   installed. */
package com.sina.weibo.sdk;

import android.content.Context;

import com.sina.weibo.sdk.auth.AuthInfo;

public class WbSdk {
    /**
     * Does nothing in this stub; the real install sets up the Weibo SDK.
     */
    public static void install(Context context, AuthInfo authInfo) {
    }
}
