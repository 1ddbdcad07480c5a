/*
 * Polls the clock once a minute from a background thread and, once per day during hour 21 of local
 * time, runs a book update check on a second thread. Messages to the handler drive the flow: 1
 * checks the time, 2 starts the check, and 3 delivers the finished checker so its updated books
 * become notifications. The "running" flag in PreferenceStore is shared state that stops the check
 * from restarting within the same hour; it is cleared once that hour has passed.
 */
package com.drabelix.reader.internal.component;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.text.TextUtils;

import com.lanlemex.util.LogUtil;
import com.drabelix.reader.internal.PreferenceStore;
import com.drabelix.reader.internal.activity.SplashActivity;
import com.drabelix.reader.internal.json.entity.BookUpdateInfo;
import com.drabelix.reader.internal.task.BookUpdateChecker;
import com.drabelix.reader.internal.util.ReaderHelper;

import java.util.Date;
import java.util.List;

public class UpdateBooksService extends Service {
	private boolean destroyed;

	/**
	 * The no-argument Handler binds to the looper of the thread that creates the service, so
	 * handleMessage runs there rather than on either worker thread.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				checkUpdateTime();
				break;
			case 2:
				startUpdateCheck();
				break;
			case 3: {
				BookUpdateChecker checker = (BookUpdateChecker) msg.obj;
				if (checker != null) {
					boolean pushEnabled = PreferenceStore
							.isPushEnabled(UpdateBooksService.this);
					List<BookUpdateInfo> updateInfos = checker.updatedBooks;
					// Notifications are posted only when push is enabled; an entry is skipped
					// silently unless it has a non-null book name and a non-empty last chapter
					// title.
					if (updateInfos != null && pushEnabled) {
						for (BookUpdateInfo info : updateInfos) {
							if (info != null && info.getBookname() != null
									&& !TextUtils.isEmpty(info.getLastchaptertitle())) {
								// Request code 0 and an identical intent are used for every book,
								// so all these notifications share one equivalent PendingIntent
								// that opens SplashActivity.
								PendingIntent contentPendingIntent = PendingIntent.getActivity(
										UpdateBooksService.this, 0, new Intent(UpdateBooksService.this,
												SplashActivity.class), 0);
								String updateMsg = "\u66f4\u65b0\u81f3:"+info.getLastchaptertitle();
								ReaderHelper.showNotification(
										UpdateBooksService.this, info.getBookname(), updateMsg
											, contentPendingIntent);
							}
						}
					}
				}
				break;
			}
			}
		}
	};;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		destroyed = true;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		new Thread(){
			@Override
			public void run() {
				// destroyed is checked only after each one-minute sleep, so one more tick message
				// can still be sent after onDestroy.
				while (!destroyed) {
					try {
						Thread.sleep(60000);
						handler.sendEmptyMessage(1);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
		}.start();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		super.onStartCommand(intent, flags, startId);
		// START_STICKY lets the system recreate the service after it is killed, and onCreate then
		// starts the polling thread again.
		return START_STICKY;
	}

	private void checkUpdateTime() {
		Date d = new Date();
		boolean running = PreferenceStore.isRunning(this);
		// 开始运行
		if (d.getHours() == 21 && !running) {
			handler.sendEmptyMessage(2);
		}

		// 停止
		if (running && d.getHours() != 21) {
			PreferenceStore.setRunning(this, false);
		}
	}



	/**
	 * 启动更新检查线程
	 */
	private void startUpdateCheck() {
		PreferenceStore.setRunning(this, true);
		Thread thread = new Thread() {
			@Override
			public void run() {
				String TAG = "UpdateBooksService";
				LogUtil.d(TAG, "UpdateBookService CheckUpdateBookRunnable start");
				BookUpdateChecker checker = new BookUpdateChecker(UpdateBooksService.this);
				// The checker runs synchronously on this thread, and its result goes to the
				// handler only when hasUpdate is set.
				checker.keepAlive();
				checker.run();
				if (checker.hasUpdate) {
					LogUtil.d(TAG, "UpdateBookService CheckUpdateBookRunnable hasup "
							+ checker.updateCount);
					Message m = new Message();
					m.obj = checker;
					m.what = 3;
					handler.sendMessage(m);
				}
				LogUtil.d(TAG, "UpdateBookService CheckUpdateBookRunnable end");
			}
		};
		thread.start();
	}
}
