/*
 * On each broadcast it receives, logs a line and starts UpdateBooksService, but only when
 * PreferenceStore.isPushEnabled returns true for the context; otherwise nothing else happens.
 */
package com.drabelix.reader.internal.component;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.lanlemex.util.LogUtil;
import com.drabelix.reader.internal.PreferenceStore;

public class BootReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {

		LogUtil.d("BootReceiver", "BootReceiver complete");

		if (PreferenceStore.isPushEnabled(context)) {
			Intent service = new Intent(context, UpdateBooksService.class);
			service.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startService(service);
		}
	}
}
