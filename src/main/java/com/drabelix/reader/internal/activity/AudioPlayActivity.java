/*
 * Runs the audiobook player screen: it binds to the playback service, exchanges Messenger messages
 * with it, and mirrors the replies in the play button, seek bar, time labels and a rotating round
 * cover. onCreate and onNewIntent take the book from the intent or from PreferenceStore, store it
 * as the now-playing book when a chapter position comes with it, and load its cover into both the
 * blurred background and the round cover view. User actions become numbered messages to the
 * service, while replyHandler and a broadcast receiver feed state back. The playing flag is shared
 * by both paths and decides which message the play button sends. A six-second timer, running
 * between resume and pause, flips the cover once and then requests a native ad that replaces the
 * cover image and takes its clicks.
 */
package com.drabelix.reader.internal.activity;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.lanlemex.http.HttpHunter;
import com.lanlemex.util.LogUtil;
import com.lanlemex.util.ResourceUtil;
import com.google.gson.Gson;
import com.drabelix.reader.internal.PreferenceStore;
import com.drabelix.reader.internal.blur.BitmapBlur;
import com.drabelix.reader.internal.entity.AudioBookCatalog;
import com.drabelix.reader.internal.entity.AudioBookCatalogRoot;
import com.drabelix.reader.internal.util.CircleTransform;
import com.drabelix.reader.internal.util.FileUtil2;
import com.drabelix.reader.internal.util.Md5Util;
import com.drabelix.reader.internal.util.ShareManager;
import com.drabelix.reader.internal.server.AudioPlayDownloadService;
import com.drabelix.reader.internal.server.AudioPlayServer;
import com.drabelix.reader.internal.widget.AudioBookCatalogDialog;
import com.drabelix.reader.internal.widget.Rotate3dAnimation;
import com.drabelix.reader.internal.widget.ShareDialog2;
import com.qq.e.ads.cfg.DownAPPConfirmPolicy;
import com.qq.e.ads.nativ.NativeAD;
import com.qq.e.ads.nativ.NativeADDataRef;
import com.qq.e.comm.util.AdError;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

/**
 * Acts as its own click, seek bar and catalog-pick listener, so every view and the chapter dialog
 * report to the methods below.
 */
public class AudioPlayActivity extends BaseActivity implements View.OnClickListener, SeekBar.OnSeekBarChangeListener, AudioBookCatalogDialog.OnCatalogItemClickListener {

    private TextView bookTitleView;
    private TextView catalogNameView;
    private LinearLayout backClickLayout;
    private SeekBar progressSeekBar;
    private TextView playTimeView;
    private TextView remainingTimeView;
    private ImageView playButton;
    private ImageView backgroundImage;
    private ImageView bookCover;
    private ImageView backOffButton;
    private ImageView fastForwardButton;
    private FrameLayout topShareLayout;
    private LinearLayout playListLayout;
    private LinearLayout timingLayout;
    private LinearLayout downloadLayout;
    private ImageView previousButton;
    private ImageView nextButton;
    private LinearLayout playHistoryLayout;
    private LinearLayout adLayout;

    /**
     * Whether the service is playing, as last reported by its replies or by the pause broadcast;
     * onClick reads it to choose between the pause and resume messages.
     */
    private boolean playing;
    private List<AudioBookCatalog> catalogs = new ArrayList<>();
    /**
     * Chapter index from the intent's "position" extra, or -1 when absent. On the service's first
     * reply, a value of 0 or more starts that chapter, while -1 keeps whatever the service is
     * already doing.
     */
    private int chapterPosition;
    /**
     * Created on the first playlist tap and reused afterwards.
     */
    private AudioBookCatalogDialog chapterListDialog;

    /**
     * Set when the service connects and cleared when it disconnects; every send checks it for
     * null, so taps made before the connection are dropped without error.
     */
    private Messenger serviceMessenger;
    private Intent serviceIntent;

    /**
     * stopProgressTimer cancels and nulls both, and startProgressTimer creates new ones, because a
     * cancelled Timer or TimerTask cannot be scheduled again.
     */
    private Timer progressTimer = null;
    private TimerTask progressTimerTask;

    /**
     * Stays null below API 11, where initRotation is not called, which is why startRotation and
     * stopRotation check it first.
     */
    ObjectAnimator rotationAnimator;

    /**
     * Created on the first loadNativeAd call and reused for later loads.
     */
    NativeAD nativeAd;

    /**
     * Bitmap passed to the share targets: the loaded cover, or the launcher drawable while
     * loading, after a failed load, or when nothing was set before a share tap.
     */
    private Bitmap coverBitmap;

    /**
     * The book currently shown on this screen, whether or not it was stored in preferences.
     */
    private AudioBookCatalogRoot shownRoot;

    /**
     * Ids are compared as strings, so the check works whatever type getId returns. When the stored
     * book has the same id it is returned, since it carries the play position saved in
     * preferences; otherwise the book shown here wins. The share and download listeners are set in
     * the same branch that sets shownRoot, so shownRoot is not null when those taps call this.
     */
    private AudioBookCatalogRoot getShownRoot() {
        AudioBookCatalogRoot stored = PreferenceStore.getAudioPlayNow(context);
        if (stored == null || !String.valueOf(stored.getId()).equals(String.valueOf(shownRoot.getId()))) {
            return shownRoot;
        }
        return stored;
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(ResourceUtil.getLayoutId(context, "activity_audio_play_layout"));
        bindViews();
        serviceIntent = new Intent();
        serviceIntent.setClass(context, AudioPlayServer.class);
        // BIND_AUTO_CREATE starts the service if needed; the progress dialog shown next stays up
        // until the service answers the registration message with code 0 in replyHandler.
        bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        showProgressDialog("正在初始化...");
        registerPlayReceiver();
        Intent intent = getIntent();
        // -1 means no chapter was chosen, and replyHandler then only syncs with the current
        // playback.
        chapterPosition = intent.getIntExtra("position", -1);
        AudioBookCatalogRoot root = (AudioBookCatalogRoot) intent.getSerializableExtra("data");
        // A root that comes with a valid position is stored as the "now playing" book, so reply
        // handling reads it back from PreferenceStore, and download and share use it when it is
        // the book shown. A missing root falls back to the last stored one.
        if (root != null) {
            if (chapterPosition >= 0) {
                root.setPalyPosition(chapterPosition);
                PreferenceStore.saveAudioPlayNow(context, root);
            }
        } else {
            root = PreferenceStore.getAudioPlayNow(context);
        }
        if (root != null) {
            shownRoot = root;
            // Playback, share, download and navigation listeners are attached only once a book is
            // known; without one, only the back and cover clicks from bindViews work.
            progressSeekBar.setOnSeekBarChangeListener(this);
            playButton.setOnClickListener(this);
            backOffButton.setOnClickListener(this);
            fastForwardButton.setOnClickListener(this);
            topShareLayout.setOnClickListener(this);
            timingLayout.setOnClickListener(this);
            downloadLayout.setOnClickListener(this);
            previousButton.setOnClickListener(this);
            nextButton.setOnClickListener(this);
            playHistoryLayout.setOnClickListener(this);
            playListLayout.setOnClickListener(this);
            bookTitleView.setText(root.getAudioBookInfo().getName());
            // coverTarget gets the full bitmap for the blurred background and for sharing; the
            // second request draws the round cover, with a default icon on error.
            Picasso.with(context).load(root.getAudioBookInfo().getCoverUrl()).into(coverTarget);
            Picasso.with(context)
                    .load(root.getAudioBookInfo().getCoverUrl())
                    .transform(new CircleTransform())
                    .error(ResourceUtil.getMipMapId(context, "audio_play_cover_default_icon"))
                    .into(bookCover);

            // ObjectAnimator exists only from API 11, so older devices get no spinning cover.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                initRotation();
            }
            // getPalyPosition must be a valid index into getChapters; an out-of-range value throws
            // here.
            AudioBookCatalog catalog = root.getChapters().get(root.getPalyPosition());
            catalogNameView.setText(catalog.getName());
            // Reports the fixed ad position to the server in the background.
            postAdShowRequest();
        }
    }
    /**
     * Guards the one-time 3D flip, so later timer ticks only reload the ad.
     */
    private boolean firstLoad = true;
    /**
     * Created on the main thread, so ticks sent from the Timer's background thread are handled
     * here and the view work runs on the UI thread.
     */
    Handler animationHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            if (firstLoad) {
                firstLoad = false;
                // Measured at the first tick, six seconds after the timer starts, when the cover
                // has been laid out and has its real width and height.
                final float centerX = bookCover.getWidth() / 2.0f;
                final float centerY = bookCover.getHeight() / 2.0f;
                final Rotate3dAnimation rotation = new Rotate3dAnimation(centerX, centerY,
                        false);
                // fillAfter keeps the cover in the animation's end state once the flip finishes.
                rotation.setFillAfter(true);
                bookCover.startAnimation(rotation);
            }
            // Every tick, the first included, asks the ad SDK for one more ad.
            loadNativeAd();
            super.handleMessage(msg);
        }
    };

    /**
     * Looks views up by resource name through ResourceUtil. Back and cover clicks are wired here
     * whether or not a book is known; the other listeners wait for a valid root in onCreate or
     * onNewIntent.
     */
    public void bindViews() {
        bookTitleView = (TextView) findViewById(ResourceUtil.getId(context, "book_title"));
        catalogNameView = (TextView) findViewById(ResourceUtil.getId(context, "catalog_name"));
        backClickLayout = (LinearLayout) findViewById(ResourceUtil.getId(context, "back_click"));
        progressSeekBar = (SeekBar) findViewById(ResourceUtil.getId(context, "paly_seekbar"));
        playTimeView = (TextView) findViewById(ResourceUtil.getId(context, "play_time_view"));
        remainingTimeView = (TextView) findViewById(ResourceUtil.getId(context, "remaining_time_view"));
        playButton = (ImageView) findViewById(ResourceUtil.getId(context, "play_button"));
        backgroundImage = (ImageView) findViewById(ResourceUtil.getId(context, "back_ground"));
        bookCover = (ImageView) findViewById(ResourceUtil.getId(context, "book_cover"));
        backOffButton = (ImageView) findViewById(ResourceUtil.getId(context, "back_off_click"));
        fastForwardButton = (ImageView) findViewById(ResourceUtil.getId(context, "fast_forward_click"));
        topShareLayout = (FrameLayout) findViewById(ResourceUtil.getId(context, "top_share_click"));
        playListLayout = (LinearLayout) findViewById(ResourceUtil.getId(context, "play_list_click"));
        timingLayout = (LinearLayout) findViewById(ResourceUtil.getId(context, "timing_click"));
        downloadLayout = (LinearLayout) findViewById(ResourceUtil.getId(context, "download_click"));
        previousButton = (ImageView) findViewById(ResourceUtil.getId(context, "previous_click"));
        nextButton = (ImageView) findViewById(ResourceUtil.getId(context, "next_click"));
        playHistoryLayout = (LinearLayout) findViewById(ResourceUtil.getId(context, "play_history_click"));
        adLayout = (LinearLayout) findViewById(ResourceUtil.getId(context, "ad_layout"));

        backClickLayout.setOnClickListener(this);
        bookCover.setOnClickListener(this);
    }

    /**
     * Repeats the book selection of onCreate for a new intent to this instance. Because the
     * service is usually bound by now, it sends 101 at once instead of waiting for reply 0. If
     * serviceMessenger is still null, that send is dropped, and the reply-0 path in replyHandler
     * sends 101 later when chapterPosition is 0 or more.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        chapterPosition = intent.getIntExtra("position", -1);
        AudioBookCatalogRoot root = (AudioBookCatalogRoot) intent.getSerializableExtra("data");
        if (root != null) {
            if (chapterPosition >= 0) {
                root.setPalyPosition(chapterPosition);
                PreferenceStore.saveAudioPlayNow(context, root);
            }
        } else {
            root = PreferenceStore.getAudioPlayNow(context);
        }
        if (root != null) {
            shownRoot = root;
            progressSeekBar.setOnSeekBarChangeListener(this);
            playButton.setOnClickListener(this);
            backOffButton.setOnClickListener(this);
            fastForwardButton.setOnClickListener(this);
            topShareLayout.setOnClickListener(this);
            timingLayout.setOnClickListener(this);
            downloadLayout.setOnClickListener(this);
            previousButton.setOnClickListener(this);
            nextButton.setOnClickListener(this);
            playHistoryLayout.setOnClickListener(this);
            playListLayout.setOnClickListener(this);
            bookTitleView.setText(root.getAudioBookInfo().getName());
            Picasso.with(context).load(root.getAudioBookInfo().getCoverUrl()).into(coverTarget);
            Picasso.with(context)
                    .load(root.getAudioBookInfo().getCoverUrl())
                    .transform(new CircleTransform())
                    .error(ResourceUtil.getMipMapId(context, "audio_play_cover_default_icon"))
                    .into(bookCover);
            AudioBookCatalog catalog = root.getChapters().get(root.getPalyPosition());
            catalogNameView.setText(catalog.getName());
            // startRotation reuses the animator built in onCreate; initRotation is not called
            // again here.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                startRotation();
            }
            // The button shows playing before the service confirms; the playing flag is left to
            // the replies.
            playButton.setSelected(true);
            Message message = Message.obtain();
            message.what = 101;
            try {
                if (serviceMessenger != null) {
                    serviceMessenger.send(message);
                }
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Starts the timer that drives animationHandler; onPause stops it, so flips and ad loads only
     * happen between these two calls.
     */
    @Override
    protected void onResume(boolean isFirstRun) {
        startProgressTimer();
    }

    @Override
    protected void onPause() {
        super.onPause();
        stopProgressTimer();
    }

    /**
     * Dispatches by comparing the view reference with each field, and each branch returns after
     * handling its own view. Playback buttons only send a message code to the service, and the
     * labels and seek bar change when the service replies.
     */
    @Override
    public void onClick(View v) {
        if (v == backClickLayout) {
            finish();
            return;
        }
        if (v == playButton) {
            // playing is not changed here; the service replies and the pause broadcast update it.
            if (playing) {
                LogUtil.i("myAudioPlay", "暂停");
                playButton.setSelected(false);
                Message message = Message.obtain();
                // 103 is sent when the flag says playing and 104 otherwise; the button and
                // rotation change at once rather than after a reply.
                message.what = 103;
                try {
                    if (serviceMessenger != null) {
                        serviceMessenger.send(message);
                    }
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    stopRotation();
                }
            } else {
                LogUtil.i("myAudioPlay", "播放");
                playButton.setSelected(true);
                Message message = Message.obtain();
                message.what = 104;
                try {
                    if (serviceMessenger != null) {
                        serviceMessenger.send(message);
                    }
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    startRotation();
                }
            }
            return;
        }
        if (v == backOffButton) {
            Message message = Message.obtain();
            // 108 and 109 carry no arguments, so how far to move is left to the service.
            message.what = 108;
            try {
                if (serviceMessenger != null) {
                    serviceMessenger.send(message);
                }
            } catch (RemoteException e) {
                e.printStackTrace();
            }
            return;
        }
        if (v == fastForwardButton) {
            Message message = Message.obtain();
            message.what = 109;
            try {
                if (serviceMessenger != null) {
                    serviceMessenger.send(message);
                }
            } catch (RemoteException e) {
                e.printStackTrace();
            }
            return;
        }
        if (v == topShareLayout) {
            // The data is read again from preferences at tap time, and the shown book is used
            // when the stored one is missing or is a different book.
            final AudioBookCatalogRoot catalogRoot = getShownRoot();
            // Falls back to the launcher drawable when no cover bitmap has been set yet.
            if (coverBitmap == null) {
                coverBitmap = BitmapFactory.decodeResource(this.getResources(),
                        ResourceUtil.getDrawableId(context, "ic__launcher"));
            }
            ShareDialog2.ShareCallback shareCallback = new ShareDialog2.ShareCallback() {
                @Override
                public void onWeixinClick() {
                    // The two WeChat callbacks differ only in the scene value, 0 or 1, passed to
                    // ShareManager; all three share callbacks use the name and intro from
                    // catalogRoot.
                    new ShareManager().shareWebpageToWeChat(AudioPlayActivity.this, 0, coverBitmap, "https://www.app-host.example/static/download.html", catalogRoot.getAudioBookInfo().getName(), catalogRoot.getAudioBookInfo().getIntro());
                }

                @Override
                public void onWeixinFriendsClick() {
                    new ShareManager().shareWebpageToWeChat(AudioPlayActivity.this, 1, coverBitmap, "https://www.app-host.example/static/download.html", catalogRoot.getAudioBookInfo().getName(), catalogRoot.getAudioBookInfo().getIntro());
                }

                @Override
                public void onWeiboClick() {
                    new ShareManager().shareWebpageToWeibo(AudioPlayActivity.this, catalogRoot.getAudioBookInfo().getName(), catalogRoot.getAudioBookInfo().getIntro(), coverBitmap);
                }

                @Override
                public void onCancel() {

                }
            };
            ShareDialog2.create(AudioPlayActivity.this, shareCallback).show();
            return;
        }
        if (v == playListLayout) {
            // The dialog is built once and reused, and showAtPlayPosition gets true only on that
            // first show. Picks come back through onCatalogItemSelected.
            if (chapterListDialog == null) {
                chapterListDialog = new AudioBookCatalogDialog(context);
                chapterListDialog.setOnCatalogItemClickListener(this);
                chapterListDialog.showAtPlayPosition(true);
            } else {
                chapterListDialog.showAtPlayPosition(false);
            }
            return;
        }
        if (v == timingLayout) {
            startActivity(new Intent(context, AudioPlayTimingActivity.class));
            return;
        }
        if (v == downloadLayout) {
            AudioBookCatalogRoot rootPlay = getShownRoot();
            // The stored book is used only when it is the book shown on this screen.
            AudioBookCatalog catalogPlay = rootPlay.getChapters().get(rootPlay.getPalyPosition());
            // The cache file name is the MD5 of the book id and chapter id plus the ".a" suffix,
            // so one chapter of one book maps to one name, and an existing file is not downloaded
            // again.
            String fileNamePlay = Md5Util.md5(rootPlay.getId() + catalogPlay.getId()) + ".a";
            if (!FileUtil2.cacheExists(context, fileNamePlay)) {
                Intent intentDownload = new Intent(this, AudioPlayDownloadService.class);
                // The service receives the book info and the chapter as Gson JSON, plus the audio
                // URL and the target file name; playReceiver shows a toast for the download
                // success and fail broadcasts.
                intentDownload.putExtra("book_json", new Gson().toJson(rootPlay.getAudioBookInfo()));
                intentDownload.putExtra("catalog_json", new Gson().toJson(catalogPlay));
                intentDownload.putExtra("url", catalogPlay.getAudioUrl());
                intentDownload.putExtra("filename", fileNamePlay);
                startService(intentDownload);
            } else {
                Toast.makeText(context, "文件已下载！", Toast.LENGTH_SHORT).show();
            }
            return;
        }
        if (previousButton == v) {
            // Sent for the previous and next buttons; chapterPosition is not changed here, and the
            // chapter name is updated when reply 206 arrives.
            Message message = Message.obtain();
            message.what = 106;
            try {
                if (serviceMessenger != null) {
                    serviceMessenger.send(message);
                }
            } catch (RemoteException e) {
                e.printStackTrace();
            }
            return;
        }
        if (nextButton == v) {
            Message message = Message.obtain();
            message.what = 107;
            try {
                if (serviceMessenger != null) {
                    serviceMessenger.send(message);
                }
            } catch (RemoteException e) {
                e.printStackTrace();
            }
            return;
        }
        if (playHistoryLayout == v) {
            startActivity(new Intent(context, MyAudioBookHistoryActivity.class));
            return;
        }
        if (bookCover == v) {
            // The tag is the ad item set by showAdOnView; before an ad has loaded it is null and
            // the tap does nothing.
            if (v.getTag() != null) {
                NativeADDataRef adItem = (NativeADDataRef) v.getTag();
                if (adItem != null) {
                    adItem.onClicked(v);
                }
            }
            return;
        }
    }

    /**
     * Last value from onProgressChanged, whether it was set by a drag or by the 201 reply;
     * onStopTrackingTouch sends it.
     */
    int progress;

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        this.progress = progress;
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    /**
     * Sends 105 with the position in arg1 and the bar's max in arg2. This gives the point on the
     * bar's own scale rather than in milliseconds; for example, arg1 50 with arg2 100 is the
     * middle of the bar.
     */
    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        Message message = Message.obtain();
        message.what = 105;
        message.arg1 = progress;
        message.arg2 = seekBar.getMax();
        try {
            if (serviceMessenger != null) {
                serviceMessenger.send(message);
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void initRotation() {
        // One turn from 0 to 359 degrees every 10 seconds, repeated without end at a constant
        // speed. After cancel in stopRotation, start() runs from 0 again, so the cover snaps back
        // to its first angle when playback resumes.
        rotationAnimator = ObjectAnimator.ofFloat(bookCover, "rotation", 0, 359.0f);
        rotationAnimator.setDuration(10000);
        rotationAnimator.setRepeatCount(ValueAnimator.INFINITE);
        rotationAnimator.setRepeatMode(ValueAnimator.RESTART);
        rotationAnimator.setInterpolator(new LinearInterpolator());
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void stopRotation() {
        if (rotationAnimator != null) {
            if (rotationAnimator.isRunning()) {
                rotationAnimator.cancel();
            }
        }
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void startRotation() {
        if (rotationAnimator != null) {
            if (!rotationAnimator.isRunning()) {
                rotationAnimator.start();
            }
        }
    }

    ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            serviceMessenger = new Messenger(service);
            if (serviceMessenger != null) {
                LogUtil.i("myAudioPlay", "绑定服务成功");
                // The registration message, what 0, carries a Messenger around replyHandler in
                // replyTo, which gives the service a channel for its replies; its first reply also
                // uses code 0.
                Messenger messenger = new Messenger(replyHandler);
                Message msg = Message.obtain();
                msg.what = 0;
                msg.replyTo = messenger;
                try {
                    serviceMessenger.send(msg);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            } else {
                LogUtil.i("myAudioPlay", "绑定服务失败");
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Nulling it turns later sends into no-ops until the service connects again.
            serviceMessenger = null;
        }
    };

    /**
     * Updates the views from service replies on the main thread, and ignores everything once the
     * activity is finishing, so late replies do not touch a closing screen.
     */
    Handler replyHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (isFinishing()) {
                return;
            }
            switch (msg.what) {
                case 0:
                    dismissProgressDialog();
                    LogUtil.i("myAudioPlay", "Messenger信使相互注册成功，可以开始互发消息");
                    // Playback is synced only when preferences hold a now-playing book; otherwise
                    // only the dialog is dismissed.
                    AudioBookCatalogRoot rootPlay = PreferenceStore.getAudioPlayNow(context);
                    if (rootPlay == null) {
                        break;
                    }
                    // With no chapter chosen, the service's "play" flag decides the state, and 102
                    // is sent when it is not playing. With a chosen chapter, the screen shows
                    // playing and sends 101.
                    if (chapterPosition < 0) {
                        playing = msg.getData().getBoolean("play", false);
                        if (playing) {
                            playButton.setSelected(true);
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                                startRotation();
                            }
                        } else {
                            playButton.setSelected(false);
                            Message message = Message.obtain();
                            message.what = 102;
                            try {
                                if (serviceMessenger != null) {
                                    serviceMessenger.send(message);
                                }
                            } catch (RemoteException e) {
                                e.printStackTrace();
                            }
                        }
                    } else {
                        playing = true;
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                            startRotation();
                        }
                        playButton.setSelected(true);
                        Message message = Message.obtain();
                        message.what = 101;
                        try {
                            if (serviceMessenger != null) {
                                serviceMessenger.send(message);
                            }
                        } catch (RemoteException e) {
                            e.printStackTrace();
                        }

                    }
                    break;
                // 206 marks playing and shows the chapter name from the data bundle, or a blank
                // label when it is missing.
                case 206:
                    playing = true;
                    String name = msg.getData().getString("name");
                    if (TextUtils.isEmpty(name)) {
                        catalogNameView.setText("");
                    } else {
                        catalogNameView.setText(name);
                    }
                    playButton.setSelected(true);
                    break;
                // 207 resets the play controls and both time labels to 00:00.
                case 207:
                    playing = false;
                    playButton.setSelected(false);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                        stopRotation();
                    }
                    remainingTimeView.setText("00:00");
                    playTimeView.setText("00:00");
                    break;
                case 204:
                    // 204 sets the secondary progress straight from arg1, so arg1 must already be
                    // on the bar's own scale.
                    Integer integer = msg.arg1;
                    progressSeekBar.setSecondaryProgress(integer);
                    break;
                case 201:
                    // 201 carries the total in milliseconds in arg1 and the current position in
                    // arg2.
                    int vTotal = msg.arg1;
                    int vCurrent = msg.arg2;
                    // Skipped while the bar is pressed, so a drag in progress is not overwritten.
                    if (!progressSeekBar.isPressed()) {
                        double mSecCurrent = (double) msg.arg2;
                        double mSecTotal = (double) msg.arg1;
                        // Minutes, then leftover seconds: 125000 ms gives 2 minutes and 125 - 120
                        // = 5 seconds, shown as 02:05. Cases 203 and 202 use the same formula.
                        remainingTimeView.setText(String.format("%02d:%02d", TimeUnit.MILLISECONDS.toMinutes((long) mSecTotal),
                                TimeUnit.MILLISECONDS.toSeconds((long) mSecTotal) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes((long) mSecTotal))));
                        playTimeView.setText(String.format("%02d:%02d", TimeUnit.MILLISECONDS.toMinutes((long) mSecCurrent),
                                TimeUnit.MILLISECONDS.toSeconds((long) mSecCurrent) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes((long) mSecCurrent))));
                        if (vTotal > 0) {
                            // The current position is scaled to the bar's max in long arithmetic:
                            // 30000 ms of 120000 with a max of 1000 gives 30000000 / 120000 = 250.
                            // The long keeps vCurrent * max from overflowing an int on long
                            // tracks, and the vTotal > 0 check avoids division by zero.
                            long pass = (long) vCurrent * progressSeekBar.getMax();
                            pass = pass / vTotal;
                            progressSeekBar.setProgress((int) pass);
                        }
                    }
                    break;

                // 203 also marks playing and restarts the rotation; arg1 is shown as the remaining
                // time and arg2 as the played time.
                case 203:
                    playing = true;
                    if (!playButton.isSelected()) {
                        playButton.setSelected(true);
                    }
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                        startRotation();
                    }
                    double remain = (double) msg.arg1;
                    remainingTimeView.setText(String.format("%02d:%02d", TimeUnit.MILLISECONDS.toMinutes((long) remain),
                            TimeUnit.MILLISECONDS.toSeconds((long) remain) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes((long) remain))));
                    double secondsPlay = (double) msg.arg2;
                    playTimeView.setText(String.format("%02d:%02d", TimeUnit.MILLISECONDS.toMinutes((long) secondsPlay),
                            TimeUnit.MILLISECONDS.toSeconds((long) secondsPlay) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes((long) secondsPlay))));
                    break;
                // 202 updates only the remaining-time label.
                case 202:
                    double remainSec = (double) msg.arg1;
                    remainingTimeView.setText(String.format("%02d:%02d", TimeUnit.MILLISECONDS.toMinutes((long) remainSec),
                            TimeUnit.MILLISECONDS.toSeconds((long) remainSec) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes((long) remainSec))));
                    break;
                // 205 only updates the flag, which defaults to false when the bundle lacks it.
                case 205:
                    playing = msg.getData().getBoolean("play", false);
                    break;

            }
        }
    };

    @Override
    protected void onDestroy() {
        // Unbinding drops the service connection; unregisterPlayReceiver nulls the receiver, so a
        // repeated call skips unregisterReceiver.
        super.onDestroy();
        unbindService(serviceConnection);
        unregisterPlayReceiver();
    }

    /**
     * Forwards the picked chapter index as arg1 of message 110; chapterPosition and the stored
     * book are not updated here.
     */
    @Override
    public void onCatalogItemSelected(int positionStart) {
        Message message = Message.obtain();
        message.what = 110;
        message.arg1 = positionStart;
        try {
            if (serviceMessenger != null) {
                serviceMessenger.send(message);
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Registered in onCreate and unregistered in onDestroy, so it keeps updating the views while
     * the screen is paused.
     */
    private BroadcastReceiver playReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.drabelix.action.download_audio_to_file_success".equals(action)) {
                Toast.makeText(context, "下载成功！", Toast.LENGTH_SHORT).show();
            } else if ("com.drabelix.action.download_audio_to_file_fail".equals(action)) {
                Toast.makeText(context, "下载失败！", Toast.LENGTH_SHORT).show();
            } else if ("com.drabelix.action.audio_play_to_pause".equals(action)) {
                playing = false;
                if (playButton.isSelected()) {
                    playButton.setSelected(false);
                }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    stopRotation();
                }
            }
        }
    };


    private void registerPlayReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.drabelix.action.download_audio_to_file_success");
        filter.addAction("com.drabelix.action.download_audio_to_file_fail");
        filter.addAction("com.drabelix.action.audio_play_to_pause");
        registerReceiver(playReceiver, filter);
    }

    private void unregisterPlayReceiver() {
        if (playReceiver != null) {
            unregisterReceiver(playReceiver);
            playReceiver = null;
        }
    }

    public void postAdShowRequest() {
        // The POST runs in an AsyncTask so the network call stays off the main thread; its result
        // is not read.
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                HashMap<String, String> param = new HashMap<String, String>();
                param.put("adPosition", "29006");
                HttpHunter.postMap(context, "https://api.app-host.example/adShow/show", param);
                return null;
            }

        }.execute();
    }

    /**
     * 请求广告条数据
     */
    public void loadNativeAd() {
        // The NativeAD and its listener are built once; each later call only sets the
        // download-confirm policy and requests one more ad.
        if (nativeAd == null) {
            nativeAd = new NativeAD(context, "YOUR_GDT_APP_ID", "YOUR_GDT_POS_ID", new NativeAD.NativeAdListener() {

                @Override
                public void onADLoaded(List<NativeADDataRef> list) {
                    if (list != null && list.size() > 0) {
                        // Only the first returned ad is used, and it is drawn on the cover view.
                        NativeADDataRef ad = list.get(0);
                        showAdOnView(ad, bookCover);
                    }
                }

                @Override
                public void onNoAD(AdError error) {
                    LogUtil.e("showad", "TencentNative onNoAD:" + error.getErrorMsg());
                }

                @Override
                public void onADStatusChanged(NativeADDataRef adItem) {
                    LogUtil.e("showad", "TencentNative onADStatusChanged:");
                }

                @Override
                public void onADError(NativeADDataRef nativeADDataRef, AdError adError) {
                    LogUtil.e("showad", "TencentNative onADError:" + adError.getErrorMsg());
                }
            });
        }
        nativeAd.setDownAPPConfirmPolicy(DownAPPConfirmPolicy.Default);
        nativeAd.loadAD(1);
    }

    /**
     * The ad item is stored as the view's tag so onClick can forward taps, and exposure is
     * reported before the image loads. skipMemoryCache and noPlaceholder make the round ad image
     * replace the cover directly. An empty image URL leaves the cover as it is, while the tag and
     * the exposure still apply.
     */
    public void showAdOnView(NativeADDataRef ad, ImageView adCover) {
        adCover.setTag(ad);
        ad.onExposured(adCover);
        if (!TextUtils.isEmpty(ad.getImgUrl())) {
            Picasso.with(context)
                    .load(ad.getImgUrl())
                    .skipMemoryCache()
                    .noFade()
                    .noPlaceholder()
                    .transform(new CircleTransform())
                    .error(ResourceUtil.getMipMapId(context, "audio_play_cover_default_icon"))
                    .into(adCover);
        } else {
            LogUtil.e("eeee", "NativeResponse size: 0");
        }
    }

    private void startProgressTimer() {
        // Creates the timer and the task only when missing, then schedules the task with a
        // six-second delay and a six-second period.
        if (progressTimer == null) {
            progressTimer = new Timer();
        }
        if (progressTimerTask == null) {
            progressTimerTask = new TimerTask() {
                @Override
                public void run() {
                    Message message = new Message();
                    message.what = 1;
                    animationHandler.sendMessage(message);
                }
            };
        }
        if (progressTimer != null && progressTimerTask != null)
            progressTimer.schedule(progressTimerTask, 6000, 6000);
    }

    /**
     * 终止Timer计时器
     */
    private void stopProgressTimer() {
        if (progressTimer != null) {
            // Cancelling the Timer ends its background thread; nulling both fields lets the next
            // start build new ones.
            progressTimer.cancel();
            progressTimer = null;
        }
        if (progressTimerTask != null) {
            progressTimerTask.cancel();
            progressTimerTask = null;
        }
    }

    /**
     * Kept in a field because Picasso holds only a weak reference to a Target, and a local one
     * could be collected before the load finishes.
     */
    private Target coverTarget = new Target() {
        @Override
        public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
            coverBitmap = bitmap;
            // The blurred copy from BitmapBlur fills the background, while the sharp bitmap is
            // kept for sharing.
            Bitmap newBitmap = BitmapBlur.blur(context, bitmap, 10);
            backgroundImage.setImageDrawable(new BitmapDrawable(context.getResources(), newBitmap));
            backgroundImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
        }

        @Override
        public void onBitmapFailed(Drawable errorDrawable) {
            // On failure, sharing falls back to the launcher icon and the background to a default
            // image, without blur.
            coverBitmap = BitmapFactory.decodeResource(AudioPlayActivity.this.getResources(),
                    ResourceUtil.getDrawableId(context, "ic__launcher"));
            Bitmap newBitmap = BitmapFactory.decodeResource(AudioPlayActivity.this.getResources(),
                    ResourceUtil.getMipMapId(context, "audio_play_bg_default_icon"));
            backgroundImage.setImageDrawable(new BitmapDrawable(context.getResources(), newBitmap));
            backgroundImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
        }

        @Override
        public void onPrepareLoad(Drawable placeHolderDrawable) {
            // Until the load finishes, sharing uses the launcher icon.
            coverBitmap = BitmapFactory.decodeResource(AudioPlayActivity.this.getResources(),
                    ResourceUtil.getDrawableId(context, "ic__launcher"));
        }
    };
}
