/* Stand-in for the Tencent MTA crash reporter: settings are accepted, no crash is reported. */
package com.tencent.stat;

import android.content.Context;

public class StatCrashReporter {
    private static final StatCrashReporter instance = new StatCrashReporter();

    public static StatCrashReporter getStatCrashReporter(Context context) {
        return instance;
    }

    public void setEnableInstantReporting(boolean enable) {
    }

    public void setJavaCrashHandlerStatus(boolean enable) {
    }

    public void setJniNativeCrashStatus(boolean enable) {
    }

    public void addCrashCallback(StatCrashCallback callback) {
    }
}
