/*
 * Runs as a foreground service with a notification while reading aloud. A start intent whose
 * "action" extra is "action_start_speech" builds the notification from the "book_name" extra and
 * calls startForeground; other intents change nothing. onDestroy removes the notification with
 * stopForeground(true).
 */
package com.drabelix.reader.internal.component;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.text.Html;
import android.text.TextUtils;

import com.lanlemex.util.LogUtil;
import com.lanlemex.util.ResourceUtil;
import com.drabelix.reader.internal.activity.BookReaderActivity;

public class SpeechProtectService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        LogUtil.i("SpeechProtectService", "SpeechProtectService onDestroy");

        stopForeground(true);
        super.onDestroy();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        LogUtil.i("SpeechProtectService", "SpeechProtectService onCreate");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getStringExtra("action");
            if ("action_start_speech".equals(action)) {
                String bookName = intent.getStringExtra("book_name");
                startForegroundSpeech(bookName);
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    protected void startForegroundSpeech(String bookName) {
        LogUtil.i("SpeechProtectService", "handleStartSpeech");
        Intent it = new Intent(this, BookReaderActivity.class);
        it.putExtra("from", "from_speech_notify");
        // Uses request code 0 and no flags, so a start reuses any matching PendingIntent for this
        // activity intent.
        PendingIntent pintent =
                PendingIntent.getActivity(this, 0, it, 0);
        String title = "";
        // A null or empty name gives the plain title without the book name.
        if (!TextUtils.isEmpty(bookName)) {
            title = "正在朗读《" + bookName + "》";
        } else {
            title = "正在朗读";
        }
        // The app name resource serves as both the notification title and the ticker; the reading
        // line becomes the content text.
        NotificationCompat.Builder nb = buildNotification(getApplicationContext(),
                getString(ResourceUtil.getStringId(this, "app__name")),
                title,
                getString(ResourceUtil.getStringId(this, "app__name")));
        nb.setContentIntent(pintent);
        Notification notify = nb.build();
        notify.flags |= Notification.FLAG_AUTO_CANCEL;
        notify.sound = null;
        // A fixed id, so repeated starts replace the same notification instead of adding another.
        startForeground(10003, notify);
    }

    private NotificationCompat.Builder buildNotification(Context context, String title, String contents, String ticker) {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
        // Title and contents go through Html.fromHtml, so markup characters in a book name are
        // parsed as HTML rather than shown literally. Defaults are DEFAULT_ALL, with a green light
        // on for 300 ms and off for 1000 ms.
        builder.setWhen(System.currentTimeMillis())
                .setSmallIcon(ResourceUtil.getMipMapId(context, "notice_small_logo"))
                .setContentTitle(Html.fromHtml(title))
                .setContentText(Html.fromHtml(contents))
                .setTicker(ticker)
                .setDefaults(Notification.DEFAULT_ALL)
                .setLights(Color.GREEN, 300, 1000)
                .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), ResourceUtil.getDrawableId(context, "ic__launcher")));
        return builder;
    }
}
