/*
 * Needs Util.init first, because it reads and writes preferences through Util.context.
 */
package com.zalnonor.common.utils;

import android.text.TextUtils;

import java.util.UUID;

/**
 * A random id made once per install and kept, standing for a user without an account.
 */
public class DeviceInfoUtil {

    public static String getUUID() {
        String uuid = SharedPreferenesUtil.getString(Util.context, "uuid");
        if (TextUtils.isEmpty(uuid)) {
            // Gives 32 hex characters: the UUID with its dashes removed.
            uuid = UUID.randomUUID().toString().replace("-", "");
            SharedPreferenesUtil.setString(Util.context, "uuid", uuid);
        }
        return uuid;
    }
}
