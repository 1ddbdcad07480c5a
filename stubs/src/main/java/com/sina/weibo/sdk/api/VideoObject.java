/* Stand-in for the Sina Weibo SDK: a shared video. */
package com.sina.weibo.sdk.api;

public class VideoObject extends BaseMediaObject {
    public int duration;
}
