/*
 * Broadcast receiver that only writes a debug log line on each delivery; it starts no work and
 * keeps no state.
 */
package com.drabelix.reader.internal.component;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.lanlemex.util.LogUtil;

public class AlarmHubReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		LogUtil.d("AlarmHubReceiver", "AlarmReceiver onReceive");
	}
}
