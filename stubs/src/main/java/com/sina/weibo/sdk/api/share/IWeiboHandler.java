/* Stand-in for the Sina Weibo SDK (older share API): the app's share result handler. */
package com.sina.weibo.sdk.api.share;

public interface IWeiboHandler {

    interface Response {
        void onResponse(BaseResponse response);
    }
}
