/*
 * Holds social SDK configuration values behind fluent setters. Each setter assigns one field and
 * returns the same instance, so calls can be chained in one expression. Nothing is validated, and
 * fields that are never set stay null (the strings and the listener) or false.
 */
package com.zalnonor.social.model;

import com.zalnonor.common.share.ZalnoNorPlatformConfig;
import com.zalnonor.social.listener.ZalnoNorConfigListener;

public class ZalnoNorConfigOption {

    private String customShareActionName;
    private String userId;
    private String activityName;
    /**
     * Defaults to ZalnoNorPlatformConfig.OFFICIAL_LIB until setShareLibrary is called.
     */
    private int shareLibrary = ZalnoNorPlatformConfig.OFFICIAL_LIB;
    /**
     * Task querying stays off unless setStartTaskQuery(true) is called.
     */
    private boolean startTaskQuery = false;
    /**
     * Null until setZalnoNorConfigListener is called, so callers of getZalnoNorConfigListener must
     * allow for a null result.
     */
    private ZalnoNorConfigListener zalnoNorConfigListener;


    /**
     * Returns the value stored by setCustomShareActionName; the getter and the setter are spelled
     * differently, so a rename has to cover both names.
     */
    public String getCustomeShareActionName() {
        return customShareActionName;
    }

    public ZalnoNorConfigOption setCustomShareActionName(String customeShareActionName) {
        this.customShareActionName = customeShareActionName;
        return this;
    }

    public String getUserId() {
        return userId;
    }

    /**
     * 设置当前用户ID
     */
    public ZalnoNorConfigOption setUserId(String userId) {
        this.userId = userId;
        return this;
    }

    public String getSinaCallBackName() {
        return activityName;
    }

    /**
     * Stores into activityName, which is the same field getSinaCallBackName reads.
     */
    public ZalnoNorConfigOption setSinaCallBackName(String sinaCallBackName) {
        this.activityName = sinaCallBackName;
        return this;
    }

    public int getShareLibrary() {
        return shareLibrary;
    }

    public ZalnoNorConfigOption setShareLibrary(int shareLibrary) {
        this.shareLibrary = shareLibrary;
        return this;
    }

    public boolean isStartTaskQuery() {
        return startTaskQuery;
    }

    /**
     * 是否开启任务查询
     */
    public ZalnoNorConfigOption setStartTaskQuery(boolean startTaskQuery) {
        this.startTaskQuery = startTaskQuery;
        return this;
    }

    public ZalnoNorConfigListener getZalnoNorConfigListener() {
        return zalnoNorConfigListener;
    }

    /**
     * 设置回调接口
     */
    public ZalnoNorConfigOption setZalnoNorConfigListener(ZalnoNorConfigListener zalnoNorConfigListener) {
        this.zalnoNorConfigListener = zalnoNorConfigListener;
        return this;
    }
}
