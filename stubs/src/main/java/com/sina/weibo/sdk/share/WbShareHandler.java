/* Stand-in for the Sina Weibo SDK's share handler: Weibo is not installed, so nothing is shared,
   and a result handed back to it is a cancelled share. */
package com.sina.weibo.sdk.share;

import android.app.Activity;
import android.content.Intent;

import com.sina.weibo.sdk.api.WeiboMultiMessage;

public class WbShareHandler {

    public WbShareHandler(Activity activity) {
    }

    public boolean registerApp() {
        return false;
    }

    public void shareMessage(WeiboMultiMessage message, boolean clientOnly) {
    }

    /**
     * Ignores the intent; the real handler reads the share outcome from it.
     */
    public void doResultIntent(Intent intent, WbShareCallback callback) {
        callback.onWbShareCancel();
    }
}
