/*
 * Receiver whose onReceive has an empty body, so its broadcasts cause no action. It also keeps a
 * PhoneStateListener that logs every call state it is told about: idle, ringing and off-hook by
 * name, and anything else as other. That logging happens only when the listener has been
 * registered with TelephonyManager.listen.
 */
package com.drabelix.reader.internal.component;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import com.lanlemex.util.LogUtil;

public class PhoneStateReceiver extends BroadcastReceiver {

    PhoneStateListener listener = new PhoneStateListener() {

        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            // The super call comes first, then the log lines; no state is kept between calls.
            super.onCallStateChanged(state, incomingNumber);

            LogUtil.i("PhoneStateReceiver", "phone onCallStateChanged");

            switch (state) {
                case TelephonyManager.CALL_STATE_IDLE:
                    LogUtil.i("PhoneStateReceiver", "phone CALL_STATE_IDLE");
                    break;
                // 通话状态 响铃
                case TelephonyManager.CALL_STATE_RINGING:
                    LogUtil.i("PhoneStateReceiver", "phone CALL_STATE_RINGING");
                    break;
                // 通话状态 接听通话
                case TelephonyManager.CALL_STATE_OFFHOOK:
                    LogUtil.i("PhoneStateReceiver", "phone CALL_STATE_OFFHOOK");
                    break;
                default:
                    LogUtil.i("PhoneStateReceiver", "phone other");
                    break;
            }
        }
    };

    @Override
    public void onReceive(Context context, Intent intent) {
    }

}
