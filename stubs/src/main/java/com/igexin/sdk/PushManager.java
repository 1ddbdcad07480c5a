/* Stand-in for the Getui push SDK: it initialises (keeping the application context) but is
   connected to no push server, so it gets no client id, binds no alias and delivers nothing by
   itself; the app's GTIntentService stays callable. */
package com.igexin.sdk;

import android.content.Context;

public class PushManager {

    private static final PushManager instance = new PushManager();

    public static PushManager getInstance() {
        return instance;
    }

    public void initialize(Context context, Class pushService) {
        GTServiceManager.context = context.getApplicationContext();
    }

    public void registerPushIntentService(Context context, Class intentService) {
    }

    /** No client id: no push server gave one. */
    public String getClientid(Context context) {
        return null;
    }

    public boolean bindAlias(Context context, String alias) {
        return false;
    }

    public boolean unBindAlias(Context context, String alias, boolean onlyThisClient) {
        return false;
    }

    public boolean sendFeedbackMessage(Context context, String taskId, String messageId, int actionId) {
        return false;
    }
}
