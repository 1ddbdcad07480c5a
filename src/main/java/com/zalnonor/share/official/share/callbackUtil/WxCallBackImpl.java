/*
 * Turns a WeChat response into the library's success or cancel notification, at most once per
 * pending SDK share. It first reads errCode reflectively from the legacy SDK BaseResp. If that
 * throws, because the class is absent or resp is an open SDK object, it falls back to a cast to
 * the open SDK BaseResp.
 */
package com.zalnonor.share.official.share.callbackUtil;

import com.zalnonor.common.share.ZalnoNorPlatformConfig;
import com.zalnonor.common.share.ZalnoNorShareUtils;
import com.tencent.mm.opensdk.modelbase.BaseResp;

public class WxCallBackImpl implements ZalnoNorWXCallBack {

    @Override
    public void onResp(Object resp){
        //回调
        if(ZalnoNorPlatformConfig.SDKShare){
            // The flag is cleared before handling, so a second response for the same share is
            // ignored.
            ZalnoNorPlatformConfig.SDKShare = false;//mark the sdk share is shared or not
            try {
                int errCode  = Class.forName("com.tencent.mm.sdk.modelbase.BaseResp").getDeclaredField("errCode").getInt(resp);
                // Only ERR_OK and ERR_USER_CANCEL are reported; other codes end silently.
                switch (errCode) {
                    case BaseResp.ErrCode.ERR_OK:
                        ZalnoNorShareUtils.shareSuccess();
                        break;
                    case BaseResp.ErrCode.ERR_USER_CANCEL:
                        ZalnoNorShareUtils.shareCancel();
                        break;
                }
            } catch (Exception e) {
                // Field.getInt on an object of another class throws, which lands here.
                try {
                    int errCode = ((com.tencent.mm.opensdk.modelbase.BaseResp) resp).errCode;
                    switch (errCode) {
                        case BaseResp.ErrCode.ERR_OK:
                            ZalnoNorShareUtils.shareSuccess();
                            break;
                        case BaseResp.ErrCode.ERR_USER_CANCEL:
                            ZalnoNorShareUtils.shareCancel();
                            break;
                    }
                } catch (Exception jar) {
                }
            }
        }
    }
}
