/*
 * The static entry point for sharing; it keeps currentShare between share() and the result
 * callbacks that ZalnoNorMainActivity forwards.
 */
package com.zalnonor.common.share;

import android.app.Activity;
import android.content.Context;

import com.zalnonor.common.utils.LogUtil;

/**
 * Starts a share with the share class the config names; the latest one stays reachable so the host
 * activity can hand it the platform's result.
 */
public class ZalnoNorShareImp {
    public static ZalnoNorShare currentShare;

    public static void share(Context context, SharePlatform platform, ShareType shareType, ZalnoNorShareContent shareContent) {
        try {
            // context must be an Activity; with any other Context, newInstance throws, the failure
            // is only logged and currentShare keeps its old value.
            currentShare = (ZalnoNorShare) Class.forName(ZalnoNorPlatformConfig.shareActionName)
                    .getConstructor(Activity.class).newInstance(context);
            currentShare.setPlatform(platform).setShareType(shareType).setShareContent(shareContent).share();
        } catch (Exception e) {
            LogUtil.e(e.getMessage(), e);
        }
    }
}
