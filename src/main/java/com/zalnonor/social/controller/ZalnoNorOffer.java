/*
 * Checks that the SDK initialised, builds the user's offer URL from the config, and sends a GET
 * whose JSON answer is parsed into a point count for the listener.
 */
package com.zalnonor.social.controller;

import com.zalnonor.common.constants.ZalnoNorDomain;
import com.zalnonor.common.network.ZalnoNorNetworkManager;
import com.zalnonor.social.ZalnoNorConfig;
import com.zalnonor.social.listener.ZalnoNorGetOfferListener;

import org.json.JSONObject;

/**
 * Asks the service for the points the user has earned: GET apps/{appId}/Users/{userId}/offer,
 * answered {"available_points": n}.
 */
public class ZalnoNorOffer {

    public static void getOffer(final ZalnoNorGetOfferListener listener) {
        // Fails at once, without sending a request, when init did not succeed.
        if (!ZalnoNorConfig.getInstance().isSdkInitSuccess()) {
            listener.onGetOfferFailure("SDK初始化失败");
            return;
        }
        String url = ZalnoNorDomain.BASE_URL + "apps/" + ZalnoNorConfig.getInstance().getAppId() + "/Users/" + ZalnoNorConfig.getInstance().getUserId() + "/offer";
        ZalnoNorNetworkManager.getInstance().enquneGetRequest(url, null, new ZalnoNorNetworkManager.RequestListener() {
            @Override
            public void onSuccess(String data) {
                // Non-JSON text, or a missing or non-numeric available_points, becomes
                // onGetOfferFailure with the parse message.
                try {
                    listener.onGetOfferSuccess(new JSONObject(data).getLong("available_points"));
                } catch (Exception e) {
                    listener.onGetOfferFailure(e.getMessage());
                }
            }

            @Override
            public void onError(String error) {
                // Listener callbacks run on the main thread, where the network manager delivers
                // them.
                listener.onGetOfferFailure(error);
            }
        });
    }
}
