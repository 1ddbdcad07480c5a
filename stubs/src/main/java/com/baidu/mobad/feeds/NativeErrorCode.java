/* Stand-in for the Baidu Mobads native load failure reason. */
package com.baidu.mobad.feeds;

public enum NativeErrorCode {
    NO_AD
}
