/*
 * Drives a community tab that shows shortcut tiles, a horizontal game list, one featured video
 * with like, dislike and share controls, a rotating native ad banner and a task wall. initViews
 * wires the views and, when the network is up, starts the game and video requests. A video list
 * response flows through showCurrentVideo into loadVideoLike and then updateLikeState, which can
 * also restart the player. The shared state is videos, videoIndex, videoLike and videoStarted. The
 * banner is refreshed by a timer that is started in onResume(boolean) and stopped in onPause, and
 * each tick is posted through handler to loadNativeAd and then bindNativeAd.
 */
package com.drabelix.reader.internal.fragment;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.zalnonor.social.controller.ZalnoNorOffer;
import com.zalnonor.social.controller.ZalnoNorTaskWall;
import com.zalnonor.social.listener.ZalnoNorGetOfferListener;
import com.zalnonor.social.listener.ZalnoNorTaskWallListener;
import com.lanlemex.http.HttpHunter;
import com.lanlemex.util.APUtil;
import com.lanlemex.util.LogUtil;
import com.lanlemex.util.ResourceUtil;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.drabelix.reader.internal.PreferenceStore;
import com.drabelix.reader.internal.activity.ForumJokeActivity;
import com.drabelix.reader.internal.activity.ForumTaolunquActivity;
import com.drabelix.reader.internal.activity.ForumTiebaActivity;
import com.drabelix.reader.internal.activity.GameWebViewActivity;
import com.drabelix.reader.internal.activity.SignActivity;
import com.drabelix.reader.internal.activity.StarListActivity;
import com.drabelix.reader.internal.activity.UserFollowListActivity;
import com.drabelix.reader.internal.adapter.GameListAdapter;
import com.drabelix.reader.internal.entity.GameInfo;
import com.drabelix.reader.internal.entity.VideoInfo;
import com.drabelix.reader.internal.entity.VideoInfoRoot;
import com.drabelix.reader.internal.entity.VideoLike;
import com.drabelix.reader.internal.entity.VideoLikeInfo;
import com.drabelix.reader.internal.util.ShareManager;
import com.drabelix.reader.internal.widget.MediaController;
import com.drabelix.reader.internal.widget.ShareDialog2;
import com.pili.pldroid.player.PLOnCompletionListener;
import com.pili.pldroid.player.PLOnErrorListener;
import com.pili.pldroid.player.PLOnInfoListener;
import com.pili.pldroid.player.widget.PLVideoTextureView;
import com.qq.e.ads.cfg.DownAPPConfirmPolicy;
import com.qq.e.ads.nativ.NativeAD;
import com.qq.e.ads.nativ.NativeADDataRef;
import com.qq.e.comm.util.AdError;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

/**
 * The fragment is its own OnClickListener, so every view given setOnClickListener(this) reaches
 * the single onClick, which tells taps apart by comparing the view against the stored fields.
 */
public class CommunityFragment extends BaseFragment implements View.OnClickListener {
    private RelativeLayout forumLayout, jokeLayout, hotUserLayout, tiebaLayout, starListLayout, shopLayout, taskLayout;
    private LinearLayout shareLayout;
    private RecyclerView gameList;
    private GameListAdapter gameAdapter;
    /**
     * The same list instance is handed to GameListAdapter, so loadGames changes it in place (clear
     * then addAll) and then notifies the adapter instead of creating a new adapter.
     */
    private List<GameInfo> games = new ArrayList<>();
    private LinearLayout gameLayout;
    private ScrollView scrollView;
    // Each timer tick reloads the native ad
    Handler handler = new Handler() {

        // The handler is created with the no-argument constructor, so it binds to the looper of
        // the thread that builds the fragment, and loadNativeAd runs there rather than on the
        // Timer thread.
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // msg.what is not checked, so any message posted here triggers a reload.
            loadNativeAd();
        }
    };
    private RelativeLayout nativeAdLayout;
    private ImageView nativeAdImage;
    private RelativeLayout adsContainer;
    /**
     * stopTimer sets both timerTask and timer to null so that the next startTimer builds fresh
     * ones, because a cancelled java.util.Timer or TimerTask cannot be scheduled again.
     */
    private TimerTask timerTask;
    private Timer timer = null;
    private TextView closeButton;
    private RelativeLayout baseAdLayout;
    /**
     * The playback controls overlay. Its show and hide callbacks switch the small progress bar,
     * and handleTabChanged and onPause toggle it when they pause the video.
     */
    MediaController videoController;
    private PLVideoTextureView videoView;
    private LinearLayout loadingView;
    private LinearLayout likeLayout, unlikeLayout;
    private TextView likeText, unlikeText;
    private ImageView likeImage, unlikeImage;
    private ProgressBar progressBar;
    /**
     * Position of the featured video within videos. The shown code only sets it to 0 or increments
     * it, so the guards elsewhere check only the upper bound.
     */
    private int videoIndex;
    /**
     * Set to true on the first play tap or when a switched video restarts, and never reset in this
     * class. It gates the restart in updateLikeState, the completion handling and pausing.
     */
    private boolean videoStarted = false;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout and every view id are looked up by resource name at runtime through
        // ResourceUtil, not through generated R constants.
        View contentView = inflater.inflate(ResourceUtil.getLayoutId(getActivity(), "fragment_tab_community_layout"), container, false);
        initViews(contentView);
        return contentView;
    }
    private TextView titleText,viewsText;
    private ImageView playIcon;
    private TextView changeButton;
    /**
     * Filled only by a successful loadVideoList. While it is empty, the play icon retries the load
     * instead of starting playback.
     */
    private List<VideoInfo> videos = new ArrayList<>();
    /**
     * Runs from onCreateView. It finds the views, attaches the listeners, configures the player
     * and the game list, starts the network loads, and sets up the ad and the task wall last.
     */
    public void initViews(View parent) {
        forumLayout = (RelativeLayout) parent.findViewById(ResourceUtil.getId(getActivity(), "forum_click"));
        jokeLayout = (RelativeLayout) parent.findViewById(ResourceUtil.getId(getActivity(), "joke_click"));
        hotUserLayout = (RelativeLayout) parent.findViewById(ResourceUtil.getId(getActivity(), "hot_user_click"));
        tiebaLayout = (RelativeLayout) parent.findViewById(ResourceUtil.getId(getActivity(), "tieba_click"));
        starListLayout = (RelativeLayout) parent.findViewById(ResourceUtil.getId(getActivity(), "star_list_click"));
        gameList = (RecyclerView) parent.findViewById(ResourceUtil.getId(getActivity(), "game_list"));
        gameLayout = (LinearLayout) parent.findViewById(ResourceUtil.getId(getActivity(), "game_layout"));
        scrollView = (ScrollView) parent.findViewById(ResourceUtil.getId(getActivity(), "scrollview"));
        shopLayout = (RelativeLayout) parent.findViewById(ResourceUtil.getId(getActivity(), "shop_click"));
        taskLayout = (RelativeLayout) parent.findViewById(ResourceUtil.getId(getActivity(), "task_click"));
        titleText = (TextView) parent.findViewById(ResourceUtil.getId(getActivity(), "vedio_title_tv"));
        viewsText = (TextView) parent.findViewById(ResourceUtil.getId(getActivity(), "vedio_view_tv"));
        likeLayout = (LinearLayout) parent.findViewById(ResourceUtil.getId(getActivity(), "like_click"));
        unlikeLayout = (LinearLayout) parent.findViewById(ResourceUtil.getId(getActivity(), "unlike_click"));
        shareLayout = (LinearLayout) parent.findViewById(ResourceUtil.getId(getActivity(), "share_click"));
        likeText = (TextView) parent.findViewById(ResourceUtil.getId(getActivity(), "like_tv"));
        unlikeText = (TextView) parent.findViewById(ResourceUtil.getId(getActivity(), "unlike_tv"));
        loadingView = (LinearLayout) parent.findViewById(ResourceUtil.getId(getActivity(), "LoadingView"));
        likeImage = (ImageView) parent.findViewById(ResourceUtil.getId(getActivity(), "like_im"));
        unlikeImage = (ImageView) parent.findViewById(ResourceUtil.getId(getActivity(), "unlike_im"));
        playIcon = (ImageView) parent.findViewById(ResourceUtil.getId(getActivity(), "play_icon"));
        changeButton = (TextView) parent.findViewById(ResourceUtil.getId(getActivity(), "change_click"));
        likeLayout.setOnClickListener(this);
        unlikeLayout.setOnClickListener(this);
        shareLayout.setOnClickListener(this);
        playIcon.setOnClickListener(this);
        changeButton.setOnClickListener(this);
        progressBar = (ProgressBar)parent.findViewById(ResourceUtil.getId(getActivity(), "paly_seekbar"));
        // Sets the range of the small progress bar to 0..1000. The bar is then passed to the
        // controller through setSmallProgress.
        progressBar.setMax(1000);
        videoView = (PLVideoTextureView) parent.findViewById(ResourceUtil.getId(getActivity(), "video_view"));
        videoController = (MediaController) parent.findViewById(ResourceUtil.getId(getActivity(), "controller_layout"));
        // The shown and hidden callbacks are mirror images: the small bar is hidden while the full
        // controller is visible and shown again when it hides, so only one progress display is on
        // screen at a time.
        videoController.setOnShownListener(new MediaController.OnShownListener() {
            @Override
            public void onShown() {
                progressBar.setVisibility(View.GONE);
            }
        });
        videoController.setOnHiddenListener(new MediaController.OnHiddenListener() {
            @Override
            public void onHidden() {
                progressBar.setVisibility(View.VISIBLE);
            }
        });
        videoController.setSmallProgress(progressBar);
        // The player starts muted with both channels at 0. Only unmuteVideo raises the volume
        // again, and only while a video is playing.
        videoView.setVolume(0,0);
        videoView.setMediaController(videoController);
        videoView.setOnCompletionListener(completionListener);
        // The player shows loadingView itself while buffering, so this class never toggles that
        // view.
        videoView.setBufferingIndicator(loadingView);
        videoView.setDisplayAspectRatio(PLVideoTextureView.ASPECT_RATIO_FIT_PARENT);
        videoView.setOnErrorListener(errorListener);
        // The info listener only logs. It changes no state, so removing cases affects only the log
        // output.
        videoView.setOnInfoListener(new PLOnInfoListener() {
            @Override
            public void onInfo(int what, int extra) {
                Log.i("video", "OnInfo, what = " + what + ", extra = " + extra);
                switch (what) {
                    case PLOnInfoListener.MEDIA_INFO_VIDEO_FRAME_RENDERING:
                        Log.i("video", "video frame rendering, ts = " + extra);
                        break;
                    case PLOnInfoListener.MEDIA_INFO_AUDIO_FRAME_RENDERING:
                        Log.i("video", "audio frame rendering, ts = " + extra);
                        break;
                    case PLOnInfoListener.MEDIA_INFO_VIDEO_GOP_TIME:
                        Log.i("video", "Gop Time: " + extra);
                        break;
                    case PLOnInfoListener.MEDIA_INFO_SWITCHING_SW_DECODE:
                        Log.i("video", "Hardware decoding failure, switching software decoding!");
                        break;
                    case PLOnInfoListener.MEDIA_INFO_METADATA:
                        // Reads the player's metadata only when the player reports that metadata
                        // is available, and logs it.
                        Log.i("video", videoView.getMetadata().toString());
                        break;
                    case PLOnInfoListener.MEDIA_INFO_VIDEO_RENDERING_START:
                        Log.i("video", "MEDIA_INFO_VIDEO_RENDERING_START");
                        break;
                    case PLOnInfoListener.MEDIA_INFO_CONNECTED:
                        Log.i("video", "Connected !");
                        break;
                    case PLOnInfoListener.MEDIA_INFO_VIDEO_ROTATION_CHANGED:
                        Log.i("video", "Rotation changed: " + extra);
                        break;
                    case PLOnInfoListener.MEDIA_INFO_AUDIO_RENDERING_START:
                        Log.i("video", "First audio render time: " + extra + "ms");
                        break;
                }
            }
        });
        forumLayout.setOnClickListener(this);
        jokeLayout.setOnClickListener(this);
        hotUserLayout.setOnClickListener(this);
        tiebaLayout.setOnClickListener(this);
        starListLayout.setOnClickListener(this);
        shopLayout.setOnClickListener(this);
        taskLayout.setOnClickListener(this);
        // The horizontal layout manager makes the game list scroll sideways.
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        gameList.setLayoutManager(layoutManager);
        gameAdapter = new GameListAdapter(getActivity(), games);
        gameList.setAdapter(gameAdapter);
        gameAdapter.setOnItemClickListener(new GameListAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                // A signed-out user is sent to SignActivity, and the tapped game is not opened
                // after sign-in.
                if (PreferenceStore.isLoggedIn(getActivity())) {
                    // Guards against a position that no longer exists, for example if the list was
                    // replaced by a newer response after the tap.
                    if (position < games.size()) {
                        GameInfo gameInfo = games.get(position);
                        // Only games that are enabled and have a non-empty login URL open. Any
                        // other item ignores the tap silently.
                        if (gameInfo.isEnabled() && !TextUtils.isEmpty(gameInfo.getLogin())) {
                            Intent webIntent = new Intent(getActivity(), GameWebViewActivity.class);
                            // An empty game name falls back to a fixed title string, so the web
                            // view always gets a title extra.
                            if (TextUtils.isEmpty(gameInfo.getName())) {
                                webIntent.putExtra("title", "游戏");
                            } else {
                                webIntent.putExtra("title", gameInfo.getName());
                            }
                            webIntent.putExtra("url", gameInfo.getLogin());
                            // The game web view receives the boolean extras token and showad set
                            // to true. The shop tile in onClick sends neither.
                            webIntent.putExtra("token", true);
                            webIntent.putExtra("showad", true);
                            startActivity(webIntent);
                        }
                    }
                } else {
                    Intent intent = new Intent(getActivity(), SignActivity.class);
                    startActivity(intent);
                }
            }
        });
        // When offline, neither games nor videos are requested and only a toast is shown. The ad
        // and the task wall below are still set up.
        if (APUtil.isNetConnected(getActivity())) {
            loadGames();
            loadVideoList();
        } else {
            APUtil.toast(getActivity(), getString(ResourceUtil.getStringId(getActivity(), "net_error")), Toast.LENGTH_SHORT);
        }
        closeButton = (TextView) parent.findViewById(ResourceUtil.getId(getActivity(), "close_btn"));
        baseAdLayout = (RelativeLayout) parent.findViewById(ResourceUtil.getId(getActivity(), "base_ad_layout"));
        closeButton.setOnClickListener(this);
        adsContainer = (RelativeLayout) parent.findViewById(ResourceUtil.getId(getActivity(), "layout_ads_container"));
        // initNativeAd must run before loadNativeAd, because the ad callback binds into
        // nativeAdLayout and nativeAdImage, which only initNativeAd looks up.
        initNativeAd(parent);
        loadNativeAd();
        initTaskWall();
    }
    /**
     * Logs the player's error code and returns true. It does not stop playback or touch the UI.
     */
    private PLOnErrorListener errorListener = new PLOnErrorListener() {
        @Override
        public boolean onError(int i) {
            LogUtil.e("video", "Error happened, errorCode = " + i);
            return true;
        }
    };
    /**
     * When a started video ends, the controller is brought up if it is hidden, so the controls are
     * on screen after the clip finishes.
     */
    private PLOnCompletionListener completionListener = new PLOnCompletionListener() {
        @Override
        public void onCompletion() {
            LogUtil.e("video","播放完成");
            if(videoStarted) {
                if (null != videoView) {
                    if(!videoController.isShowing()){
                        videoController.show();
                    }

                }
            }
        }
    };
    @Override
    public void onClick(View v) {
        // Views that are never assigned stay null and cannot equal the clicked view, so the order
        // of these comparisons only matters when two fields share a view.
        if (forumLayout == v) {
            Intent intent = new Intent(getActivity(), ForumTaolunquActivity.class);
            startActivity(intent);
        } else if (jokeLayout == v) {
            Intent intent = new Intent(getActivity(), ForumJokeActivity.class);
            startActivity(intent);
        } else if (hotUserLayout == v) {
            // The hot user list and the star list require sign-in. The forum, joke, tieba and shop
            // tiles open without checking it.
            if (PreferenceStore.isLoggedIn(getActivity())) {
                Intent intent = new Intent(getActivity(), UserFollowListActivity.class);
                intent.putExtra("mode", "mode_hot_user");
                startActivity(intent);
            } else {
                Intent intent = new Intent(getActivity(), SignActivity.class);
                startActivity(intent);
            }
        } else if (tiebaLayout == v) {
            Intent intent = new Intent(getActivity(), ForumTiebaActivity.class);
            startActivity(intent);
        } else if (starListLayout == v) {
            if (PreferenceStore.isLoggedIn(getActivity())) {
                Intent intent = new Intent(getActivity(), StarListActivity.class);
                startActivity(intent);
            } else {
                Intent intent = new Intent(getActivity(), SignActivity.class);
                startActivity(intent);
            }
        } else if (closeButton == v) {
            // Hides the banner and sets the scroll view's bottom padding to 0 while keeping the
            // other three paddings. The banner does not return until the view is recreated.
            baseAdLayout.setVisibility(View.GONE);
            scrollView.setPadding(scrollView.getPaddingLeft(), scrollView.getPaddingTop(), scrollView.getPaddingRight(), 0);
        } else if (nativeAdLayout == v) {
            // The tag is the ad data set by bindNativeAd. Before any ad has loaded the tag is null
            // and the tap does nothing.
            if (v.getTag() != null) {
                ((NativeADDataRef) v.getTag()).onClicked(nativeAdLayout);
            }
        } else if (shopLayout == v) {
            Intent webIntent = new Intent(getActivity(), GameWebViewActivity.class);
            webIntent.putExtra("title", "商城");
            webIntent.putExtra("url", "https://api.service.example/mobile/shop/index");
            startActivity(webIntent);
        } else if (taskLayout == v) {
            // The task wall is shown only to signed-in users. Others are sent to SignActivity.
            if (PreferenceStore.isLoggedIn(getActivity())) {
                showTaskWall();
            } else {
                startActivity(new Intent(getActivity(), SignActivity.class));
            }
        } else if (v==likeLayout) {
            // The type passed to likeOrDislike is 1 for the like button and 2 for the dislike
            // button, and it is forwarded as the request's type parameter.
            likeOrDislike(1);
        } else if (v==unlikeLayout) {
            likeOrDislike(2);
        } else if (v==shareLayout) {
            // Sharing requires the current index to be inside the list, so with an empty list the
            // tap does nothing.
            if(videoIndex<=videos.size()-1) {
                final VideoInfo videoInfo = videos.get(videoIndex);
                if (null != videoInfo) {
                    ShareDialog2.create(getActivity(), new ShareDialog2.ShareCallback() {
                        @Override
                        public void onCancel() {

                        }

                        @Override
                        public void onWeixinClick() {
                            ShareManager shareManager = new ShareManager();
                            // Every share option decodes the launcher drawable as its thumbnail at
                            // tap time instead of using the video's own image.
                            Bitmap thumb = BitmapFactory.decodeResource(getResources(), ResourceUtil.getDrawableId(getActivity(), "ic__launcher"));
                            // The two share callbacks for this method are identical except for the
                            // second argument, 0 here and 1 in onWeixinFriendsClick.
                            shareManager.shareVideoToWeChat(getActivity(), 0, thumb, videoInfo.getVideoUrl(), videoInfo.getTitle(), videoInfo.getTitle());
                        }

                        @Override
                        public void onWeixinFriendsClick() {
                            ShareManager shareManager = new ShareManager();
                            Bitmap thumb = BitmapFactory.decodeResource(getResources(), ResourceUtil.getDrawableId(getActivity(), "ic__launcher"));
                            shareManager.shareVideoToWeChat(getActivity(), 1, thumb, videoInfo.getVideoUrl(), videoInfo.getTitle(), videoInfo.getTitle());
                        }

                        @Override
                        public void onQqClick() {
                            ShareManager shareManager = new ShareManager();
                            Bitmap thumb = BitmapFactory.decodeResource(getResources(), ResourceUtil.getDrawableId(getActivity(), "ic__launcher"));
                            shareManager.shareToQQ(getActivity(), videoInfo.getTitle(), videoInfo.getTitle(), videoInfo.getVideoUrl());
                        }
                    }).show();
                }
            }
        } else if(v==playIcon){
            // With no videos loaded, the play icon acts as a retry for loadVideoList rather than a
            // play button.
            if(videos.size()==0){
                loadVideoList();
            }else {
                // Hides the icon, passes the current video's URL through HttpHunter.route, marks
                // videoStarted and starts playback. The path is set again on every tap.
                playIcon.setVisibility(View.GONE);
                if(videos.size()>0&&null!=videos.get(videoIndex)) {
                    videoView.setVideoPath(HttpHunter.route(videos.get(videoIndex).getVideoUrl()));
                }
                videoStarted = true;
                videoView.start();
            }
        } else if(v==changeButton){
            // The index wraps to 0 after the last video. With 3 videos, index 2 becomes 0. With an
            // empty list size()-1 is -1, so the index becomes 1 and the guard below skips the
            // update until loadVideoList resets it to 0.
            if(videoIndex==(videos.size()-1)){
                videoIndex=0;
            }else {
                videoIndex++;
            }
            if(videoIndex<=videos.size()-1){
                VideoInfo videoInfo = videos.get(videoIndex);
                if(null!=videoInfo){
                    titleText.setText(videoInfo.getTitle());
                    viewsText.setText(videoInfo.getViews()+"次观看");
                }
                // Shows the loading dialog and asks for a restart. Once the like state arrives,
                // updateLikeState switches the player to the new video, but only if playback has
                // already been started once.
                loadVideoLike(true,true);
            }

        }
    }

    /**
     * Fetches the game list on an AsyncTask: the HTTP GET runs in doInBackground and the parsing
     * and UI changes run on the main thread in onPostExecute.
     */
    private void loadGames() {
        AsyncTask<Void, Integer, String> loadTask = new AsyncTask<Void, Integer, String>() {

            @Override
            protected String doInBackground(Void... params) {
                return doRequest(params);
            }

            @Override
            protected void onPostExecute(String result) {
                handleResponse(result);
            }

            protected String doRequest(Void... params) {
                String url = "https://api.service.example/game";
                return HttpHunter.get(url);

            }

            protected void handleResponse(String response) {
                // The request can finish after the fragment has left its activity. Returning here
                // keeps getString and the view updates from running without a host.
                if (null == getActivity() || getActivity().isFinishing()) {
                    return;
                }
                String defaultErrorMsg = getString(ResourceUtil.getStringId(getActivity(), "net_error"));
                if (!TextUtils.isEmpty(response)) {
                    try {
                        JSONObject object = new JSONObject(response);
                        // Success means a ret field equal to the string "1". Any other value, or a
                        // missing ret, goes to the error branch.
                        if (object.has("ret") && "1".equals(object.getString("ret"))) {
                            if (object.has("data") && !TextUtils.isEmpty(object.getString("data"))) {
                                List<GameInfo> gameInfos = new ArrayList<GameInfo>();
                                Gson gson = new Gson();
                                // The data field is read as a string and parsed again by Gson into
                                // a list of GameInfo, so data must hold a JSON array.
                                gameInfos = gson.fromJson(object.getString("data"), new TypeToken<ArrayList<GameInfo>>() {
                                }.getType());
                                // A non-empty list replaces the games and shows the section. An
                                // empty list hides it. If data is missing, the section keeps its
                                // previous state.
                                if (gameInfos.size() > 0) {
                                    games.clear();
                                    games.addAll(gameInfos);
                                    gameAdapter.notifyDataSetChanged();
                                    gameLayout.setVisibility(View.VISIBLE);
                                } else {
                                    gameLayout.setVisibility(View.GONE);
                                }

                            }


                        } else {
                            // Shows the server's msg when it is present and non-empty, otherwise
                            // the generic network error text, and hides the game section.
                            String errorMsg = defaultErrorMsg;
                            if (object.has("msg")) {
                                String msg = object.getString("msg");
                                if (!TextUtils.isEmpty(msg)) {
                                    errorMsg = msg;
                                }
                            }
                            gameLayout.setVisibility(View.GONE);
                            APUtil.toast(getActivity(), errorMsg, Toast.LENGTH_SHORT);
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    // An empty or null response is treated as a network failure: the section is
                    // hidden and a toast is shown.
                    gameLayout.setVisibility(View.GONE);
                    APUtil.toast(getActivity(), getString(ResourceUtil.getStringId(getActivity(), "net_error")), Toast.LENGTH_SHORT);
                }
            }

        };
        loadTask.execute();
    }


    @Override
    public void handleTabChanged(String tag) {
        // Switching to the tab tagged tag_forum reloads the games. Any other tag pauses a video
        // that is playing.
        if ("tag_forum".equals(tag)) {
            if (APUtil.isNetConnected(getActivity())) {
                loadGames();
            } else {
                APUtil.toast(getActivity(), getString(ResourceUtil.getStringId(getActivity(), "net_error")), Toast.LENGTH_SHORT);
            }
            return;
        } else {
            // Pausing only happens if playback was started here and the player is still playing.
            // The controller is then toggled: hidden if it was showing, shown if it was not.
            if(videoStarted){
                if (null != videoView) {
                    if (videoView.isPlaying()) {
                        videoView.pause();
                        if(videoController.isShowing()){
                            videoController.hide();
                        }else {
                            videoController.show();
                        }
                    }
                }
            }
        }
    }

    NativeAD nativeAd;

    /**
     * Finds the banner views and makes the banner clickable, so onClick can forward the tap to the
     * ad data stored in the tag.
     */
    public void initNativeAd(View root) {
        nativeAdLayout = (RelativeLayout) root.findViewById(ResourceUtil.getId(getActivity(), "native_ad_layout"));
        nativeAdImage = (ImageView) root.findViewById(ResourceUtil.getId(getActivity(), "native_ad_image"));
        nativeAdLayout.setOnClickListener(this);
    }

    /**
     * Stores the ad data as the container's tag for click forwarding, reports the exposure, and
     * shows the container only when its image loads.
     */
    public void bindNativeAd(final NativeADDataRef data, final RelativeLayout container, ImageView adImage) {
        container.setTag(data);
        // The exposure is reported before the image request starts, so it is counted even if the
        // image later fails and the container is hidden.
        data.onExposured(adImage);
        String imgUrl = data.getImgUrl();
        if (!TextUtils.isEmpty(imgUrl)) {
            // Picasso skips its memory cache, so each refresh downloads the image again, and it
            // draws without a fade or a placeholder.
            Picasso.with(getActivity()).load(imgUrl).skipMemoryCache().noFade().noPlaceholder().into(adImage, new Callback() {
                @Override
                public void onSuccess() {
                    LogUtil.e("eeee", "ImageUrl  onSuccess");
                    // Visibility follows the image result: VISIBLE on success, GONE on error or
                    // when there is no image URL.
                    container.setVisibility(View.VISIBLE);
                }

                @Override
                public void onError() {
                    LogUtil.e("eeee", "ImageUrl  onError");
                    container.setVisibility(View.GONE);
                }
            });

        } else {
            LogUtil.e("eeee", "NativeResponse size: 0");
            container.setVisibility(View.GONE);
        }
    }

    /**
     * Reuses any timer or task that already exists and schedules the reload. Each run posts a
     * message with what set to 1 to handler, which moves the work to that handler's thread.
     */
    private void startTimer() {
        if (timer == null) {
            timer = new Timer();
        }

        if (timerTask == null) {
            timerTask = new TimerTask() {
                @Override
                public void run() {
                    Message message = new Message();
                    message.what = 1;
                    handler.sendMessage(message);
                }
            };
        }

        if (timer != null && timerTask != null) {
            // The first reload runs 6000 ms after scheduling and then every 6000 ms. The immediate
            // first load comes from initViews.
            timer.schedule(timerTask, 6000, 6000);
        }
    }

    /**
     * Cancels both objects and sets them to null, so no reload messages are posted while the
     * fragment is paused.
     */
    private void stopTimer() {

        if (timer != null) {
            timer.cancel();
            timer = null;
        }

        if (timerTask != null) {
            timerTask.cancel();
            timerTask = null;
        }
    }

    /**
     * The task wall is created with the application context, so it does not hold on to the
     * activity. It is assigned synchronously, so it is ready as soon as initViews finishes.
     */
    public void initTaskWall() {
        taskWall = new ZalnoNorTaskWall(getActivity().getApplicationContext(), "YOUR_TASK_WALL_APP_ID",
                new ZalnoNorTaskWallListener() {

                    @Override
                    public void onTaskWallShow() {
                        LogUtil.e("eeee", "onTaskWallShow--------");

                    }

                    @Override
                    public void onTaskWallInitSuccess() {
                        // After the wall initialises, an offer query is made. Its result, success
                        // or failure, is only logged.
                        ZalnoNorOffer.getOffer(new ZalnoNorGetOfferListener() {

                            @Override
                            public void onGetOfferSuccess(long availablePoints) {
                                LogUtil.e("eeee", "任务墙初始化成功-------onTaskWallInitSuccess");

                            }

                            @Override
                            public void onGetOfferFailure(String error) {
                                LogUtil.e("eeee", "onGetOfferFailure--------" + error);
                            }
                        });
                    }

                    @Override
                    public void onTaskWallError(String error) {
                        // Wall errors are shown as a toast only while the fragment is attached,
                        // because getActivity() is null otherwise.
                        if (getActivity() != null) {
                            android.widget.Toast.makeText(getActivity(), error, android.widget.Toast.LENGTH_SHORT).show();
                        }
                    }

                    @Override
                    public void onTaskWallClose() {
                        LogUtil.e("eeee", "onTaskWallClose--------");
                    }

                    @Override
                    public void onReceiveNewTask(int newTaskCount,
                                                 String sampleNewTaskName, String sampleAdName) {

                        LogUtil.e("eeee", "新任务提醒-------onReceiveNewTask");
                    }
                });
    }

    /**
     * taskWall is non-null once initViews has run, so the fallback toast only covers taps before
     * that point.
     */
    public void showTaskWall() {
        if (taskWall != null) {
            taskWall.showAd();
        } else {
            Toast.makeText(getActivity(), "广告SDK初始化中。。。", Toast.LENGTH_LONG).show();
        }
    }

    private ZalnoNorTaskWall taskWall;

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Overrides a BaseFragment hook that takes a flag. The banner timer always restarts. When the
     * flag is false and the network is up, the like state is reloaded silently, without a dialog
     * or a restart.
     */
    @Override
    public void onResume(boolean firstVisibleInViewPager) {
        startTimer();
        if(!firstVisibleInViewPager){
            if(APUtil.isNetConnected(getActivity())) {
                loadVideoLike(false,false);
            }
        }
    }

    /**
     * Stops the banner timer first, then pauses a video that is playing and toggles the controller
     * in the same way as handleTabChanged.
     */
    @Override
    public void onPause() {
        stopTimer();
        if(videoStarted) {
            if (null != videoView) {
                if (videoView.isPlaying()) {
                    videoView.pause();
                    if(videoController.isShowing()){
                        videoController.hide();
                    }else {
                        videoController.show();
                    }
                }
            }
        }
        super.onPause();
    }

    /**
     * Releases the player's playback when the fragment is destroyed. The timer is not touched here
     * because onPause has already cancelled it.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if(null!=videoView) {
            videoView.stopPlayback();
        }
    }
    /**
     * The NativeAD object is created once and reused. Every call, including each timer tick,
     * applies the download confirmation policy and requests one ad.
     */
    public void loadNativeAd() {
        if (nativeAd == null) {
            nativeAd = new NativeAD(getActivity(), "YOUR_GDT_APP_ID", "YOUR_GDT_POS_ID", new NativeAD.NativeAdListener() {
                @Override
                public void onADLoaded(List<NativeADDataRef> dataRefs) {
                    if (dataRefs != null && dataRefs.size() > 0) {
                        // Only the first ad in the result is bound. An empty or null list keeps
                        // the current banner.
                        final NativeADDataRef adItem = dataRefs.get(0);
                        bindNativeAd(adItem, nativeAdLayout, nativeAdImage);

                    }
                }

                @Override
                public void onNoAD(AdError error) {
                    LogUtil.e("showad", "TencentNative onNoAD:" + error.getErrorMsg());
                }

                @Override
                public void onADStatusChanged(NativeADDataRef ref) {
                    LogUtil.e("showad", "TencentNative onADStatusChanged:");
                }

                @Override
                public void onADError(NativeADDataRef ref, AdError error) {
                    LogUtil.e("showad", "TencentNative onADError:" + error.getErrorMsg());
                }
            });
        }
        nativeAd.setDownAPPConfirmPolicy(DownAPPConfirmPolicy.Default);
        nativeAd.loadAD(1);
    }
    /**
     * Loads the video list behind a progress dialog. The userId is added to the POST only for a
     * signed-in user, so signed-out requests carry no parameters.
     */
    private void loadVideoList(){
        showProgressDialog("加载中...");
        AsyncTask<Void, Integer, String> loadTask;
        loadTask = new AsyncTask<Void, Integer, String>() {

            @Override
            protected String doInBackground(Void... params) {
                return doRequest(params);
            }

            @Override
            protected void onPostExecute(String result) {
                handleResponse(result);
            }

            protected String doRequest(Void... params) {
                String url = "https://api.service.example/video/getVideoList";
                Map<String, String> paras = new HashMap<String, String>();
                if (PreferenceStore.isLoggedIn(getActivity())) {
                    paras.put("userId",PreferenceStore.getUid2(getActivity()));
                }
                return HttpHunter.postMap(getActivity(), url, paras);
            }

            protected void handleResponse(String response) {
                if (null == getActivity() || getActivity().isFinishing()) {
                    return;
                }
                // The dialog is dismissed only after the activity check passes, and before the
                // response is examined, so every outcome below closes it.
                dismissProgressDialog();
                String defaultErrorMsg = getString(ResourceUtil.getStringId(getActivity(), "net_error"));
                if (!TextUtils.isEmpty(response)) {
                    try {
                        JSONObject object = new JSONObject(response);
                        if (object.has("ret") && "1".equals(object.getString("ret"))) {
                            if (object.has("data") && !TextUtils.isEmpty(object.getString("data"))) {
                                Gson gson = new Gson();
                                // The data string is parsed as a VideoInfoRoot. A non-null root
                                // replaces the list, resets the index to 0 and refreshes the
                                // display, which also starts the like-state request.
                                VideoInfoRoot videoRoot = gson.fromJson(object.getString("data"), VideoInfoRoot.class);
                                if(null!=videoRoot){
                                    videos.clear();
                                    videos.addAll(videoRoot.getList());
                                    videoIndex = 0;
                                    showCurrentVideo();
                                }
                            }
                        } else {
                            String errorMsg = defaultErrorMsg;
                            if (object.has("msg")) {
                                String msg = object.getString("msg");
                                if (!TextUtils.isEmpty(msg)) {
                                    errorMsg = msg;
                                }
                            }
                            APUtil.toast(getActivity(), errorMsg, Toast.LENGTH_SHORT);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    APUtil.toast(getActivity(), getString(ResourceUtil.getStringId(getActivity(), "net_error")), Toast.LENGTH_SHORT);
                }
            }

        };

        loadTask.execute();
    }
    /**
     * Shows the title and the view count followed by a fixed suffix for the current video, then
     * loads its like state with no dialog and with a restart requested.
     */
    private void showCurrentVideo(){
        // With an empty list, size()-1 is -1, so any index returns here and nothing is shown.
        if(videoIndex<0||videoIndex>videos.size()-1){
            return;
        }
        VideoInfo videoInfo = videos.get(videoIndex);
        if(null!=videoInfo){
            titleText.setText(videoInfo.getTitle());
            viewsText.setText(videoInfo.getViews()+"次观看");
        }
        loadVideoLike(false,true);
    }
    /**
     * Fetches the current video's like state. showLoading controls the dialog. restartPlayback is
     * passed on to updateLikeState, which reloads the player only if playback has started.
     */
    private void loadVideoLike(final boolean showLoading,final boolean restartPlayback){
        // Returns when the index is past the end, for example with an empty list.
        if(videoIndex>videos.size()-1){
            return;
        }
        if(showLoading) {
            showProgressDialog("加载中...");
        }

        AsyncTask<Void, Integer, String> loadTask;
        loadTask = new AsyncTask<Void, Integer, String>() {

            @Override
            protected String doInBackground(Void... params) {
                return doRequest(params);
            }

            @Override
            protected void onPostExecute(String result) {
                handleResponse(result);
            }

            protected String doRequest(Void... params) {
                String url = "https://api.service.example/video/getVideoLike";
                Map<String, String> paras = new HashMap<String, String>();
                if (PreferenceStore.isLoggedIn(getActivity())) {
                    paras.put("userId",PreferenceStore.getUid2(getActivity()));
                }
                // The video id is read from videos on the background thread, using the index as it
                // is when the task runs.
                paras.put("videoId", videos.get(videoIndex).getId() +"");
                return HttpHunter.postMap(getActivity(), url, paras);
            }

            protected void handleResponse(String response) {
                if (null == getActivity() || getActivity().isFinishing()) {
                    return;
                }
                dismissProgressDialog();
                String defaultErrorMsg = getString(ResourceUtil.getStringId(getActivity(), "net_error"));
                if (!TextUtils.isEmpty(response)) {
                    try {
                        JSONObject object = new JSONObject(response);
                        if (object.has("ret") && "1".equals(object.getString("ret"))) {
                            if (object.has("data") && !TextUtils.isEmpty(object.getString("data"))) {
                                Gson gson = new Gson();
                                // The result is kept in the videoLike field because likeOrDislike
                                // needs it both to choose the status to send and to update the
                                // counts afterwards.
                                videoLike = gson.fromJson(object.getString("data"), VideoLike.class);
                                updateLikeState(videoLike,restartPlayback);
                            }
                        } else {
                            String errorMsg = defaultErrorMsg;
                            if (object.has("msg")) {
                                String msg = object.getString("msg");
                                if (!TextUtils.isEmpty(msg)) {
                                    errorMsg = msg;
                                }
                            }
                            APUtil.toast(getActivity(), errorMsg, Toast.LENGTH_SHORT);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    APUtil.toast(getActivity(), getString(ResourceUtil.getStringId(getActivity(), "net_error")), Toast.LENGTH_SHORT);
                }
            }

        };

        loadTask.execute();
    }
    /**
     * The latest like state of the current video. It is null until the first successful
     * loadVideoLike, and likeOrDislike does nothing while it is null.
     */
    private VideoLike videoLike;
    /**
     * Sets each icon from its flag, where 1 means selected and any other value means unselected,
     * and sets the counts from the nested like info when it is present.
     */
    private void updateLikeState(VideoLike videoLike,boolean restartPlayback){
        if(null!=videoLike){
            VideoLikeInfo like = videoLike.getLike();
            if(videoLike.getDislike()==1){
                unlikeImage.setImageResource(ResourceUtil.getMipMapId(getActivity(),"vedio_unlike_icon"));
            }else {
                unlikeImage.setImageResource(ResourceUtil.getMipMapId(getActivity(),"vedio_unlike_unselect_icon"));
            }
            if(videoLike.getLikeYes() ==1){
                likeImage.setImageResource(ResourceUtil.getMipMapId(getActivity(),"vedio_like_icon"));
            }else {
                likeImage.setImageResource(ResourceUtil.getMipMapId(getActivity(),"vedio_like_unselect_icon"));
            }
            if(null!=like) {
                likeText.setText(like.getLikeCount() + "");
                unlikeText.setText(like.getDislikeCount() + "");
            }
            // Stops the player and starts it again on the current video's routed URL, so that a
            // switch made with the change button takes effect.
            if(restartPlayback&&videoStarted) {
                if (null != videoView) {
                    videoView.stopPlayback();
                    if (videos.size() > 0 && null != videos.get(videoIndex)) {
                        videoView.setVideoPath(HttpHunter.route(videos.get(videoIndex).getVideoUrl()));
                    }
                    videoStarted = true;
                    videoView.start();
                }
            }
        }
    }
    /**
     * Sends a toggle for the like (type 1) or dislike (type 2) of the current video. On success it
     * updates the count, icon and videoLike locally without reloading from the server.
     */
    private void likeOrDislike(final int type){

        // The like state must be loaded first, because the status to send is taken from it.
        if(null==videoLike) {
            return;
        }
        if(videoIndex>videos.size()-1){
            return;
        }
        final VideoInfo videoInfo = videos.get(videoIndex);
        if(null==videoInfo){
            return;
        }
        // A signed-out user is sent to SignActivity with request code 123. onActivityResult only
        // passes the result to super, so the tap is not retried.
        if (!PreferenceStore.isLoggedIn(getActivity())) {
            Intent intent = new Intent(getActivity(), SignActivity.class);
            startActivityForResult(intent, 123);
        } else {
            showProgressDialog("请求中...");
            AsyncTask<Void, Integer, String> loadTask;
            loadTask = new AsyncTask<Void, Integer, String>() {

                @Override
                protected String doInBackground(Void... params) {
                    return doRequest(params);
                }

                @Override
                protected void onPostExecute(String result) {
                    handleResponse(result);
                }

                protected String doRequest(Void... params) {
                    String url = "https://api.service.example/video/like";
                    Map<String, String> paras = new HashMap<String, String>();
                    paras.put("videoId", videoInfo.getId()+"");
                    paras.put("userId", PreferenceStore.getUid2(getActivity()));
                    // The status sent is the opposite of the current flag. If likeYes is 1, "0" is
                    // sent to remove the like. If it is 0, "1" is sent to add it. The same applies
                    // to dislike.
                    if (type == 1) {
                        paras.put("status", videoLike.getLikeYes() == 1 ? "0" : "1");
                    } else {
                        paras.put("status", videoLike.getDislike() == 1 ? "0" : "1");
                    }
                    paras.put("type", type + "");
                    return HttpHunter.postMap(getActivity(), url, paras);
                }

                protected void handleResponse(String response) {
                    if (null == getActivity() || getActivity().isFinishing()) {
                        return;
                    }
                    dismissProgressDialog();
                    String defaultErrorMsg = getString(ResourceUtil.getStringId(getActivity(), "net_error"));
                    if (!TextUtils.isEmpty(response)) {
                        try {
                            JSONObject object = new JSONObject(response);
                            if (object.has("ret") && "1".equals(object.getString("ret"))) {
                                // The displayed count is read back from the TextView and changed
                                // by one. For example, "12" with likeYes 0 becomes 13 and likeYes
                                // is set to 1. A second tap turns it back to 12 and likeYes to 0.
                                if (type == 1) {
                                    String loveStr = likeText.getText().toString();
                                    int loveCount = !TextUtils.isEmpty(loveStr) ? Integer.valueOf(loveStr) : 0;
                                    if (videoLike.getLikeYes() == 0) {
                                        likeText.setText(++loveCount + "");
                                        likeImage.setImageResource(ResourceUtil.getMipMapId(getActivity(), "vedio_like_icon"));
                                        videoLike.setLikeYes(1);
                                    } else {
                                        loveCount--;
                                        // Decrements are clamped at 0. An empty label counts as 0,
                                        // so "" with the flag set stays at 0.
                                        if (loveCount < 0) loveCount = 0;
                                        likeText.setText(loveCount + "");
                                        likeImage.setImageResource(ResourceUtil.getMipMapId(getActivity(), "vedio_like_unselect_icon"));
                                        videoLike.setLikeYes(0);
                                    }
                                } else {
                                    String likeStr = unlikeText.getText().toString();
                                    int likeCount = !TextUtils.isEmpty(likeStr) ? Integer.valueOf(likeStr) : 0;
                                    if (videoLike.getDislike() == 0) {
                                        unlikeText.setText(++likeCount + "");
                                        unlikeImage.setImageResource(ResourceUtil.getMipMapId(getActivity(), "vedio_unlike_icon"));
                                        videoLike.setDislike(1);
                                    } else {
                                        likeCount--;
                                        if (likeCount < 0) likeCount = 0;
                                        unlikeText.setText(likeCount + "");
                                        unlikeImage.setImageResource(ResourceUtil.getMipMapId(getActivity(), "vedio_unlike_unselect_icon"));
                                        videoLike.setDislike(0);
                                    }
                                }


                            } else {
                                String errorMsg = defaultErrorMsg;
                                if (object.has("msg")) {
                                    String msg = object.getString("msg");
                                    if (!TextUtils.isEmpty(msg)) {
                                        errorMsg = msg;
                                    }
                                }
                                APUtil.toast(getActivity(), errorMsg, Toast.LENGTH_SHORT);
                            }

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }  else {
                        APUtil.toast(getActivity(), getString(ResourceUtil.getStringId(getActivity(), "net_error")), Toast.LENGTH_SHORT);
                    }
                }

            };

            loadTask.execute();
        }
    }

    /**
     * Only delegates to super. No request code, including 123 from likeOrDislike, is handled here.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }
    /**
     * Reports false when the player view does not exist, instead of calling into it.
     */
    public boolean isVideoPlaying(){
      return  (null!=videoView)?videoView.isPlaying():false;
    }
    /**
     * Raises both channels to full volume only if a video is playing. When the player is stopped
     * or paused, the call does nothing and playback stays muted.
     */
    public void unmuteVideo(){
        if(null!=videoView) {
            if(videoView.isPlaying()){
                videoView.setVolume(1,1);
            }
        }
    }
}
