package com.zalnonor.common.share.platform;

/**
 * QQ and Qzone share settings from the app's config.
 */
public class QQZone {
    public String appId;
}
