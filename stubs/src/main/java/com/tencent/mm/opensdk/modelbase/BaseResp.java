/* Stand-in for the WeChat OpenSDK (com.tencent.mm.opensdk): an answer from the WeChat app. The
   stand-in API never gets one, as WeChat is not installed. */
package com.tencent.mm.opensdk.modelbase;

public abstract class BaseResp {

    public interface ErrCode {
        int ERR_OK = 0;
        int ERR_USER_CANCEL = -2;
    }

    public int errCode;
}
