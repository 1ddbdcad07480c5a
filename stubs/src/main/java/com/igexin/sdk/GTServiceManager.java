/* Stand-in for the Getui push SDK's service manager: holds the application context, set when
   PushManager.initialize runs. */
package com.igexin.sdk;

import android.content.Context;

public class GTServiceManager {
    public static Context context;
}
