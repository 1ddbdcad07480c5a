/*
 * Robolectric tests of the app's start-up and its five tabs: the guide, tab switching, store
 * browsing, app update, the message badge, the return after time away, leaving the app, and a
 * store that keeps its page when the server fails. The static helpers at the end are shared with
 * SettingsJobsTest. They look up view ids by resource name, click views and let pending work run
 * through TestServer.waitFor, take started activities and services from the shadow queues, and
 * collect the text of visible views. tabs() marks the first login as done before building
 * TabHostActivity, so it opens the tab host directly.
 */
package com.drabelix.reader.internal;

import android.app.Activity;
import android.app.Dialog;
import android.media.MediaPlayer;
import android.os.Environment;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.drabelix.reader.internal.activity.BaseActivity;
import com.drabelix.reader.internal.activity.BookSouGouChannelActivity;
import com.drabelix.reader.internal.activity.BookStoreListActivity;
import com.drabelix.reader.internal.activity.NewBookDetailActivity;
import com.drabelix.reader.internal.activity.SplashActivity;
import com.drabelix.reader.internal.activity.SplashOtherActivity;
import com.drabelix.reader.internal.activity.TabHostActivity;
import com.drabelix.reader.internal.activity.WelcomeActivity;
import com.drabelix.reader.internal.component.DownloadBooksService;
import com.drabelix.reader.internal.component.PhoneStateService;
import com.drabelix.reader.internal.component.UpgradeAPKService;
import com.drabelix.reader.internal.database.BookshelfDao;
import com.drabelix.reader.internal.entity.ShelfBook;
import com.drabelix.reader.internal.task.DownloadBookTask;
import com.lanlemex.http.HttpHunter;
import com.lanlemex.util.APUtil;
import com.lanlemex.widget.APPromptDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;

import stubs.server.State;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The start and the five tabs, each job from where the user starts it. */
@RunWith(RobolectricTestRunner.class)
public class TabsJobsTest {

    /**
     * Set anew by setUp; tests read the server's books, audio books and version from it.
     */
    private State state;

    @Before
    public void setUp() {
        state = TestServer.start();
    }

    @Test
    public void openTheApp() {
        // the shelf's database outlives a test: a first run starts from an empty one
        BookshelfDao shelf = BookshelfDao.getInstance(RuntimeEnvironment.getApplication());
        // Deletes each book by id and server tag, so the splash sees an empty shelf.
        for (ShelfBook b : shelf.getAllBooks()) {
            shelf.deleteBook(b.getBookid(), b.getServertag());
        }
        Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        assertEquals(WelcomeActivity.class.getName(), next(splash).getComponent().getClassName());
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        // backing out of the guide and opening the app again shows the guide again
        welcome.onBackPressed();
        splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        assertEquals(WelcomeActivity.class.getName(), next(splash).getComponent().getClassName());
        welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().visible().get();
        assertTrue(visible(welcome, "bg_welcome"));
        assertTrue(visible(welcome, "enter_text"));
        click(welcome, "enter_text");
        Intent tabs = next(welcome);
        assertEquals(TabHostActivity.class.getName(), tabs.getComponent().getClassName());
        assertNull(tabs.getStringExtra("todo"));
        assertTrue(PreferenceStore.isNeedDefaultBook(welcome));

        BookshelfDao.getInstance(welcome).saveBook(book("7", "山海行"));
        splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        Intent later = next(splash);
        assertEquals(TabHostActivity.class.getName(), later.getComponent().getClassName());
        assertEquals("todo_book_shelf", later.getStringExtra("todo"));
        TabHostActivity host = Robolectric.buildActivity(TabHostActivity.class, later).setup().visible().get();
        TestServer.waitFor("shelf shown", () -> text(host).contains("山海行"));
    }

    @Test
    public void switchTheFiveTabs() {
        // Saved before the tabs are built, so the shelf tab has this title to show.
        BookshelfDao.getInstance(RuntimeEnvironment.getApplication()).saveBook(book("8", "城南旧事录"));
        TabHostActivity host = tabs();
        TestServer.waitFor("store page", () -> text(host).contains("精选推荐"));
        click(host, "tab_bookshelf");
        TestServer.waitFor("shelf", () -> text(host).contains("城南旧事录"));
        click(host, "tab_audio");
        TestServer.waitFor("audio books", () -> text(host).contains(state.audioBooks.get(0).title));
        click(host, "tab_forum");
        TestServer.waitFor("forum videos", () -> text(host).contains("读书的乐趣"));
        click(host, "tab_user");
        TestServer.waitFor("sign-in prompt", () -> visible(host, "layout_not_logged_in"));
    }

    @Test
    public void browseTheStoreDownToABook() {
        TabHostActivity host = tabs();
        TestServer.waitFor("store page", () -> text(host).contains("精选推荐"));
        click(host, "popular_more_click");
        Intent more = next(host);
        BookStoreListActivity list = Robolectric.buildActivity(BookStoreListActivity.class, more).setup().visible().get();
        TestServer.waitFor("more list", () -> text(list).contains(state.books.get(0).title));
        // clickItem takes a position among the data rows; any list headers are added to it.
        clickItem(list, "list_view", 0);
        assertEquals(NewBookDetailActivity.class.getName(), next(list).getComponent().getClassName());
        // 原创天空's 更多 lists what its section does: no finished book
        click(host, "original_more_click");
        BookStoreListActivity original = Robolectric.buildActivity(BookStoreListActivity.class, next(host)).setup().visible().get();
        TestServer.waitFor("原创天空's more list", () -> text(original).contains("山海行"));
        assertFalse(text(original).contains("城南旧事录"));

        click(host, "channel_category");
        BookSouGouChannelActivity categories = Robolectric.buildActivity(BookSouGouChannelActivity.class, next(host)).setup().visible().get();
        TestServer.waitFor("categories", () -> text(categories).contains("玄幻"));
        clickItem(categories, "list_view", 0);
        BookSouGouChannelActivity category = Robolectric.buildActivity(BookSouGouChannelActivity.class, next(categories)).setup().visible().get();
        TestServer.waitFor("category books", () -> text(category).contains("山海行"));
        clickItem(category, "list_view", 0);
        assertEquals(NewBookDetailActivity.class.getName(), next(category).getComponent().getClassName());
    }

    @Test
    public void updateTheApp() throws Exception {
        // A version code above the app's makes the tabs offer an update. The finally block
        // restores 1 and "1.0" so no other test sees an offer.
        state.version.code = 2;
        state.version.name = "1.1";
        try {
            TabHostActivity host = tabs();
            // The latest dialog once the tabs are shown is the first prompt. The wait below needs
            // a different dialog, of type APPromptDialog, before it goes on.
            Dialog prompt = ShadowDialog.getLatestDialog();
            clickIn(prompt, "btn_right");
            TestServer.waitFor("update offered", () -> ShadowDialog.getLatestDialog() != prompt
                    && ShadowDialog.getLatestDialog() instanceof APPromptDialog);
            // btn_left accepts the update. The upgrade service has to be started with the server's
            // download address as its url extra.
            clickIn(ShadowDialog.getLatestDialog(), "btn_left");
            Intent upgrade = startedService(UpgradeAPKService.class);
            assertEquals(state.version.download, upgrade.getStringExtra("url"));
            ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
            // Runs the upgrade service with the very intent the prompt started.
            Robolectric.buildService(UpgradeAPKService.class, upgrade).create().startCommand(0, 1);
            // The installer field is checked first. getNextStartedActivity removes the intent from
            // the queue, so a later poll would lose an intent already taken without the field.
            TestServer.waitFor("installer opened", () -> installer != null
                    || (installer = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
            assertEquals("application/vnd.android.package-archive", installer.getType());
            // a content URI that the installer is let read, as a file URI may not leave the app
            assertEquals("content", installer.getData().getScheme());
            assertTrue((installer.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
            // Reading a byte through the content resolver shows the URI leads to a file the
            // resolver can open and that is not empty.
            try (InputStream apk = RuntimeEnvironment.getApplication().getContentResolver().openInputStream(installer.getData())) {
                assertTrue(apk.read() >= 0);
            }
        } finally {
            state.version.code = 1;
            state.version.name = "1.0";
        }
    }

    /**
     * An instance field so the lambda above can assign it. JUnit builds a new instance for each
     * test, so it starts null in each one.
     */
    private Intent installer;

    @Test
    public void newMessageBadge() {
        TabHostActivity host = tabs();
        TestServer.waitFor("announcements read", () -> PreferenceStore.getMessageTimestamp(host) == 1700000000000L);
        assertEquals(1700000000000L, PreferenceStore.getNoticeTimestamp(host));
        assertTrue(visible(host, "has_new_view"));
    }

    /** The time away is set by moving back the moment BaseActivity recorded the move to the background. */
    @Test
    public void comeBackAfterTwentyMinutes() throws Exception {
        // First login is marked done so the tab host opens without the guide.
        PreferenceStore.setAppFirstLogin(RuntimeEnvironment.getApplication(), false);
        ActivityController<TabHostActivity> controller = Robolectric.buildActivity(TabHostActivity.class).setup();
        controller.pause();
        // Five minutes away: resuming must start no activity.
        away(controller.get(), 5);
        controller.resume();
        assertNull(next(controller.get()));
        controller.pause();
        // Twenty-one minutes away must start SplashOtherActivity, so the limit lies above five
        // minutes and at or below twenty-one.
        away(controller.get(), 21);
        controller.resume();
        Intent splash = next(controller.get());
        assertEquals(SplashOtherActivity.class.getName(), splash.getComponent().getClassName());
        // The screen must finish itself as soon as it is set up.
        assertTrue(Robolectric.buildActivity(SplashOtherActivity.class, splash).setup().get().isFinishing());
    }

    @Test
    public void leaveTheApp() {
        TabHostActivity host = tabs();
        // A non-null player here lets the exit be checked for clearing it.
        APUtil.mediaPlayer = new MediaPlayer();
        ShelfBook book = book("9", "长安夜话");
        // A download queued on the reader model must be handed on to DownloadBooksService when the
        // app is left.
        ReaderSession.getInstance(host).getReaderModel().submit(new DownloadBookTask(host, book), r -> { });
        // The first back press must not finish the screen; only a second one right after it does.
        host.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(!host.isFinishing());
        host.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(host.isFinishing());
        assertNull(APUtil.mediaPlayer);
        assertEquals(PhoneStateService.class.getName(), shadowOf(host).getNextStoppedService().getComponent().getClassName());
        ArrayList<ShelfBook> handed = startedService(DownloadBooksService.class).getParcelableArrayListExtra("book_list");
        assertEquals("9", handed.get(0).getBookid());
    }

    @Test
    public void storeKeepsItsLastPageWhenTheServerFails() {
        TabHostActivity first = tabs();
        TestServer.waitFor("store page", () -> text(first).contains("精选推荐"));
        // The first screen has already loaded the store page. The new screen's requests then go to
        // an unreachable address.
        System.setProperty(HttpHunter.SERVER_PROPERTY, "http://127.0.0.1:1");
        try {
            TabHostActivity host = Robolectric.buildActivity(TabHostActivity.class).setup().visible().get();
            TestServer.waitFor("failure told", () -> "网络异常，请稍后重试".equals(ShadowToast.getTextOfLatestToast()));
            // Despite the failure toast, the new screen must still show the title of the server's
            // first book.
            assertTrue(text(host).contains(state.books.get(0).title));
        } finally {
            TestServer.start();
        }
    }

    // ---- helpers ----

    static void away(Activity a, int minutes) throws Exception {
        // Moves the recorded pause time back by minutes * 60 * 1000 ms; 21 minutes gives 1,260,000
        // ms. The 1000L makes the last multiplication long.
        Field paused = BaseActivity.class.getDeclaredField("lastPauseTime");
        paused.setAccessible(true);
        paused.setLong(a, paused.getLong(a) - minutes * 60 * 1000L);
    }

    static Intent startedService(Class<?> type) {
        Intent i;
        // Takes started services off the queue until one of the given class is found. Services
        // taken before it are dropped; if none matches, the test fails.
        while ((i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            if (type.getName().equals(i.getComponent().getClassName())) {
                return i;
            }
        }
        throw new AssertionError(type.getSimpleName() + " not started");
    }

    static void clickIn(Dialog d, String name) {
        // The id is resolved in the dialog's own package, because a dialog is not an activity and
        // id() cannot be used.
        d.findViewById(d.getContext().getResources().getIdentifier(name, "id", d.getContext().getPackageName())).performClick();
        // The condition is already true; every click helper follows its click this way.
        TestServer.waitFor("click " + name, () -> true);
    }

    static TabHostActivity tabs() {
        // First login is marked done, which lets tabs() open the tab host directly.
        PreferenceStore.setAppFirstLogin(RuntimeEnvironment.getApplication(), false);
        return Robolectric.buildActivity(TabHostActivity.class).setup().visible().get();
    }

    static ShelfBook book(String id, String title) {
        ShelfBook b = new ShelfBook();
        b.setBookid(id);
        b.setTitle(title);
        // A default server tag; tests that need another one set it afterwards.
        b.setServertag("server");
        return b;
    }

    static int id(Activity a, String name) {
        return a.getResources().getIdentifier(name, "id", a.getPackageName());
    }

    static void click(Activity a, String name) {
        a.findViewById(id(a, name)).performClick();
        TestServer.waitFor("click " + name, () -> true);
    }

    static void clickItem(Activity a, String name, int position) {
        AdapterView<?> list = (AdapterView<?>) a.findViewById(id(a, name));
        // A ListView counts its header rows in the item positions. With one header, position 0 is
        // clicked as 1. Other AdapterViews get no offset.
        int header = list instanceof android.widget.ListView ? ((android.widget.ListView) list).getHeaderViewsCount() : 0;
        // Passes a null view and id 0.
        list.performItemClick(null, position + header, 0);
    }

    static boolean visible(Activity a, String name) {
        View v = a.findViewById(id(a, name));
        // False when the layout has no such id. isShown also needs every ancestor visible and
        // attached.
        return v != null && v.isShown();
    }

    static Intent next(Activity a) {
        // Removes and returns the next started activity, or null once the queue is empty. Each
        // call moves on by one.
        return shadowOf(a).getNextStartedActivity();
    }

    static String text(Activity a) {
        return text(a.getWindow().getDecorView());
    }

    static String text(View v) {
        StringBuilder sb = new StringBuilder();
        collect(v, sb);
        return sb.toString();
    }

    private static void collect(View v, StringBuilder sb) {
        // Views that are INVISIBLE or GONE are skipped along with their children, so text in
        // hidden views never matches.
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        // Buttons and edit fields are TextViews too, so their text is collected, each entry
        // followed by a newline.
        if (v instanceof TextView) {
            sb.append(((TextView) v).getText()).append('\n');
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                collect(((ViewGroup) v).getChildAt(i), sb);
            }
        }
    }
}
