package com.zalnonor.common.share;

/**
 * Events posted on the EventBus when a share ends.
 */
public class ZalnoNorShareMessage {
    public static class ShareSuccess {
    }

    public static class ShareCancel {
    }
}
