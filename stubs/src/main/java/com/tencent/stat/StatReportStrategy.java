/* Stand-in for the Tencent MTA analytics report strategies. */
package com.tencent.stat;

public enum StatReportStrategy {
    PERIOD
}
