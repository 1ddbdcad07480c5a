/* Stand-in for the Tencent MTA crash callback, implemented by the app. */
package com.tencent.stat;

public interface StatCrashCallback {
    void onJavaCrash(Thread thread, Throwable e);

    void onJniNativeCrash(String info);
}
