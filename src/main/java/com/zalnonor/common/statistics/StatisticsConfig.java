/*
 * These strings are passed as the point parameter of StatisticsUtils.uploadPoint and sent to the
 * service exactly as written.
 */
package com.zalnonor.common.statistics;

/**
 * Names of the points the SDK reports to the task wall service.
 */
public class StatisticsConfig {
    public static final String START_SHARE = "start_share";
    public static final String DONE_SHARE = "done_share";
    public static final String CANCEL_SHARE = "cancel_share";
    public static final String AD_WALL_CLOSE = "ad_wall_close";
    public static final String AD_DETAIL_CLOSE = "ad_detail_close";
}
