/*
 * The kind of content a share carries; only web pages exist.
 */
package com.zalnonor.common.share;

public enum ShareType {
    WEBPAGE
}
