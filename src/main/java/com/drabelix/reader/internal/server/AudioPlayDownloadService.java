/*
 * Downloads one audio file per start request into the app's audio cache directory and reports the
 * outcome by broadcast. onStartCommand reads the url, file name and optional book and catalog JSON
 * into service fields, checks that the target stays inside the directory, then starts a
 * DownloadTask thread that copies those fields. downloadFile streams into a temp file named after
 * the target plus "cache", updates a progress notification, renames the temp file onto the target
 * and records download history. Each task posts one message to the handler, which lowers the
 * running count, cleans up after failure, broadcasts, and stops the service once no download
 * remains.
 */
package com.drabelix.reader.internal.server;

import com.lanlemex.http.HttpHunter;
import android.annotation.SuppressLint;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v4.app.NotificationCompat;
import android.text.Html;
import android.text.TextUtils;

import com.lanlemex.util.LogUtil;
import com.lanlemex.util.ResourceUtil;
import com.google.gson.Gson;
import com.drabelix.reader.internal.cache.AudioCacheDir;
import com.drabelix.reader.internal.cache.ACache;
import com.drabelix.reader.internal.entity.AudioBookCatalog;
import com.drabelix.reader.internal.entity.AudioBookInfo;
import com.drabelix.reader.internal.util.AudioBookHistoryStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class AudioPlayDownloadService extends Service {

    private File saveDir = null;
    private File tempFile = null;
    private File targetFile = null;
    private String url = null;
    private String fileName = null;
    // Downloads started and not yet reported to the handler; the last one to report stops the
    // service.
    private int downloading = 0;
    private NotificationManager notificationManager = null;
    private Intent serviceIntent = null;

    /**
     * Reopened on every start and handed to AudioBookHistoryStore when a download with both book
     * and catalog finishes.
     */
    private ACache recordStore;
    private AudioBookInfo bookInfo;
    private AudioBookCatalog catalog;
    private String catalogName = "";
    private String bookName;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        // A sticky restart delivers a null intent, and nothing is downloaded then.
        if (null == intent) {
            return Service.START_STICKY;
        }
        url = intent.getStringExtra("url");
        fileName = intent.getStringExtra("filename");
        String bookJson = intent.getStringExtra("book_json");
        String catalogJson = intent.getStringExtra("catalog_json");
        // catalog is cleared on every start. bookInfo, bookName and catalogName keep an earlier
        // start's values when their JSON extra is empty.
        catalog = null;
        if(!TextUtils.isEmpty(bookJson)){
            Gson gson = new Gson();
            bookInfo = gson.fromJson(bookJson,AudioBookInfo.class);
            bookName = bookInfo.getName();
        }

        if(!TextUtils.isEmpty(catalogJson)){
            Gson gson = new Gson();
            catalog = gson.fromJson(catalogJson,AudioBookCatalog.class);
            catalogName = catalog.getName();
        }

        recordStore = ACache.get(this);
        LogUtil.i("UpgradeAPKService", "启动下载   :" + url);
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            saveDir = AudioCacheDir.getAudioCacheDir(this);
            targetFile = new File(saveDir, fileName);
            tempFile = new File(saveDir, fileName + "cache");
            // Canonical paths stop a name such as "../x.mp3" from resolving outside saveDir. Such
            // a start downloads nothing and leaves the running count unchanged.
            if (!isInsideDir(saveDir, targetFile) || !isInsideDir(saveDir, tempFile)) {
                return START_STICKY;
            }
            // While downloads run, a leftover temp file means a download of this file is one of
            // them. With none running it was left by a download that was cut off.
            if (downloading > 0 && tempFile.exists()) {
                return START_STICKY;
            }
            // An old target is removed before the new download begins.
            if (targetFile.exists()) {
                targetFile.delete();
            }
        } else {
            // Without storage the download fails; the files of an earlier start are not reused.
            saveDir = null;
            targetFile = null;
            tempFile = null;
        }
        // Rebuilt on each start that gets this far; the handler stops the service through it.
        serviceIntent = new Intent(this, AudioPlayDownloadService.class);

        notificationManager = (NotificationManager)
                getSystemService(Context.NOTIFICATION_SERVICE);

        // The count is raised on the main thread right after the thread starts. The handler also
        // runs on the main thread, so a task's decrement cannot come before this increment.
        new Thread(new DownloadTask()).start();
        downloading++;
        return START_STICKY;
    }


    /**
     * Throws on a 404 status or any I/O error. Otherwise returns the number of bytes written,
     * which is 0 for an empty body.
     */
    public long downloadFile(AudioBookInfo bookInfo,AudioBookCatalog catalog,String url, File targetFile, File tempFile) throws Exception {
        long filesize = 0;
        InputStream inputStream = null;
        FileOutputStream outputStream = null;
        HttpURLConnection connection = null;
        long totalSize = 0;
        int currentProgress = 0;
        String notifyText = "正在下载：" + (catalog != null ? catalog.getName() : "");
        try {
            URL connUrl = new URL(HttpHunter.route(url));
            connection = (HttpURLConnection) connUrl.openConnection();
            connection.setRequestProperty("User-Agent", "PacificHttpClient");
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(20000);
            // getContentLength is -1 when the server sends no length. The percentage then stays
            // negative and no progress update is shown.
            totalSize = connection.getContentLength();
            // Only 404 is checked here; other statuses of 400 and above make getInputStream throw.
            if (connection.getResponseCode() == 404) {
                throw new Exception("fail!");
            }

            NotificationCompat.Builder notificationBuilder = buildNotification(this, notifyText, "", getString(ResourceUtil.getStringId(this, "app__name")));
            // The id is url.hashCode(), so two downloads of the same url share one notification.
            notificationManager.notify(url.hashCode(), notificationBuilder.build());

            inputStream = connection.getInputStream();
            // append false truncates whatever the temp file already holds.
            outputStream = new FileOutputStream(tempFile, false);
            byte buffer[] = new byte[4096];
            int readsize = 0;
            while ((readsize = inputStream.read(buffer)) > 0) {
                outputStream.write(buffer, 0, readsize);
                filesize += readsize;

                // Example: with totalSize 1,000,000, the first update fires at 50,000 bytes (5%)
                // and the next once the percentage reaches 10. That gives at most about twenty
                // updates.
                int newProgress = (int) (filesize * 100 / totalSize);
                if (newProgress - currentProgress >= 5) {
                    int progress = (int) (filesize * 100 / totalSize);
                    currentProgress = progress;
                    LogUtil.i("UpgradeAPKService", "download(" + filesize + "," + totalSize + "):" + progress);
                    notificationBuilder.setContentText("下载进度:"+progress + "%");
                    notificationBuilder.setProgress(100, progress, false).setOngoing(true);
                    notificationManager.notify(url.hashCode(), notificationBuilder.build());
                }

            }
            // An empty body skips the loop and still renames the empty temp file onto the target.
            tempFile.renameTo(targetFile);

            // History is written only when both bookInfo and catalog are set for this task.
            if(bookInfo != null && catalog != null){
                AudioBookHistoryStore.addDownload(recordStore, bookInfo, catalog);
            }
            notificationBuilder.setContentText("下载成功").setProgress(0, 0, false).setOngoing(false);
            notificationManager.notify(url.hashCode(), notificationBuilder.build());
            // The success text is posted, then the notification is removed at once.
            notificationManager.cancel(url.hashCode());
        } finally {
            // Runs on success and on failure. An exception thrown by close replaces any exception
            // already in flight.
            if (connection != null)
                connection.disconnect();
            if (inputStream != null)
                inputStream.close();
            if (outputStream != null)
                outputStream.close();
        }
        return filesize ;
    }

    /**
     * Example: with base "/data/audio", a file at "/data/audio2/a.mp3" fails, because the prefix
     * compared is "/data/audio/". An IOException while resolving also counts as outside.
     */
    private static boolean isInsideDir(File dir, File file) {
        try {
            String base = dir.getCanonicalPath();
            String path = file.getCanonicalPath();
            return path.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Title and text are parsed as HTML. The notification is not dismissed by a tap and becomes
     * ongoing only when progress updates set it.
     */
    private NotificationCompat.Builder
    buildNotification(Context context, String title, String text, String ticker) {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
        builder.setWhen(System.currentTimeMillis())
                .setSmallIcon(ResourceUtil.getMipMapId(context, "notice_small_logo"))
                .setContentTitle(Html.fromHtml(title))
                .setContentText(Html.fromHtml(text))
                .setTicker(ticker)
                .setLights(Color.GREEN, 300, 1000)
                .setAutoCancel(false)
                .setLargeIcon(BitmapFactory.decodeResource(context.getResources(),
                        ResourceUtil.getDrawableId(context, "ic__launcher")));

        return builder;
    }

    /**
     * Created without a Looper argument, so it runs on the thread that creates the service. what 0
     * means success and 1 means failure, obj is the task that reports; the last task to report
     * stops the service.
     */
    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            DownloadTask task = (DownloadTask) msg.obj;
            // Lowered before the switch, so each branch sees the count without this task.
            downloading--;
            switch (msg.what) {
                case 0:

                    Intent successIntent = new Intent("com.drabelix.action.download_audio_to_file_success");
                    successIntent.setPackage(getPackageName());
                    sendBroadcast(successIntent);
                    // serviceIntent is set by every start that reaches the thread launch, so it
                    // exists by the time any task reports.
                    if (downloading == 0) stopService(serviceIntent);
                    break;
                case 1:
                    // On failure both the partial temp file and any target are deleted so that no
                    // half-written audio remains. Without storage the task has no files.
                    if (task.tempFile != null && task.tempFile.exists()) {
                        task.tempFile.delete();
                    }
                    if (task.targetFile != null && task.targetFile.exists()) {
                        task.targetFile.delete();
                    }

                    Intent failureIntent = new Intent("com.drabelix.action.download_audio_to_file_fail");
                    failureIntent.setPackage(getPackageName());
                    sendBroadcast(failureIntent);
                    if (downloading == 0) stopService(serviceIntent);
                    break;
                // what 2 means an empty download: there is no broadcast and no file cleanup, only
                // the stop check.
                default:
                    if (downloading == 0) stopService(serviceIntent);
                    break;
            }
        }

    };

    class DownloadTask implements Runnable {
        /**
         * The message is obtained once per task, with the task as obj. what starts at 0 and is
         * switched to 1 only in the catch block.
         */
        Message message = handler.obtainMessage(0, this);
        // The values of this task's start: a later start overwrites the service's fields while
        // this one runs.
        final String url = AudioPlayDownloadService.this.url;
        final File saveDir = AudioPlayDownloadService.this.saveDir;
        final File targetFile = AudioPlayDownloadService.this.targetFile;
        final File tempFile = AudioPlayDownloadService.this.tempFile;
        final AudioBookInfo bookInfo = AudioPlayDownloadService.this.bookInfo;
        final AudioBookCatalog catalog = AudioPlayDownloadService.this.catalog;

        @Override
        public void run() {
            String tempCatalog = catalogName;
            String tempUrl = url;
            message.what = 0;
            try {
                // Without storage, saveDir is null, so this call throws a NullPointerException
                // that the catch below reports as failure.
                if (!saveDir.exists()) {
                    saveDir.mkdirs();
                }
                // Created up front so the temp file exists while the download runs. onStartCommand
                // checks for it to detect a running download of the same name.
                if (!tempFile.exists()) {
                    tempFile.createNewFile();
                }
                long resultSize = downloadFile(bookInfo,catalog,url, targetFile, tempFile);
                message.arg1 = url.hashCode();
                // Only a nonzero byte count reports success; an empty file is only counted as
                // done.
                if (resultSize > 0) {

                    handler.sendMessage(message);
                } else {
                    message.what = 2;
                    handler.sendMessage(message);
                }

            } catch (Exception e) {
                e.printStackTrace();
                // Any exception, including the 404 one from downloadFile, reports failure, and the
                // handler then deletes this task's files.
                message.what = 1;
                handler.sendMessage(message);
            }

        }
    }

}
