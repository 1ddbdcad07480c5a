/*
 * Long-running service that listens for call state changes from onCreate onward and reacts to
 * each. It sends a package-scoped broadcast naming the state and pauses the shared
 * APUtil.mediaPlayer when a call rings or is answered. When the line goes idle it resumes the
 * player, but only if it was the one that paused it. The destroyed flag makes the listener ignore
 * events after onDestroy.
 */
package com.drabelix.reader.internal.component;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import com.lanlemex.util.APUtil;
import com.lanlemex.util.LogUtil;

public class PhoneStateService extends Service {

    private boolean destroyed;
    /**
     * Set only when this service paused a playing player, so playback that the user had stopped is
     * not restarted after a call.
     */
    private boolean resumeAfterCall = false;

    PhoneStateListener listener = new PhoneStateListener() {

        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            if (destroyed) {
                return;
            }

            super.onCallStateChanged(state, incomingNumber);

            LogUtil.i("PhoneStateService", "phone onCallStateChanged");

            switch (state) {
                case TelephonyManager.CALL_STATE_IDLE:
                    LogUtil.i("PhoneStateService", "phone CALL_STATE_IDLE");

                    Intent state_idle = new Intent("com.drabelix.action.phone_state_idle");
                    // setPackage limits delivery to receivers in this app.
                    state_idle.setPackage(getPackageName());
                    sendBroadcast(state_idle);

                    // Example: ringing while playing pauses the player and sets the flag; off-hook
                    // then finds the player paused and leaves the flag as is; idle clears the flag
                    // and restarts playback. A call that rings while nothing plays leaves the flag
                    // false, so idle starts nothing.
                    if (resumeAfterCall) {
                        resumeAfterCall = false;
                        if (APUtil.mediaPlayer != null && !APUtil.mediaPlayer.isPlaying()) {
                            APUtil.mediaPlayer.start();
                        }
                    }
                    break;
                // 通话状态 响铃
                case TelephonyManager.CALL_STATE_RINGING:
                    LogUtil.i("PhoneStateService", "phone CALL_STATE_RINGING");

                    Intent state_ringing = new Intent("com.drabelix.action.phone_state_ringing");
                    state_ringing.setPackage(getPackageName());
                    sendBroadcast(state_ringing);

                    if (APUtil.mediaPlayer != null && APUtil.mediaPlayer.isPlaying()) {
                        resumeAfterCall = true;
                        APUtil.mediaPlayer.pause();
                    }
                    break;
                // 通话状态 接听通话
                case TelephonyManager.CALL_STATE_OFFHOOK:
                    LogUtil.i("PhoneStateService", "phone CALL_STATE_OFFHOOK");

                    Intent state_offhook = new Intent("com.drabelix.action.phone_state_offhook");
                    state_offhook.setPackage(getPackageName());
                    sendBroadcast(state_offhook);

                    if (APUtil.mediaPlayer != null && APUtil.mediaPlayer.isPlaying()) {
                        resumeAfterCall = true;
                        APUtil.mediaPlayer.pause();
                    }
                    break;
                default:
                    LogUtil.i("PhoneStateService", "phone other");
                    break;
            }
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        destroyed = true;
        super.onDestroy();
    }

    @Override
    public void onCreate() {
        super.onCreate();

        destroyed = false;
        startListening();
    }

    private void startListening() {
        LogUtil.i("PhoneStateService", "phone state listen");


        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        // Registration happens once per service instance, in onCreate; call states then arrive on
        // the listener.
        manager.listen(listener, PhoneStateListener.LISTEN_CALL_STATE);

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);

        // START_STICKY asks the system to recreate the service after it is killed, which registers
        // the listener again through onCreate.
        return START_STICKY;
    }
}
