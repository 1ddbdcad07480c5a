/*
 * Reacts to connectivity broadcasts by logging mobile, wifi and active network states. When the
 * wifi network reports connected, it uploads cached reading records. The records come from
 * PreferenceStore, are converted to request objects and are posted as one JSON array in an
 * AsyncTask. The cache is cleared once a response comes back.
 */
package com.drabelix.reader.internal.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.util.Log;

import com.lanlemex.http.HttpHunter;
import com.google.gson.Gson;
import com.drabelix.reader.internal.PreferenceStore;
import com.drabelix.reader.internal.entity.UserReadInfo;
import com.drabelix.reader.internal.entity.UserReadRequestInfo;

import java.util.ArrayList;
import java.util.List;

public class MyConnectivityReceiver extends BroadcastReceiver {
	private Context context;
	@Override
	public void onReceive(Context context, Intent intent) {
		// Kept in a field because uploadReadRecords and its background task read it, the task
		// after onReceive has returned.
		this.context = context;
		ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo telNetInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		NetworkInfo wifiNetInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();

		if (telNetInfo != null) {
			Log.e("ssss", "mobile:" + telNetInfo.isConnected());
		}

		// Only a connected wifi network starts an upload; mobile data never does. With no wifi
		// info, the active network is only logged.
		if (null != wifiNetInfo) {
			Log.e("ssss", "wifi:" + wifiNetInfo.isConnected());
			if (wifiNetInfo.isConnected()) {
				uploadReadRecords();
			}
		} else {
			if (null != activeNetInfo) {
				Log.e("ssss", "active:" + activeNetInfo.getTypeName());
			}
		}
	}

	private void uploadReadRecords() {
		// Read on the receiver's thread. The list must not be null, and an empty list starts no
		// task.
		final List<UserReadInfo> infos = PreferenceStore.getReadBookInfoCache(context);
		if (infos.size() != 0) {
			new AsyncTask<Void, Void, Void>() {
				@Override
				protected Void doInBackground(Void... params) {
					// Each cached UserReadInfo becomes one UserReadRequestInfo, in cache order.
					List<UserReadRequestInfo> list = new ArrayList<UserReadRequestInfo>();
					for (UserReadInfo info : infos) {
						UserReadRequestInfo requestInfo = new UserReadRequestInfo(info);
						list.add(requestInfo);
					}
					if (list.size() > 0) {
						String url = "https://api.booksync.example/give/readList";
						Gson gson = new Gson();
						// The whole list is sent in one request, serialized by Gson. A null result
						// leaves the cache in place for the next wifi connection.
						String result = HttpHunter.postStringForJson(context, url, gson.toJson(list));
						// The cache is cleared only after postStringForJson returns a response.
						if (result != null) {
							PreferenceStore.clearReadBookInfoCache(context);
						}
					}
					return null;
				}
			}.execute();
		}
	}
}
