/*
 * A lazily created singleton that holds appId and userId from init. uploadPoint builds the form
 * and sends it through the network manager; a failure is only logged.
 */
package com.zalnonor.common.statistics;

import android.text.TextUtils;

import com.zalnonor.common.constants.ZalnoNorDomain;
import com.zalnonor.common.network.RequestMap;
import com.zalnonor.common.network.ZalnoNorNetworkManager;
import com.zalnonor.common.utils.LogUtil;

/**
 * Reports points (a wall closed, a share started or ended) to the service:
 * POST apps/{appId}/statistics with userId, point and its values joined by commas.
 */
public class StatisticsUtils {
    private static StatisticsUtils instance;
    private String appId;
    private String userId;

    public static synchronized StatisticsUtils getInstance() {
        if (instance == null)
            instance = new StatisticsUtils();
        return instance;
    }

    public void init(String appId, String userId) {
        this.appId = appId;
        this.userId = userId;
    }

    public void uploadPoint(String point, String... values) {
        // Before init, or with an empty appId, points are dropped without any request being sent.
        if (TextUtils.isEmpty(appId))
            return;
        RequestMap params = new RequestMap("userId", userId);
        params.put("point", point);
        // For example, the values ("a","b") give "a,b", and no values give an empty string.
        params.put("values", TextUtils.join(",", values));
        // Relies on ZalnoNorDomain.initDomain and the network manager's init having run already.
        ZalnoNorNetworkManager.getInstance().enqunePostRequest(ZalnoNorDomain.BASE_URL + "apps/" + appId + "/statistics", params, new ZalnoNorNetworkManager.RequestListener() {
            @Override
            public void onSuccess(String data) {
            }

            @Override
            public void onError(String error) {
                LogUtil.e(error);
            }
        });
    }
}
