/*
 * Wraps one static MediaPlayer that all instances share, and binds it to a seek bar and two mm:ss
 * labels. A Timer ticks once a second off the UI thread. While the player is playing and the seek
 * bar is not pressed, each tick posts to a Handler that updates the position label and the seek
 * bar. A source is either played at once with playUrl, or staged with setSource and prepared on
 * the next start; onPrepared starts playback and fills both labels. Each new instance registers
 * itself as the player's listener, so callbacks go to the most recently built instance.
 */
package com.drabelix.reader.internal.util;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.SeekBar;
import android.widget.TextView;

import com.drabelix.reader.internal.PreferenceStore;
import com.lanlemex.http.HttpHunter;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

public class AudioPlayer implements MediaPlayer.OnBufferingUpdateListener,MediaPlayer.OnCompletionListener,MediaPlayer.OnPreparedListener {

    /**
     * Static, so playback outlives any one AudioPlayer and a later instance takes over the same
     * player.
     */
    public static MediaPlayer player;
    private double position = 0;
    private double duration = 0;
    /**
     * setSource sets needsPrepare and onPrepared clears it, while preparing stops start from
     * calling prepareAsync again while a prepare is already pending.
     */
    private boolean needsPrepare = false;
    private boolean preparing = false;
    private String networkType;
    private Timer progressTimer = new Timer();
    private TextView positionView;
    private TextView durationView;
    /**
     * Runs on the Timer thread, so it only checks state and hands the view updates to
     * progressHandler.
     */
    TimerTask progressTask = new TimerTask() {
        @Override
        public void run() {
            if ((player!=null) && player.isPlaying()) {
                if(!seekBar.isPressed()) {
                    progressHandler.sendEmptyMessage(0);
                }
            }
        }
    };

    /**
     * A Handler built without a Looper binds to the thread that constructs this AudioPlayer, so
     * the views are updated on that thread.
     */
    Handler progressHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            int c = player.getCurrentPosition();
            int d = player.getDuration();
            position = player.getCurrentPosition();
            // Formats milliseconds as mm:ss; e.g. 125000 ms gives 2 minutes and 125 - 120 = 5
            // seconds, shown as "02:05". Minutes are not capped at 59.
            positionView.setText(String.format("%02d:%02d", TimeUnit.MILLISECONDS.toMinutes((long) position),
                      TimeUnit.MILLISECONDS.toSeconds((long) position) -
                    TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes((long) position))));
            if (d>0) {
                // Scales the position to the seek bar range; with a max of 100, c = 30000 and d =
                // 120000, the progress is 3000000 / 120000 = 25.
                long percentage = (c*seekBar.getMax())/d;
                seekBar.setProgress((int)percentage);
            }
        }
    };

    private SeekBar seekBar;

    public AudioPlayer(Context context,SeekBar seekBar,TextView positionView,TextView durationView) {
        this.seekBar = seekBar;
        this.positionView = positionView;
        this.durationView = durationView;
        try {
            if (PreferenceStore.isLoggedIn(context)) {
                networkType = PreferenceStore.getUid2(context);
            } else {
                networkType = "-1";
            }
            // An idle shared player is reset for reuse, but a player that is still playing keeps
            // going and fills the duration label, so a new screen can attach to playback that is
            // already running.
            if (player == null) {
                player = new MediaPlayer();
            } else {
                if (!player.isPlaying()) {
                    player.reset();
                } else {
                    duration = player.getDuration();
                    position = player.getCurrentPosition();
                    durationView.setText(String.format("%02d:%02d", TimeUnit.MILLISECONDS.toMinutes((long) duration),
                            TimeUnit.MILLISECONDS.toSeconds((long) duration) -
                                    TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes((long) duration))));
                }
            }
            player.setAudioStreamType(AudioManager.STREAM_MUSIC);
            player.setOnBufferingUpdateListener(this);
            player.setOnPreparedListener(this);
            player.setOnCompletionListener(this);
        } catch(Exception e) {
            Log.e("mediaPlayer", "error", e);
        }

        // The first tick runs at once and then once per second until stopProgressUpdates cancels
        // the timer.
        progressTimer.schedule(progressTask,0,1000);
    }

    /**
     * After setSource, the first start begins async preparation and onPrepared starts playback,
     * while further calls during preparation do nothing; with no staged source it starts the
     * player directly.
     */
    public void start() {
        if(needsPrepare) {
            if(!preparing) {
                preparing = true;
                player.prepareAsync();
            }
        } else {
            player.start();
        }
    }

    /**
     * Stops and resets first so it works from any playback state, and playback then begins in
     * onPrepared. The URL is passed through HttpHunter.route, and errors are only printed.
     */
    public void playUrl(Context context,String url) {
        try {
            player.stop();
            player.reset();
            player.setDataSource(HttpHunter.route(url));
            player.prepareAsync();
            preparing = true;
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Stages a source without preparing it, and clears preparing so that the next start triggers
     * prepareAsync.
     */
    public void setSource(String url) {
        try {
            player.reset();
            preparing = false;
            player.setDataSource(HttpHunter.route(url));
            needsPrepare = true;
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void pause() {
        player.pause();
    }

    /**
     * Ends the timer thread of the progress ticks, which holds the views; the shared player goes
     * on.
     */
    public void stopProgressUpdates() {
        progressTimer.cancel();
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // Clearing both flags makes later start calls go straight to player.start.
        needsPrepare = false;
        preparing = false;
        mp.start();
        duration = player.getDuration();
        position = player.getCurrentPosition();
        durationView.setText(String.format("%02d:%02d", TimeUnit.MILLISECONDS.toMinutes((long) duration),
                TimeUnit.MILLISECONDS.toSeconds((long) duration) -
                        TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes((long) duration))));
        positionView.setText(String.format("%02d:%02d", TimeUnit.MILLISECONDS.toMinutes((long) position),
                TimeUnit.MILLISECONDS.toSeconds((long) position) -
                        TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes((long) position))));
        Log.e("mediaPlayer", "onPrepared");
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        Log.e("mediaPlayer", "onCompletion");
    }

    @Override
    public void onBufferingUpdate(MediaPlayer mp, int percent) {
        // Updates only once the duration is known and playback has moved off zero. percent is the
        // buffered share from 0 to 100 and is set without scaling to the seek bar max.
        if (player.getDuration()>0 && player.getCurrentPosition()>0) {
            seekBar.setSecondaryProgress(percent);
            int progress = seekBar.getMax() * player.getCurrentPosition() / player.getDuration();
            Log.e(progress + "% play", percent + "% buffer");
        }
    }

    public boolean isPlaying() {
        return player.isPlaying();
    }

    public void skipSeconds(boolean forward) {
        // Moves 15 seconds from the current position, only while playing; the target is not
        // clamped to 0 or to the duration.
        if(player.isPlaying()) {
            int position = player.getCurrentPosition();
            if(forward) {
                player.seekTo(position+15000);
            } else {
                player.seekTo(position-15000);
            }
        }
    }

}
