/*
 * Static share state, filled once by init from the config's share_param. It picks the
 * ZalnoNorShare class to load by name and builds one settings object per platform family.
 * ZalnoNorShareImp later reads shareActionName to create the share class, and platform settings
 * are looked up in configs by SharePlatform. A platform whose key is missing from share_param gets
 * no entry, so a lookup for it returns null.
 */
package com.zalnonor.common.share;

import android.text.TextUtils;

import com.zalnonor.common.share.platform.QQZone;
import com.zalnonor.common.share.platform.SinaWeibo;
import com.zalnonor.common.share.platform.Weixin;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * The share settings of each platform, as the app's config hands them in share_param:
 * {"weixin":{"appId":..},"qq":{"appId":..},"sina":{"appid":..,"redirectURL":..}}.
 */
public class ZalnoNorPlatformConfig {
    /**
     * Share through the SDK's own platform actions.
     */
    public static final int OFFICIAL_LIB = 1;
    /**
     * Loaded by reflection, so a class with exactly this name must be present at runtime.
     */
    private static final String OFFICIAL_SHARE_ACTION = "com.zalnonor.share.official.share.ZalnoNorShareAction";
    /**
     * Set while a WeChat share started by the SDK waits for its result.
     */
    public static boolean SDKShare = false;
    public static Map<SharePlatform, Object> configs = new HashMap<>();
    /**
     * The ZalnoNorShare class that shares: the official one, or the app's own one named in the
     * options.
     */
    static String shareActionName = OFFICIAL_SHARE_ACTION;

    public static void init(JSONObject shareParam, int shareLibrary, String customShareActionName) {
        // For example, shareLibrary 2 with the name "com.app.MyShare" uses the app's class;
        // library 1, or an empty name, falls back to the official class.
        shareActionName = (shareLibrary == OFFICIAL_LIB || TextUtils.isEmpty(customShareActionName)) ? OFFICIAL_SHARE_ACTION : customShareActionName;
        JSONObject weixinJson = shareParam.optJSONObject("weixin");
        if (weixinJson != null) {
            Weixin weixin = new Weixin();
            weixin.appId = weixinJson.optString("appId");
            // One Weixin object serves both WeChat targets, so a change to it affects both.
            configs.put(SharePlatform.WECHAT, weixin);
            configs.put(SharePlatform.WECHAT_CIRCLE, weixin);
        }
        JSONObject qqJson = shareParam.optJSONObject("qq");
        if (qqJson != null) {
            QQZone qqZone = new QQZone();
            qqZone.appId = qqJson.optString("appId");
            configs.put(SharePlatform.QQ, qqZone);
            configs.put(SharePlatform.QZONE, qqZone);
        }
        JSONObject sinaJson = shareParam.optJSONObject("sina");
        if (sinaJson != null) {
            SinaWeibo sinaWeibo = new SinaWeibo();
            sinaWeibo.appid = sinaJson.optString("appid");
            sinaWeibo.redirectURL = sinaJson.optString("redirectURL");
            configs.put(SharePlatform.SINA, sinaWeibo);
        }
    }
}
