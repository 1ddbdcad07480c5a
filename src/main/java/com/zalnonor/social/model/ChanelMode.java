/*
 * Static fields that stay null until set from the config, and are read as plain strings.
 */
package com.zalnonor.social.model;

/**
 * The service's channel id for each share platform, from the app's config.
 */
public class ChanelMode {
    public static String WECHAT;
    public static String WECHAT_CIRCLE;
    public static String QQ;
    public static String QZONE;
    public static String SINA_WEBO;
}
