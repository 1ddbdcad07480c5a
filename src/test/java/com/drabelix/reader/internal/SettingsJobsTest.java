/*
 * Robolectric tests that drive the settings, feedback, about and sign-up agreement screens, plus
 * the boot receiver, update, phone-state, push, read-record and read-aloud services, through real
 * views, intents and shadows. Results are checked against the screens, the shadow queues of
 * started activities, services, broadcasts and notifications, and the State returned by
 * TestServer.start, which holds what the server received. The view, click and navigation helpers
 * come from TabsJobsTest; the helpers at the end add row lookup, typing, reflection, broadcast
 * search and push messages. Tests that need a failing server set HttpHunter's server property to
 * an unreachable address and call TestServer.start again in a finally block.
 */
package com.drabelix.reader.internal;

import android.app.Activity;
import android.content.ClipboardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Environment;
import android.text.Spannable;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.drabelix.reader.internal.activity.AboutActivity;
import com.drabelix.reader.internal.activity.CommunityDetailsActivity;
import com.drabelix.reader.internal.activity.SplashActivity;
import com.drabelix.reader.internal.activity.FeedbackActivity;
import com.drabelix.reader.internal.activity.ImageCheckActivity;
import com.drabelix.reader.internal.activity.PicSelectActivity;
import com.drabelix.reader.internal.activity.SettingActivity;
import com.drabelix.reader.internal.activity.SignActivity;
import com.drabelix.reader.internal.activity.TabHostActivity;
import com.drabelix.reader.internal.activity.UserAgreementActivity;
import com.drabelix.reader.internal.component.BootReceiver;
import com.drabelix.reader.internal.component.PhoneStateService;
import com.drabelix.reader.internal.component.SpeechProtectService;
import com.drabelix.reader.internal.component.UpdateBooksService;
import com.drabelix.reader.internal.database.BookshelfDao;
import com.drabelix.reader.internal.entity.ShelfBook;
import com.drabelix.reader.internal.entity.UserReadInfo;
import com.drabelix.reader.internal.push.KtReadeIntentService;
import com.drabelix.reader.internal.session.ReaderStateManager;
import com.igexin.sdk.message.GTTransmitMessage;
import com.lanlemex.http.HttpHunter;
import com.lanlemex.util.APUtil;
import com.lanlemex.util.FileUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import stubs.server.State;

import static com.drabelix.reader.internal.TabsJobsTest.click;
import static com.drabelix.reader.internal.TabsJobsTest.clickIn;
import static com.drabelix.reader.internal.TabsJobsTest.id;
import static com.drabelix.reader.internal.TabsJobsTest.next;
import static com.drabelix.reader.internal.TabsJobsTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Settings, about, feedback, the leftover screens and the background parts. */
@RunWith(RobolectricTestRunner.class)
public class SettingsJobsTest {

    /**
     * Set anew by setUp before each test. Tests read the feedback and read records it has
     * collected, and its book chapters, to compare them with what the app sent or showed.
     */
    private State state;

    @Before
    public void setUp() {
        state = TestServer.start();
        // External storage counts as mounted in every test, because some of them write under the
        // app's external package directory.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    @Test
    public void settingsSwitchesAreKeptAndObeyed() {
        SettingActivity settings = settings();
        // Taps only the first three checkboxes, collected in layout order by the all helper.
        for (int i = 0; i < 3; i++) {
            // the user taps the box shown on the row: the window's touch finds what takes it
            View box = all(settings.getWindow().getDecorView(), id(settings, "checkbox"), new ArrayList<View>()).get(i);
            // getLocationInWindow fills at with the box's left and top in window coordinates. The
            // tap point is the box's centre: a 60 by 60 box at (600, 300) is tapped at (630, 330).
            int[] at = new int[2];
            box.getLocationInWindow(at);
            float x = at[0] + box.getWidth() / 2f, y = at[1] + box.getHeight() / 2f;
            long t = SystemClock.uptimeMillis();
            // A DOWN and an UP 50 ms apart at the same point make up a tap. Sending them through
            // the activity lets the view tree choose the view that takes the touch, as a real
            // finger would.
            settings.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
            settings.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
            // The condition is already true; it follows each tap in the same way the click helpers
            // follow each click.
            TestServer.waitFor("tap", () -> true);
        }
        // A new SettingActivity has to read the stored values, so these checks prove that the
        // choices were kept and not just left in the first screen's views.
        SettingActivity again = Robolectric.buildActivity(SettingActivity.class).setup().visible().get();
        List<View> boxes = all(again.getWindow().getDecorView(), id(again, "checkbox"), new ArrayList<View>());
        // After one tap each, the first box must be checked and the second and third unchecked.
        assertTrue(((CheckBox) boxes.get(0)).isChecked());
        assertFalse(((CheckBox) boxes.get(1)).isChecked());
        assertFalse(((CheckBox) boxes.get(2)).isChecked());
        // 分享, 好评送快币, 意见反馈, 关于 show their arrow, no box
        for (View box : boxes.subList(3, 7)) {
            assertFalse(box.isShown());
        }
        assertFalse(PreferenceStore.isSpareSourceOpen(again));

        // update notifications off: neither the tabs nor the boot start the nightly check
        shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();
        TabsJobsTest.tabs();
        new BootReceiver().onReceive(again, new Intent(Intent.ACTION_BOOT_COMPLETED));
        Intent started;
        // Drains every started service from the queue. Any UpdateBooksService among them fails the
        // test.
        while ((started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            assertFalse(UpdateBooksService.class.getName().equals(started.getComponent().getClassName()));
        }
        // wifi only, on a mobile network: no update is allowed
        assertFalse(PreferenceStore.isUpdateAllowed(again));
    }

    @Test
    public void shareTheApp() {
        SettingActivity settings = settings();
        // row finds the settings row whose text contains this label and clicks it like the user
        // would.
        row(settings, "分享").performClick();
        clickIn(ShadowDialog.getLatestDialog(), "share_weixin_click");
        assertEquals("请先安装微信", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void clearTheCache() throws Exception {
        SettingActivity settings = settings();
        // The empty file sits in a book subfolder that may not exist yet, so the folders are
        // created first.
        File cached = new File(FileUtil.getExternalPackageDir(settings), "book/cached.txt");
        cached.getParentFile().mkdirs();
        new FileOutputStream(cached).close();
        TextView size = (TextView) settings.findViewById(id(settings, "clear_cache_text"));
        // Waits until the size has been shown before clearing, so the later 已清空 text comes from
        // the clear and not from the first size display.
        TestServer.waitFor("cache size", () -> size.getText().length() > 0);
        click(settings, "clear_cache_click");
        // btn_left of the confirmation dialog is the button that goes ahead with clearing.
        clickIn(ShadowDialog.getLatestDialog(), "btn_left");
        TestServer.waitFor("cache cleared", () -> !cached.exists());
        assertEquals("已清空", size.getText().toString());
    }

    @Test
    public void feedbackWithAPicture() throws Exception {
        SettingActivity settings = settings();
        row(settings, "意见反馈").performClick();
        // Building the activity from the intent the row started passes along whatever extras the
        // settings screen gave it.
        FeedbackActivity feedback = Robolectric.buildActivity(FeedbackActivity.class, next(settings)).setup().visible().get();
        // The problem type chosen here, item_02, must reach the server as type "30002", which is
        // checked below.
        click(feedback, "item_02_click");
        type(feedback, "editor_view", "书城打不开");
        type(feedback, "contact_information_edit", "13900000000");
        click(feedback, "add_image_click");
        // The test takes the picture picker's place: it writes a 20 by 20 PNG and returns its path
        // under the "path" extra as an OK result.
        Intent pick = next(feedback);
        assertEquals(PicSelectActivity.class.getName(), pick.getComponent().getClassName());
        File picture = new File(RuntimeEnvironment.getApplication().getCacheDir(), "shot.png");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        shadowOf(feedback).receiveResult(pick, Activity.RESULT_OK, new Intent().putExtra("path", picture.getPath()));
        // Tapping the added picture in the grid has to open the preview screen.
        click(feedback, "item_grida_image");
        Intent check = next(feedback);
        assertEquals(ImageCheckActivity.class.getName(), check.getComponent().getClassName());
        Robolectric.buildActivity(ImageCheckActivity.class, check).setup().visible();

        // Earlier tests may have left feedback entries on the server, so the size taken before
        // submitting is the index of the entry this submit adds. With two older entries, get(2)
        // reads the new one.
        int before = state.feedback.size();
        click(feedback, "btn_submit");
        // The screen finishing is the sign that the submit completed.
        TestServer.waitFor("feedback sent", feedback::isFinishing);
        Map<String, String> sent = state.feedback.get(before);
        assertEquals("书城打不开", sent.get("desc"));
        assertEquals("30002", sent.get("type"));
        assertNotNull(sent.get("image"));
        assertEquals("提交成功！", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void emptyFeedbackIsNotSent() {
        // Fields are checked in a fixed order: problem type, then content, then contact. Each
        // missing field stops the submit with its own toast, and the feedback count must not
        // change.
        FeedbackActivity feedback = Robolectric.buildActivity(FeedbackActivity.class).setup().get();
        int before = state.feedback.size();
        click(feedback, "btn_submit");
        assertEquals("请选择您想要反馈的问题点！", ShadowToast.getTextOfLatestToast());
        click(feedback, "item_01_click");
        click(feedback, "btn_submit");
        assertEquals("请输入反馈内容！", ShadowToast.getTextOfLatestToast());
        type(feedback, "editor_view", "闪退");
        click(feedback, "btn_submit");
        assertEquals("请输入联系方式！", ShadowToast.getTextOfLatestToast());
        assertFalse(feedback.isFinishing());
        assertEquals(before, state.feedback.size());

        // Not sent for want of a server: the screen says so and keeps what was typed.
        type(feedback, "contact_information_edit", "13900000000");
        // Points HTTP requests at an address where nothing listens, so the submit fails.
        System.setProperty(HttpHunter.SERVER_PROPERTY, "http://127.0.0.1:1");
        try {
            click(feedback, "btn_submit");
            TestServer.waitFor("the failure", () -> "提交失败！".equals(ShadowToast.getTextOfLatestToast()));
        } finally {
            // Runs even when the wait fails, to bring the test server back for the steps and tests
            // that follow.
            TestServer.start();
        }
        assertFalse(feedback.isFinishing());
        // After the failure the typed content must still be in the editor, so the user can send it
        // again.
        assertEquals("闪退", ((EditText) feedback.findViewById(id(feedback, "editor_view"))).getText().toString());
    }

    @Test
    public void aboutAndAgreement() {
        SettingActivity settings = settings();
        row(settings, "关于").performClick();
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class, next(settings)).setup().visible().get();
        click(about, "layout_check_new_version");
        TestServer.waitFor("version checked", () -> "已经是最新版本".equals(ShadowToast.getTextOfLatestToast()));

        TextView numbers = (TextView) about.findViewById(id(about, "text_qq"));
        Spannable spans = (Spannable) numbers.getText();
        // Calls onClick on the first clickable span in the text directly, in place of a tap on it.
        // The dialog's btn_left then has to put the whole text of the field on the clipboard.
        spans.getSpans(0, spans.length(), ClickableSpan.class)[0].onClick(numbers);
        clickIn(ShadowDialog.getLatestDialog(), "btn_left");
        ClipboardManager clipboard = (ClipboardManager) about.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(spans.toString(), clipboard.getText().toString());

        click(about, "text_host");
        Intent link = next(about);
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertEquals("http://" + ((TextView) about.findViewById(id(about, "text_host"))).getText(), link.getDataString());
        // This guards the check above: with an empty host text, both sides would be just the bare
        // prefix.
        assertTrue(link.getDataString().length() > "http://".length());

        SignActivity sign = Robolectric.buildActivity(SignActivity.class).setup().visible().get();
        // The agreement link is reached only after switching the sign screen to sign-up.
        click(sign, "btn_sign_up");
        click(sign, "agreement_view");
        UserAgreementActivity agreement = Robolectric.buildActivity(UserAgreementActivity.class, next(sign)).setup().get();
        assertTrue(((TextView) agreement.findViewById(id(agreement, "agreement_view"))).getText().length() > 0);
    }

    @Test
    public void nightlyUpdateNotificationOpensTheApp() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        ShelfBook book = TabsJobsTest.book("1001", "山海行");
        // The book is stored on the shelf with these values before the boot. The notification
        // below has to name its title and the title at index 2 of the server's chapter list for
        // book 1001.
        book.setServertag("kuaiting");
        book.setLastupdate("1");
        BookshelfDao.getInstance(app).saveBook(book);
        new BootReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        // The service is built from the very intent the boot receiver started, so it sees the same
        // extras. startCommand is given flags 0 and start id 1.
        ServiceController<UpdateBooksService> service = Robolectric.buildService(UpdateBooksService.class,
                TabsJobsTest.startedService(UpdateBooksService.class)).create().startCommand(0, 1);
        // nine in the evening: the service's own clock check asks for the update check
        ((Handler) field(service.get(), "handler")).sendEmptyMessage(2);
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        TestServer.waitFor("notification", () -> shadowOf(manager).size() > 0);
        Notification n = shadowOf(manager).getAllNotifications().get(0);
        assertEquals("山海行", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("更新至:" + state.book("1001").chapters.get(2).title, n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // The notification's content intent has to open SplashActivity.
        assertEquals(SplashActivity.class.getName(), shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
        service.destroy();
    }

    @Test
    public void callsPauseTheListeningAndTheHeadsetKeyIsPassedOn() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        ServiceController<PhoneStateService> service = Robolectric.buildService(PhoneStateService.class).create();
        // ShadowMediaPlayer needs media info for a data source before prepare: 60000 ms long, with
        // no preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("https://audio.example/1.mp3"), new ShadowMediaPlayer.MediaInfo(60000, 0));
        MediaPlayer player = new MediaPlayer();
        player.setDataSource("https://audio.example/1.mp3");
        player.prepare();
        player.start();
        // The service acts on the shared player in APUtil.mediaPlayer. It is set to null again
        // afterward so later tests do not see this player.
        APUtil.mediaPlayer = player;
        TelephonyManager phone = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        // Ringing must pause the playing player and idle must resume it. Each state must also be
        // sent on as the app's own broadcast.
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_RINGING, "10086");
        assertFalse(player.isPlaying());
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_IDLE, null);
        assertTrue(player.isPlaying());
        assertTrue(broadcast("com.drabelix.action.phone_state_ringing"));
        assertTrue(broadcast("com.drabelix.action.phone_state_idle"));
        service.destroy();
        APUtil.mediaPlayer = null;

        // An ordered media-button broadcast carrying a headset-hook key-up, limited to this app's
        // package. The wait ends once the app has sent its own mediabutton broadcast.
        app.sendOrderedBroadcast(new Intent(Intent.ACTION_MEDIA_BUTTON).setPackage(app.getPackageName())
                .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_HEADSETHOOK)), null);
        TestServer.waitFor("key passed on", () -> broadcast("com.drabelix.action.mediabutton"));
    }

    @Test
    public void pushMessagesOpenTheScreenTheyName() throws Exception {
        TabsJobsTest.tabs();
        KtReadeIntentService service = Robolectric.buildService(KtReadeIntentService.class).create().get();
        // Type 1001 carries the id 5, which must reach CommunityDetailsActivity as the thread_id
        // extra. Notifications are read in the order they were posted, so index 0 is this one.
        service.onReceiveMessageData(service, push("{\"type\":\"1001\",\"id\":\"5\",\"title\":\"新回复\",\"content\":\"有人回复了你\"}"));
        service.onReceiveMessageData(service, push("{\"type\":\"1002\",\"title\":\"求书\",\"content\":\"有新的求书\"}"));
        List<Notification> shown = shadowOf((NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
        Intent thread = shadowOf(shown.get(0).contentIntent).getSavedIntent();
        assertEquals(CommunityDetailsActivity.class.getName(), thread.getComponent().getClassName());
        assertEquals("5", thread.getStringExtra("thread_id"));
        // a signed-out user's ask-list message opens the tabs
        assertEquals(TabHostActivity.class.getName(), shadowOf(shown.get(1).contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void readRecordsUploadOnWifi() {
        Context app = RuntimeEnvironment.getApplication();
        ConnectivityManager net = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network the record cannot go up, so it has to stay in the local cache,
        // one entry.
        shadowOf(net).setActiveNetworkInfo(null);
        UserReadInfo read = new UserReadInfo();
        read.setUserId("1");
        read.setBookName("离线读过的书");
        read.setStartTime(1700000000000L);
        read.setDuration(60000);
        new ReaderStateManager(app).uploadReadTime(read);
        assertEquals(1, PreferenceStore.getReadBookInfoCache(app).size());

        // Wi-Fi is registered both as a network and as the active one, so any check on either sees
        // a connected Wi-Fi.
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        shadowOf(net).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
        shadowOf(net).setActiveNetworkInfo(wifi);
        // An upload that fails keeps the records for the next connection.
        System.setProperty(HttpHunter.SERVER_PROPERTY, "http://127.0.0.1:1");
        try {
            app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).setPackage(app.getPackageName()));
            // Idling the main looper runs the connectivity receiver.
            shadowOf(Looper.getMainLooper()).idle();
            AtomicBoolean tried = new AtomicBoolean();
            // SERIAL_EXECUTOR runs tasks one at a time in the order queued. Waiting for this
            // marker therefore waits for any upload queued on it before.
            AsyncTask.SERIAL_EXECUTOR.execute(() -> tried.set(true));
            TestServer.waitFor("failed upload", tried::get);
            assertEquals(1, PreferenceStore.getReadBookInfoCache(app).size());
        } finally {
            TestServer.start();
        }
        // A second connectivity broadcast, now with the server back, must upload and empty the
        // cache.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).setPackage(app.getPackageName()));
        TestServer.waitFor("records uploaded", () -> PreferenceStore.getReadBookInfoCache(app).isEmpty());
        boolean found = false;
        // Checks every record the server received, since earlier tests may have added some.
        for (Map<String, Object> r : state.reads) {
            found |= "离线读过的书".equals(r.get("bookName"));
        }
        assertTrue(found);
    }

    @Test
    public void readAloudKeepsItsNotification() {
        Context app = RuntimeEnvironment.getApplication();
        // The extras name the action and the book. The foreground notification's text must contain
        // the book name.
        Intent start = new Intent(app, SpeechProtectService.class).putExtra("action", "action_start_speech").putExtra("book_name", "山海行");
        ServiceController<SpeechProtectService> service = Robolectric.buildService(SpeechProtectService.class, start).create().startCommand(0, 1);
        Notification n = shadowOf(service.get()).getLastForegroundNotification();
        assertEquals("正在朗读《山海行》", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("from_speech_notify", shadowOf(n.contentIntent).getSavedIntent().getStringExtra("from"));
        service.destroy();
        // Destroying the service must take it out of the foreground.
        assertTrue(shadowOf(service.get()).isForegroundStopped());
    }

    // ---- helpers ----

    static Object field(Object o, String name) throws Exception {
        // getDeclaredField looks only at the runtime class itself, so a field declared in a
        // superclass throws NoSuchFieldException.
        java.lang.reflect.Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    static boolean broadcast(String action) {
        // Searches every broadcast the application has sent so far in this test. It returns true
        // at the first one with the action, whatever order they were sent in.
        for (Intent i : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            if (action.equals(i.getAction())) {
                return true;
            }
        }
        return false;
    }

    static GTTransmitMessage push(String json) throws Exception {
        // Wraps the JSON as UTF-8 bytes in a push message addressed to this app's package; the
        // other ids are fixed.
        return new GTTransmitMessage("app", "task", "msg", json.getBytes("UTF-8"), RuntimeEnvironment.getApplication().getPackageName(), null);
    }

    /**
     * Reaches settings the way a user does, from the user tab's setting row, and builds the screen
     * from the intent that tap started.
     */
    static SettingActivity settings() {
        TabHostActivity host = TabsJobsTest.tabs();
        click(host, "tab_user");
        click(host, "setting_click");
        return Robolectric.buildActivity(SettingActivity.class, next(host)).setup().visible().get();
    }

    /**
     * Depth-first walk that adds a view before its children, in child index order, so list
     * positions follow the layout. It fills and returns the list it was given.
     */
    static List<View> all(View v, int id, List<View> found) {
        if (v.getId() == id) {
            found.add(v);
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                all(((ViewGroup) v).getChildAt(i), id, found);
            }
        }
        return found;
    }

    /** The row of a settings list that shows the label. */
    static View row(Activity a, String label) {
        // Searches list_layout_one before list_layout_two and returns the first child whose
        // visible text contains the label. A label that is part of an earlier row's text would
        // match that row.
        for (String list : new String[] {"list_layout_one", "list_layout_two"}) {
            ViewGroup group = (ViewGroup) a.findViewById(id(a, list));
            for (int i = 0; i < group.getChildCount(); i++) {
                if (text(group.getChildAt(i)).contains(label)) {
                    return group.getChildAt(i);
                }
            }
        }
        throw new AssertionError("no row " + label);
    }

    static void type(Activity a, String name, String value) {
        ((EditText) a.findViewById(id(a, name))).setText(value);
    }
}
