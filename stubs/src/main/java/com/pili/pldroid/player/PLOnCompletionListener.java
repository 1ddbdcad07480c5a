/* Stand-in for the PLDroid player's completion listener, implemented by the app. */
package com.pili.pldroid.player;

public interface PLOnCompletionListener {
    void onCompletion();
}
