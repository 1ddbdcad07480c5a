/* Stand-in for the PLDroid player's error listener, implemented by the app; the code is
   Android's MediaPlayer error code. */
package com.pili.pldroid.player;

public interface PLOnErrorListener {
    boolean onError(int errorCode);
}
