/* Stand-in for the Tencent GDT ad SDK's download confirmation setting. */
package com.qq.e.ads.cfg;

public enum DownAPPConfirmPolicy {
    Default
}
