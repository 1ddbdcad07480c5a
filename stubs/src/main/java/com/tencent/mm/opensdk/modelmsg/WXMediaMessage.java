/* Stand-in for the WeChat OpenSDK (com.tencent.mm.opensdk): a shared message around a web
   page. */
package com.tencent.mm.opensdk.modelmsg;

public class WXMediaMessage {
    public String title;
    public String description;
    public byte[] thumbData;
    public WXWebpageObject mediaObject;

    /**
     * Takes only a web page here; the real message takes any media object.
     */
    public WXMediaMessage(WXWebpageObject mediaObject) {
        this.mediaObject = mediaObject;
    }
}
