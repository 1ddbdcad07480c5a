/*
 * Robolectric tests of how the shelf screens react when there is nothing to act on: the user is
 * signed out, the server refuses or cannot be reached, nothing is ticked, storage is unmounted or
 * a name is blank or taken. Each test builds its state through ShelfTestSupport (fresh database,
 * TestServer state, openShelf). It then drives views by resource-id name and checks toasts,
 * started activities or services, DAO rows and files on disk. Tests that change process-wide
 * settings, such as the server property or the storage state, restore them in a finally block so
 * the next test starts from the usual setup.
 */
package com.drabelix.reader.internal.fragment;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;

import com.drabelix.reader.internal.PreferenceStore;
import com.drabelix.reader.internal.TestServer;
import com.drabelix.reader.internal.activity.BookImportActivity;
import com.drabelix.reader.internal.activity.SignActivity;
import com.drabelix.reader.internal.database.BookCategoryDao;
import com.drabelix.reader.internal.database.BookmarkDao;
import com.drabelix.reader.internal.entity.Bookmark;
import com.drabelix.reader.internal.entity.ShelfBook;
import com.drabelix.reader.internal.ui.bookshelf.SortManageActivity;
import com.lanlemex.http.HttpHunter;
import com.lanlemex.service.AlarmTimerService;
import com.lanlemex.util.ResourceUtil;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The rules and error paths the shelf jobs rest on. */
public class ShelfRulesTest extends ShelfTestSupport {

    @Test
    public void signedOutSignInAndDailyTasksAskToSignIn() {
        openShelf();
        // No signIn call comes before openShelf, so both the sign-in button and the task view must
        // start SignActivity. getNextStartedActivity pops one intent per call, so each assert sees
        // only its own click's start.
        view("sing_btn").performClick();
        assertEquals(SignActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        view("task_click_view").performClick();
        assertEquals(SignActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void signInRefusedByTheServerShowsItsMessage() {
        String uid = signIn(context);
        openShelf();
        View sign = view("sing_btn");
        // The button is waited for rather than asserted, because it becomes visible only after
        // openShelf has returned.
        TestServer.waitFor("the sign-in button", () -> sign.getVisibility() == View.VISIBLE);
        // Signed in today on another device meanwhile.
        TestServer.state().user(uid).signDays.add(new SimpleDateFormat("yyyyMMdd").format(new Date()));
        sign.performClick();
        TestServer.waitFor("the refusal", () -> ShadowToast.showedToast("今天已经签到过了"));
        // After a refusal the button stays enabled, and the server still holds only the one day
        // added above, so the click recorded no second day.
        assertTrue(sign.isEnabled());
        assertEquals(1, TestServer.state().user(uid).signDays.size());
    }

    @Test
    public void withTheServerDownDefaultBooksStayPendingAndBackupFails() {
        signIn(context);
        try {
            // Points HttpHunter's server property away from TestServer, so every request in this
            // block fails. The finally block calls TestServer.start() again for the tests that
            // follow.
            System.setProperty(HttpHunter.SERVER_PROPERTY, "http://127.0.0.1:1");
            PreferenceStore.setNeedDefaultBook(context, true);
            openShelf();
            // bookCount() includes the add entry, so a count of 1 means no books were shown. The
            // default-book flag stays set and the DAO stays empty, because the failed request
            // added nothing.
            TestServer.waitFor("the default books request", () -> bookCount() == 1);
            assertTrue(PreferenceStore.isNeedDefaultBook(context));
            assertEquals(0, shelfDao.getAllBooks().size());

            // A server-tagged book is saved so the backup has a shelf to send; the failed request
            // must then end in the "备份书架失败" toast.
            shelfDao.saveBook(book("1001", "山海行", "server"));
            menu("备份书架");
            TestServer.waitFor("the backup failing", () -> ShadowToast.showedToast("备份书架失败"));
        } finally {
            TestServer.start();
        }
    }

    @Test
    public void actionsWithNothingToActOnOnlySaySo() {
        // A single local book is the whole shelf, so "一键更新" finds nothing to update and, in edit
        // mode, nothing is ticked.
        ShelfBook local = ShelfBook.fromNativeBook(new File(Environment.getExternalStorageDirectory(), "a.txt").getPath());
        shelfDao.saveBook(local);
        openShelf();
        menu("一键更新");
        assertEquals("当前没有待更新的书籍", ShadowToast.getTextOfLatestToast());
        view("click_edit").performClick();
        for (String bottom : new String[]{"bottom_delete_click", "bottom_move_to_click", "bottom_hide_book_click"}) {
            // Resetting before each click makes the latest toast come from this button alone, not
            // from the one before.
            ShadowToast.reset();
            view(bottom).performClick();
            assertEquals("请选择一本书籍!", ShadowToast.getTextOfLatestToast());
        }
        // The book is still there, and no screen was started by any of the refused actions.
        assertEquals(1, shelfDao.getAllBooks().size());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void deletingALocalBookRemovesItsFileOnlyWhenTicked() throws Exception {
        // Two real files on shadow external storage. Only the second delete ticks "同时删除源文件", so
        // only that file must disappear.
        File kept = txt("留下.txt");
        File gone = txt("删掉.txt");
        ShelfBook marked = ShelfBook.fromNativeBook(kept.getPath());
        shelfDao.saveBook(marked);
        shelfDao.saveBook(ShelfBook.fromNativeBook(gone.getPath()));
        // A bookmark saved in the reader, as it saves one (a local book's bookmarks go under "kuaiting").
        BookmarkDao.getInstance(context).addBookmark(Bookmark.fromShelfBook(marked));
        openShelf();
        // Switches to the list style, as openImportScreen also does, before the ListView row
        // helpers are used.
        menu("风格切换");
        longClickBook(positionOf("留下"));
        clickText(ShadowDialog.getLatestDialog(), "删除");
        clickText(ShadowDialog.getLatestDialog(), "确定");
        // positionOf is evaluated at call time, so it finds the row again after the first delete
        // has shifted the rows.
        longClickBook(positionOf("删掉"));
        clickText(ShadowDialog.getLatestDialog(), "删除");
        clickText(ShadowDialog.getLatestDialog(), "同时删除源文件");
        clickText(ShadowDialog.getLatestDialog(), "确定");
        assertEquals(0, shelfDao.getAllBooks().size());
        assertTrue(kept.exists());
        assertFalse(gone.exists());
        // None are left to show up when the same file is added again.
        assertEquals(0, BookmarkDao.getInstance(context).getBookmarks(marked.getBookid(), "").size());
    }

    @Test
    public void importListsOnlyTxtFilesAndAddsABookOnce() throws Exception {
        txt("书.txt");
        txt("书.pdf");
        BookImportActivity browser = Robolectric.buildActivity(BookImportActivity.class).setup().get();
        ListView list = (ListView) browser.findViewById(ResourceUtil.getId(context, "list_view"));
        // Two files were written but only the .txt one is listed; the .pdf is left out.
        assertEquals(1, list.getAdapter().getCount());
        clickEntry(browser, "书.txt");
        // A second import screen opened on the same file finishes without adding a second row, so
        // the shelf still holds one book.
        browser = Robolectric.buildActivity(BookImportActivity.class).setup().get();
        clickEntry(browser, "书.txt");
        assertTrue(browser.isFinishing());
        assertEquals(1, shelfDao.getAllBooks().size());
    }

    @Test
    public void withStorageUnmountedBackClosesTheImportScreen() {
        // With storage unmounted, back must still close the import screen. The finally block
        // restores the mounted state that setUp sets.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        try {
            BookImportActivity browser = openImportScreen();
            browser.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            assertTrue(browser.isFinishing());
        } finally {
            ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        }
    }

    @Test
    public void categoryNamesMustBeNewAndNotBlank() {
        openShelf();
        view("add_sort_click").performClick();
        SortManageActivity screen = Robolectric.buildActivity(SortManageActivity.class,
                shadowOf(activity).getNextStartedActivity()).setup().get();
        GridView grid = (GridView) screen.findViewById(ResourceUtil.getId(context, "grid_view"));
        int count = grid.getAdapter().getCount();
        int categories = BookCategoryDao.getInstance(context).getAll().size();
        // Two tries, a blank name and "未分类". The last toast comes from the second try, and neither
        // try may add a grid tile or a category row.
        for (String name : new String[]{"  ", "未分类"}) {
            // The last tile is clicked to open the name dialog, whose et_msg field and btn_right
            // button are then used.
            grid.performItemClick(grid.getAdapter().getView(count - 1, null, grid), count - 1, count - 1);
            // Idling the main looper runs posted work, so the dialog exists before getLatestDialog
            // looks it up.
            shadowOf(android.os.Looper.getMainLooper()).idle();
            ((EditText) ShadowDialog.getLatestDialog().findViewById(ResourceUtil.getId(context, "et_msg"))).setText(name);
            ShadowDialog.getLatestDialog().findViewById(ResourceUtil.getId(context, "btn_right")).performClick();
        }
        assertEquals("已存在的分类名", ShadowToast.getTextOfLatestToast());
        assertEquals(count, grid.getAdapter().getCount());
        assertEquals(categories, BookCategoryDao.getInstance(context).getAll().size());
    }

    @Test
    public void theTimerServicesAlarmAlsoRunsTheUpdateCheck() {
        // A book with the kuaiting tag and a last-update value is saved, so the shelf has a book
        // for the update check to act on.
        ShelfBook book = book("1001", "山海行", "kuaiting");
        book.setLastupdate("1");
        shelfDao.saveBook(book);
        openShelf();
        Intent start = shadowOf(activity).getNextStartedService();
        // The shelf may start several services; started intents are popped until the one for
        // AlarmTimerService. Robolectric only records started services, so this one is then built
        // and started by hand.
        while (!AlarmTimerService.class.getName().equals(start.getComponent().getClassName())) {
            start = shadowOf(activity).getNextStartedService();
        }
        Robolectric.buildService(AlarmTimerService.class, start).create().startCommand(0, 1);
        AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // The first start scheduled an alarm. Its PendingIntent's saved intent is delivered as a
        // second start, as if the alarm had fired, and that run must post a notification.
        Intent expired = shadowOf(shadowOf(alarms).getNextScheduledAlarm().operation).getSavedIntent();
        Robolectric.buildService(AlarmTimerService.class, expired).create().startCommand(0, 2);
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        TestServer.waitFor("the update notification", () -> shadowOf(nm).getAllNotifications().size() > 0);
    }

    private static File txt(String name) throws Exception {
        // Writes a short UTF-8 text with a chapter heading into external storage. Every file gets
        // the same content whatever its extension, so "书.pdf" differs from "书.txt" only by name.
        File file = new File(Environment.getExternalStorageDirectory(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write("第一章 开始\n正文。\n".getBytes("UTF-8"));
        }
        return file;
    }
}
