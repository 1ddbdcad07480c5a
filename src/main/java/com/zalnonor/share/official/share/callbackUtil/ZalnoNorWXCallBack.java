/*
 * Receives a WeChat response as Object, so either SDK's type fits.
 */
package com.zalnonor.share.official.share.callbackUtil;

public interface ZalnoNorWXCallBack {
    void onResp(Object resp);
}
