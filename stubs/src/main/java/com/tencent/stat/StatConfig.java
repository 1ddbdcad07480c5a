/* Stand-in for the Tencent MTA analytics settings: accepted, nothing is recorded or sent. */
package com.tencent.stat;

public class StatConfig {
    public static void setDebugEnable(boolean enable) {
    }

    public static void setAutoExceptionCaught(boolean caught) {
    }

    public static void setStatSendStrategy(StatReportStrategy strategy) {
    }

    public static void setSendPeriodMinutes(int minutes) {
    }

    public static void setCrashKeyValue(String key, String value) {
    }
}
