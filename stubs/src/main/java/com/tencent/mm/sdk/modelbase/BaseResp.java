/* Stand-in for the WeChat SDK (com.tencent.mm.sdk): an answer from the WeChat app. The stand-in
   API never gets one, as WeChat is not installed. */
package com.tencent.mm.sdk.modelbase;

public abstract class BaseResp {
    public int errCode;
}
