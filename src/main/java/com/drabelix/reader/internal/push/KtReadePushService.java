/*
 * Supplies no interface to bind to: onBind always returns null, and the class adds no other
 * behaviour.
 */
package com.drabelix.reader.internal.push;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * 个推的自定义推送服务, handed to PushManager.initialize; the push work itself runs in the SDK,
 * and KtReadeIntentService receives what it delivers.
 */
public class KtReadePushService extends Service {

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
