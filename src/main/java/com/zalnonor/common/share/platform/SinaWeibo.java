package com.zalnonor.common.share.platform;

/**
 * Weibo share settings from the app's config.
 */
public class SinaWeibo {
    public String appid;
    public String redirectURL;
}
