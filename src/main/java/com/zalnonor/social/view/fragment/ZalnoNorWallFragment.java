/*
 * Opens the ad list page for one app and ad space, building its URL from intent extras instead of
 * reading a url extra. onCreate fills the inherited fields, and onViewCreated loads the URL once
 * super.onViewCreated has run.
 */
package com.zalnonor.social.view.fragment;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import com.zalnonor.common.constants.ZalnoNorDomain;
import com.zalnonor.common.network.ZalnoNorNetworkManager;

public class ZalnoNorWallFragment extends ZalnoNorBaseWallFragment {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        appId = context.getIntent().getStringExtra("appId");
        adSpaceId = context.getIntent().getStringExtra("adSpaceId");
        userId = context.getIntent().getStringExtra("userId");

        String temUnit = context.getIntent().getStringExtra("offer_unit");
        offer_unit = (TextUtils.isEmpty(temUnit)) ? "" : temUnit;

        success_line = context.getIntent().getStringExtra("success_line");

        // For example, appId a1, adSpaceId s1 and userId u1 give BASE_URL_H5 +
        // apps/a1/adSpaces/s1/ads?userid=u1; the values are joined without URL-encoding.
        url = ZalnoNorDomain.BASE_URL_H5 + "apps/" + appId + "/adSpaces/" + adSpaceId + "/ads" + "?userid=" + userId;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Unlike the other two fragments, this load uses the URL directly without
        // HttpHunter.route, though it sends the same headers.
        ad_public_wv.loadUrl(this.url, ZalnoNorNetworkManager.getInstance().getHeaders());
    }

    public static String getName() {
        return "ZalnoNorWallFragment";
    }
}
