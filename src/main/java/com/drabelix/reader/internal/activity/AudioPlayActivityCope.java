/*
 * Drives the audiobook playback screen. It picks the book and chapter from the launching intent or
 * from the last saved play state, hands chapter URLs to an AudioPlayer tied to the seek bar and
 * time views, and mirrors play state in a rotating round cover over a blurred background. A single
 * onClick routes every button: play, pause, skip, chapter switching, download, sharing and a
 * server-side favourite toggle run by background requests. The current chapter index lives in
 * catalogRoot and is saved to PreferenceStore whenever it changes, together with a per-user list
 * of chapters heard. A Messenger pair sends seek requests to a service and receives time, progress
 * and buffer updates in replyHandler once serviceConnection has connected.
 */
package com.drabelix.reader.internal.activity;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.annotation.TargetApi;
import android.content.ComponentName;
import android.content.Intent;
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
import android.util.Log;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.lanlemex.http.HttpHunter;
import com.lanlemex.util.APUtil;
import com.lanlemex.util.LogUtil;
import com.lanlemex.util.ResourceUtil;
import com.google.gson.Gson;
import com.drabelix.reader.internal.PreferenceStore;
import com.drabelix.reader.internal.blur.BitmapBlur;
import com.drabelix.reader.internal.entity.AudioBookCatalog;
import com.drabelix.reader.internal.entity.AudioBookCatalogRoot;
import com.drabelix.reader.internal.entity.AudioBookFavRequest;
import com.drabelix.reader.internal.entity.AudioBookUserHistory;
import com.drabelix.reader.internal.entity.AudioList;
import com.drabelix.reader.internal.util.AudioPlayer;
import com.drabelix.reader.internal.util.FileUtil2;
import com.drabelix.reader.internal.util.CircleTransform;
import com.drabelix.reader.internal.util.Md5Util;
import com.drabelix.reader.internal.util.ShareManager;
import com.drabelix.reader.internal.server.AudioPlayDownloadService;
import com.drabelix.reader.internal.widget.ShareDialog2;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

/**
 * 有声播放主页
 */
public class AudioPlayActivityCope extends BaseActivity implements View.OnClickListener, SeekBar.OnSeekBarChangeListener {


    private TextView bookTitleView;
    private TextView catalogNameView;
    private LinearLayout backView;
    private SeekBar playSeekBar;
    private TextView playTimeView;
    private TextView remainingTimeView;
    private ImageView playButton;
    private ImageView backOffButton;
    private ImageView fastForwardButton;
    /**
     * Holds the last value reported by onProgressChanged, including programmatic updates. It is
     * only sent to the service when a touch on the seek bar ends.
     */
    int seekProgress;
    private ImageView previousButton;
    private ImageView nextButton;

    private LinearLayout playHistoryLayout;

    /**
     * Built only on API 11 and above, so it stays null on older devices. The start and pause
     * helpers check for that.
     */
    ObjectAnimator rotateAnimator;
    /**
     * 章节列表
     */
    private List<AudioBookCatalog> chapterList = new ArrayList<>();
    private AudioPlayer audioPlayer;
    /**
     * Book, chapter list and current play index for this screen. It stays null if there is neither
     * intent JSON nor a saved play state, and then onCreate sets up nothing beyond the views.
     */
    private AudioBookCatalogRoot catalogRoot;
    private ImageView coverImage;
    /**
     * Bitmap handed to the share dialog. coverTarget fills it with the launcher icon before and
     * after a failed cover load, and with the real cover once one arrives.
     */
    private Bitmap coverBitmap;
    //封面背景图
    private ImageView backgroundImage;
    private FrameLayout shareContainer;
    private LinearLayout collectLayout;
    private ImageView collectImage;
    private LinearLayout timingLayout;
    private LinearLayout downloadLayout;
    /**
     * Key for the listening history. Guests use "-1", so their history is stored apart from any
     * logged-in user's.
     */
    private String userId;
    /**
     * -1 means the caller named no chapter. The screen then reattaches to whatever is already
     * playing instead of starting playback.
     */
    private int startPosition;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(ResourceUtil.getLayoutId(context, "activity_audio_play_layout"));
        initViews();
        // Created after initViews because the player is given the seek bar and both time views.
        // Every later playback call goes through this instance.
        audioPlayer = new AudioPlayer(context, playSeekBar, playTimeView, remainingTimeView);
        Intent intent = getIntent();

        // A value of 0 or more means "play this chapter now". It triggers the immediate playback
        // and history recording further down.
        startPosition = intent.getIntExtra("position", -1);

        String json = intent.getStringExtra("json");
        // With JSON, the intent's catalog replaces the saved one. It is persisted only when a
        // start position also came with it, so a plain reopen does not overwrite the saved play
        // state.
        if(!TextUtils.isEmpty(json)){
            catalogRoot = new Gson().fromJson(json, AudioBookCatalogRoot.class);
            if(startPosition>=0){
                catalogRoot.setPalyPosition(startPosition);
                PreferenceStore.saveAudioPlayNow(context, catalogRoot);
            }
        }else{
            // With no JSON, the screen resumes from the catalog and play index saved by an earlier
            // playChapter or onCreate.
            catalogRoot = PreferenceStore.getAudioPlayNow(context);
        }

        if (catalogRoot != null) {

            if (PreferenceStore.isLoggedIn(context)) {
                userId = PreferenceStore.getUid2(context);
            } else {
                userId = "-1";
            }

            // Looks up this user's history for the book and builds a fresh one when none exists.
            // It is only written back on the branch that starts playback.
            AudioBookUserHistory audioBookUserHistory = PreferenceStore.getAudioHistoryItem(context, userId, catalogRoot.getId());
            if (audioBookUserHistory == null) {
                audioBookUserHistory = new AudioBookUserHistory(userId, catalogRoot.getAudioBookInfo());
            }

            // The favourite state is asked of the server only when online and logged in. Otherwise
            // the icon keeps the unselected state set in initViews.
            if(APUtil.isNetConnected(context)&&PreferenceStore.isLoggedIn(context)) {
                loadCollectState();
            }
            bookTitleView.setText(catalogRoot.getAudioBookInfo().getName());
            //拿封面来做个背景
            Picasso.with(context).load(catalogRoot.getAudioBookInfo().getCoverUrl()).into(coverTarget);
            Picasso.with(context)
                    .load(catalogRoot.getAudioBookInfo().getCoverUrl())
                    .transform(new CircleTransform())
                    .error(ResourceUtil.getMipMapId(context, "audio_play_cover_default_icon"))
                    .into(coverImage);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                initRotateAnimator();
            }
            // Reads the chapter at the stored play index. This assumes the index is inside the
            // chapter list.
            AudioBookCatalog playCatalog = catalogRoot.getChapters().get(catalogRoot.getPalyPosition());
            catalogNameView.setText(playCatalog.getName());
            // With no requested chapter, a player that is already playing only needs the button
            // and rotation synced. Otherwise the chapter source is loaded without starting, so the
            // play button can start it later.
            if (startPosition < 0) {
                if (AudioPlayActivityCope.this.audioPlayer.isPlaying()) {
                    playButton.setSelected(true);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                        startRotate();
                    }
                } else {
                    playButton.setSelected(false);
                    audioPlayer.setSource(playCatalog.getAudioUrl());
                }
            } else {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    startRotate();
                }
                playButton.setSelected(true);
                // Starts streaming the requested chapter at once and then records it as heard for
                // this user.
                audioPlayer.playUrl(context, playCatalog.getAudioUrl());
                List<AudioBookCatalog> readlist = audioBookUserHistory.getReadlist();
                // Adds the chapter only if its id is not already in the list, so replaying a
                // chapter does not duplicate history entries.
                if (!containsChapter(readlist, playCatalog)) {
                    readlist.add(playCatalog);
                }
                audioBookUserHistory.setReadlist(readlist);
                audioBookUserHistory.setLastReadChapterName(playCatalog.getName());
                PreferenceStore.addAudioHistory(context, audioBookUserHistory);
            }
        }
    }


    /**
     * Kept in a field because Picasso holds its Target only weakly; an anonymous target passed
     * inline could be collected before the load finishes.
     */
    Target coverTarget = new Target() {
        @Override
        public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
            coverBitmap = bitmap;
            // Blurs the loaded cover with radius 10 and stretches it with CENTER_CROP to fill the
            // background behind the controls.
            Bitmap newBitmap = BitmapBlur.blur(context, bitmap, 10);
            backgroundImage.setImageDrawable(new BitmapDrawable(context.getResources(), newBitmap));
            backgroundImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
        }

        @Override
        public void onBitmapFailed(Drawable errorDrawable) {
            // If the cover fails, sharing falls back to the launcher icon and the background uses
            // a bundled default image, shown without blurring.
            coverBitmap = BitmapFactory.decodeResource(getResources(), ResourceUtil.getDrawableId(context, "ic__launcher"));
            //没图片就给个默认的毛玻璃图
            Bitmap bitmap = BitmapFactory.decodeResource(getResources(), ResourceUtil.getMipMapId(context, "audio_play_bg_default_icon"));
            backgroundImage.setImageDrawable(new BitmapDrawable(context.getResources(), bitmap));
            backgroundImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
        }

        @Override
        public void onPrepareLoad(Drawable placeHolderDrawable) {
            // Gives coverBitmap a value while the cover is still loading, so a share tapped early
            // still has an image.
            coverBitmap = BitmapFactory.decodeResource(getResources(), ResourceUtil.getDrawableId(context, "ic__launcher"));
        }
    };


    /**
     * Looks up every view by name through ResourceUtil and registers this activity as the single
     * click and seek listener. It must run before AudioPlayer is built in onCreate.
     */
    public void initViews() {

        bookTitleView = (TextView) findViewById(ResourceUtil.getId(context, "book_title"));
        catalogNameView = (TextView) findViewById(ResourceUtil.getId(context, "catalog_name"));
        backView = (LinearLayout) findViewById(ResourceUtil.getId(context, "back_click"));

        playSeekBar = (SeekBar) findViewById(ResourceUtil.getId(context, "paly_seekbar"));
        playTimeView = (TextView) findViewById(ResourceUtil.getId(context, "play_time_view"));
        remainingTimeView = (TextView) findViewById(ResourceUtil.getId(context, "remaining_time_view"));
        playButton = (ImageView) findViewById(ResourceUtil.getId(context, "play_button"));
        backgroundImage = (ImageView) findViewById(ResourceUtil.getId(context, "back_ground"));
        coverImage = (ImageView) findViewById(ResourceUtil.getId(context, "book_cover"));

        backOffButton = (ImageView) findViewById(ResourceUtil.getId(context, "back_off_click"));
        fastForwardButton = (ImageView) findViewById(ResourceUtil.getId(context, "fast_forward_click"));

        shareContainer = (FrameLayout) findViewById(ResourceUtil.getId(context, "top_share_click"));
        collectLayout = (LinearLayout) findViewById(ResourceUtil.getId(context, "collection_click"));
        collectImage = (ImageView) findViewById(ResourceUtil.getId(context, "collection_img"));
        // Starts unselected; the icon's selected state is the only record of whether the book is a
        // favourite, and onClick reads it back.
        collectImage.setSelected(false);
        timingLayout = (LinearLayout) findViewById(ResourceUtil.getId(context, "timing_click"));
        downloadLayout = (LinearLayout) findViewById(ResourceUtil.getId(context, "download_click"));
        previousButton = (ImageView) findViewById(ResourceUtil.getId(context, "previous_click"));
        nextButton = (ImageView) findViewById(ResourceUtil.getId(context, "next_click"));

        playHistoryLayout = (LinearLayout) findViewById(ResourceUtil.getId(context, "play_history_click"));

        backView.setOnClickListener(AudioPlayActivityCope.this);
        playSeekBar.setOnSeekBarChangeListener(this);
        playButton.setOnClickListener(AudioPlayActivityCope.this);
        backOffButton.setOnClickListener(AudioPlayActivityCope.this);
        fastForwardButton.setOnClickListener(AudioPlayActivityCope.this);
        shareContainer.setOnClickListener(AudioPlayActivityCope.this);
        collectLayout.setOnClickListener(AudioPlayActivityCope.this);
        timingLayout.setOnClickListener(AudioPlayActivityCope.this);
        downloadLayout.setOnClickListener(AudioPlayActivityCope.this);
        previousButton.setOnClickListener(AudioPlayActivityCope.this);
        nextButton.setOnClickListener(AudioPlayActivityCope.this);
        playHistoryLayout.setOnClickListener(AudioPlayActivityCope.this);
    }

    /**
     * Dispatches by comparing the clicked view against the stored view fields, so each button must
     * be one of the fields assigned in initViews.
     */
    @Override
    public void onClick(View v) {
        if (v == backView) {
            finish();
        } else if (v == playButton) {
            // Playback state is read from the player rather than from the button, so the button's
            // selected state and the rotation always follow the real player state.
            if (AudioPlayActivityCope.this.audioPlayer.isPlaying()) {
                playButton.setSelected(false);
                AudioPlayActivityCope.this.audioPlayer.pause();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    pauseRotate();
                }
            } else {
                playButton.setSelected(true);
                AudioPlayActivityCope.this.audioPlayer.start();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    startRotate();
                }
            }
        } else if (v == backOffButton) {
            AudioPlayActivityCope.this.audioPlayer.skipSeconds(false);
        } else if (v == fastForwardButton) {
            AudioPlayActivityCope.this.audioPlayer.skipSeconds(true);
        } else if (v == shareContainer) {
            //要生成一个合适的图传过去
            if (coverBitmap == null) {
                // Falls back to the launcher icon if no cover bitmap has been set yet.
                coverBitmap = BitmapFactory.decodeResource(getResources(), ResourceUtil.getDrawableId(context, "ic__launcher"));
            }
            ShareDialog2.create(AudioPlayActivityCope.this, new ShareDialog2.ShareCallback() {
                @Override
                public void onQqClick() {
                }

                @Override
                public void onWeixinFriendsClick() {
                    // Both share targets send the same page, book name and intro. Only the integer
                    // differs: 0 here and 1 in onWeixinClick.
                    new ShareManager().shareWebpageToWeChat(AudioPlayActivityCope.this, 0, coverBitmap,
                            "https://www.app.example/static/download.html",
                            catalogRoot.getAudioBookInfo().getName(), catalogRoot.getAudioBookInfo().getIntro());
                }

                @Override
                public void onWeixinClick() {
                    new ShareManager().shareWebpageToWeChat(AudioPlayActivityCope.this, 1, coverBitmap, "https://www.app.example/static/download.html", catalogRoot.getAudioBookInfo().getName(), catalogRoot.getAudioBookInfo().getIntro());
                }

                public void onSmsShare() {
                    new ShareManager().shareToSms(AudioPlayActivityCope.this, catalogRoot.getAudioBookInfo().getName(), catalogRoot.getAudioBookInfo().getIntro(), coverBitmap);
                }
            }).show();

        } else if (v == collectLayout) {
            if (!PreferenceStore.isLoggedIn(context)) {
                startActivity(new Intent(context, SignActivity.class));
            } else {
                // Disabled until updateCollect's onPostExecute re-enables it, so a second tap
                // cannot send an overlapping add or delete request.
                collectLayout.setClickable(false);
                if (collectImage.isSelected()) {
                    updateCollect(false);
                } else {
                    updateCollect(true);
                }
            }
        } else if (v == timingLayout) {
            startActivity(new Intent(context, AudioPlayTimingActivity.class));
        } else if (v == downloadLayout) {
            AudioBookCatalog playCatalog = catalogRoot.getChapters().get(catalogRoot.getPalyPosition());
            // The name is the MD5 of book id plus chapter id with a ".a" suffix. The same chapter
            // always maps to the same cache file, which is what lets the existence check detect an
            // earlier download.
            String filename = Md5Util.md5(catalogRoot.getId() + playCatalog.getId()) + ".a";
            if (FileUtil2.cacheExists(context, filename)) {
                Toast.makeText(context, "文件已下载！", Toast.LENGTH_SHORT).show();
            } else {
                Intent downloadIntent = new Intent(this, AudioPlayDownloadService.class);
                // The service receives book and chapter as JSON, along with the stream URL and the
                // target filename computed above.
                downloadIntent.putExtra("book_json", new Gson().toJson(catalogRoot.getAudioBookInfo()));
                downloadIntent.putExtra("catalog_json", new Gson().toJson(playCatalog));
                downloadIntent.putExtra("url", playCatalog.getAudioUrl());
                downloadIntent.putExtra("filename", filename);
                startService(downloadIntent);
            }

        } else if (previousButton == v) {
            // 上一章
            int position = catalogRoot.getPalyPosition();
            // Index 0 is the first chapter, so going back stops there with a toast instead of
            // asking for index -1.
            if (catalogRoot.getPalyPosition() == 0) {
                Toast.makeText(context, "已经是第一章了！", Toast.LENGTH_SHORT).show();
            } else {
                playChapter(position - 1);
            }
        } else if (nextButton == v) {
            // 下一章
            int position = catalogRoot.getPalyPosition();
            int size = catalogRoot.getChapters().size();
            // An empty chapter list makes the next button do nothing. At the last index, for
            // example 9 of 10, it shows a toast instead of reading past the list.
            if (size > 0) {
                if (position == size - 1) {
                    Toast.makeText(context, "已经是最后一章了！", Toast.LENGTH_SHORT).show();

                } else {
                    playChapter(position + 1);
                }
            }
        } else if (playHistoryLayout == v) {
            //播放记录
            Intent intent = new Intent(context, AudioBookHistoryActivity.class);
            startActivity(intent);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the player from pushing progress into this screen's views after the activity is
        // destroyed.
        audioPlayer.stopProgressUpdates();
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Records every change, but seeking happens only in onStopTrackingTouch, so dragging does
        // not seek on each step.
        seekProgress = progress;
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // 把进度和最大值发送给服务
        Message msg = Message.obtain();
        // Message code 105 carries the chosen progress and the bar's maximum, so the service can
        // turn the ratio into a position. For example, 25 of 100 means a quarter of the way in.
        msg.what = 105;
        msg.arg1 = seekProgress;
        msg.arg2 = seekBar.getMax();
        try {
            // Stays null until serviceConnection connects, and becomes null again on disconnect.
            // In those windows a seek release sends nothing.
            if (null != serviceMessenger) {
                serviceMessenger.send(msg);
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }

    }

    /**
     * Runs the network call on a background thread and changes the icon on the main thread. It
     * checks login again, so it does nothing for guests even if called directly.
     */
    public void loadCollectState() {
        if (PreferenceStore.isLoggedIn(context)) {
            new AsyncTask<Void, Void, String>() {
                @Override
                protected String doInBackground(Void... params) {
                    Map<String, String> postData = new HashMap<>();
                    postData.put("uid", PreferenceStore.getUid2(context));
                    postData.put("audioId", catalogRoot.getId());
                    return HttpHunter.postMap(context, "https://api.app.example/audioCollect/isCollect", postData);
                }

                @Override
                protected void onPostExecute(String s) {
                    if (!AudioPlayActivityCope.this.isFinishing()) {
                        if (!TextUtils.isEmpty(s)) {
                            try {
                                JSONObject baseJson = new JSONObject(s);
                                // Expects ret equal to "1" and a data field that is itself a JSON
                                // string. Only isCollect equal to "1" selects the icon.
                                if (baseJson.has("ret") && "1".equals(baseJson.getString("ret"))) {
                                    if (baseJson.has("data") && !TextUtils.isEmpty(baseJson.getString("data"))) {
                                        if (!TextUtils.isEmpty(baseJson.getString("data"))) {
                                            JSONObject dataJson = new JSONObject(baseJson.getString("data"));
                                            if (dataJson.has("isCollect") && "1".equals(dataJson.getString("isCollect"))) {
                                                // Any other answer leaves the icon unchanged, so a
                                                // failed or negative response keeps the default
                                                // unselected state.
                                                collectImage.setSelected(true);
                                            }
                                        }
                                    }
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            }.execute();
        }
    }

    /**
     * @param isCollect 是添加还是移除收藏
     */
    public void updateCollect(final boolean isCollect) {
        // Sends one add or delete request for the whole book and changes the icon only after the
        // server confirms it.
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                AudioBookFavRequest request = new AudioBookFavRequest();
                List<AudioList> list = new ArrayList<>();
                // The request always carries a single-item list built from the current book's
                // info.
                list.add(new AudioList(catalogRoot.getAudioBookInfo()));
                if (isCollect) {
                    request.setAction("add");
                } else {
                    request.setAction("del");
                }
                request.setMobiletype("android");
                request.setPid("2.0");
                request.setUid(PreferenceStore.getUid2(context));
                request.setToken(PreferenceStore.getToken(context));
                request.setAudioList(list);
                String gsonData = new Gson().toJson(request);
                return HttpHunter.postStringForJson(context, "https://api.app.example/audioCollect/sync", gsonData);
            }

            @Override
            protected void onPostExecute(String s) {
                if (!AudioPlayActivityCope.this.isFinishing()) {
                    // Re-enabled whenever the activity is still alive, even when the request
                    // failed, so the user can try again.
                    collectLayout.setClickable(true);
                    if (!TextUtils.isEmpty(s)) {
                        try {
                            JSONObject json = new JSONObject(s);
                            // Only ret equal to "1" flips the icon, so a failed sync leaves it
                            // showing the previous favourite state.
                            if (json.has("ret") && "1".equals(json.getString("ret"))) {
                                if (isCollect) {
                                    collectImage.setSelected(true);
                                } else {
                                    collectImage.setSelected(false);
                                }
                            }

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }.execute();
    }


    /**
     * Matches on chapter id rather than object identity, because history entries are separate
     * objects from the chapters in catalogRoot. It scans the list linearly.
     */
    public boolean containsChapter(List<AudioBookCatalog> list, AudioBookCatalog audioBookCatalog) {
        for (AudioBookCatalog bookCatalog : list) {
            if (audioBookCatalog.getId().equals(bookCatalog.getId())) {
                return true;
            }
        }
        return false;
    }


    @TargetApi(11)
    private void initRotateAnimator() {
        // Turns the cover from 0 to 359 degrees every 5000 ms, repeating forever at a linear rate.
        // That is one full turn every five seconds.
        rotateAnimator = ObjectAnimator.ofFloat(coverImage, "rotation", new float[]{0.0F, 359f});
        rotateAnimator.setDuration(5000);
        rotateAnimator.setRepeatCount(ValueAnimator.INFINITE);
        rotateAnimator.setRepeatMode(ValueAnimator.RESTART);
        rotateAnimator.setInterpolator(new LinearInterpolator());
    }

    @TargetApi(11)
    private void pauseRotate() {
        if (null != rotateAnimator) {
            // cancel stops the animation instead of pausing it, so the next start begins again
            // from 0 degrees.
            rotateAnimator.cancel();
        }
    }

    @TargetApi(11)
    private void startRotate() {
        if (null != rotateAnimator) {
            rotateAnimator.start();
        }
    }

    /**
     * 播放某章
     */
    public void playChapter(int position) {
        // Callers must pass an index inside the chapter list. onClick checks the bounds before
        // moving by one.
        AudioBookCatalog audioBookCatalog = catalogRoot.getChapters().get(position);
        catalogNameView.setText(audioBookCatalog.getName());
        playButton.setSelected(true);
        audioPlayer.playUrl(context, audioBookCatalog.getAudioUrl());
        AudioBookCatalog playCatalog = audioBookCatalog;
        // The new index is stored and persisted right after playback starts, so reopening the
        // screen without extras resumes at this chapter.
        catalogRoot.setPalyPosition(position);
        // 保存当前播放的章节位置
        PreferenceStore.saveAudioPlayNow(context, catalogRoot);

        AudioBookUserHistory audioBookUserHistory = PreferenceStore.getAudioHistoryItem(context, userId, catalogRoot.getId());
        if (audioBookUserHistory == null) {
            audioBookUserHistory = new AudioBookUserHistory(userId, catalogRoot.getAudioBookInfo());
        }

        // A new history item is created when none exists yet for this user and book.
        List<AudioBookCatalog> readlist = audioBookUserHistory.getReadlist();
        if (!containsChapter(readlist, playCatalog)) {
            readlist.add(playCatalog);
        }
        audioBookUserHistory.setReadlist(readlist);
        audioBookUserHistory.setLastReadChapterName(playCatalog.getName());
        PreferenceStore.addAudioHistory(context, audioBookUserHistory);
    }

    /**
     * 播放时间改变
     */
    Handler replyHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Handles replies from the service. Codes 201 to 204 carry times in milliseconds in
            // arg1 and arg2, and code 204 carries a value already in the seek bar's scale.
            switch (msg.what) {
                // Code 0 confirms that the registration message sent in onServiceConnected was
                // received.
                case 0:
                    Log.i("AudioPlay", "Messenger信使相互注册成功，可以开始互发消息");
                    break;
                case 202:
                    // Milliseconds are shown as mm:ss by subtracting whole minutes from total
                    // seconds. For example, 125000 ms gives 2 minutes and 125 - 120 = 5 seconds,
                    // shown as "02:05".
                    double remainingTime = msg.arg1;
                    remainingTimeView.setText(String.format("%02d:%02d",
                            TimeUnit.MILLISECONDS.toMinutes((long) remainingTime),
                            TimeUnit.MILLISECONDS.toSeconds((long) remainingTime) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes((long) remainingTime))
                    ));
                    break;
                case 201:
                    int duration = msg.arg1;
                    int progress = msg.arg2;
                    double timeRoll = msg.arg2;
                    // Skipped while the user holds the seek bar, so incoming updates do not pull
                    // the thumb away from a drag.
                    if (!playSeekBar.isPressed()) {
                        playTimeView.setText(String.format("%02d:%02d",
                                TimeUnit.MILLISECONDS.toMinutes((long) timeRoll),
                                TimeUnit.MILLISECONDS.toSeconds((long) timeRoll) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes((long) timeRoll))
                        ));
                        if (duration > 0) {
                            // Scales the played time to the bar's range. For example, 30000 ms of
                            // a 120000 ms chapter on a bar with max 100 gives 3000000 / 120000 =
                            // 25. The duration check avoids dividing by zero before the length is
                            // known.
                            long pos = progress * playSeekBar.getMax() / duration;
                            playSeekBar.setProgress((int) pos);
                        }
                    }
                    break;
                case 203:
                    // Code 203 updates both labels at once, without touching the seek bar.
                    double remainingTime2 = msg.arg1;
                    double timeRoll2 = msg.arg2;
                    remainingTimeView.setText(String.format("%02d:%02d",
                            TimeUnit.MILLISECONDS.toMinutes((long) remainingTime2),
                            TimeUnit.MILLISECONDS.toSeconds((long) remainingTime2) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes((long) remainingTime2))
                    ));
                    playTimeView.setText(String.format("%02d:%02d",
                            TimeUnit.MILLISECONDS.toMinutes((long) timeRoll2),
                            TimeUnit.MILLISECONDS.toSeconds((long) timeRoll2) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes((long) timeRoll2))
                    ));
                    break;
                case 204:
                    int bufferedProgress = msg.arg1;
                    // The buffered amount is drawn as the seek bar's secondary progress behind the
                    // played part.
                    playSeekBar.setSecondaryProgress(bufferedProgress);
                    break;
            }
        }
    };
    /**
     * Sending side to the service, set in onServiceConnected. onStopTrackingTouch sends seek
     * messages through it.
     */
    private Messenger serviceMessenger;


    // ------------------ Service Binding ------------------
    ServiceConnection serviceConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName classname, IBinder service) {
            // Wraps the service binder so this activity can send to the service. The code-0
            // message below passes replyHandler's Messenger as replyTo, so the service knows where
            // to send replies.
            serviceMessenger = new Messenger(service);
            if (null != serviceMessenger) {
                LogUtil.e("AudioPlay", "绑定服务成功");
                Messenger mMessenger = new Messenger(replyHandler);

                Message msg = Message.obtain();

                msg.what = 0;
                msg.replyTo = mMessenger;

                try {
                    serviceMessenger.send(msg);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            } else {
                LogUtil.e("AudioPlay", "绑定服务失败");
            }
        }

        public void onServiceDisconnected(ComponentName classname) {
            // Cleared so onStopTrackingTouch stops sending once the service connection is lost.
            serviceMessenger = null;
        }
    };
}
