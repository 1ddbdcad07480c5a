/*
 * Downloads an APK from a URL given in the start intent into a ktreader folder on external
 * storage, shows progress in a custom notification, and then either opens the system installer or
 * posts a failure notice. onStartCommand reads the extras, picks the target file, posts
 * notification 10001 and starts DownloadRunnable on a new thread. That thread calls downloadFile,
 * which streams the bytes and updates the shared notification. The thread then sends message 0 or
 * 1 to the main-thread handler, which installs or reports the failure and stops the service. The
 * downloading flag, apkFile and notification are shared between the two threads.
 */
package com.drabelix.reader.internal.component;

import com.lanlemex.http.HttpHunter;
import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.FileProvider;
import android.text.Html;
import android.text.TextUtils;
import android.widget.RemoteViews;

import com.lanlemex.util.LogUtil;
import com.lanlemex.util.ResourceUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class UpgradeAPKService extends Service {

	/** 文件存储 */
	private File downloadDir = null;
	private File apkFile = null;
	private String url = null;
	private String fileName = null;
	/**
	 * Set true after the worker starts and cleared when it finishes; while true, later start
	 * commands do nothing but return START_STICKY.
	 */
	private boolean downloading = false;
	/** 下载通知 */
	private NotificationManager notificationManager = null;
	/**
	 * Written by onStartCommand, updated from the worker thread in downloadFile, and replaced in
	 * the failure branch; every use posts it under id 10001.
	 */
	private Notification notification = null;
	private Intent stopIntent = null;

	/**
	 * Wraps an empty Intent with request code 0 and flags 0, and is the click action of both the
	 * progress and the failure notification.
	 */
	private PendingIntent contentPendingIntent;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		super.onStartCommand(intent, flags, startId);
		// A null intent arrives when the system restarts this sticky service; it is ignored.
		if(intent!=null && !downloading){
			this.url = intent.getStringExtra("url");
			this.fileName = intent.getStringExtra("filename");
			if(TextUtils.isEmpty(this.fileName))
				this.fileName = "ktreader-up.apk";
			LogUtil.i("UpgradeAPKService","\u542f\u52a8\u4e0b\u8f7d   :"+this.url);
			// 判断存储卡是否可以用，可用时使用外部路径
			if (Environment.MEDIA_MOUNTED.equals(Environment
					.getExternalStorageState())) {
				File sdcard = Environment.getExternalStorageDirectory();
				this.downloadDir = new File(sdcard,"ktreader");
				this.apkFile = new File(this.downloadDir,this.fileName);
				// Rejects names that resolve outside the folder; for example "../x.apk" resolves
				// to the card root, so the default name is used instead.
				if (!isInsideDir(this.downloadDir, this.apkFile)) {
					this.fileName = "ktreader-up.apk";
					this.apkFile = new File(this.downloadDir,this.fileName);
				}
				// Removes any earlier file so the download starts fresh; the stream is also opened
				// in overwrite mode.
				if(apkFile.exists()) apkFile.delete() ;
			}
			
			this.stopIntent = new Intent(this,UpgradeAPKService.class);
			// 通知
			this.notificationManager = (NotificationManager) this
					.getSystemService(NOTIFICATION_SERVICE);
			this.notification = new Notification(ResourceUtil.getDrawableId(
					this, "ic__launcher"), getString(ResourceUtil.getStringId(
							this,"app__name")) + "\u63d0\u9192", System.currentTimeMillis());
			contentPendingIntent = PendingIntent.getActivity(this, 0, new Intent(), 0);
				
			notification.contentView = new RemoteViews(getApplication()
					.getPackageName(), ResourceUtil.getLayoutId(this,
					"layout_upgrade_apk"));
			notification.contentView.setProgressBar(ResourceUtil.getId(this,
					"progressBar1"), 100, 0, false);
			notification.contentView.setTextViewText(ResourceUtil.getId(this,
					"textView1"), "\u8fdb\u5ea60%");
			// 点击notification后启动的activity
			notification.contentIntent = contentPendingIntent;
				
			// 显示notification
			notificationManager.notify(10001, notification);
			
			// The network work runs off the main thread; its result comes back only through the
			// handler.
			new Thread(new DownloadRunnable()).start() ;// 这个是下载的重点，是下载的过程
			this.downloading = true;
		}
		return START_STICKY;
	}
	
	/**
	 * Compares canonical paths, so ".." and symbolic links are resolved first. The trailing
	 * separator stops a sibling such as "ktreader2" from matching. An IOException counts as
	 * outside.
	 */
	private static boolean isInsideDir(File dir, File file) {
		try {
			String base = dir.getCanonicalPath() + File.separator;
			return file.getCanonicalPath().startsWith(base);
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * Returns the number of bytes written, or throws on a 404 or an I/O error. The notification is
	 * refreshed only when the percentage has advanced at least 5 points since the last refresh.
	 * For example, with 1,000,000 bytes it updates at 50,000 bytes (5%), then at 100,000 bytes
	 * (10%).
	 */
	public long downloadFile(String urlStr, File localFile)
			throws Exception {
		long downloadSize = 0;
		long count = 0;
		InputStream input = null;
		FileOutputStream output = null;
		HttpURLConnection urlConn = null;
		try {
			URL url = new URL(HttpHunter.route(urlStr));
			urlConn = (HttpURLConnection) url.openConnection();
			urlConn.setRequestProperty("User-Agent", "PacificHttpClient");
			urlConn.setConnectTimeout(10000);
			urlConn.setReadTimeout(20000);

			count = urlConn.getContentLength();
			int rc = urlConn.getResponseCode();
			// Only 404 is rejected here; for other error codes getInputStream throws an
			// IOException.
			if (rc == 404) {
				throw new Exception("fail!");
			}

			input = urlConn.getInputStream();
			output = new FileOutputStream(localFile, false);

			final int buffer_size = 4096;
			byte[] buffer = new byte[buffer_size];
			int curr = 0;
			int lastProgress = 0;
			while ((curr = input.read(buffer)) > 0) {
				output.write(buffer, 0, curr);
				downloadSize+=curr;
				// The multiplication is done in long before the cast, so large files do not
				// overflow int.
				int p = (int)(100*downloadSize/count);
				if(p-lastProgress>=5){
					LogUtil.i("UpgradeAPKService","download("+downloadSize+","+count+"):"+(int)(100*downloadSize/count));
					notification.contentView.setProgressBar(ResourceUtil.getId(
							this, "progressBar1"), 100, (int)(100*downloadSize/count),
							false);
					notification.contentView.setTextViewText(ResourceUtil.getId(
							this, "textView1"),  "\u8fdb\u5ea6"
							+ (int)(100*downloadSize/count) + "%");
					notification.contentIntent = contentPendingIntent;
					// 更新notification
					notificationManager.notify(10001, notification);
					lastProgress = p;
				}
			}

		} finally {
			// Runs on both success and failure; the exception still reaches DownloadRunnable.
			if (urlConn != null)
				urlConn.disconnect();
			if (input != null)
				input.close();
			if (output != null)
				output.close();
		}

		return downloadSize;
	}
	
	/**
	 * The message is obtained when the runnable is built. Its what field is 0 for success and 1
	 * after any exception. When zero bytes arrive, no message is sent.
	 */
	class DownloadRunnable implements Runnable {

		Message message = handler.obtainMessage();

		@Override
		public void run() {
			message.what = 0;// 下载成功
			try {
				if (!downloadDir.exists()) {
					downloadDir.mkdirs();
				}
				if (!apkFile.exists()) {
					apkFile.createNewFile();
				}
				// 下载函数
				long downloadSize = downloadFile(url,apkFile);
				if (downloadSize > 0) {
					// 下载成功
					handler.sendMessage(message);
				}
			} catch (Exception e) {
				e.printStackTrace();
				message.what = 1;// 下载失败
				handler.sendMessage(message);
			}
			// Cleared on the worker thread whatever the outcome.
			downloading = false;
		}
	}

	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// Replaces the custom progress view with a standard notification under the same id.
			case 1:
				NotificationCompat.Builder builder = buildNotification(
						UpgradeAPKService.this,
						getString(ResourceUtil.getStringId(
								UpgradeAPKService.this,"app__name")), "\u4e0b\u8f7d\u5931\u8d25",
						getString(ResourceUtil.getStringId(
								UpgradeAPKService.this,"app__name")));
				builder.setContentIntent(contentPendingIntent);
				notification = builder.build();
				notificationManager.notify(10001, notification);
				stopService(stopIntent);
				break;
			case 0:
				// 安装apk: from Android 7.0 as a content URI the installer may read, as a file URI
				// may not leave the app there
				Uri uri = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
						? FileProvider.getUriForFile(UpgradeAPKService.this, getPackageName() + ".fileprovider", apkFile) : Uri.fromFile(apkFile);
				Intent intent = new Intent(Intent.ACTION_VIEW);
				// NEW_TASK is needed to start an activity from a service; the read grant lets the
				// installer open the content URI.
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
				intent.setDataAndType(uri,
						"application/vnd.android.package-archive");
				startActivity(intent);
				notificationManager.cancel(10001);
				stopService(stopIntent);
				break;
			default:
				stopService(stopIntent);
				break;
			}
		}
	};
	
	/**
	 * Title and text are parsed as HTML; the ticker is plain.
	 */
	private NotificationCompat.Builder buildNotification(Context context,
			String title, String text, String ticker)

	{
		// setDefaults(-1) turns on all defaults, and setLights then sets the given ARGB light
		// colour with 300 ms on and 1000 ms off.
		NotificationCompat.Builder builder = new NotificationCompat.Builder(
				context);

		builder.setWhen(System.currentTimeMillis());

		builder.setSmallIcon(ResourceUtil.getMipMapId(context,
				"notice_small_logo"))

		.setContentTitle(Html.fromHtml(title))

		.setContentText(Html.fromHtml(text))

		.setTicker(ticker)

		.setDefaults(-1)

		.setLights(0xFF00FF00, 300, 1000)

		.setLargeIcon(BitmapFactory.decodeResource(context.getResources(),
				ResourceUtil.getDrawableId(context, "ic__launcher")));

		return builder;

	}
	
	
}
