/*
 * Holds the process-wide SDK settings and drives start-up. initialize stores the credentials and
 * user id, sets up the domain, network and statistics helpers, and then posts to the server for
 * the app config. The server reply fills offer_unit, share_param, the ChanelMode channel strings
 * and the query interval. It then configures sharing, may start CompletedTaskPoller, and reports
 * success both on the EventBus and to the listener. Other classes read these values through the
 * getters and call isSdkInitSuccess, which also retries the config load when credentials exist but
 * the config is missing and no load is in flight.
 */
package com.zalnonor.social;

import android.content.Context;
import android.text.TextUtils;

import com.zalnonor.common.bus.EventBus;
import com.zalnonor.common.constants.ZalnoNorDomain;
import com.zalnonor.common.network.ZalnoNorNetworkManager;
import com.zalnonor.common.network.RequestMap;
import com.zalnonor.common.share.ZalnoNorPlatformConfig;
import com.zalnonor.common.statistics.StatisticsUtils;
import com.zalnonor.common.utils.DeviceInfoUtil;
import com.zalnonor.common.utils.LogUtil;
import com.zalnonor.common.utils.Util;
import com.zalnonor.social.event.SocialEvents;
import com.zalnonor.social.controller.CompletedTaskPoller;
import com.zalnonor.social.listener.ZalnoNorConfigListener;
import com.zalnonor.social.model.ZalnoNorConfigOption;
import com.zalnonor.social.model.ChanelMode;

import org.json.JSONObject;

/**
 * SDK初始化配置类
 */
public class ZalnoNorConfig {
    /**
     * Set while a config request is outstanding, so isSdkInitSuccess does not queue a second
     * request while one is pending.
     */
    private boolean isLoadConfig = false;
    private String userId;
    private String appId;
    private String appSecret;
    private String offer_unit;
    private JSONObject share_param;
    private Context mContext;
    private static ZalnoNorConfig zalnoNorConfig;
    /**
     * Default share library; it is replaced by the option's value whenever initialize receives an
     * option object.
     */
    private int shareLibrary = ZalnoNorPlatformConfig.OFFICIAL_LIB;
    /**
     * Seconds between completed-task polls; stays 30 until the server's global OfferQueryInterval
     * replaces it.
     */
    private int offerQueryInterval = 30;
    private ZalnoNorConfigListener zalnoNorConfigListener;
    private String activityName;
    private String customShareActionName;
    private boolean startTaskQuery = false;

    private ZalnoNorConfig() {}

    /**
     * Lazily creates the shared instance on the first call and returns that same object on every
     * later call.
     */
    public static ZalnoNorConfig getInstance() {
        if (zalnoNorConfig == null)
            zalnoNorConfig = new ZalnoNorConfig();
        return zalnoNorConfig;
    }

    /**
     * 初始化SDK
     */
    public void initialize(Context context, String appId, String appSecret, ZalnoNorConfigOption zalnoNorConfigOption) {
        // All three of context, appId and appSecret must be present; otherwise nothing is stored
        // and only a log line names what was missing.
        if (context != null && !TextUtils.isEmpty(appId) && !TextUtils.isEmpty(appSecret)) {
            Util.init(context);
            this.mContext = context;
            this.appSecret = appSecret;
            this.appId = appId;
            if (zalnoNorConfigOption != null) {
                // A null or empty user id falls back to DeviceInfoUtil.getUUID(), so userId is set
                // on every accepted call.
                if (TextUtils.isEmpty(zalnoNorConfigOption.getUserId())) {
                    userId = DeviceInfoUtil.getUUID();
                } else {
                    userId = zalnoNorConfigOption.getUserId();
                }
                shareLibrary = zalnoNorConfigOption.getShareLibrary();
                startTaskQuery = zalnoNorConfigOption.isStartTaskQuery();
                zalnoNorConfigListener = zalnoNorConfigOption.getZalnoNorConfigListener();
                activityName = zalnoNorConfigOption.getSinaCallBackName();
                customShareActionName = zalnoNorConfigOption.getCustomeShareActionName();
            } else {
                // Without an option object, share library, task polling, listener and callback
                // names keep their field defaults.
                userId = DeviceInfoUtil.getUUID();
            }
            // Domain, network and statistics setup must run before loadAppConfigFromServer, which
            // builds its URL from ZalnoNorDomain.BASE_URL and posts through the network manager.
            ZalnoNorDomain.initDomain();
            ZalnoNorNetworkManager.getInstance().init(context, appSecret);
            StatisticsUtils.getInstance().init(appId, userId);
            loadAppConfigFromServer();
        } else {
            // Missing-field messages are appended in check order, so a null context and an empty
            // appId both appear in one log line.
            StringBuffer sb = new StringBuffer();
            sb.append("初始化失败,");
            if (context == null)
                sb.append("context为空");
            if (TextUtils.isEmpty(appId))
                sb.append("appId为空");
            if (TextUtils.isEmpty(appSecret))
                sb.append("appSecret为空");
            LogUtil.e(sb);
        }
    }

    public String getUserId() {
        return userId;
    }

    public String getAppId() {
        return appId;
    }

    public String getOfferUnit() {
        return offer_unit;
    }

    public String getAppSecret() {
        return appSecret;
    }

    public int getOfferQueryInterval() {
        return offerQueryInterval;
    }

    public String getSinaCallBackName() {
        return activityName;
    }

    public Context getContext() {
        return mContext;
    }

    /**
     * SDK是否初始化成功,判断依据：share_param、offer_unit、appSecret、appId、userId等参数非空
     */
    public boolean isSdkInitSuccess() {
        // Ready only when the three local values and the two server-supplied values are present;
        // share_param only has to be non-null.
        if (!TextUtils.isEmpty(userId) && !TextUtils.isEmpty(appId) && !TextUtils.isEmpty(appSecret) && !TextUtils.isEmpty(offer_unit) && share_param != null) {
            return true;
        } else {
            // When not ready, a config load is retried if the local values exist and none is in
            // flight, so repeated status checks recover from a failed load; this call still
            // returns false.
            if (mContext != null && !TextUtils.isEmpty(userId) && !TextUtils.isEmpty(appId) && !TextUtils.isEmpty(appSecret) && !isLoadConfig) {
                loadAppConfigFromServer();
            }
        }
        return false;
    }

    /**
     * 从服务器端加载app配置信息
     */
    private void loadAppConfigFromServer() {
        try {
            // Set before the request is built; the success, parse-failure, error and
            // thrown-exception paths each clear it again.
            isLoadConfig = true;
            StringBuffer sb = new StringBuffer();
            // Builds BASE_URL followed by apps/{appId}/config; for appId "a1" the path part is
            // apps/a1/config.
            sb.append(ZalnoNorDomain.BASE_URL).append("apps").append("/").append(appId).append("/").append("config");
            RequestMap params = new RequestMap();
            params.put("userId", userId);
            ZalnoNorNetworkManager.getInstance().enqunePostRequest(sb.toString(), params, new ZalnoNorNetworkManager.RequestListener() {
                @Override
                public void onSuccess(String data) {
                    LogUtil.d("SDK初始化成功!");
                    try {
                        // A missing app, offer_unit, share_param or channel_mode throws into the
                        // catch and reports failure; fields assigned before the throw keep their
                        // new values.
                        JSONObject appJson = new JSONObject(data).getJSONObject("app");
                        offer_unit = appJson.getString("offer_unit");
                        share_param = appJson.getJSONObject("share_param");
                        JSONObject channelMode = appJson.getJSONObject("channel_mode");
                        // Keys "1" to "5" fill the static ChanelMode fields; optString gives an
                        // empty string for an absent key instead of throwing.
                        ChanelMode.WECHAT = channelMode.optString("1");
                        ChanelMode.WECHAT_CIRCLE = channelMode.optString("2");
                        ChanelMode.QQ = channelMode.optString("3");
                        ChanelMode.QZONE = channelMode.optString("4");
                        ChanelMode.SINA_WEBO = channelMode.optString("5");
                        ZalnoNorPlatformConfig.init(share_param, shareLibrary, customShareActionName);
                        JSONObject globalJson = new JSONObject(data).getJSONObject("global");
                        // The interval arrives as a string; a non-numeric value throws
                        // NumberFormatException after share setup has already run.
                        offerQueryInterval = Integer.parseInt(globalJson.getString("OfferQueryInterval"));
                        // Polling starts only here because startPolling requires isSdkInitSuccess
                        // to be true and reads offerQueryInterval, both of which are set just
                        // above.
                        if (startTaskQuery) {
                            CompletedTaskPoller.getInstance().startPolling();
                        }
                        // Objects created before the load finished, such as ZalnoNorTaskWall, use
                        // this event to start their own loading.
                        EventBus.getDefault().post(new SocialEvents.SdkInitSuccessEvent());
                        if (zalnoNorConfigListener != null)
                            zalnoNorConfigListener.onInitConfigSuccess();
                    } catch (Exception e) {
                        LogUtil.e(e.getMessage(), e);
                        if (zalnoNorConfigListener != null)
                            zalnoNorConfigListener.onInitConfigFailure("SDK初始化失败!"+e.getMessage());
                    }
                    isLoadConfig = false;
                }

                @Override
                public void onError(String e) {
                    LogUtil.e("SDK初始化失败!"+e);
                    isLoadConfig = false;
                    if (zalnoNorConfigListener != null)
                        zalnoNorConfigListener.onInitConfigFailure("SDK初始化失败!"+e);
                }
            });
        } catch (Exception e) {
            // A failure while building or enqueuing the request clears the flag, so a later
            // isSdkInitSuccess call can retry.
            isLoadConfig = false;
            LogUtil.e("SDK初始化失败!"+e.getMessage());
            if (zalnoNorConfigListener != null)
                zalnoNorConfigListener.onInitConfigFailure("SDK初始化失败!"+e.getMessage());
        }
    }
}
