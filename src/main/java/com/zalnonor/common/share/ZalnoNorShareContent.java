/*
 * Serializable so it can travel as an Intent extra; any field may be null, or empty when it is
 * filled from JSON.
 */
package com.zalnonor.common.share;

import java.io.Serializable;

/**
 * What a share carries; it travels in an Intent to the detail page. mSourceId is a drawable used as
 * the thumbnail when there is no image URL.
 */
public class ZalnoNorShareContent implements Serializable {
    public String mTitle;
    public String mText;
    public String mTargetUrl;
    public String mImageUrl;
    public Integer mSourceId;
}
