package com.zalnonor.common.share;

import com.zalnonor.common.bus.EventBus;

/**
 * Reports the end of a share to every subscriber.
 */
public class ZalnoNorShareUtils {

    public static void shareSuccess() {
        EventBus.getDefault().post(new ZalnoNorShareMessage.ShareSuccess());
    }

    public static void shareCancel() {
        EventBus.getDefault().post(new ZalnoNorShareMessage.ShareCancel());
    }
}
