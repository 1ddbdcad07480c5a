/* Stand-in for the Tencent MTA track log: accepted, nothing is recorded or sent. */
package com.tencent.stat;

public class StatTrackLog {
    public static void log(String message) {
    }
}
