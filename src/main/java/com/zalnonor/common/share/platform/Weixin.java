package com.zalnonor.common.share.platform;

/**
 * WeChat share settings from the app's config.
 */
public class Weixin {
    public String appId;
}
