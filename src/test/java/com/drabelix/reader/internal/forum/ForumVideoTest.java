/*
 * Walks one short video on the forum tab through listing, liking, playing, pausing and sharing, as
 * a logged-in user from ForumTestBase. The video's media info is registered with ShadowMediaPlayer
 * first so its URL can play, then each step is checked on the fragment's views, on the server
 * state's vote record or on the latest toast.
 */
package com.drabelix.reader.internal.forum;

import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.drabelix.reader.internal.TestServer;
import com.drabelix.reader.internal.fragment.CommunityFragment;
import com.drabelix.reader.internal.widget.MediaController;
import com.lanlemex.http.HttpHunter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import stubs.server.State;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The short videos of the forum tab: list, like, play, share. */
@RunWith(RobolectricTestRunner.class)
public class ForumVideoTest extends ForumTestBase {

    @Test
    public void videoIsListedLikedPlayedAndShared() {
        State.User me = login();
        // Registers a 60,000 ms duration for the routed video URL; ShadowMediaPlayer needs media
        // info for a data source before it can prepare and play it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(HttpHunter.route("https://api.service.example/video/file/1.mp4")),
                new ShadowMediaPlayer.MediaInfo(60000, 0));
        final Fragment forum = tab("forum");
        final View root = forum.getView();
        // A like count of "0" is what shows the first video has been bound to the view.
        TestServer.waitFor("the first video", () -> "0".equals(((TextView) find(root, "like_tv")).getText().toString()));
        assertEquals("读书的乐趣", ((TextView) find(root, "vedio_title_tv")).getText().toString());

        find(root, "like_click").performClick();
        TestServer.waitFor("the like", () -> "1".equals(((TextView) find(root, "like_tv")).getText().toString()));
        // The server records votes under "videoId/uid", so one like gives a count of 1 for this
        // user.
        assertEquals(Integer.valueOf(1), state.videoVotes.get("1/" + me.uid));

        find(root, "play_icon").performClick();
        // The fragment's isVideoPlaying is polled until playback has started.
        TestServer.waitFor("playing", ((CommunityFragment) forum)::isVideoPlaying);
        // Paused, the controls stay shown and let Back go on, so that it still leaves the screen.
        MediaController controller = (MediaController) find(root, "controller_layout");
        controller.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_STOP));
        controller.show();
        // false means the controller did not consume Back, so the key goes on to the activity.
        assertFalse(controller.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertTrue(controller.isShowing());

        find(root, "share_click").performClick();
        find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "share_weixin_click").performClick();
        // The share target app is not installed on the test device, so the string is looked up by
        // resource name and compared with the toast.
        assertEquals(forum.getString(forum.getResources().getIdentifier("please_install_weixin", "string", forum.getActivity().getPackageName())),
                ShadowToast.getTextOfLatestToast());
    }
}
