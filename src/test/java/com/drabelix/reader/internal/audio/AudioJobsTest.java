/*
 * Drives the audio features end to end in Robolectric. Each test starts on the tabs screen's audio
 * tab, clicks views looked up by resource name, and builds each next screen from the intent the
 * previous one started, because Robolectric records started activities and services rather than
 * running them. Work that waits on the network or the player is awaited with TestServer.waitFor
 * polling a condition. The static helpers are shared with AudioRulesTest. Playback lives in the
 * static fields APUtil.mediaPlayer and AudioPlayer.player, which setUpAudio and tearDownAudio
 * reset around every test so that one test's player never carries into the next.
 */
package com.drabelix.reader.internal.audio;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.drabelix.reader.internal.PreferenceStore;
import com.drabelix.reader.internal.TestServer;
import com.drabelix.reader.internal.activity.AudioBookCollectionListActivity;
import com.drabelix.reader.internal.activity.AudioBookCommentMoreListActivity;
import com.drabelix.reader.internal.activity.AudioBookDetailActivity;
import com.drabelix.reader.internal.activity.AudioBookHistoryActivity;
import com.drabelix.reader.internal.activity.AudioBookListActivity;
import com.drabelix.reader.internal.activity.AudioBookSearchActivity;
import com.drabelix.reader.internal.activity.AudioBookSearchResultActivity;
import com.drabelix.reader.internal.activity.AudioPlayActivity;
import com.drabelix.reader.internal.activity.AudioPlayActivityCope;
import com.drabelix.reader.internal.activity.AudioPlayTimingActivity;
import com.drabelix.reader.internal.activity.BookCommentActivity;
import com.drabelix.reader.internal.activity.MyAudioBookHistoryActivity;
import com.drabelix.reader.internal.activity.TabHostActivity;
import com.drabelix.reader.internal.cache.AudioCacheDir;
import com.drabelix.reader.internal.entity.AudioBookUserHistory;
import com.drabelix.reader.internal.fragment.AudioBookDownloadFragment;
import com.drabelix.reader.internal.fragment.AudioBookHistoryFragment;
import com.drabelix.reader.internal.json.entity.UserInfo;
import com.drabelix.reader.internal.server.AudioPlayDownloadService;
import com.drabelix.reader.internal.server.AudioPlayServer;
import com.drabelix.reader.internal.util.AudioPlayer;
import com.drabelix.reader.internal.util.Md5Util;
import com.google.gson.Gson;
import com.lanlemex.http.HttpHunter;
import com.lanlemex.util.APUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.util.List;

import stubs.server.State;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The audio jobs, started where the user starts them: the audio tab of the tabs screen. */
@RunWith(RobolectricTestRunner.class)
public class AudioJobsTest {

    @Before
    public void setUp() {
        // Runs before every test, so each test starts with a running server, registered chapter
        // media and no player.
        setUpAudio();
    }

    @After
    public void tearDown() {
        // Runs even when a test fails, so a player that is still running does not outlive the test
        // that started it.
        tearDownAudio();
    }

    /** Stops what still plays, so the players' timers stay quiet in the tests that follow. */
    static void tearDownAudio() {
        // The null checks cover tests that never reach playback; each player is released before
        // its field is cleared.
        if (APUtil.mediaPlayer != null) {
            APUtil.mediaPlayer.release();
        }
        if (AudioPlayer.player != null) {
            AudioPlayer.player.release();
        }
        APUtil.mediaPlayer = null;
        AudioPlayer.player = null;
    }

    /** The stand-in server, each of its chapters playing as a one-minute track, and no player yet. */
    static void setUpAudio() {
        TestServer.start();
        // Every chapter of every audio book in the server state is registered, numbered from 1 up
        // to the chapter count; a book with two chapters gives the files 1.wav and 2.wav.
        for (State.AudioBook b : TestServer.state().audioBooks) {
            for (int i = 1; i <= b.chapters.size(); i++) {
                // ShadowMediaPlayer looks a source up by an equal DataSource, so the key is built
                // from the URL after HttpHunter.route, which is the form the app is expected to
                // hand the player.
                String url = HttpHunter.route("https://api.reader.example/audio/file/" + b.id + "/" + i + ".wav");
                // MediaInfo(60000, 0) means a 60000 ms duration with no preparation delay, so each
                // chapter lasts exactly one minute; the player tests rely on this for "01:00" and
                // the 30 s seek.
                ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(60000, 0));
            }
        }
        // Tests that wait for APUtil.mediaPlayer != null then see only the player that the app
        // creates in that test.
        APUtil.mediaPlayer = null;
        AudioPlayer.player = null;
    }

    /**
     * Ids are resolved by name at run time with getIdentifier against the app's own package, so
     * the tests name views the way the layouts do.
     */
    static View find(Activity a, String name) {
        return a.findViewById(a.getResources().getIdentifier(name, "id", a.getPackageName()));
    }

    static View find(View v, String name) {
        // A null view gives null back, so a call like find(page(...), "list_view") can be polled
        // before its page exists.
        if (v == null) {
            return null;
        }
        return v.findViewById(v.getResources().getIdentifier(name, "id", v.getContext().getPackageName()));
    }

    /** The rows of a list beside its header and footer rows. */
    static int items(View list) {
        ListView l = (ListView) list;
        // Only data rows are counted: for example, an adapter count of 5 with one header and one
        // footer gives 3. A missing list or adapter counts as 0, so wait conditions can poll
        // before the list is filled.
        return l == null || l.getAdapter() == null ? 0 : l.getAdapter().getCount() - l.getHeaderViewsCount() - l.getFooterViewsCount();
    }

    /** Clicks the first row of a list as the user does. */
    static void clickFirst(View list) {
        ListView l = (ListView) list;
        // Item positions include header rows, so the header count is the position of the first
        // data row; a null view and id 0 are passed because the click only needs the position.
        l.performItemClick(null, l.getHeaderViewsCount(), 0);
    }

    /** The view of the screen's page of the given class (null before it is made). */
    static View page(FragmentActivity a, Class<? extends Fragment> type) {
        // Searches every fragment of the activity, including nested ones, for the page of the
        // given class.
        return page(a.getSupportFragmentManager().getFragments(), type);
    }

    /**
     * The search is depth-first and the first match wins.
     */
    static View page(List<Fragment> fragments, Class<? extends Fragment> type) {
        for (Fragment f : fragments) {
            // A fragment counts only when its view exists and is shown, so a page of the same
            // class sitting on a hidden tab is skipped.
            if (type.isInstance(f) && f.getView() != null && f.getView().isShown()) {
                return f.getView();
            }
            // Child fragments are searched only in fragments that are added.
            View inside = f.isAdded() ? page(f.getChildFragmentManager().getFragments(), type) : null;
            if (inside != null) {
                return inside;
            }
        }
        return null;
    }

    /** Opens the tabs screen on the audio tab. */
    static TabHostActivity audioTab() {
        // visible() attaches the window, which isShown() in page() and the clicks that follow
        // depend on; setup() alone would leave the views unattached.
        TabHostActivity tabs = Robolectric.buildActivity(TabHostActivity.class).setup().visible().get();
        // The audio tab's page loads its content asynchronously, so callers wait on its views
        // rather than using them at once.
        find(tabs, "tab_audio").performClick();
        return tabs;
    }

    @Test
    public void browseCategoriesAndMore() {
        TabHostActivity tabs = audioTab();
        final AdapterView<?> grid = (AdapterView<?>) find(tabs, "recommend_gridview");
        // The grid fills only after the server replies; until then its adapter count is 0.
        TestServer.waitFor("novel page", () -> grid.getAdapter().getCount() > 0);
        find(tabs, "storytelling_click").performClick();
        // The storytelling list view does not exist until its page is made, so the condition
        // checks for null before counting rows.
        TestServer.waitFor("storytelling list", () -> {
            View list = find(tabs, "list_view");
            return list != null && items(list) > 0;
        });
        // The joke category is only clicked, not checked; the switch back to novel must then bring
        // the recommend-more view back.
        find(tabs, "joke_click").performClick();
        find(tabs, "novel_click").performClick();
        TestServer.waitFor("novel page again", () -> find(tabs, "recommend_more_click") != null);
        find(tabs, "recommend_more_click").performClick();
        // getNextStartedActivity removes the intent it returns, so each started intent can be read
        // exactly once.
        Intent more = shadowOf(tabs).getNextStartedActivity();
        AudioBookListActivity list = Robolectric.buildActivity(AudioBookListActivity.class, more).setup().get();
        final AdapterView<?> rows = (AdapterView<?>) find(list, "list_view");
        TestServer.waitFor("more list", () -> items(rows) > 0);
    }

    @Test
    public void searchAudioBooks() {
        TabHostActivity tabs = audioTab();
        find(tabs, "search_click").performClick();
        AudioBookSearchActivity search = Robolectric.buildActivity(AudioBookSearchActivity.class,
                shadowOf(tabs).getNextStartedActivity()).setup().get();
        // The popular words are added as child views of the flow layout once the server answers.
        TestServer.waitFor("popular words", () -> ((ViewGroup) find(search, "flowlayout")).getChildCount() > 0);
        ((EditText) find(search, "edit_search")).setText("山海");
        // Typing alone triggers the suggestion request; no submit is needed for the suggestion
        // list to fill.
        TestServer.waitFor("suggestions", () -> ((AdapterView<?>) find(search, "search_list")).getAdapter().getCount() > 0);
        find(search, "search_click").performClick();
        // The server state records each submitted search keyed by its text, which shows that the
        // request reached it before the result screen is built.
        TestServer.waitFor("search submitted", () -> TestServer.state().searches.containsKey("山海"));
        AudioBookSearchResultActivity result = Robolectric.buildActivity(AudioBookSearchResultActivity.class,
                shadowOf(search).getNextStartedActivity()).setup().get();
        final AdapterView<?> rows = (AdapterView<?>) find(result, "list_view");
        TestServer.waitFor("results", () -> items(rows) > 0);
        clickFirst(rows);
        Intent detail = shadowOf(result).getNextStartedActivity();
        // The detail intent carries the chosen book as JSON, and 2001 is the id of the book the
        // server returns for this search.
        assertTrue(detail.getStringExtra("json").contains("2001"));
    }

    /** A user of the test's own on the server, logged in on the app; returns its uid. */
    static String login() {
        // The user is created on the server and stored locally, so both sides agree on the uid and
        // token.
        State.User u = new State.User();
        // state().id() supplies the uid, and the nickname and token are derived from it, so
        // several logins can exist side by side.
        u.uid = TestServer.state().id();
        u.nickname = "听众" + u.uid;
        u.token = "token" + u.uid;
        TestServer.state().users.add(u);
        // The local user info and the stored token are what make the app treat itself as logged
        // in; without them the favourite buttons open SignActivity, as AudioRulesTest checks.
        new UserInfo().setUid(u.uid).setNickname(u.nickname).writeIntoLocal(RuntimeEnvironment.getApplication());
        PreferenceStore.setToken(RuntimeEnvironment.getApplication(), u.token);
        // Callers use the uid to read the per-user favourites and history.
        return u.uid;
    }

    /** The novel page's first book opened from the audio tab. */
    static AudioBookDetailActivity detail(TabHostActivity tabs) {
        final AdapterView<?> grid = (AdapterView<?>) find(tabs, "recommend_gridview");
        // The grid has no header rows, so position 0 is the first book.
        TestServer.waitFor("novel page", () -> grid.getAdapter().getCount() > 0);
        grid.performItemClick(null, 0, 0);
        return Robolectric.buildActivity(AudioBookDetailActivity.class, shadowOf(tabs).getNextStartedActivity()).setup().get();
    }

    @Test
    public void seeAudioBookCatalogAndComments() {
        login();
        AudioBookDetailActivity detail = detail(audioTab());
        // The title is checked before the catalog loads, so it must come from the started intent's
        // data rather than from a later reply.
        assertEquals("山海行（有声）", ((TextView) find(detail, "book_title")).getText().toString());
        // The first book has two chapters; new_chapter_view names the second, latest one.
        TestServer.waitFor("catalog", () -> items(find(detail, "list_view")) == 2);
        assertTrue(((TextView) find(detail, "new_chapter_view")).getText().toString().contains("第二集 古道"));

        find(detail, "comment_click").performClick();
        Intent write = shadowOf(detail).getNextStartedActivity();
        BookCommentActivity comment = Robolectric.buildActivity(BookCommentActivity.class, write).setup().get();
        ((RatingBar) find(comment, "book_score")).setRating(4);
        ((EditText) find(comment, "editor_view")).setText("好听");
        find(comment, "btn_submit").performClick();
        // The comment screen finishes itself once the server accepts the post, so its finishing
        // flag marks success.
        TestServer.waitFor("comment posted", comment::isFinishing);
        // Robolectric does not return results on its own; this delivers RESULT_OK for the comment
        // intent as Android would, which makes the detail screen reload its comments.
        shadowOf(detail).receiveResult(write, Activity.RESULT_OK, null);
        // comment_list may not exist until the reload, hence the null check before counting.
        TestServer.waitFor("comments", () -> find(detail, "comment_list") != null
                && ((AdapterView<?>) find(detail, "comment_list")).getAdapter().getCount() == 1);
        find(detail, "more_comment_click").performClick();
        AudioBookCommentMoreListActivity more = Robolectric.buildActivity(AudioBookCommentMoreListActivity.class,
                shadowOf(detail).getNextStartedActivity()).setup().get();
        // The full comment list shows the one comment just posted.
        TestServer.waitFor("more comments", () -> items(find(more, "list_view")) == 1);
    }

    @Test
    public void favouriteAndListFavourites() {
        String uid = login();
        TabHostActivity tabs = audioTab();
        AudioBookDetailActivity detail = detail(tabs);
        find(detail, "collection_click").performClick();
        // The selected state of the image follows the server's reply, so it is polled.
        TestServer.waitFor("favourite kept", () -> find(detail, "collection_img").isSelected());
        // The server keeps the favourites per uid; the first book's id is the only entry.
        assertEquals("[2001]", TestServer.state().audioFavourites.get(uid).toString());

        find(tabs, "collection_click").performClick();
        AudioBookCollectionListActivity list = Robolectric.buildActivity(AudioBookCollectionListActivity.class,
                shadowOf(tabs).getNextStartedActivity()).setup().get();
        TestServer.waitFor("favourites", () -> items(find(list, "list_view")) == 1);
        clickFirst(find(list, "list_view"));
        // The collection list's row passes the book as JSON carrying its name.
        assertTrue(shadowOf(list).getNextStartedActivity().getStringExtra("json").contains("山海行"));

        find(detail, "collection_click").performClick();
        // A second click on the same button removes the favourite, which leaves the user's list
        // empty on the server.
        TestServer.waitFor("favourite dropped", () -> !find(detail, "collection_img").isSelected());
        assertTrue(TestServer.state().audioFavourites.get(uid).isEmpty());
    }

    /**
     * Starts the player screen as Android does for the intent, its service bound to the app's
     * AudioPlayServer.
     */
    static AudioPlayActivity player(Intent intent) {
        Application app = RuntimeEnvironment.getApplication();
        // The service is created directly, because Robolectric does not start services that are
        // bound to.
        AudioPlayServer server = Robolectric.buildService(AudioPlayServer.class).create().get();
        // The binding must be registered before the activity is built, because the activity binds
        // during setup(); bindService then hands back the service's own binder.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioPlayServer.class), server.onBind(null));
        return Robolectric.buildActivity(AudioPlayActivity.class, intent).setup().get();
    }

    /** Opens the first book's catalog and clicks its first chapter: the intent it starts. */
    static Intent firstChapter(TabHostActivity tabs) {
        AudioBookDetailActivity detail = detail(tabs);
        // Waiting for both catalog rows makes sure the click lands on a loaded row.
        TestServer.waitFor("catalog", () -> items(find(detail, "list_view")) == 2);
        // The first data row is the first chapter, so the started intent asks to play chapter 1.
        clickFirst(find(detail, "list_view"));
        return shadowOf(detail).getNextStartedActivity();
    }

    /** Plays the first book's first chapter: the player screen. */
    static AudioPlayActivity playFirstChapter(TabHostActivity tabs) {
        AudioPlayActivity player = player(firstChapter(tabs));
        // APUtil.mediaPlayer is created by the app, so both its existence and its playing state
        // are polled.
        TestServer.waitFor("playing", () -> APUtil.mediaPlayer != null && APUtil.mediaPlayer.isPlaying());
        return player;
    }

    /** The download the screen asked Android to start. */
    static Intent startedService(Activity a) {
        // Other services may have been started before the download, so the loop skips every
        // started service until it reaches AudioPlayDownloadService; each one skipped is consumed.
        Intent started;
        do {
            started = shadowOf(a).getNextStartedService();
        } while (!AudioPlayDownloadService.class.getName().equals(started.getComponent().getClassName()));
        return started;
    }

    static String text(Activity a, String id) {
        return ((TextView) find(a, id)).getText().toString();
    }

    @Test
    public void playPauseNextPreviousSeek() {
        AudioPlayActivity player = playFirstChapter(audioTab());
        assertEquals("第一集 出山", text(player, "catalog_name"));
        // Remaining time is the chapter's full 60000 ms shown as 01:00, since playback has just
        // begun.
        assertEquals("01:00", text(player, "remaining_time_view"));
        find(player, "next_click").performClick();
        TestServer.waitFor("next chapter", () -> "第二集 古道".equals(text(player, "catalog_name")) && APUtil.mediaPlayer.isPlaying());
        // The play position is 0-based, so the second chapter is stored as 1.
        assertEquals(1, PreferenceStore.getAudioPlayNow(player).getPalyPosition());

        // play_button toggles between pause and play.
        find(player, "play_button").performClick();
        TestServer.waitFor("paused", () -> !APUtil.mediaPlayer.isPlaying());
        find(player, "play_button").performClick();
        TestServer.waitFor("playing again", () -> APUtil.mediaPlayer.isPlaying());

        SeekBar bar = (SeekBar) find(player, "paly_seekbar");
        // With the duration at 60000 ms, half the bar's maximum is about 30000 ms.
        bar.setProgress(bar.getMax() / 2);
        // setProgress does not call onStopTrackingTouch, and the seek happens only there, so the
        // test calls the listener itself as a finished drag would.
        shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
        TestServer.waitFor("seeked", () -> APUtil.mediaPlayer.getCurrentPosition() >= 30000);
        // The position is read after the seek so the 15 s steps are measured from it; for example,
        // from 30000 ms fast forward must reach at least 45000 ms.
        int at = APUtil.mediaPlayer.getCurrentPosition();
        find(player, "fast_forward_click").performClick();
        TestServer.waitFor("15 s on", () -> APUtil.mediaPlayer.getCurrentPosition() >= at + 15000);
        find(player, "back_off_click").performClick();
        // Going back is checked only as falling below at + 15000, without asserting the exact
        // position.
        TestServer.waitFor("15 s back", () -> APUtil.mediaPlayer.getCurrentPosition() < at + 15000);

        find(player, "previous_click").performClick();
        TestServer.waitFor("previous chapter", () -> "第一集 出山".equals(text(player, "catalog_name")));
        find(player, "play_list_click").performClick();
        ListView chapters = (ListView) ShadowDialog.getLatestDialog().findViewById(player.getResources()
                .getIdentifier("list_view", "id", player.getPackageName()));
        // This list has no header in the way, so position 1 is the second chapter.
        chapters.performItemClick(null, 1, 1);
        TestServer.waitFor("chapter from the list", () -> "第二集 古道".equals(text(player, "catalog_name")));
        // Without a login the history is stored under the user "-1"; both chapters played are in
        // its read list.
        AudioBookUserHistory history = PreferenceStore.getAudioHistoryItem(player, "-1", "2001");
        assertEquals(2, history.getReadlist().size());
        assertEquals("第二集 古道", history.getLastReadChapterName());

        // Sharing hands on to WeChat, which this machine does not have.
        find(player, "top_share_click").performClick();
        // The share target's button is in the latest dialog.
        ShadowDialog.getLatestDialog().findViewById(player.getResources().getIdentifier("share_weixin_click", "id", player.getPackageName())).performClick();
        assertEquals(player.getString(player.getResources().getIdentifier("please_install_weixin", "string", player.getPackageName())),
                ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void downloadChapterListAndPlayIt() {
        // The download cache dir is used only when external storage reports as mounted, so this is
        // set before the dir is looked up.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File dir = AudioCacheDir.getAudioCacheDir(RuntimeEnvironment.getApplication());
        AudioBookDetailActivity detail = detail(audioTab());
        ListView catalog = (ListView) find(detail, "list_view");
        // Counting rows is not enough here: the row views must also be laid out, so that the
        // second row's download button can be found among the list's children.
        TestServer.waitFor("catalog", () -> items(catalog) == 2 && catalog.getChildCount() >= 2);
        // Child indexes count visible header views too, so header count + 1 is the second
        // chapter's row while the list is not scrolled.
        find(catalog.getChildAt(catalog.getHeaderViewsCount() + 1), "download_click").performClick();
        // The started download is only recorded, so the test creates the service from that intent
        // and runs one start command with flags 0 and start id 1.
        Robolectric.buildService(AudioPlayDownloadService.class, startedService(detail)).create().startCommand(0, 1);
        TestServer.waitFor("second chapter downloaded", () -> "下载成功！".equals(ShadowToast.getTextOfLatestToast()));
        // The file name is the MD5 of the book id followed by the chapter id, with the ".a"
        // ending; the second chapter's id is 2001-2.
        assertTrue(new File(dir, Md5Util.md5("2001" + "2001-2") + ".a").length() > 44);

        // The earlier success toast is cleared, so the next wait cannot match it.
        ShadowToast.reset();
        clickFirst(catalog);
        AudioPlayActivity player = player(shadowOf(detail).getNextStartedActivity());
        // The player screen has its own download button, which starts the same service for the
        // chapter that is playing.
        find(player, "download_click").performClick();
        Robolectric.buildService(AudioPlayDownloadService.class, startedService(player)).create().startCommand(0, 1);
        TestServer.waitFor("first chapter downloaded", () -> "下载成功！".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(new File(dir, Md5Util.md5("2001" + "2001-1") + ".a").length() > 44);

        find(player, "play_history_click").performClick();
        MyAudioBookHistoryActivity history = Robolectric.buildActivity(MyAudioBookHistoryActivity.class,
                shadowOf(player).getNextStartedActivity()).setup().get();
        // Downloads are on their own page, reached through this view.
        find(history, "system_information").performClick();
        // The page view is null until that page is made, which find and items both turn into 0
        // while the test waits.
        TestServer.waitFor("downloads", () -> items(find(page(history, AudioBookDownloadFragment.class), "list_view")) == 1);

        // A downloaded chapter plays from its file.
        DataSource cached = DataSource.toDataSource(player, Uri.fromFile(new File(dir, Md5Util.md5("2001" + "2001-2") + ".a")));
        // The downloaded file must be registered as a source too, or the player could not prepare
        // it.
        ShadowMediaPlayer.addMediaInfo(cached, new ShadowMediaPlayer.MediaInfo(60000, 0));
        find(player, "next_click").performClick();
        TestServer.waitFor("playing the file", () -> "第二集 古道".equals(text(player, "catalog_name")) && APUtil.mediaPlayer.isPlaying());
        // The playing source equals the file's source, which shows the cached copy is preferred
        // over the URL.
        assertEquals(cached, shadowOf(APUtil.mediaPlayer).getDataSource());
    }

    @Test
    public void sleepTimerPauses() throws Exception {
        AudioPlayActivity player = playFirstChapter(audioTab());
        find(player, "timing_click").performClick();
        AudioPlayTimingActivity timing = Robolectric.buildActivity(AudioPlayTimingActivity.class,
                shadowOf(player).getNextStartedActivity()).setup().get();
        // The grid's items are minute values as Integers.
        AdapterView<?> grid = (AdapterView<?>) find(timing, "time_grid");
        grid.performItemClick(null, 0, 0);
        assertTrue(((CheckBox) find(timing, "checkbox")).isChecked());
        AlarmManager alarms = (AlarmManager) timing.getSystemService(Context.ALARM_SERVICE);
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).getNextScheduledAlarm();
        // Rounds to the nearest whole minute: an alarm set 10 minutes ahead and read a few ms
        // later gives about 599990 + 30000 = 629990, and 629990 / 60000 = 10.
        long minutes = (alarm.triggerAtTime - System.currentTimeMillis() + 30000) / 60000;
        assertEquals(((Integer) grid.getAdapter().getItem(0)).longValue(), minutes);

        // Sending the alarm's PendingIntent stands for its expiry, so the test does not wait real
        // minutes.
        alarm.operation.send();
        // Both the player and the button's selected state must show the pause.
        TestServer.waitFor("paused by the timer", () -> !APUtil.mediaPlayer.isPlaying() && !find(player, "play_button").isSelected());
    }

    @Test
    public void listeningHistory() {
        TabHostActivity tabs = audioTab();
        // Playing records the book in the local listening history that the screens below read.
        playFirstChapter(tabs);
        find(tabs, "history_click").performClick();
        MyAudioBookHistoryActivity mine = Robolectric.buildActivity(MyAudioBookHistoryActivity.class,
                shadowOf(tabs).getNextStartedActivity()).setup().get();
        View played = find(page(mine, AudioBookHistoryFragment.class), "list_view");
        // These history lists are read without waiting, since they come from local storage and not
        // from the server.
        assertEquals(1, items(played));
        clickFirst(played);
        assertTrue(shadowOf(mine).getNextStartedActivity().getStringExtra("json").contains("2001"));

        // This history screen is opened without an intent and reads the same stored history.
        AudioBookHistoryActivity older = Robolectric.buildActivity(AudioBookHistoryActivity.class).setup().get();
        assertEquals(1, items(find(older, "list_view")));
        find(older, "click_emptied").performClick();
        // btn_left in the confirm dialog carries out the clearing.
        ShadowDialog.getLatestDialog().findViewById(older.getResources().getIdentifier("btn_left", "id", older.getPackageName())).performClick();
        assertEquals(0, items(find(older, "list_view")));
        // Clearing empties the stored history as well as the list.
        assertTrue(PreferenceStore.getAudioHistory(older).isEmpty());
    }

    @Test
    public void olderPlayerPlaysKeepsHistoryAndFavourite() {
        String uid = login();
        Intent chapter = firstChapter(audioTab());
        // The chapter intent's serializable "data" extra is turned back into JSON with Gson, the
        // form the other player screen takes, together with position 0.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AudioPlayActivityCope.class)
                .putExtra("json", new Gson().toJson(chapter.getSerializableExtra("data"))).putExtra("position", 0);
        AudioPlayActivityCope cope = Robolectric.buildActivity(AudioPlayActivityCope.class, intent).setup().get();
        // This screen plays through AudioPlayer.player rather than APUtil.mediaPlayer.
        TestServer.waitFor("playing", () -> AudioPlayer.player.isPlaying());
        find(cope, "next_click").performClick();
        TestServer.waitFor("next chapter", () -> AudioPlayer.player.isPlaying());
        assertEquals("第二集 古道", text(cope, "catalog_name"));
        // Logged in, the history is stored under the user's uid rather than "-1".
        assertEquals(2, PreferenceStore.getAudioHistoryItem(cope, uid, "2001").getReadlist().size());
        find(cope, "play_button").performClick();
        // Pausing here takes effect at once, so it is asserted without waiting.
        assertTrue(!AudioPlayer.player.isPlaying());

        find(cope, "collection_click").performClick();
        TestServer.waitFor("favourite kept", () -> find(cope, "collection_img").isSelected());
        assertEquals("[2001]", TestServer.state().audioFavourites.get(uid).toString());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        find(cope, "download_click").performClick();
        Robolectric.buildService(AudioPlayDownloadService.class, startedService(cope)).create().startCommand(0, 1);
        File file = new File(AudioCacheDir.getAudioCacheDir(cope), Md5Util.md5("2001" + "2001-2") + ".a");
        // Only the file's existence is checked here, not a toast.
        TestServer.waitFor("downloaded", file::exists);
        find(cope, "play_history_click").performClick();
        // This screen's history button opens AudioBookHistoryActivity.
        assertEquals(AudioBookHistoryActivity.class.getName(), shadowOf(cope).getNextStartedActivity().getComponent().getClassName());
    }
}
