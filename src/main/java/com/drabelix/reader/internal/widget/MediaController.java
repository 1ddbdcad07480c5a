/*
 * Drives a playback control bar for the player interface, keeping a play button, a seek bar and
 * two time labels in step with the player. It shows and hides either as the view itself when
 * inflated from XML, or inside a PopupWindow placed against an anchor view. A main-thread Handler
 * runs three message loops: FADE_OUT hides the controls after a timeout, SHOW_PROGRESS refreshes
 * the bar about once a second while shown and playing, and SHOW_SMALL_PROGRESS feeds an optional
 * compact bar. Views are bound by resource name only after inflation or setAnchorView.
 * setMediaPlayer should come before show and key handling, which call the player with no null
 * check once a play button is bound.
 */
package com.drabelix.reader.internal.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Rect;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.lanlemex.util.ResourceUtil;
import com.pili.pldroid.player.IMediaController;

import java.util.Locale;

public class MediaController extends FrameLayout implements IMediaController {
    private MediaPlayerControl player;
    private int animationStyle;
    private Context appContext;
    private PopupWindow popup;
    private View contentView;
    private View anchorView;
    private OnHiddenListener hiddenListener;
    private OnShownListener shownListener;
    private ImageView playButton;
    private TextView currentTimeView;
    private TextView durationView;
    private ProgressBar progressBar;
    private ProgressBar smallProgressBar;
    /**
     * When true, drags seek while moving, debounced to 200 ms, with the music stream muted; when
     * false, one seek is made when the drag ends.
     */
    private boolean instantSeeking = true;
    /**
     * Set from onStartTrackingTouch to onStopTrackingTouch; while set, both update methods return
     * 0 without touching views, and the progress loop stops.
     */
    private boolean dragging;
    private boolean showing;
    private boolean inflatedFromXml = false;
    private boolean progressDisabled = false;
    /**
     * Static, so every controller shares it; setAnchorView(null) sets it to 0, after which show()
     * schedules no fade-out for any instance.
     */
    private static int defaultTimeout = 3000;
    private static final int FADE_OUT = 1;
    private static final int SHOW_PROGRESS = 2;
    private static final int SHOW_SMALL_PROGRESS = 3;
    /**
     * Last duration in ms read by updateProgress; the seek listener maps the 0–1000 bar value onto
     * it, so it is 0 until a progress update has run.
     */
    private long duration;
    /**
     * The one debounced seek waiting on the handler; each drag change replaces it.
     */
    private Runnable pendingSeek;
    private AudioManager audioManager;

    /**
     * 由构造方法传入的自定义布局标记，initContext()中始终置为true
     */
    private boolean customLayout;

    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            long position;
            switch (msg.what) {
                case FADE_OUT:
                    hide();
                    break;
                case SHOW_PROGRESS:
                    position = player.getCurrentPosition();
                    // Refreshes once when the media has a duration but sits at position 0, so the
                    // bar and icon are right before playback even though no loop follows.
                    if (player.getDuration() > 0 && position == 0) {
                        updateProgress();
                        updatePlayIcon();
                    }
                    if (player.isPlaying()) {
                        position = updateProgress();
                        if (position != -1) {
                            if (dragging || !showing) { // 拖动或隐藏时停止发消息
                                break;
                            }
                            msg = obtainMessage(SHOW_PROGRESS);
                            // Aligns the next tick to the next whole second of playback: at 12345
                            // ms the delay is 1000 - 345 = 655 ms, landing on 13000.
                            sendMessageDelayed(msg, 1000 - (position % 1000));
                            updatePlayIcon();
                        }
                    }
                    break;
                // This loop runs whether or not the controller is shown and keeps rescheduling
                // until the compact bar is detached from its window.
                case SHOW_SMALL_PROGRESS: {
                    long pos = updateSmallProgress();
                    if (pos != -1) {
                        msg = obtainMessage(SHOW_SMALL_PROGRESS);
                        sendMessageDelayed(msg, 1000 - (pos % 1000));
                    }
                }
                break;
                default:
                    break;
            }
        }
    };

    private OnClickListener playClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            // Notifies the listener before toggling, then restarts the fade-out timer.
            if (speedListener != null) {
                speedListener.onPlay();
            }
            togglePlayPause();
            show(defaultTimeout);
        }
    };

    private SeekBar.OnSeekBarChangeListener seekListener = new SeekBar.OnSeekBarChangeListener() {

        @Override
        public void onStartTrackingTouch(SeekBar bar) {
            dragging = true;
            show(3600000); // 暂停自动隐藏
            handler.removeMessages(SHOW_PROGRESS); // 暂停更新进度
            if (instantSeeking) {
                // Mutes only in instant mode; onStopTrackingTouch unmutes in either mode.
                audioManager.setStreamMute(AudioManager.STREAM_MUSIC, true);
            }
        }

        @Override
        public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
            if (!fromUser) {
                // 不是用户操作
                // We're not interested in programmatically generated
                // changes to
                // the progress bar's position.
                return;
            }

            // The bar runs 0–1000, so with a duration of 120000 ms, progress 250 gives 30000 ms,
            // shown as 00:30.
            long newposition = (duration * progress) / 1000L;
            String time = formatTime(newposition);
            if (instantSeeking) {
                // Cancelling the previous pending seek means rapid changes end in one seekTo, for
                // the last position, after 200 ms without movement.
                handler.removeCallbacks(pendingSeek);
                pendingSeek = new Runnable() {
                    @Override
                    public void run() {
                        player.seekTo(newposition);
                    }
                };
                handler.postDelayed(pendingSeek, 200);
            }

            if (currentTimeView != null) {
                currentTimeView.setText(time);
            }
        }

        @Override
        public void onStopTrackingTouch(SeekBar bar) {
            if (!instantSeeking) {
                // Non-instant mode makes its only seek here, with the same 0–1000 mapping.
                player.seekTo((duration * bar.getProgress()) / 1000L);
            }

            show(defaultTimeout);
            // Drops the immediate tick that show() just queued, so a single progress loop restarts
            // one second later, after dragging is cleared.
            handler.removeMessages(SHOW_PROGRESS);
            audioManager.setStreamMute(AudioManager.STREAM_MUSIC, false); // 恢复声音
            dragging = false;
            handler.sendEmptyMessageDelayed(SHOW_PROGRESS, 1000);
        }
    };
    /**
     * 快进监听
     */
    private OnClickListener fastForwardListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            if (speedListener != null) {
                speedListener.onForward();
            }
            show(defaultTimeout);
        }
    };
    /**
     * 快退监听
     */
    private OnClickListener rewindListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            if (speedListener != null) {
                speedListener.onRewind();
            }
            show(defaultTimeout);
        }
    };
    private OnSpeedAdjustListener speedListener;

    public MediaController(Context context) {
        super(context);
        // inflatedFromXml still has its default false here and initContext returns true, so this
        // constructor always creates the popup.
        if (!inflatedFromXml && initContext(context)) {
            createPopup();
        }
    }

    public MediaController(Context context, AttributeSet attrs) {
        super(context, attrs);
        // From XML the controller is its own content: children are bound in onFinishInflate, and
        // it shows and hides by visibility instead of a popup.
        contentView = this;
        inflatedFromXml = true;
        initContext(context);
    }

    /**
     * @param context         上下文
     * @param customLayout    是否从子类开始自定义控制器布局
     * @param disableProgress 是否禁用进度条
     */
    public MediaController(Context context, boolean customLayout, boolean disableProgress) {
        this(context);
        // Runs after this(context), where initContext has set the flag to true.
        this.customLayout = customLayout;
        // Set before bindViews, which runs later from setAnchorView, so it still decides whether
        // the bar is enabled.
        this.progressDisabled = disableProgress;
    }

    /**
     * @param context      上下文
     * @param customLayout 是否从子类开始自定义控制器布局
     */
    public MediaController(Context context, boolean customLayout) {
        this(context);
        this.customLayout = customLayout;
    }

    public void setOnClickSpeedAdjustListener(OnSpeedAdjustListener listener) {
        speedListener = listener;
    }

    private boolean initContext(Context context) {
        customLayout = true;
        // The application context resolves resource ids and supplies the audio service used to
        // mute during instant seeking.
        appContext = context.getApplicationContext();
        audioManager = (AudioManager) appContext.getSystemService(Context.AUDIO_SERVICE);

        return true;

    }

    @Override
    public void onFinishInflate() {
        // contentView is non-null here only after the XML constructor.
        if (contentView != null) {
            bindViews(contentView);
        }
        super.onFinishInflate();
    }

    private void createPopup() {
        popup = new PopupWindow(appContext);
        // A non-focusable popup does not take key focus from the window beneath it; outside
        // touches are allowed.
        popup.setFocusable(false);
        popup.setBackgroundDrawable(null);
        popup.setOutsideTouchable(true);
        // Default animation until setAnimationStyle changes it.
        animationStyle = android.R.style.Animation;
    }

    /**
     * Hook for subclasses: in the popup path, setAnchorView uses whatever view this returns as the
     * popup content. This base returns none.
     */
    protected View createContentView() {
        return null;
    }

    private void bindViews(View view) {
        // Each view is looked up by resource name and is optional; one not found stays null, and
        // each later use checks for null.
        playButton = (ImageView) view.findViewById(ResourceUtil.getId(appContext, "play_button"));
        if (playButton != null) {
            playButton.requestFocus();
            playButton.setOnClickListener(playClickListener);

        }

        progressBar = (ProgressBar) view.findViewById(ResourceUtil.getId(appContext, "mediacontroller_progress"));
        if (progressBar != null) {
            if (progressBar instanceof SeekBar) {
                SeekBar seeker = (SeekBar) progressBar;
                seeker.setOnSeekBarChangeListener(seekListener);

                seeker.setThumbOffset(1);
            }

            // Fixed 0–1000 scale shared by updateProgress and the seek listener.
            progressBar.setMax(1000);
            progressBar.setEnabled(!progressDisabled);
        }

        durationView = (TextView) view.findViewById(ResourceUtil.getId(appContext, "time"));
        currentTimeView = (TextView) view.findViewById(ResourceUtil.getId(appContext, "time_current"));

    }

    /**
     * 是否响应快速拖动 快速拖动时将限制seekTo()调用速度为200ms间隔。 如果你禁用此模式，在拖动结束onStopTrackingTouch调用seekTo
     *
     * @param instantSeeking true 响应快速拖动 false 禁用拖动快速响应，在拖动结束后seek
     */
    public void setInstantSeeking(boolean instantSeeking) {
        this.instantSeeking = instantSeeking;
    }

    private void disablePauseIfUnsupported() {
        try {
            // canPause is asked only when a play button exists; the catch covers a player class
            // that does not match the interface at run time, and leaves the button as it is.
            if (playButton != null && !player.canPause()) {
                playButton.setEnabled(false);
            }
        } catch (IncompatibleClassChangeError ex) {
        }
    }

    /**
     * PopupWindow动画方案
     */
    public void setAnimationStyle(int animationStyle) {
        this.animationStyle = animationStyle;
    }

    /**
     * 设置控制器显示监听器
     */
    public void setOnShownListener(OnShownListener l) {
        shownListener = l;
    }

    /**
     * 设置控制器隐藏监听器
     */
    public void setOnHiddenListener(OnHiddenListener l) {
        hiddenListener = l;
    }

    private long updateProgress() {
        // Returns 0 when there is no player or while dragging.
        if (player == null || dragging)
            return 0;

        long position = player.getCurrentPosition();
        long duration = player.getDuration();
        if (progressBar != null) {
            if (duration > 0) {
                // use long to avoid overflow
                long pos = 1000L * position / duration;
                progressBar.setProgress((int) pos);
            }
            int percent = player.getBufferPercentage();
            // Buffer percentage 0–100 times 10 fits the same 0–1000 scale: 37% becomes 370.
            progressBar.setSecondaryProgress(percent * 10);
        }

        // Caches the duration for the seek listener's mapping.
        this.duration = duration;

        if (durationView != null)
            durationView.setText(formatTime(this.duration));
        if (currentTimeView != null)
            currentTimeView.setText(formatTime(position));

        return position;
    }

    /**
     * Same mapping as updateProgress, for the compact bar, but it leaves the labels and the cached
     * duration alone.
     */
    private long updateSmallProgress() {
        if (player == null || dragging)
            return 0;

        long position = player.getCurrentPosition();
        long duration = player.getDuration();
        if (smallProgressBar != null) {
            if (duration > 0) {
                // use long to avoid overflow
                long pos = 1000L * position / duration;
                smallProgressBar.setProgress((int) pos);
            }
            int percent = player.getBufferPercentage();
            smallProgressBar.setSecondaryProgress(percent * 10);
        }

        return position;
    }

    private static String formatTime(long timeMs) {
        // 3725000 ms gives 3725 s, which is 1 h 2 min 5 s, so "01:02:05"; 65000 ms gives "01:05".
        // Hours are not wrapped, and Locale.US keeps the digits ASCII.
        int totalSeconds = (int) (timeMs / 1000);
        int seconds = totalSeconds % 60;

        int minutes = (totalSeconds / 60) % 60;
        int hours = totalSeconds / 3600;

        return hours > 0 ? String.format(Locale.US, "%02d:%02d:%02d", hours, minutes, seconds).toString() : String.format(Locale.US, "%02d:%02d", minutes, seconds).toString();
    }

    // There are two scenarios that can trigger the seekbar listener to trigger:
    //
    // The first is the user using the touchpad to adjust the posititon of the
    // seekbar's thumb. In this case onStartTrackingTouch is called followed by
    // a number of onProgressChanged notifications, concluded by onStopTrackingTouch.
    // We're setting the field "dragging" to true for the duration of the dragging
    // session to avoid jumps in the position in case of ongoing playback.
    //
    // The second scenario involves the user operating the scroll ball, in this
    // case there WON'T BE onStartTrackingTouch/onStopTrackingTouch notifications,
    // we will simply apply the updated position without suspending regular updates.
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Consumes every touch on the controller and only restarts the fade-out timer.
        show(defaultTimeout);
        return true;
    }

    @Override
    public boolean onTrackballEvent(MotionEvent ev) {
        show(defaultTimeout);
        // Restarts the timer but returns false, so the trackball event is not consumed.
        return false;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        int keyCode = event.getKeyCode();
        // Toggle keys act only on the first down event, ignoring auto-repeats and the up event.
        final boolean uniqueDown = (event.getRepeatCount() == 0) && (event.getAction() == KeyEvent.ACTION_DOWN);
        if (uniqueDown && (keyCode == KeyEvent.KEYCODE_HEADSETHOOK || keyCode == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE || keyCode == KeyEvent.KEYCODE_SPACE)) {
            togglePlayPause();
            show(defaultTimeout);
            if (playButton != null) {
                playButton.requestFocus();
            }
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_MEDIA_STOP) {
            // Stop only pauses, and the key is consumed on both down and up.
            if (player.isPlaying()) {
                player.pause();
                updatePlayIcon();
            }
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_MENU) {
            hide();
            // hide() does nothing while paused: the key then goes on, so Back still leaves.
            if (showing) {
                return super.dispatchKeyEvent(event);
            }
            return true;
        } else {
            show(defaultTimeout);
            return super.dispatchKeyEvent(event);
        }
    }

    public void updatePlayIcon() {
        if (contentView == null || playButton == null) {
            return;
        }
        if (player.isPlaying()) {
            // Shows one mipmap, resolved by name, while playing and the other otherwise.
            playButton.setImageResource(ResourceUtil.getMipMapId(appContext, "vedio_push_icon"));
        } else {
            playButton.setImageResource(ResourceUtil.getMipMapId(appContext, "vedio_play_icon"));
        }
    }

    private void togglePlayPause() {
        if (player.isPlaying()) {
            player.pause();
        } else {
            player.start();
        }
        updatePlayIcon();

    }

    @Override
    public void setAnchorView(View view) {

        anchorView = view;
        if (anchorView == null) {
            // With no anchor the shared timeout becomes 0, so controllers stay shown until hidden
            // explicitly.
            defaultTimeout = 0;
        }
        if (!inflatedFromXml) {
            // Popup path: replaces the content with the subclass view from createContentView,
            // stretched to full width.
            removeAllViews();
            contentView = createContentView();
            popup.setContentView(contentView);
            popup.setWidth(LayoutParams.MATCH_PARENT);
            popup.setHeight(LayoutParams.WRAP_CONTENT);
        }
        // Binding runs in both paths, so calling this again re-binds the listeners.
        bindViews(contentView);

    }


    @Override
    public void setMediaPlayer(MediaPlayerControl player) {
        this.player = player;
        updatePlayIcon();
    }

    /**
     * 显示控制器
     */
    @Override
    public void show() {
        show(defaultTimeout);
    }

    /**
     * 显示并设置超时
     *
     * @param timeout 超时时间（毫秒），0显示不超时
     */
    @Override
    public void show(int timeout) {
        // The visibility work runs only on the change from hidden to shown; every call still
        // refreshes progress, restarts the tick and resets the fade-out.
        if (!showing) {
            if (anchorView != null && anchorView.getWindowToken() != null) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                    // View.VISIBLE is 0, the same value as SYSTEM_UI_FLAG_VISIBLE, so this clears
                    // the anchor's system UI flags.
                    anchorView.setSystemUiVisibility(View.VISIBLE);
                }
            }

            if (playButton != null) {
                playButton.requestFocus();
            }
            disablePauseIfUnsupported();

            if (inflatedFromXml) {
                setVisibility(View.VISIBLE);
            } else {
                // location stays {0, 0} when there is no anchor, so the popup then goes to x 0.
                int[] location = new int[2];

                if (anchorView != null) {
                    anchorView.getLocationOnScreen(location);
                    Rect anchorRect = new Rect(location[0], location[1], location[0] + anchorView.getWidth(), location[1] + anchorView.getHeight());
                    popup.setAnimationStyle(animationStyle);
                    // Only the anchor's left edge is used: the popup sits at that screen x and at
                    // y 0.
                    popup.showAtLocation(anchorView, Gravity.NO_GRAVITY, anchorRect.left, 0);
                } else {
                    Rect anchorRect = new Rect(location[0], location[1], location[0] + contentView.getWidth(), location[1] + contentView.getHeight());
                    popup.setAnimationStyle(animationStyle);
                    popup.showAtLocation(contentView, Gravity.NO_GRAVITY, anchorRect.left, 0);
                }

            }

            showing = true;
            if (shownListener != null) {
                shownListener.onShown();
            }

        }

        updateProgress();
        updatePlayIcon();

        // Starts one progress tick now; it reschedules itself only while playing, shown and not
        // dragging.
        handler.sendEmptyMessage(SHOW_PROGRESS);

        // A timeout of 0 keeps the controls up with no fade-out scheduled.
        if (timeout != 0) {
            handler.removeMessages(FADE_OUT);
            handler.sendMessageDelayed(handler.obtainMessage(FADE_OUT), timeout);
        }
    }

    /**
     * 检测控制器是否显示
     *
     * @return true 显示
     */
    @Override
    public boolean isShowing() {
        return showing;
    }

    @Override
    public void hide() {
        // Returns without a player, while paused or when already hidden, so the FADE_OUT timer
        // leaves paused controls on screen.
        if (player == null || !player.isPlaying() || !showing) {
            return;
        }

        if (anchorView != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            }
        }

        try {
            // Stops the progress loop before hiding.
            handler.removeMessages(SHOW_PROGRESS);
            if (inflatedFromXml) {
                setVisibility(View.GONE);
            } else {
                popup.dismiss();
            }
        } catch (IllegalArgumentException e) {
            Log.d("PLMediaController", "MediaController already removed");
        }

        showing = false;

        if (hiddenListener != null) {
            hiddenListener.onHidden();
        }

    }

    @Override
    public void setEnabled(boolean enabled) {
        if (playButton != null) {
            playButton.setEnabled(enabled);
        }
        // A bar disabled at construction stays disabled.
        if (progressBar != null && !progressDisabled) {
            progressBar.setEnabled(enabled);
        }
        // Runs after enabling, so a player that cannot pause keeps the play button disabled.
        disablePauseIfUnsupported();
        super.setEnabled(enabled);
    }

    /**
     * 获取底部精简版进度条
     */
    public ProgressBar getSmallProgress() {
        return smallProgressBar;
    }

    /**
     * 设置底部精简版进度条共同使用
     */
    public void setSmallProgress(ProgressBar smallProgress) {
        smallProgressBar = smallProgress;
        // Clears ticks left for any previous bar, so only one compact loop runs.
        handler.removeMessages(SHOW_SMALL_PROGRESS);
        if (smallProgress == null) {
            return;
        }
        // The identity checks make each listener act only while its bar is the current one, so a
        // bar replaced by a later call no longer starts or stops the loop.
        smallProgress.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {
                if (v == smallProgressBar) {
                    handler.removeMessages(SHOW_SMALL_PROGRESS);
                    handler.sendEmptyMessage(SHOW_SMALL_PROGRESS);
                }
            }

            @Override
            public void onViewDetachedFromWindow(View v) {
                if (v == smallProgressBar) {
                    handler.removeMessages(SHOW_SMALL_PROGRESS);
                }
            }
        });
        // Starts the loop at once, covering a bar that is already attached.
        handler.sendEmptyMessage(SHOW_SMALL_PROGRESS);
    }

    /**
     * 播放倍率变化监听器
     */
    public interface OnSpeedAdjustListener {
        void onPlay();

        void onRewind();

        void onForward();
    }

    /**
     * 监听控制器显示
     */
    public interface OnShownListener {
        void onShown();
    }

    /**
     * 监听控制器隐藏
     */
    public interface OnHiddenListener {
        void onHidden();
    }
}
