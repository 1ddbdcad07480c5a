/* Stand-in for the Sina Weibo SDK: a post with text and a web page or video. */
package com.sina.weibo.sdk.api;

public class WeiboMultiMessage {
    public TextObject textObject;
    public BaseMediaObject mediaObject;
}
