/* Stand-in for the PLDroid player's info listener, implemented by the app. The stand-in player
   passes on Android MediaPlayer's info codes; the two that MediaPlayer has keep its values, the
   rest are never reported. */
package com.pili.pldroid.player;

import android.media.MediaPlayer;

public interface PLOnInfoListener {
    int MEDIA_INFO_VIDEO_RENDERING_START = MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START;
    int MEDIA_INFO_METADATA = MediaPlayer.MEDIA_INFO_METADATA_UPDATE;
    int MEDIA_INFO_CONNECTED = 10001;
    int MEDIA_INFO_VIDEO_FRAME_RENDERING = 10002;
    int MEDIA_INFO_AUDIO_FRAME_RENDERING = 10003;
    int MEDIA_INFO_AUDIO_RENDERING_START = 10004;
    int MEDIA_INFO_VIDEO_GOP_TIME = 10005;
    int MEDIA_INFO_SWITCHING_SW_DECODE = 10006;
    int MEDIA_INFO_VIDEO_ROTATION_CHANGED = 10007;

    void onInfo(int what, int extra);
}
