/*
 * Shows the detail page of one audio book whose data arrives as a JSON string extra named "json":
 * onCreate decodes it into audioBookInfo, fills the header views, opens the catalog tab and checks
 * whether the book is a favourite. The catalog and review tabs each get a new fragment built from
 * the same book turned back into JSON and swapped into the content container. The favourite check
 * and the favourite toggle run as AsyncTasks that post to the server in the background and then
 * set the selected state of collectionImg on the UI thread. A receiver registered in onCreate and
 * removed in onDestroy stops the now-playing animation when a pause broadcast arrives, while
 * onResume matches the animation to APUtil.mediaPlayer.
 */
package com.drabelix.reader.internal.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lanlemex.http.HttpHunter;
import com.lanlemex.util.APUtil;
import com.lanlemex.util.ResourceUtil;
import com.google.gson.Gson;
import com.drabelix.reader.internal.PreferenceStore;
import com.drabelix.reader.internal.blur.BitmapBlur;
import com.drabelix.reader.internal.entity.AudioBookFavRequest;
import com.drabelix.reader.internal.entity.AudioBookInfo;
import com.drabelix.reader.internal.entity.AudioList;
import com.drabelix.reader.internal.fragment.AudioBookCommentFragment;
import com.drabelix.reader.internal.fragment.AudioBookCatalogFragment;
import com.drabelix.reader.internal.fragment.BaseFragment;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * 原声书籍详情页
 */
public class AudioBookDetailActivity extends BaseActivity implements View.OnClickListener {

    private ImageView bigImage;//顶部背景图模糊
    /**
     * Overlay above the background image; coverTarget shows it only after the cover loads and
     * hides it when loading fails.
     */
    private ImageView bigImageCover;
    private ImageView bookImage;
    private TextView bookTitle;//原声书名
    private TextView bookSpeakerView;//主播
    private TextView bookAuthorView;//作者
    private TextView newChapterView;//更新到
    private TextView bookInfo;//描述
    private FrameLayout catalogClick;//目录点击
    private TextView catalogText;//目录字体
    private ImageView catalogLine;//目录下划线
    private FrameLayout appraiseClick;//点评
    private TextView appraiseText;//点评
    private ImageView appraiseLine;//点评下划线
    private LinearLayout backClick;//返回
    private FrameLayout topNoteClick;//顶部正在播放图标
    private ImageView topNoteIcon;//顶部正在播放图标播放
    /**
     * Taken from topNoteIcon's background in initViews, so the layout must give that icon an
     * AnimationDrawable background or the cast throws.
     */
    private AnimationDrawable topNoteAnimation;//顶部正在播放图标播放

    private FrameLayout collectionClick;//收藏点击
    private ImageView collectionImg;//收藏图标
    private FrameLayout commentClick;//点评点击

    /**
     * Tab ids passed to switchTab; being final int constants, they can serve as the case labels of
     * its switch.
     */
    private final int catalogTab = 1;//1目录
    private final int appraiseTab = 2;//2点评

    /**
     * Decoded once from the "json" extra and stays null when the extra is empty; in that case no
     * data is bound, no tab is opened and the favourite state is not checked.
     */
    private AudioBookInfo audioBookInfo;//原声书籍详情

    /**
     * Picasso target for the cover image, held in a field so a strong reference exists while the
     * load is in flight.
     */
    private Target coverTarget = new Target() {
        @Override
        public void onPrepareLoad(Drawable drawable) {
        }

        @Override
        public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom loadedFrom) {
            // On success the same bitmap feeds two views: the sharp cover goes on bookImage and a
            // copy from BitmapBlur.blur fills bigImage, cropped to its bounds.
            bigImageCover.setVisibility(View.VISIBLE);
            bookImage.setBackgroundDrawable(new BitmapDrawable(context.getResources(), bitmap));
            Bitmap result = BitmapBlur.blur(context, bitmap, 10);
            bigImage.setImageDrawable(new BitmapDrawable(context.getResources(), result));
            bigImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
        }

        @Override
        public void onBitmapFailed(Drawable drawable) {
            // On failure the overlay is hidden and both views fall back to bundled drawables
            // looked up by resource name.
            bigImageCover.setVisibility(View.GONE);
            bookImage.setBackgroundDrawable(getResources().getDrawable(ResourceUtil.getDrawableId(context, "book_cover_default")));
            bigImage.setBackgroundDrawable(getResources().getDrawable(ResourceUtil.getMipMapId(context, "user_info_bg")));
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // initViews must run right after the layout is set, because bindData and switchTab use the
        // view fields it fills.
        setContentView(ResourceUtil.getLayoutId(context, "audio_book_detail_layout"));
        initViews();
        // The book arrives as JSON text, e.g. from AudioBookHistoryActivity, and is decoded with
        // Gson into an AudioBookInfo.
        String json = getIntent().getStringExtra("json");
        if (!TextUtils.isEmpty(json)) {
            audioBookInfo = (new Gson()).fromJson(json, AudioBookInfo.class);
            bindData();
            switchTab(catalogTab);
            checkCollectState();
        }
        // Registered even when no book data arrived, so onDestroy can unregister it in every case.
        registerPlayReceiver();
    }

    @Override
    protected void onResume(boolean restartState) {
        // Runs each time the page comes back, so the animation plays only while the shared player
        // exists and is playing; a missing or paused player stops it.
        if (APUtil.mediaPlayer != null) {
            if (APUtil.mediaPlayer.isPlaying()) {
                topNoteAnimation.start();
            } else {
                topNoteAnimation.stop();
            }
        } else {
            topNoteAnimation.stop();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterPlayReceiver();
    }

    /**
     * 初始化View
     */
    public void initViews() {
        bigImage = (ImageView) findViewById(ResourceUtil.getId(context, "big_image"));
        bigImageCover = (ImageView) findViewById(ResourceUtil.getId(context, "big_image_cover"));
        bookImage = (ImageView) findViewById(ResourceUtil.getId(context, "book_image"));
        bookTitle = (TextView) findViewById(ResourceUtil.getId(context, "book_title"));
        bookSpeakerView = (TextView) findViewById(ResourceUtil.getId(context, "book_speaker_view"));
        bookAuthorView = (TextView) findViewById(ResourceUtil.getId(context, "book_author_view"));
        newChapterView = (TextView) findViewById(ResourceUtil.getId(context, "new_chapter_view"));
        bookInfo = (TextView) findViewById(ResourceUtil.getId(context, "book_info"));
        catalogClick = (FrameLayout) findViewById(ResourceUtil.getId(context, "catalog_click"));
        catalogText = (TextView) findViewById(ResourceUtil.getId(context, "catalog_text"));
        catalogLine = (ImageView) findViewById(ResourceUtil.getId(context, "catalog_line"));
        appraiseClick = (FrameLayout) findViewById(ResourceUtil.getId(context, "appraise_click"));
        appraiseText = (TextView) findViewById(ResourceUtil.getId(context, "appraise_text"));
        appraiseLine = (ImageView) findViewById(ResourceUtil.getId(context, "appraise_line"));
        backClick = (LinearLayout) findViewById(ResourceUtil.getId(context, "back_click"));
        topNoteClick = (FrameLayout) findViewById(ResourceUtil.getId(context, "top_note_click"));
        topNoteIcon = (ImageView) findViewById(ResourceUtil.getId(context, "top_note_icon"));
        // The icon's background drawable is kept so onResume and playReceiver can start and stop
        // the same animation.
        topNoteAnimation = (AnimationDrawable) topNoteIcon.getBackground();

        collectionClick = (FrameLayout) findViewById(ResourceUtil.getId(context, "collection_click"));
        collectionImg = (ImageView) findViewById(ResourceUtil.getId(context, "collection_img"));

        commentClick = (FrameLayout) findViewById(ResourceUtil.getId(context, "comment_click"));

        // All six clickable areas send their clicks to onClick, which tells them apart by
        // identity.
        catalogClick.setOnClickListener(this);
        appraiseClick.setOnClickListener(this);
        backClick.setOnClickListener(this);
        topNoteClick.setOnClickListener(this);
        collectionClick.setOnClickListener(this);
        commentClick.setOnClickListener(this);
    }

    /**
     * 绑定数据
     */
    public void bindData() {
        // Starts the cover load asynchronously; coverTarget fills the two images later.
        Picasso.with(context).load(audioBookInfo.getCoverUrl()).into(coverTarget);
        bookTitle.setText(audioBookInfo.getName());
        bookSpeakerView.setText(getString(ResourceUtil.getStringId(context, "speaker_s"), audioBookInfo.getAnchor()));
        bookAuthorView.setText(getString(ResourceUtil.getStringId(context, "author_s"), audioBookInfo.getAuthor()));
        // The chapter line starts with an empty argument; setChapterText puts in the real value
        // later.
        newChapterView.setText(getString(ResourceUtil.getStringId(context, "chapter_s"), ""));
        bookInfo.setText(audioBookInfo.getIntro());
    }

    /**
     * 切换Tab要做的操作
     */
    public void switchTab(int tab) {
        BaseFragment fragment = null;
        switch (tab) {
            case catalogTab:
                appraiseText.setSelected(false);
                appraiseLine.setSelected(false);
                catalogText.setSelected(true);
                catalogLine.setSelected(true);
                // Each switch builds a new fragment from a new JSON copy of audioBookInfo, so
                // nothing a tab held is kept when the user switches away and back.
                fragment = AudioBookCatalogFragment.newInstance((new Gson()).toJson(audioBookInfo));
                break;
            case appraiseTab:
                catalogText.setSelected(false);
                catalogLine.setSelected(false);
                appraiseText.setSelected(true);
                appraiseLine.setSelected(true);
                fragment = AudioBookCommentFragment.newInstance((new Gson()).toJson(audioBookInfo));
                break;
        }
        // replace swaps out whatever fragment the content container held before, so only one tab's
        // fragment is attached at a time.
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(ResourceUtil.getId(context, "content_layout"), fragment);
        transaction.commit();
    }

    @Override
    public void onClick(View v) {
        if (v == catalogClick) {//目录
            switchTab(catalogTab);
        } else if (v == appraiseClick) {//点评
            switchTab(appraiseTab);
        } else if (v == backClick) {//返回
            finish();
        } else if (v == topNoteClick) {//顶部正在播放图标
            // The play page is opened only when a shared player exists; otherwise a toast explains
            // that nothing is playing.
            if (APUtil.mediaPlayer == null) {
                Toast.makeText(context, "暂无要播放的原声书籍！", Toast.LENGTH_SHORT).show();
            } else {
                startActivity(new Intent(context, AudioPlayActivity.class));
            }
        } else if (collectionClick == v) {//收藏
            if (!PreferenceStore.isLoggedIn(context)) {
                startActivity(new Intent(context, SignActivity.class));
            } else {
                // Disabled until requestCollect's onPostExecute enables it again, so fast repeated
                // taps cannot send overlapping requests. The requested state is the opposite of
                // the icon's current one, e.g. an unselected icon sends "add".
                collectionClick.setClickable(false);
                requestCollect(!collectionImg.isSelected());
            }
        } else if (commentClick == v) {//点评点击
            if (!PreferenceStore.isLoggedIn(context)) {
                // Request code 1001 lets onActivityResult open the comment page once sign-in has
                // succeeded.
                startActivityForResult(new Intent(context, SignActivity.class), 1001);
            } else {
                openComment();
            }
        }
    }

    /**
     * 设置更新到XX章
     */
    public void setChapterText(String chapter) {
        // Guards against calls made before initViews has run; the chapter string resource is a
        // format with one argument.
        if (newChapterView != null) {
            newChapterView.setText(getString(ResourceUtil.getStringId(context, "chapter_s"), chapter));
        }
    }

    /**
     * 检查收藏状态
     */
    public void checkCollectState() {
        // Skipped entirely for signed-out users, which leaves the icon unselected.
        if (PreferenceStore.isLoggedIn(context)) {
            new AsyncTask<Void, Void, String>() {
                @Override
                protected String doInBackground(Void... params) {
                    Map<String, String> map = new HashMap<>();
                    map.put("uid", PreferenceStore.getUid2(context));
                    map.put("audioId", audioBookInfo.getAudioId());
                    return HttpHunter.postMap(context, "https://api.reader.example/audioCollect/isCollect", map);
                }

                @Override
                protected void onPostExecute(String result) {
                    // The reply is ignored once the activity is finishing. The icon is selected
                    // only when ret is "1" and data.isCollect is "1", and it is never cleared
                    // here, so any other reply keeps the current state; parse errors are printed
                    // and otherwise ignored.
                    if (!isFinishing() && !TextUtils.isEmpty(result)) {
                        try {
                            JSONObject json = new JSONObject(result);
                            if (json.has("ret") && "1".equals(json.getString("ret"))) {
                                if (json.has("data") && !TextUtils.isEmpty(json.getString("data"))) {
                                    if (!TextUtils.isEmpty(json.getString("data"))) {
                                        JSONObject data = new JSONObject(json.getString("data"));
                                        if (data.has("isCollect") && "1".equals(data.getString("isCollect"))) {
                                            collectionImg.setSelected(true);
                                        }
                                    }
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }.execute();
        }
    }

    /**
     * 请求收藏/取消
     *
     * @param isCollect true收藏 false取消
     */
    public void requestCollect(final boolean isCollect) {
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                // Builds a sync request holding a one-item audio list whose action is "add" or
                // "del", then serialises it with Gson as the JSON body.
                AudioBookFavRequest request = new AudioBookFavRequest();
                List<AudioList> list = new ArrayList<AudioList>();
                AudioList audioList = new AudioList(audioBookInfo);
                list.add(audioList);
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
                String body = (new Gson()).toJson(request);
                String result = HttpHunter.postStringForJson(context, "https://api.reader.example/audioCollect/sync", body);
                return result;
            }

            @Override
            protected void onPostExecute(String result) {
                // Re-enables the button whatever the outcome; the icon changes only when ret is
                // "1", so an empty, failed or unreadable reply leaves it as it was.
                if (!isFinishing()) {
                    collectionClick.setClickable(true);
                    if (!TextUtils.isEmpty(result)) {
                        try {
                            JSONObject json = new JSONObject(result);
                            if (json.has("ret") && "1".equals(json.getString("ret"))) {
                                if (isCollect) {
                                    collectionImg.setSelected(true);
                                } else {
                                    collectionImg.setSelected(false);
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
     * Opens the review editor with the book's author, name and anchor; type true marks an
     * audio-book review, and request code 1002 lets onActivityResult refresh the review tab after
     * a successful post.
     */
    private void openComment() {
        Intent intent = new Intent(context, BookCommentActivity.class);
        intent.putExtra("author", audioBookInfo.getAuthor());
        intent.putExtra("bookname", audioBookInfo.getName());
        intent.putExtra("anchor", audioBookInfo.getAnchor());
        intent.putExtra("type", true);//原声书详情页的点评类型
        startActivityForResult(intent, 1002);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 1001 means sign-in has returned: the comment page opens only if the user is now logged
        // in, otherwise nothing happens.
        if (1001 == requestCode) {//点评点击--未登录
            if (PreferenceStore.isLoggedIn(context)) {
                openComment();
            }
        } else if (1002 == requestCode && Activity.RESULT_OK == resultCode) {//从写书评返回
            // switchTab is run on the UI thread through runOnUiThread; it rebuilds the review tab
            // with a new fragment so the just-posted review can appear.
            new Thread() {
                @Override
                public void run() {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            switchTab(appraiseTab);
                        }
                    });
                }
            }.start();
        }
    }

    /**
     * 播放页面跳转接收广播
     */
    private BroadcastReceiver playReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Only the pause action is handled; the animation is started again only in onResume.
            if ("com.drabelix.action.audio_play_to_pause".equals(action)) {
                topNoteAnimation.stop();
            }
        }
    };

    private void registerPlayReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.drabelix.action.audio_play_to_pause");
        registerReceiver(playReceiver, filter);
    }

    private void unregisterPlayReceiver() {
        // The null check and reset make a second call do nothing, so the receiver is unregistered
        // at most once.
        if (playReceiver != null) {
            unregisterReceiver(playReceiver);
            playReceiver = null;
        }
    }
}
