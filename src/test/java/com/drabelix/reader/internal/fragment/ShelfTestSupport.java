/*
 * Base for the shelf tests. Before each test it starts TestServer, resets the database singleton
 * and the reader session, and mounts storage. After each test it waits for the shelf's download
 * tasks to end and resets again. openShelf builds TabHostActivity on the shelf tab and keeps the
 * fragment in shelf. The other helpers find views by resource-id name through ResourceUtil, click
 * list rows, menu items and dialog texts the way a user does, and read back shelf rows, server
 * shelf entries and downloaded chapters. openShelf must run before any helper that calls view() or
 * uses activity.
 */
package com.drabelix.reader.internal.fragment;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.drabelix.reader.internal.ReaderSession;
import com.drabelix.reader.internal.json.entity.UserInfo;
import stubs.server.State;
import com.drabelix.reader.internal.TestServer;
import com.drabelix.reader.internal.task.BookEventHub;
import com.drabelix.reader.internal.task.DownloadTask;
import com.drabelix.reader.internal.activity.BookImportActivity;
import com.drabelix.reader.internal.activity.TabHostActivity;
import com.drabelix.reader.internal.entity.StateShelfBook;
import com.drabelix.reader.internal.file.tree.FileNode;
import com.drabelix.reader.internal.reader.book.BookCatalog;
import com.drabelix.reader.internal.reader.book.BookCatalogItem;
import com.drabelix.reader.internal.reader.book.BookHelper;
import com.drabelix.reader.internal.util.ReaderHelper;
import com.drabelix.reader.internal.database.BookshelfDao;
import com.drabelix.reader.internal.entity.ShelfBook;
import com.drabelix.reader.internal.json.entity.StoreBook;
import com.lanlemex.util.ResourceUtil;
import com.lanlemex.widget.APActionBar;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import sybelix.plus.reader.db.ChapterTable;

import static org.robolectric.Shadows.shadowOf;

/** Test support for the shelf tests: a fresh database, the shelf opened from the tabs, clicks as the user clicks. */
@RunWith(RobolectricTestRunner.class)
public abstract class ShelfTestSupport {

    protected final Context context = RuntimeEnvironment.getApplication();
    /**
     * Taken in setUp after fresh(), so it is obtained once the database singleton has been reset.
     */
    protected BookshelfDao shelfDao;
    /**
     * Set by openShelf and null until then, as are activity and shelf.
     */
    protected org.robolectric.android.controller.ActivityController<TabHostActivity> host;
    protected TabHostActivity activity;
    /**
     * The fragment tagged "tag_bookshelf" in activity; view() searches its view tree.
     */
    protected BookShelfFragment shelf;

    @Before
    public void setUp() throws Exception {
        TestServer.start();
        fresh();
        shelfDao = BookshelfDao.getInstance(context);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    /** Leaves no shelf behind for the tests that follow. */
    @After
    public void tearDown() throws Exception {
        // tasks is a private field of BookEventHub, so it is read by reflection.
        java.lang.reflect.Field listed = BookEventHub.class.getDeclaredField("tasks");
        listed.setAccessible(true);
        BookEventHub hub = ReaderSession.getInstance(context).getReaderModel();
        // Polls until every task in the hub's list is either finished or cancelled, so no download
        // is still running when fresh() drops the database below.
        TestServer.waitFor("the shelf's background tasks", () -> {
            // The list is copied while holding the hub's monitor, and only the copy is iterated.
            synchronized (hub) {
                for (Object task : (List<?>) listFrom(listed, hub)) {
                    if (!((DownloadTask) task).isFinished() && !((DownloadTask) task).isCancelled()) {
                        return false;
                    }
                }
                return true;
            }
        });
        fresh();
    }

    private static Object listFrom(java.lang.reflect.Field field, Object owner) {
        try {
            // Returns a copy, so the caller iterates a snapshot and not the hub's own list. An
            // access failure is rethrown unchecked so the helper can be used inside the waitFor
            // lambda.
            return new ArrayList<Object>((List<?>) field.get(owner));
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A new database and reader session for each test (both are process-wide singletons). */
    static void fresh() throws Exception {
        // DatabaseManager's static instance field is nulled by reflection, so the previous test's
        // instance can no longer be handed out from it.
        java.lang.reflect.Field db = Class.forName("com.drabelix.reader.internal.database.DatabaseManager")
                .getDeclaredField("instance");
        db.setAccessible(true);
        db.set(null, null);
        ReaderSession.clearInstance();
    }

    /** Signs in as a user of the stand-in server made for this test, as a login leaves it stored. */
    static String signIn(Context context) {
        State.User user = new State.User();
        // The uid is 9000 plus the number of users already in the server state, so two sign-ins in
        // one test get 9000 and then 9001. The same uid and nickname go into the local UserInfo,
        // which is what marks the app as signed in.
        user.uid = String.valueOf(9000 + TestServer.state().users.size());
        user.nickname = "书架" + user.uid;
        TestServer.state().users.add(user);
        UserInfo.readFromLocal(context).setUid(user.uid).setNickname(user.nickname).writeIntoLocal(context);
        return user.uid;
    }

    protected void openShelf() {
        host = Robolectric.buildActivity(TabHostActivity.class,
                new Intent().putExtra("todo", "todo_book_shelf")).setup();
        activity = host.get();
        shelf = (BookShelfFragment) activity.getSupportFragmentManager().findFragmentByTag("tag_bookshelf");
        // The fragment's view may not exist yet when setup returns, so it is waited for.
        TestServer.waitFor("the shelf", () -> shelf.getView() != null);
        // A dialog shown while opening is dismissed, so tests begin on the bare shelf.
        Dialog prompt = ShadowDialog.getLatestDialog();
        if (prompt != null) {
            prompt.dismiss();
        }
    }

    protected View view(String id) {
        return shelf.getView().findViewById(ResourceUtil.getId(activity, id));
    }

    protected static ShelfBook serverBook(String id, String title) {
        return book(id, title, "server");
    }

    /** A book of the app's own server ("kuaiting") or of the chapter server ("server"). */
    protected static ShelfBook book(String id, String title, String serverTag) {
        StoreBook b = new StoreBook();
        b.setBookid(id);
        b.setTitle(title);
        b.setServertag(serverTag);
        return ShelfBook.fromStoreBook(b);
    }

    /** Rows of the shelf list (books and the "add" entry), without the list's header and footer. */
    protected int bookCount() {
        ListView list = (ListView) view("list_view");
        // Worked example: one header, two rows and no footer give an adapter count of 3, so this
        // returns 2.
        return list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
    }

    protected void clickBook(int position) {
        ListView list = (ListView) view("list_view");
        // Takes a shelf position and adds the header count to get the adapter row; position 0 with
        // one header is row 1.
        int row = position + list.getHeaderViewsCount();
        list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
    }

    protected void longClickBook(int position) {
        ListView list = (ListView) view("list_view");
        int row = position + list.getHeaderViewsCount();
        // The long-click listener is called directly, with a freshly built row view for that row.
        list.getOnItemLongClickListener().onItemLongClick(list, list.getAdapter().getView(row, null, list), row, row);
    }

    protected StateShelfBook stateAt(int position) {
        ListView list = (ListView) view("list_view");
        // Adapter items are StateShelfBook. Rows whose shelfBook is null are skipped by
        // positionOf.
        return (StateShelfBook) list.getAdapter().getItem(position + list.getHeaderViewsCount());
    }

    protected int positionOf(String title) {
        for (int i = 0; i < bookCount(); i++) {
            if (stateAt(i).shelfBook != null && title.equals(stateAt(i).shelfBook.getTitle())) {
                return i;
            }
        }
        // Fails the test with the missing title instead of returning a position that does not
        // exist.
        throw new AssertionError("not on the shelf: " + title);
    }

    protected ShelfBook bookAt(int position) {
        return stateAt(position).shelfBook;
    }

    protected boolean menuHas(String name) {
        try {
            // Finds the item without clicking it. menu(name, false) dismisses the popup when the
            // item is there and throws AssertionError when it is not, and the throw becomes false
            // here.
            menu(name, false);
            return true;
        } catch (AssertionError e) {
            return false;
        }
    }

    protected static com.google.gson.JsonObject shelfEntry(String uid, String bookId) {
        // Iterates a copy of the server's shelf for uid and returns the first entry with a
        // matching "bookid". It returns null when there is none.
        for (com.google.gson.JsonObject o : new ArrayList<>(TestServer.state().shelf(uid))) {
            if (bookId.equals(o.get("bookid").getAsString())) {
                return o;
            }
        }
        return null;
    }

    /** Chapters with text in the book's own file. */
    protected int downloadedChapters(String bookId) {
        // Uses the chapter server's tag, "server".
        return downloadedChapters(bookId, "server");
    }

    /**
     * Read on a connection of the test's own: a ChapterTable opened here while a download opens the book's
     * table can make a second helper for the file, whose close then closes the download's database.
     */
    protected int downloadedChapters(String bookId, String serverTag) {
        // The directory and file name BookHelper gives a book's download. No file yet means no
        // chapters, so this returns 0.
        File file = new File(BookHelper.getBookDownloadDir(context), BookHelper.getBookDownloadName(bookId, serverTag));
        if (!file.exists()) {
            return 0;
        }
        int n = 0;
        SQLiteDatabase db = null;
        try {
            db = SQLiteDatabase.openDatabase(file.getPath(), null, SQLiteDatabase.OPEN_READONLY);
            for (BookCatalogItem item : catalog(bookId, serverTag)) {
                // A catalog chapter counts when its row, keyed by the MD5 that ReaderHelper
                // computes from its title and id, holds content of nonzero length. Missing or
                // empty rows do not count.
                Cursor c = db.rawQuery("SELECT length(" + ChapterTable.KEY_CONTENT + ") FROM " + ChapterTable.TABLE_NAME
                        + " WHERE " + ChapterTable.KEY_CHAPTER_ID + "=?",
                        new String[] {ReaderHelper.computeChapterMd5(item.getChapterTitle(), item.getChapterId())});
                if (c.moveToFirst() && c.getInt(0) > 0) {
                    n++;
                }
                c.close();
            }
        } catch (SQLiteException e) {
            // Returns -1, not 0, so callers can tell "not readable yet" from "no chapters".
            return -1; // the file is still being made: no count yet
        } finally {
            if (db != null) {
                db.close();
            }
        }
        return n;
    }

    protected List<BookCatalogItem> catalog(String bookId, String serverTag) {
        List<BookCatalogItem> ids = new ArrayList<>();
        // The catalog JSON kept for the book in the shelf database. If it is null, the list comes
        // back empty.
        String json = shelfDao.getCatalogContent(bookId, serverTag);
        if (json != null) {
            // Only fields marked @Expose are bound. Each chapter-list item is then cast to
            // BookCatalogItem.
            BookCatalog catalog = new com.google.gson.GsonBuilder().excludeFieldsWithoutExposeAnnotation().create()
                    .fromJson(json, BookCatalog.class);
            for (Object item : catalog.getChapterList()) {
                ids.add((BookCatalogItem) item);
            }
        }
        return ids;
    }

    /** Opens the local import screen as the user does: the shelf's list style, the "+" tile, 本地导入. */
    protected BookImportActivity openImportScreen() {
        openShelf();
        menu("风格切换");
        // In the list style the "+" tile is position 0. Its dialog's "本地导入" starts the import
        // screen, whose intent is then used to build the activity by hand.
        clickBook(0);
        clickText(ShadowDialog.getLatestDialog(), "本地导入");
        return Robolectric.buildActivity(BookImportActivity.class,
                shadowOf(activity).getNextStartedActivity()).setup().get();
    }

    protected static void clickEntry(BookImportActivity browser, String name) {
        ListView list = (ListView) browser.findViewById(ResourceUtil.getId(browser, "list_view"));
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Every adapter item is a FileNode. The first whose name matches exactly is clicked,
            // and if none matches the test fails.
            if (name.equals(((FileNode) list.getAdapter().getItem(i)).getName())) {
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
                return;
            }
        }
        throw new AssertionError("no entry " + name);
    }

    /** Opens the action bar's "more" popup and clicks the named item. */
    protected void menu(String name) {
        menu(name, true);
    }

    protected void menu(String name, boolean click) {
        APActionBar bar = (APActionBar) view("action_bar");
        ViewGroup actions = (ViewGroup) bar.findViewById(ResourceUtil.getId(activity, "layout_actions"));
        // Searches layout_actions from its last child backwards and clicks the first action that
        // has a click listener, taken to be the "more" button.
        for (int i = actions.getChildCount() - 1; i >= 0; i--) {
            if (actions.getChildAt(i).hasOnClickListeners()) {
                actions.getChildAt(i).performClick();
                break;
            }
        }
        // The list is taken from the latest popup window, so it must be the popup the click above
        // just opened.
        ListView list = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
                .findViewById(ResourceUtil.getId(activity, "list_view"));
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            // Each row is built fresh from the adapter and matched on the exact text of its "name"
            // view.
            if (name.equals(((TextView) row.findViewById(ResourceUtil.getId(activity, "name"))).getText().toString())) {
                if (click) {
                    list.performItemClick(row, i, i);
                } else {
                    shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().dismiss();
                }
                return;
            }
        }
        throw new AssertionError("no menu item " + name);
    }

    /** Clicks the view showing the text (or its nearest clickable parent) in a dialog. */
    static void clickText(Dialog dialog, String text) {
        // Starts from the first TextView with exactly this text, depth-first from the decor view.
        // If that view has no listener, parents are climbed, so a label inside a clickable row
        // clicks the row.
        View view = find(dialog.getWindow().getDecorView(), text);
        while (view != null && !view.hasOnClickListeners()) {
            view = (View) view.getParent();
        }
        // Null here means either no text matched or no ancestor had a click listener.
        if (view == null) {
            throw new AssertionError("nothing to click for " + text);
        }
        view.performClick();
    }

    static View find(View root, String text) {
        // The match is whole-text and exact. Children are searched in order and the first hit
        // wins, so a later duplicate label is never reached.
        if (root instanceof TextView && ((TextView) root).getText().toString().equals(text)) {
            return root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = find(((ViewGroup) root).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
