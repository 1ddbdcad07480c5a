/*
 * Turns hardware media button presses into one in-app broadcast,
 * "com.drabelix.action.mediabutton", limited to this package.
 */
package com.drabelix.reader.internal.component;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;

import com.lanlemex.util.LogUtil;

public class RemoteControlReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		
		LogUtil.i("RemoteControlReceiver", "receive media button");
		
		// Aborted before any check, so an ordered broadcast stops here whatever its action or key.
		abortBroadcast();
		
		if (Intent.ACTION_MEDIA_BUTTON.equals(intent.getAction())) {
			KeyEvent key = (KeyEvent) intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);

			// Only the key-up event is forwarded, so one press, which sends down then up, gives
			// one broadcast.
			if (key != null && key.getAction() == KeyEvent.ACTION_UP) {
				
				int id = key.getKeyCode();
				LogUtil.i("", "receive code " + id);
				
				// Headset hook, play/pause, play and pause all map to the same broadcast; other
				// keys are dropped.
				if (id == KeyEvent.KEYCODE_HEADSETHOOK
	                    || id == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE
	                    || id == KeyEvent.KEYCODE_MEDIA_PLAY
	                    || id == KeyEvent.KEYCODE_MEDIA_PAUSE) {
					
					Intent mediaButtonIntent = new Intent("com.drabelix.action.mediabutton");
					mediaButtonIntent.setPackage(context.getPackageName());
					context.sendBroadcast(mediaButtonIntent);
				}
			}
		}
	}
	
	
}
