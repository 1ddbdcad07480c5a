/* Stand-in for the Sina Weibo SDK (older share API): a share result; errCode 0 shared,
   1 cancelled, 2 failed. */
package com.sina.weibo.sdk.api.share;

public class BaseResponse {
    public int errCode;

    public BaseResponse(int errCode) {
        this.errCode = errCode;
    }
}
