/*
 * Handles the playback timer alarm. It pauses audio through a new AudioPlayServer, then broadcasts
 * the pause action.
 */
package com.drabelix.reader.internal.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.lanlemex.util.LogUtil;
import com.drabelix.reader.internal.server.AudioPlayServer;

public class AudioPlayAlarmReceiver extends BroadcastReceiver {


    @Override
    public void onReceive(Context context, Intent intent) {

        LogUtil.d("myAudioPlay AlarmReceiver","AudioPlayAlarmReceiver onReceive");
        if(intent!=null){
            new AudioPlayServer().pauseForTimer();
            Intent intent1 = new Intent("com.drabelix.action.audio_play_to_pause");
            // setPackage limits delivery of the pause action to receivers in this app.
            intent1.setPackage(context.getPackageName());
            context.sendBroadcast(intent1);
        }
    }
}
