/*
 * Checks whether a string is exactly eleven digits starting with 1, showing a toast when it is
 * not. Also reports whether this app's package owns the top activity of the most recent running
 * task.
 */
package com.drabelix.reader.internal.util;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.text.TextUtils;
import android.widget.Toast;

public class PhoneValidator {

    public static boolean isPhoneNumber(Context context,String str) {
        // matches must cover the whole string, so "13800000000" passes, while a leading "+86" or a
        // space fails.
        boolean p = str.matches("1\\d{10}");
        if(!p) {
            Toast.makeText(context,"请输入正确手机号",Toast.LENGTH_SHORT).show();
        }
        return p;
    }

    public static boolean isAppInForeground(Context context) {
        boolean isInForeground = false;
        // A null context, or no running task, gives false; otherwise the result compares the top
        // activity's package with this app's package.
        if (context != null) {
            ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            if (am.getRunningTasks(1).size() > 0) {
                ComponentName componentInfo = am.getRunningTasks(1).get(0).topActivity;
                String packageName = componentInfo.getPackageName();
                if (!TextUtils.isEmpty(packageName) && packageName.equals(context.getPackageName())) {
                    isInForeground = true;
                }
            }
        }
        return isInForeground;
    }
}
