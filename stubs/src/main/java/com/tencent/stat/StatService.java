/* Stand-in for the Tencent MTA analytics service: calls are accepted, nothing is recorded or
   sent. */
package com.tencent.stat;

import android.app.Application;
import android.content.Context;

public class StatService {
    public static void setContext(Context context) {
    }

    public static void registerActivityLifecycleCallbacks(Application application) {
    }

    public static void onResume(Context context) {
    }

    public static void onPause(Context context) {
    }
}
