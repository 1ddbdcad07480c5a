/*
 * Share targets; WECHAT and WECHAT_CIRCLE share one config, as do QQ and QZONE.
 */
package com.zalnonor.common.share;

/**
 * Where a share goes; SYSTEM is Android's own share sheet.
 */
public enum SharePlatform {
    WECHAT,
    WECHAT_CIRCLE,
    QQ,
    QZONE,
    SINA,
    SYSTEM
}
