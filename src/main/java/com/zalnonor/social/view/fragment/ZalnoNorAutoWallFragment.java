/*
 * Loads an ad space's H5 wall page once the SDK reports a successful init and an ad space ID is
 * set. The load is tried when the view is created and again on SdkInitSuccessEvent, which reaches
 * this fragment because the base class registers it with the event bus. The ID travels in the
 * fragment arguments.
 */
package com.zalnonor.social.view.fragment;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import com.zalnonor.common.bus.Subscriber;
import com.zalnonor.common.bus.ThreadMode;
import com.zalnonor.common.constants.ZalnoNorDomain;
import com.zalnonor.common.network.ZalnoNorNetworkManager;
import com.zalnonor.common.utils.LogUtil;
import com.zalnonor.social.ZalnoNorConfig;
import com.zalnonor.social.event.SocialEvents.SdkInitSuccessEvent;

public class ZalnoNorAutoWallFragment extends ZalnoNorBaseWallFragment {

    public static ZalnoNorAutoWallFragment newInstance(String adSpaceId){
        ZalnoNorAutoWallFragment fragment=new ZalnoNorAutoWallFragment();
        Bundle bundle=new Bundle();
        bundle.putString("adSpaceId",adSpaceId);
        fragment.setArguments(bundle);
        return fragment;
    }

    public static String getName(){
        return "ZalnoNorAutoWallFragment";
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Assumes the fragment was created through newInstance; without arguments getArguments()
        // returns null and this line throws.
        adSpaceId=getArguments().getString("adSpaceId");
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // The base call must run first because it assigns ad_public_wv, which loadWall uses.
        super.onViewCreated(view, savedInstanceState);
        if(ZalnoNorConfig.getInstance().isSdkInitSuccess()
                && !TextUtils.isEmpty(adSpaceId)){
            loadWall();
        }
    }

    private void loadWall(){
        try{
            appId=ZalnoNorConfig.getInstance().getAppId();
            userId=ZalnoNorConfig.getInstance().getUserId();
            offer_unit=ZalnoNorConfig.getInstance().getOfferUnit();
            // For example, appId 7, adSpaceId 3 and userId u1 give BASE_URL_H5 followed by
            // apps/7/adSpaces/3/ads?userid=u1.
            url= ZalnoNorDomain.BASE_URL_H5+"apps/"+appId+"/adSpaces/"+adSpaceId+"/ads?userid="+userId;
            ad_public_wv.loadUrl(url, ZalnoNorNetworkManager.getInstance().getHeaders());
        }catch (Exception e){
            LogUtil.e(e.getMessage(),e);
        }
    }

    @Subscriber(mode = ThreadMode.MAIN)
    public void sdkInitSuccess(SdkInitSuccessEvent event){
        // url is only assigned inside loadWall, so an empty url means no earlier load got that
        // far. An init event that arrives late therefore starts the first load, while one that
        // arrives after a load does nothing.
        if(ZalnoNorConfig.getInstance().isSdkInitSuccess()
                && !TextUtils.isEmpty(adSpaceId) && TextUtils.isEmpty(url)){
            loadWall();
        }
    }
}
