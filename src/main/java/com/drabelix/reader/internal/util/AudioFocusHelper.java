/*
 * Requests transient audio focus on the music stream from the system AudioManager and passes focus
 * changes to a caller's callback as gained or lost. The manager and the system focus listener are
 * created lazily on the first request and then reused. abandonFocus therefore has effect only
 * after requestFocus has run on API 8 or later.
 */
package com.drabelix.reader.internal.util;

import android.content.Context;
import android.media.AudioManager;
import android.os.Build;

import com.lanlemex.util.LogUtil;

public class AudioFocusHelper {
    private AudioManager audioManager;
    private AudioManager.OnAudioFocusChangeListener focusListener;
    public interface AudioFocusListener {
        public void onFocusGained();
        public void onFocusLost();
    }

    public int requestFocus(Context context,final AudioFocusListener listener) {
        // Below API 8 it requests nothing and returns 0; otherwise it returns the AudioManager
        // result code.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO) {
            return 0;
        } else {
            if (audioManager == null) {
                audioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
            }
            // The system listener is built only once and captures the callback passed on that
            // first call; later calls with a different AudioFocusListener still notify the first
            // one.
            if(focusListener == null) {
                focusListener = new AudioManager.OnAudioFocusChangeListener() {
                    @Override
                    public void onAudioFocusChange(int focusChange) {

                        LogUtil.v("myAudioPlay", "focusChange++++++++++++++++++++=" + focusChange);

                        switch (focusChange) {
                            // All three kinds of loss, including a loss where ducking is allowed,
                            // are reported to the callback as a full loss.
                            case AudioManager.AUDIOFOCUS_LOSS:
                            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                                listener.onFocusLost();
                                break;

                            case AudioManager.AUDIOFOCUS_GAIN:
                            case AudioManager.AUDIOFOCUS_GAIN_TRANSIENT:
                            case AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK:
                                listener.onFocusGained();
                                break;

                            default:
                                break;
                        }
                    }
                };
            }
            return audioManager.requestAudioFocus(focusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
        }

    }

    public void abandonFocus() {
        // Does nothing if requestFocus never created both the manager and the listener.
        if (audioManager != null && focusListener != null) {
            audioManager.abandonAudioFocus(focusListener);
        }
    }

}
