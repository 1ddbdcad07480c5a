/*
 * Drives the audio screens under Robolectric against TestServer and checks their guard and failure
 * paths: empty input, sign-in gates, server refusals, an unreachable server, failed and
 * overlapping chapter downloads, chapter auto-advance and the sleep timer's alarm. Setup, teardown
 * and the tab, page and player lookups come from AudioJobsTest's static helpers, so each test
 * starts from the state setUpAudio builds. Outcomes are read from the latest toast, the next
 * started activity, the application's broadcasts, PreferenceStore and the cache directory.
 * Asynchronous results are polled with TestServer.waitFor instead of being asserted at once.
 */
package com.drabelix.reader.internal.audio;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.widget.AdapterView;

import com.drabelix.reader.internal.PreferenceStore;
import com.drabelix.reader.internal.TestServer;
import com.drabelix.reader.internal.activity.AudioBookDetailActivity;
import com.drabelix.reader.internal.activity.AudioBookSearchActivity;
import com.drabelix.reader.internal.activity.AudioPlayActivity;
import com.drabelix.reader.internal.activity.AudioPlayTimingActivity;
import com.drabelix.reader.internal.activity.SignActivity;
import com.drabelix.reader.internal.activity.TabHostActivity;
import com.drabelix.reader.internal.cache.AudioCacheDir;
import com.drabelix.reader.internal.entity.AudioPlaySelectTiming;
import com.drabelix.reader.internal.fragment.AudioBookFragment;
import com.drabelix.reader.internal.server.AudioPlayDownloadService;
import com.lanlemex.http.HttpHunter;
import com.lanlemex.util.APUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;

import static com.drabelix.reader.internal.audio.AudioJobsTest.audioTab;
import static com.drabelix.reader.internal.audio.AudioJobsTest.find;
import static com.drabelix.reader.internal.audio.AudioJobsTest.items;
import static com.drabelix.reader.internal.audio.AudioJobsTest.page;
import static com.drabelix.reader.internal.audio.AudioJobsTest.playFirstChapter;
import static com.drabelix.reader.internal.audio.AudioJobsTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The rules and error paths the audio jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class AudioRulesTest {

    /**
     * Runs before each test, so no test depends on what an earlier one left behind in the audio
     * environment.
     */
    @Before
    public void setUp() {
        AudioJobsTest.setUpAudio();
    }

    /**
     * Undoes setUpAudio after each test and runs even when the test failed, so a failure does not
     * leak into the next test.
     */
    @After
    public void tearDown() {
        AudioJobsTest.tearDownAudio();
    }

    @Test
    public void emptySearchNoPlayerAndLoginGates() {
        TabHostActivity tabs = audioTab();
        // Nothing is playing yet, so the top note shows a toast instead of opening the player.
        find(tabs, "top_note_click").performClick();
        assertEquals("暂无要播放的原声书籍！", ShadowToast.getTextOfLatestToast());
        // No user is logged in after setUpAudio, so collecting from the tab is redirected to
        // SignActivity instead of saving anything.
        find(tabs, "collection_click").performClick();
        assertEquals(SignActivity.class.getName(), shadowOf(tabs).getNextStartedActivity().getComponent().getClassName());

        find(tabs, "search_click").performClick();
        // The search screen is built from the intent the tab actually started, so it gets whatever
        // extras the tab passes.
        AudioBookSearchActivity search = Robolectric.buildActivity(AudioBookSearchActivity.class,
                shadowOf(tabs).getNextStartedActivity()).setup().get();
        find(search, "search_click").performClick();
        assertEquals("请输入搜索内容", ShadowToast.getTextOfLatestToast());
        // An empty keyword must stop at the toast; a search with nothing typed starts no result
        // screen.
        assertNull(shadowOf(search).getNextStartedActivity());

        // The details screen gates collecting on sign-in in the same way as the tab does.
        AudioBookDetailActivity detail = AudioJobsTest.detail(tabs);
        find(detail, "collection_click").performClick();
        assertEquals(SignActivity.class.getName(), shadowOf(detail).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void serverErrorReplies() {
        // A book the server no longer has: its catalog reports the server's message.
        Intent gone = new Intent().putExtra("json", "{\"id\":\"9999\",\"audioId\":\"9999\",\"name\":\"无\"}");
        // The book is handed over as a JSON extra with id 9999, which the server does not have, so
        // the catalog request comes back refused.
        AudioBookDetailActivity detail = Robolectric.buildActivity(AudioBookDetailActivity.class, gone).setup().get();
        TestServer.waitFor("refusal", () -> "没有这本书".equals(ShadowToast.getTextOfLatestToast()));
        // After the refusal the catalog list stays empty rather than showing stale rows.
        assertEquals(0, items(find(detail, "list_view")));

        // No server: the audio tab's page says so, and a tap on it loads again once there is one.
        System.setProperty(HttpHunter.SERVER_PROPERTY, "http://127.0.0.1:1");
        // The server property points at loopback port 1, where the test expects nothing to listen,
        // so the tab's first load fails with a network error.
        TabHostActivity tabs;
        try {
            tabs = audioTab();
            TestServer.waitFor("network error", () -> find(page(tabs, AudioBookFragment.class), "content_empty").isShown());
        } finally {
            // Restarting the server in finally puts the working server back even if the wait times
            // out, so the reload below and later tests reach it.
            TestServer.start();
        }
        // The empty-content view doubles as a retry button; tapping it once the server is back
        // must fill the recommendation grid.
        find(page(tabs, AudioBookFragment.class), "content_empty").performClick();
        TestServer.waitFor("reloaded", () -> ((AdapterView<?>) find(tabs, "recommend_gridview")).getAdapter().getCount() > 0);

        // A chapter file the server does not serve: the download fails and leaves no file.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Chapter 9 of book 2001 is a file the server does not serve, and the book and catalog
        // extras are included so the download has a chapter to report on.
        Intent download = new Intent(RuntimeEnvironment.getApplication(), AudioPlayDownloadService.class)
                .putExtra("book_json", "{\"audioId\":\"2001\",\"name\":\"山海行（有声）\"}").putExtra("catalog_json", "{\"id\":\"2001-9\",\"name\":\"第九集\"}")
                .putExtra("url", "https://api.reader.example/audio/file/2001/9.wav").putExtra("filename", "missing.a");
        // Flags 0 and start id 1 are passed to onStartCommand the way the system would deliver a
        // first start.
        Robolectric.buildService(AudioPlayDownloadService.class, download).create().startCommand(0, 1);
        TestServer.waitFor("failure", () -> "下载失败！".equals(ShadowToast.getTextOfLatestToast()));
        File dir = AudioCacheDir.getAudioCacheDir(RuntimeEnvironment.getApplication());
        // Both the target name and the same name with "cache" appended are checked, so a failed
        // download leaves neither a partial nor a final file.
        assertFalse(new File(dir, "missing.a").exists() || new File(dir, "missing.acache").exists());
    }

    @Test
    public void chapterEndsPlaysNextUntilTheLast() {
        // playFirstChapter opens the player from the audio tab with its first chapter playing.
        AudioPlayActivity player = playFirstChapter(audioTab());
        // Going back from the first chapter only toasts; playback of the first chapter goes on.
        find(player, "previous_click").performClick();
        TestServer.waitFor("first chapter", () -> "已经是第一章了！".equals(ShadowToast.getTextOfLatestToast()));
        // Advancing the main looper 61 seconds of virtual time runs the first chapter out, so the
        // player's completion handling can move on to the next chapter.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        // Both the shown title and a playing MediaPlayer are required, so a title change without
        // playback does not pass.
        TestServer.waitFor("next chapter", () -> "第二集 古道".equals(text(player, "catalog_name")) && APUtil.mediaPlayer.isPlaying());
        // The second chapter is the last one, so next only toasts.
        find(player, "next_click").performClick();
        TestServer.waitFor("last chapter", () -> "已经是最后一章了！".equals(ShadowToast.getTextOfLatestToast()));
        // The saved position is zero-based: 1 is the second chapter reached by auto-advance, and
        // the refused next did not move it.
        assertEquals(1, PreferenceStore.getAudioPlayNow(player).getPalyPosition());
    }

    @Test
    public void sleepTimerSwitchAndExpiry() {
        // Opens the timing screen with no saved timing.
        AudioPlayTimingActivity timing = Robolectric.buildActivity(AudioPlayTimingActivity.class).setup().get();
        // Switching on with no time chosen stores the default selection of 10 minutes.
        find(timing, "switch_click").performClick();
        assertEquals(10, PreferenceStore.getAudioPlayTiming(timing).getSelectTime());
        ShadowAlarmManager alarms = shadowOf((AlarmManager) timing.getSystemService(Context.ALARM_SERVICE));
        assertNotNull("no alarm for the default timer", alarms.peekNextScheduledAlarm());
        // Adding 30000 ms before the integer division rounds the delay to the nearest minute: a
        // trigger 599,800 ms ahead gives (599,800 + 30,000) / 60,000 = 10.
        assertEquals(10, (alarms.peekNextScheduledAlarm().triggerAtTime - System.currentTimeMillis() + 30000) / 60000);
        ((AdapterView<?>) find(timing, "time_grid")).performItemClick(null, 0, 0);
        // Switching off must clear both the stored timing and the scheduled alarm; a leftover
        // alarm would still stop playback later.
        find(timing, "switch_click").performClick();
        assertNull(PreferenceStore.getAudioPlayTiming(timing));
        assertNull("alarm left after switching off", alarms.peekNextScheduledAlarm());

        // A timing that has run out is dropped when the screen opens again.
        AudioPlaySelectTiming old = new AudioPlaySelectTiming();
        // The saved timing expired one second ago, which the screen must notice when it loads.
        old.setSelectTime(10);
        old.setExpireTime(System.currentTimeMillis() - 1000);
        PreferenceStore.saveAudioPlayTiming(timing, old);
        // A fresh screen reads the expired timing, shows the switch off and deletes the timing
        // from the store.
        AudioPlayTimingActivity again = Robolectric.buildActivity(AudioPlayTimingActivity.class).setup().get();
        assertFalse(((android.widget.CheckBox) find(again, "checkbox")).isChecked());
        assertNull(PreferenceStore.getAudioPlayTiming(again));
    }

    @Test
    public void downloadServiceWithoutStorageLeftoversOrAChapterAndTwoAtOnce() throws Exception {
        // No storage: the download fails and says so.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        // With storage unmounted the service has nowhere to write; the outcome is seen only
        // through the fail broadcast.
        Robolectric.buildService(AudioPlayDownloadService.class, download(1, "first.a")).create().startCommand(0, 1);
        // broadcasts counts every matching broadcast since the test began, so this first failure
        // makes the fail count 1.
        TestServer.waitFor("failure", () -> broadcasts("fail") == 1);

        // A temp file left by a download that was cut off, and no chapter in the start: it downloads.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File dir = AudioCacheDir.getAudioCacheDir(RuntimeEnvironment.getApplication());
        // createNewFile returns true only if the file did not exist, so this also asserts that the
        // cache directory started without it.
        assertTrue(new File(dir, "first.acache").createNewFile());
        // download() sets only the url and filename extras, so this start carries no book or
        // chapter JSON.
        ServiceController<AudioPlayDownloadService> service = Robolectric.buildService(AudioPlayDownloadService.class, download(1, "first.a")).create();
        service.startCommand(0, 1);
        // The leftover temp file must not block the download; success is the first success
        // broadcast.
        TestServer.waitFor("download", () -> broadcasts("success") == 1);
        assertTrue(new File(dir, "first.a").length() > 0);

        // Two at once, the first failing: each keeps to its own files.
        service.withIntent(download(9, "missing.a")).startCommand(0, 2);
        // Both starts go to the same service instance, with start ids 2 and 3, so the two
        // downloads overlap.
        service.withIntent(download(2, "second.a")).startCommand(0, 3);
        // The counts are cumulative: 1 earlier failure + 1 earlier success + these 2 = 4
        // broadcasts in all.
        TestServer.waitFor("both", () -> broadcasts("success") + broadcasts("fail") == 4);
        // Two failures in total means only chapter 9 failed here, and chapter 2 still wrote its
        // own file.
        assertEquals(2, broadcasts("fail"));
        assertTrue(new File(dir, "second.a").length() > 0);
    }

    /**
     * Builds a bare download intent; the chapter number goes into the URL path, so chapter 2 gives
     * ".../2001/2.wav".
     */
    private static Intent download(int chapter, String fileName) {
        return new Intent(RuntimeEnvironment.getApplication(), AudioPlayDownloadService.class)
                .putExtra("url", "https://api.reader.example/audio/file/2001/" + chapter + ".wav").putExtra("filename", fileName);
    }

    /**
     * Counts the application's broadcasts whose action is the download prefix followed by the
     * result, so "fail" matches "..._fail"; the count covers the whole test and is never reset.
     */
    private static int broadcasts(String result) {
        int count = 0;
        for (Intent sent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            count += ("com.drabelix.action.download_audio_to_file_" + result).equals(sent.getAction()) ? 1 : 0;
        }
        return count;
    }
}
