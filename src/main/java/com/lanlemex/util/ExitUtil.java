/*
 * Implements a press-twice-to-exit check: the first exit() shows a hint toast, sets canExit and
 * schedules message 0 for 2000 ms later, which clears the flag again. A second call before that
 * message arrives returns false and cancels the pending message. A single static instance is
 * shared, and fromContext rebinds it to the latest activity.
 */
package com.lanlemex.util;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

/**
 * 退出
 *
 */
public class ExitUtil {

    private static final int TIME_INTERVAL_MS = 2000;

    private static ExitUtil sInstance;

    private Activity activity;

    /**
     * Built with no looper argument, so it runs on the looper of the thread that first creates the
     * instance. The flag is cleared only while the bound activity is not finishing.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (!activity.isFinishing()) {
                switch (msg.what) {
                    case 0:
                        canExit = false;
                        break;
                }
            }
        }
    };
    private boolean canExit = false;

    private ExitUtil() {

    }

    /**
     * Every call resets canExit, so a hint shown for an earlier activity does not carry over.
     */
    public static ExitUtil fromContext(Activity c) {
        if (sInstance == null) {
            sInstance = new ExitUtil();
        }
        sInstance.attach(c);
        return sInstance;
    }

    private void attach(Activity c) {
        activity = c;
        canExit = false;
    }

    /**
     * @return true表示已提示再按一次退出，false表示可以退出
     */
    public boolean exit() {
        boolean ans = true;
        if (!canExit) {
            canExit = true;
            Toast.makeText(activity, activity.getString(ResourceUtil.getStringId(activity, "hint_exit")), Toast.LENGTH_SHORT).show();
            handler.sendEmptyMessageDelayed(0, TIME_INTERVAL_MS);
        } else {
            ans = false;
            handler.removeMessages(0);
        }
        return ans;
    }

}
