/*
 * Drives the reader through its user-facing jobs under Robolectric, building each activity a user
 * passes through (shelf tab, search results, book detail, contents, settings) and clicking the
 * same views. Started intents and returned results are handed from one controller to the next by
 * hand. A test server supplies online books, users and counters, and tearDown empties the shared
 * shelf database and closes every reader opened. The reader's page view reports its ReaderView to
 * a listener that open installs. pageText reads the visible lines from that view after a draw, so
 * a page turn only shows in the text once frames have been drawn.
 */
package com.drabelix.reader.internal.activity;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.speech.tts.TextToSpeech;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.drabelix.reader.internal.PreferenceStore;
import com.drabelix.reader.internal.ReaderSession;
import com.drabelix.reader.internal.TestServer;
import com.drabelix.reader.internal.adapter.ZhuiShuBranchAdapter;
import com.drabelix.reader.internal.server.InitializeService;
import com.drabelix.reader.internal.database.BookshelfDao;
import com.drabelix.reader.internal.entity.ShelfBook;
import com.drabelix.reader.internal.entity.StateShelfBook;
import com.drabelix.reader.internal.json.entity.StoreBook;
import com.drabelix.reader.internal.json.entity.UserInfo;
import com.drabelix.reader.internal.reader.book.BookCatalog;
import com.drabelix.reader.internal.reader.book.BookCatalogItem;
import com.drabelix.reader.internal.reader.book.BookHelper;
import com.google.gson.GsonBuilder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import stubs.server.State;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import sybelix.plus.reader.Page;
import sybelix.plus.reader.PageEvent;
import sybelix.plus.reader.db.ChapterTable;
import sybelix.plus.reader.pagination.TextLine;
import sybelix.plus.reader.view.ReaderView;
import sybelix.plus.reader.view.TextPageView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The reader's jobs, each from where the user starts it. */
@RunWith(RobolectricTestRunner.class)
public class ReaderJobsTest {

    /**
     * The Robolectric application, set in setUp; used for resource id lookups, the shelf DAO,
     * preferences and the chapter cache.
     */
    private Context context;
    /**
     * The most recently opened reader; view, tap, back, draw and pageText all act on it, and a
     * test may point it back at an earlier reader to press back there.
     */
    private BookReaderActivity reader;
    /**
     * Every controller open builds, in order, so tearDown can close them all; readers.get(0) is
     * the first reader a test opened.
     */
    private final List<ActivityController<BookReaderActivity>> readers = new ArrayList<>();
    /** The pages the reader shows, as its page view hands them to its listeners. */
    private ReaderView pages;

    /**
     * The server starts before any activity is built; tests later read and change its state() for
     * users, shelves, reads and counters.
     */
    @Before
    public void setUp() {
        TestServer.start();
        context = RuntimeEnvironment.getApplication();
        // The phone's storage is mounted (the chapter files live there).
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    /** The database stays open from test to test (a process-wide singleton): the books put on the shelf go. */
    @After
    public void tearDown() {
        // The readers opened close (their ad timers stop).
        for (ActivityController<BookReaderActivity> controller : readers) {
            // Lifecycle order after setup().visible(); a reader already finished by back() still
            // has its controller taken down here.
            controller.pause().stop().destroy();
        }
        // Shelf rows are keyed by book id together with server tag, so each row is deleted with
        // both.
        BookshelfDao dao = BookshelfDao.getInstance(context);
        for (ShelfBook book : dao.getAllBooks()) {
            dao.deleteBook(book.getBookid(), book.getServertag());
        }
    }

    /** A UTF-8 book of three chapters, "第N章 山中", each of 40 numbered paragraphs. */
    private File writeBook(String name) throws Exception {
        // A zero-length byte order mark writes nothing, so the file is the plain encoded text.
        return writeBook(name, "山中", "UTF-8", new byte[0]);
    }

    /** The same book, its headings "第N章 " and the heading given, saved in that charset after that byte order mark. */
    private File writeBook(String name, String heading, String charset, byte[] bom) throws Exception {
        // Each chapter is a heading line and 40 paragraph lines, each paragraph indented by two
        // ideographic spaces and ending "这是c-p段。". A test can thus tell which paragraph is on
        // screen; chapter 3's last ends "这是3-39段。".
        StringBuilder text = new StringBuilder();
        for (int c = 1; c <= 3; c++) {
            text.append("第").append(c).append("章 ").append(heading).append("\n");
            for (int p = 0; p < 40; p++) {
                text.append("　　风吹过山谷，溪水慢慢流向远方，这是").append(c).append("-").append(p).append("段。\n");
            }
        }
        // The app's files directory; the same path serves as a shelf book's native path and as the
        // file uri another app hands over.
        File file = new File(context.getFilesDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            // The mark goes first; getBytes with UTF-16LE adds no mark of its own, so the only
            // mark in the file is the one passed.
            out.write(bom);
            out.write(text.toString().getBytes(charset));
        }
        return file;
    }

    /** Opens the shelf tab and taps the book's row, as the user does; returns the intent it starts. */
    private Intent tapOnShelf(String bookId) {
        // setup() and visible() lay the tab host out so the shelf list gets real rows that can be
        // clicked.
        TabHostActivity tabs = Robolectric.buildActivity(TabHostActivity.class,
                new Intent(context, TabHostActivity.class).putExtra("todo", "todo_start_bookshelf")).setup().visible().get();
        ListView list = tabs.findViewById(id("list_view"));
        // The count includes header rows, which the loop below skips, so the wait asks for more
        // than one entry.
        TestServer.waitFor("the shelf", () -> list.getAdapter().getCount() > 1);
        for (int i = list.getHeaderViewsCount(); i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            // Only StateShelfBook items are rows of books; other items in the adapter are passed
            // over.
            if (item instanceof StateShelfBook && bookId.equals(((StateShelfBook) item).shelfBook.getBookid())) {
                // The position counts header rows, as the adapter's getItem does; the clicked view
                // is null.
                list.performItemClick(null, i, 0);
                // The started intent is taken off the shadow's queue, so it can be fetched once
                // per click.
                return shadowOf(tabs).getNextStartedActivity();
            }
        }
        throw new AssertionError("not on the shelf: " + bookId);
    }

    private void open(Intent intent) {
        // setup() runs create, start, post-create and resume; visible() attaches the window so the
        // page view gets a size.
        ActivityController<BookReaderActivity> controller = Robolectric.buildActivity(BookReaderActivity.class, intent).setup().visible();
        readers.add(controller);
        reader = controller.get();
        ((TextPageView) view("view_text_page")).setPageListener(new Page.PageListener() {
            // Each page event overwrites pages with the event's view; a test that sets pages to
            // null can wait for a new event.
            @Override
            public void onPageEvent(PageEvent event, int eventCode) {
                pages = event.view;
            }
        });
        // One frame right away so the page view is laid out and drawn before a test reads or taps
        // it.
        draw();
    }

    /**
     * Ids are looked up by name at run time; a name with no id gives 0.
     */
    private int id(String name) {
        return context.getResources().getIdentifier(name, "id", context.getPackageName());
    }

    private View view(String name) {
        // Searches only the current reader's views.
        return reader.findViewById(id(name));
    }

    /** Lays out and draws the screen once, as a frame does (a page turn's animation advances one step a frame). */
    private void draw() {
        // Idling the main looper first runs the work posted by taps and results, so the frame
        // draws their outcome.
        shadowOf(Looper.getMainLooper()).idle();
        View root = reader.getWindow().getDecorView();
        // The bitmap is as large as the decor view; createBitmap throws on a zero width or height,
        // so the window must already be laid out.
        root.draw(new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888)));
    }

    /** The text of the page on the screen. */
    private String pageText() {
        // Drawn first so a turn in progress has taken its next step before the lines are read.
        draw();
        StringBuilder text = new StringBuilder();
        for (TextLine line : pages.currentSlot.pages) {
            if (line.text.chars != null) {
                text.append(line.text.chars, line.start, line.end - line.start);
            }
        }
        return text.toString();
    }

    /** A tap on the page at a sixth of its width: 1 turns back, 5 forward, 3 (the middle) opens the menu. */
    private void tap(int sixths) {
        View page = view("view_text_page");
        // Multiplied before dividing: a width of 480 and sixths 5 give 2400 / 6 = 400, and sixths
        // 3 give 240, the middle.
        int x = page.getWidth() * sixths / 6;
        int y = page.getHeight() / 2;
        // Down and up at the same point 50 ms apart make a tap, not a drag.
        long t = SystemClock.uptimeMillis();
        page.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        page.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        // Twenty frames give a turn animation room to finish before the caller reads the page.
        for (int i = 0; i < 20; i++) {
            draw();
        }
    }

    @Test
    public void readLocalTxtFromShelfPageByPage() throws Exception {
        // The book id fromNativeBook derives from the path is the one tapOnShelf matches the row
        // by.
        ShelfBook book = ShelfBook.fromNativeBook(writeBook("山中.txt").getPath());
        BookshelfDao.getInstance(context).saveBook(book);
        open(tapOnShelf(book.getBookid()));
        String first = pageText();
        assertTrue(first, first.startsWith("第1章 山中　　风吹过山谷，溪水慢慢流向远方，这是1-0段。"));
        tap(5);
        String second = pageText();
        // The second page begins with a paragraph indent, and its first 24 characters are absent
        // from the first page, so the tap turned forward rather than redrawing the same page.
        assertTrue(second, second.startsWith("　　风吹过山谷") && !first.contains(second.substring(0, 24)));
        tap(1);
        assertEquals(first, pageText());
        // Back on the second page, then the book opened again from the shelf: it opens there.
        tap(5);
        // back() sends the key to the current reader; the assert shows the reader finishes on it.
        back();
        assertTrue(reader.isFinishing());
        // A fresh reader, started from a fresh tap on the shelf row, must restore the second page
        // from the stored position.
        open(tapOnShelf(book.getBookid()));
        assertEquals(second, pageText());
    }

    /** Opens the file as another app hands it over (ACTION_VIEW), and waits for its chapters to be detected. */
    private void openFromAnotherApp(File file) {
        // The assert checks that the app's manifest resolves a plain-text view intent first to
        // BookReaderActivity. The class is then set explicitly so buildActivity builds that reader
        // with the same action and data.
        Intent intent = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(file), "text/plain");
        assertEquals(BookReaderActivity.class.getName(),
                context.getPackageManager().queryIntentActivities(intent, 0).get(0).activityInfo.name);
        open(intent.setClassName(context, BookReaderActivity.class.getName()));
        // The same derivation as for a shelf book, so the catalog lookup uses the id the reader
        // stored under.
        String bookId = ShelfBook.fromNativeBook(file.getPath()).getBookid();
        // Both must hold: stored catalog contents exist for the book, and the session's reader
        // model has no task of type "type_detect_chapter" left.
        TestServer.waitFor("chapters detected", () -> !TextUtils.isEmpty(BookshelfDao.getInstance(context).getCatalogContent(bookId, ""))
                && ReaderSession.getInstance(context).getReaderModel().getTasksByType("type_detect_chapter").isEmpty());
        // A condition that is true at once, used only for what waitFor does with the main looper.
        TestServer.waitFor("the main looper", () -> true);
    }

    @Test
    public void openTxtFromAnotherAppAndTurnChapters() throws Exception {
        openFromAnotherApp(writeBook("溪水.txt"));
        assertTrue(pageText().startsWith("第1章"));
        // The middle tap opens the menu, whose bottom set holds the next-chapter button.
        tap(3);
        view("menu_chapter_next_in_bottom_set").performClick();
        assertTrue(pageText().startsWith("第2章 山中"));
        // A UTF-16LE book (byte order mark FF FE), its headings with 上 (bytes 0A 4E): the contents show them whole.
        openFromAnotherApp(writeBook("上山.txt", "上山", "UTF-16LE", new byte[] {(byte) 0xFF, (byte) 0xFE}));
        ListView chapters = contents().findViewById(id("list_view"));
        assertEquals(3, rows(chapters));
        for (int i = 0; i < 3; i++) {
            // Rows are built straight from the adapter, at positions that count header rows, so a
            // row need not be on screen.
            View row = chapters.getAdapter().getView(chapters.getHeaderViewsCount() + i, null, chapters);
            String title = ((TextView) row.findViewById(id("title"))).getText().toString();
            // endsWith leaves room for anything shown before the chapter title in the row.
            assertTrue(title, title.endsWith("第" + (i + 1) + "章 上山"));
        }
    }

    /** Opens the contents (menu, then 目录) and returns that screen, started for its result as the reader starts it. */
    private BookCatalogActivity contents() {
        tap(3);
        view("menu_catalog").performClick();
        // The reader starts the contents for a result; building the screen from that same intent
        // gives it the reader's extras.
        Intent intent = shadowOf(reader).getNextStartedActivityForResult().intent;
        BookCatalogActivity catalog = Robolectric.buildActivity(BookCatalogActivity.class, intent).setup().visible().get();
        // Rows are counted without headers, so the wait ends only once chapters are loaded.
        TestServer.waitFor("the contents", () -> rows(catalog.findViewById(id("list_view"))) > 0);
        return catalog;
    }

    /** The rows of a list, its header and footer left out. */
    private static int rows(ListView list) {
        // The cast needs a list that has header or footer views, whose adapter ListView wraps in
        // HeaderViewListAdapter; any other adapter throws ClassCastException.
        return ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter().getCount();
    }

    /** Hands the contents screen's result back to the reader. */
    private void returnTo(BookCatalogActivity catalog) {
        // The contents screen finishes itself once an item is picked; until then no result is set.
        assertTrue(catalog.isFinishing());
        draw();
        // The result is matched to the reader's pending request for the contents screen's
        // component, so the reader receives the request code it used.
        shadowOf(reader).receiveResult(new Intent(context, BookCatalogActivity.class),
                shadowOf(catalog).getResultCode(), shadowOf(catalog).getResultIntent());
    }

    @Test
    public void contentsAndBookmarks() throws Exception {
        openFromAnotherApp(writeBook("书签.txt"));
        // The bookmark is put on the second page, so going back to it is told apart from opening
        // at the start.
        tap(5);
        String marked = pageText();
        tap(3);
        view("menu_add_bookmark").performClick();
        assertEquals("已加入书签", ShadowToast.getTextOfLatestToast());

        // Jump to the third chapter from the contents.
        BookCatalogActivity catalog = contents();
        ListView chapters = catalog.findViewById(id("list_view"));
        // Header rows plus 2 is the third chapter.
        chapters.performItemClick(null, chapters.getHeaderViewsCount() + 2, 0);
        returnTo(catalog);
        assertTrue(pageText().startsWith("第3章 山中"));

        // Back to the bookmark from the contents' bookmark tab: 目录 shows only the chapters, 书签 only the bookmarks.
        catalog = contents();
        ListView marks = catalog.findViewById(id("list_view_bookmark"));
        // While the chapter tab is selected, the bookmark list is hidden.
        assertEquals(false, marks.isShown());
        catalog.findViewById(id("radio_bookmark")).performClick();
        assertEquals(false, catalog.findViewById(id("list_view")).isShown());
        assertTrue(marks.isShown());
        // getChildCount counts laid-out rows, so the list must be laid out after becoming visible
        // before the count is checked.
        TestServer.waitFor("the bookmark tab laid out", () -> true);
        assertEquals(1, marks.getChildCount());
        // Position 0 on this list is the single bookmark.
        marks.performItemClick(null, 0, 0);
        returnTo(catalog);
        assertEquals(marked, pageText());

        // Delete it there.
        catalog = contents();
        catalog.findViewById(id("radio_bookmark")).performClick();
        marks = catalog.findViewById(id("list_view_bookmark"));
        // The long-click listener is called directly, with a null view, at position 0.
        marks.getOnItemLongClickListener().onItemLongClick(marks, null, 0, 0);
        click(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "删除");
        // After deletion the adapter has no rows left.
        assertEquals(0, marks.getAdapter().getCount());
    }

    /** Clicks the view that shows the text (or its clickable parent). */
    private static boolean click(View root, String text) {
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) {
            View v = root;
            while (!v.hasOnClickListeners() && v.getParent() instanceof View) {
                v = (View) v.getParent();
            }
            return v.performClick();
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                if (click(((ViewGroup) root).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** The list position of the book of that title from that source, or -1. */
    private static int row(ListView list, String title, String source) {
        // While the list has no adapter, the loop does not run and -1 comes back; positions count
        // header rows, as getItem does.
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (item instanceof StoreBook && title.equals(((StoreBook) item).getTitle()) && source.equals(((StoreBook) item).getServertag())) {
                return i;
            }
        }
        return -1;
    }

    /** The back key, as the user presses it. */
    private void back() {
        // Key down then key up go through the reader's own dispatch, as a hardware back press
        // does.
        reader.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        reader.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    /** A user of its own on the server, logged in on the device; returns its uid. */
    private static String login() {
        // A fresh id from the server's state keeps each test's user apart. The username is "139"
        // plus the id and the token is "token" plus the id.
        State.User u = new State.User();
        u.uid = TestServer.state().id();
        u.username = "139" + u.uid;
        u.token = "token" + u.uid;
        TestServer.state().users.add(u);
        // The same user and token are stored on the device, so device and server share them.
        new UserInfo().setUid(u.uid).setUsername(u.username).writeIntoLocal(RuntimeEnvironment.getApplication());
        PreferenceStore.setToken(RuntimeEnvironment.getApplication(), u.token);
        return u.uid;
    }

    /** Searches the title, opens the book from that source (server, zhuishu...) in the results, puts it on the shelf or not, and presses read: the intent that starts. */
    private Intent readFromStore(String title, String source, boolean toShelf) {
        // The search text goes in the "key_search" extra.
        BookSearchResultActivity results = Robolectric.buildActivity(BookSearchResultActivity.class,
                new Intent().putExtra("key_search", title)).setup().visible().get();
        ListView list = results.findViewById(id("list_view"));
        // A book of the same title may come from several sources; the row is matched on both title
        // and server tag.
        TestServer.waitFor("the book found", () -> row(list, title, source) >= 0);
        list.performItemClick(null, row(list, title, source), 0);
        NewBookDetailActivity detail = Robolectric.buildActivity(NewBookDetailActivity.class,
                shadowOf(results).getNextStartedActivity()).setup().visible().get();
        // The detail screen is ready once its latest-chapter text contains 章.
        TestServer.waitFor("the catalog", () -> ((TextView) detail.findViewById(id("book_new_chapter_view"))).getText().toString().contains("章"));
        if (toShelf) {
            // The favorite button puts the book on the shelf before reading starts.
            detail.findViewById(id("btn_book_favorite")).performClick();
        }
        detail.findViewById(id("btn_book_read")).performClick();
        return shadowOf(detail).getNextStartedActivity();
    }

    @Test
    public void readOnlineBookChapterByChapter() {
        open(readFromStore("山海行", "server", false));
        TestServer.waitFor("the first chapter", () -> pageText().contains("天刚亮，林舟背起行囊走出了山村。"));
        // The next chapter is fetched ahead into the book's own chapter file, and a tap turns to it.
        ChapterTable cache = ChapterTable.from(context, BookHelper.getBookDownloadDir(context), BookHelper.getBookDownloadName("1001", "server"));
        // A size of 2 means the first chapter and the one fetched ahead are stored; after the
        // turn, the next one ahead makes 3.
        TestServer.waitFor("the second chapter cached", () -> cache.queryContentState().size() == 2);
        tap(5);
        TestServer.waitFor("the second chapter", () -> pageText().contains("古道两旁长满了野草"));
        TestServer.waitFor("the third chapter cached", () -> cache.queryContentState().size() == 3);
        // Turning back into the first chapter must show it again.
        tap(1);
        assertTrue(pageText().contains("天刚亮"));
    }

    /** A catalog entry of the chapter server's book 山海行. */
    private static BookCatalogItem chapter(String id, String title) {
        BookCatalogItem item = new BookCatalogItem();
        item.setChapterId(id);
        item.setChapterTitle(title);
        // Every entry carries the book id 1001 as its url.
        item.setUrl("1001");
        return item;
    }

    @Test
    public void turnIntoTheNextChapterOfAShelfBookWithAVolumeHeading() {
        StoreBook store = new StoreBook();
        store.setBookid("1001");
        store.setTitle("山海行");
        store.setServertag("server");
        BookshelfDao dao = BookshelfDao.getInstance(context);
        dao.saveBook(ShelfBook.fromStoreBook(store));
        // Its stored contents start with a volume heading, which has no chapter id; it was last read in the first chapter.
        BookCatalog catalog = new BookCatalog();
        catalog.setBookId("1001");
        // The first entry, the volume heading, has a null chapter id.
        catalog.setChapterList(new ArrayList<>(java.util.Arrays.asList(chapter(null, "正文卷"),
                chapter("1", "第一章 出山"), chapter("2", "第二章 古道"), chapter("3", "第三章 古城"))));
        // Only fields marked with @Expose are serialized; the last argument is the latest chapter
        // title.
        dao.updateCatalogContent("1001", "server", new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create().toJson(catalog), "第三章 古城");
        // The last position is chapter "1", 第一章 出山, with both offsets 0.
        dao.updateLastPosition("1001", "server", "1", "第一章 出山", 0, 0);
        open(tapOnShelf("1001"));
        TestServer.waitFor("the first chapter", () -> pageText().contains("天刚亮"));
        // The turn must reach the second chapter, the volume heading with no id notwithstanding.
        tap(5);
        TestServer.waitFor("the second chapter", () -> pageText().contains("古道两旁长满了野草"));
    }

    @Test
    public void keepPositionAcrossReopeningAndSyncIt() {
        String uid = login();
        open(readFromStore("长安夜话", "server", true));
        TestServer.waitFor("the first chapter", () -> pageText().contains("长安的夜市热闹非凡"));
        tap(5);
        TestServer.waitFor("the second chapter", () -> pageText().contains("说书人讲的"));
        // menu, 详情, 阅读: a second reader; back from it, then from this one
        BookReaderActivity first = reader;
        tap(3);
        view("menu_info").performClick();
        NewBookDetailActivity detail = Robolectric.buildActivity(NewBookDetailActivity.class, shadowOf(reader).getNextStartedActivity()).setup().visible().get();
        detail.findViewById(id("btn_book_read")).performClick();
        // Cleared so the wait below sees the second reader's own page event, not the first
        // reader's view.
        pages = null;
        open(shadowOf(detail).getNextStartedActivity());
        TestServer.waitFor("the second reader's page", () -> pages != null && !pageText().isEmpty());
        back();
        // The second reader has finished; pointing reader back at the first makes the next back()
        // close it.
        reader = first;
        back();
        // Closing the first reader leaves the shelf row at the second chapter.
        assertEquals("第二章 说书人", BookshelfDao.getInstance(context).getBook("1003", "server").getLastpositionChapterTitle());
        // The server's copy of this user's shelf must come to hold chapter id 2.
        TestServer.waitFor("progress synced", () -> TestServer.state().shelf(uid).toString().contains("\"chapterid\":\"2\""));
        // Opened again from the store, without shelving, it still opens at the second chapter.
        open(readFromStore("长安夜话", "server", false));
        TestServer.waitFor("the second chapter again", () -> pageText().contains("说书人讲的"));
    }

    @Test
    public void switchTheSource() {
        open(readFromStore("城南旧事录", "zhuishu", true));
        TestServer.waitFor("the first chapter", () -> pageText().contains("小巷很窄"));
        tap(3);
        view("menu_huanyuan").performClick();
        // The menu's menu_huanyuan item starts the sources screen for a result.
        Intent intent = shadowOf(reader).getNextStartedActivityForResult().intent;
        BookServerBranchZhuiShuActivity sources = Robolectric.buildActivity(BookServerBranchZhuiShuActivity.class, intent).setup().visible().get();
        ListView list = sources.findViewById(id("list_view"));
        // The other source than the book's own: the reader keeps it and opens its contents.
        ZhuiShuBranchAdapter branches = (ZhuiShuBranchAdapter) ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
        // When the auto item is shown it counts as a row, so the wait asks for more rows than that
        // one.
        TestServer.waitFor("the sources", () -> branches.getCount() > (branches.isAutoItemShown() ? 1 : 0));
        // Header rows plus count minus one is the last source in the list.
        list.performItemClick(null, list.getHeaderViewsCount() + branches.getCount() - 1, 0);
        draw();
        shadowOf(reader).receiveResult(intent, shadowOf(sources).getResultCode(), shadowOf(sources).getResultIntent());
        // The shelf row's bookmd has taken the chosen source's value.
        assertEquals("toc-my176-1002", BookshelfDao.getInstance(context).getBook("zs1002", "zhuishu").getBookmd());
        // After keeping the new source, the reader starts its contents for a result.
        intent = shadowOf(reader).getNextStartedActivityForResult().intent;
        BookCatalogActivity catalog = Robolectric.buildActivity(BookCatalogActivity.class, intent).setup().visible().get();
        ListView chapters = catalog.findViewById(id("list_view"));
        // The new source's contents have two chapters.
        TestServer.waitFor("the new source's contents", () -> rows(chapters) == 2);
        // Header rows plus 1 is its second chapter.
        chapters.performItemClick(null, chapters.getHeaderViewsCount() + 1, 0);
        draw();
        shadowOf(reader).receiveResult(intent, shadowOf(catalog).getResultCode(), shadowOf(catalog).getResultIntent());
        TestServer.waitFor("the chapter from the new source", () -> pageText().contains("面馆老板姓王"));
        // This source has no web page of its own to show.
        sourcePage();
        assertEquals("该源不支持查看源网页!", ShadowToast.getTextOfLatestToast());
    }

    /** Taps the source notice at the page's top right, and in the dialog it opens, 查看源网页. */
    private void sourcePage() {
        View page = view("view_text_page");
        // Near the right edge and at y 2: a width of 480 gives 480 − 24 − 5 = 451.
        int x = page.getWidth() - page.getWidth() / 20 - 5;
        long t = SystemClock.uptimeMillis();
        page.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 2, 0));
        page.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, 2, 0));
        // Fails unless the dialog has that text to click.
        assertTrue(click(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "查看源网页"));
    }

    @Test
    public void viewTheSourcePageOfAChapter() {
        open(readFromStore("山海行", "luoqiu", false));
        TestServer.waitFor("the first chapter", () -> pageText().contains("天刚亮"));
        sourcePage();
        Intent web = shadowOf(reader).getNextStartedActivity();
        // The started intent targets WebActivity with the chapter's page address in its "url"
        // extra.
        assertEquals(WebActivity.class.getName(), web.getComponent().getClassName());
        assertTrue(web.getStringExtra("url"), web.getStringExtra("url").contains("luoqiu.com"));
    }

    @Test
    public void earnCoinsForReadingTime() throws Exception {
        String uid = login();
        ShelfBook book = ShelfBook.fromNativeBook(writeBook("读书.txt").getPath());
        BookshelfDao.getInstance(context).saveBook(book);
        open(tapOnShelf(book.getBookid()));
        // 200 ms of real time in the reader, which the server's duration must reach.
        Thread.sleep(200);
        tap(5);
        back();
        // The time read is sent for coins when a book is opened next.
        open(tapOnShelf(book.getBookid()));
        TestServer.waitFor("the reading time sent", () -> TestServer.state().reads.toString().contains("userId=" + uid));
        Map<String, Object> read = null;
        // The last read sent for this user wins.
        for (Map<String, Object> r : TestServer.state().reads) {
            read = uid.equals(r.get("userId")) ? r : read;
        }
        assertEquals("读书", read.get("bookName"));
        // The duration arrives as a string and must be at least the 200 ms slept.
        assertTrue(read.toString(), Long.parseLong((String) read.get("duration")) >= 200);
    }

    @Test
    public void readingSettingsAndFonts() throws Exception {
        openFromAnotherApp(writeBook("设置.txt"));
        String first = pageText();
        tap(3);
        view("menu_more").performClick();
        Intent intent = shadowOf(reader).getNextStartedActivityForResult().intent;
        BookReaderSettingActivity settings = Robolectric.buildActivity(BookReaderSettingActivity.class, intent).setup().visible().get();
        // The page turn: sliding.
        settings.findViewById(id("layout_page_flip")).performClick();
        // Picking sliding in the dialog saves the page flip mode at once.
        assertTrue(click(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "滑动翻页"));
        assertEquals("page_flip_mode_slide", PreferenceStore.getPageFlipMode(context));
        // A font, downloaded, then used.
        settings.findViewById(id("layout_type_face")).performClick();
        BookReaderTypeFaceActivity fonts = Robolectric.buildActivity(BookReaderTypeFaceActivity.class,
                shadowOf(settings).getNextStartedActivity()).setup().visible().get();
        ListView list = fonts.findViewById(id("list_view"));
        // Each getView call builds the row anew, so its label shows the font's current state.
        View row = list.getAdapter().getView(1, null, list);
        row.findViewById(id("text_view_use")).performClick();
        // The label reads 使用 once the font is downloaded.
        TestServer.waitFor("the font downloaded", () -> "使用".equals(((TextView) list.getAdapter().getView(1, null, list).findViewById(id("text_view_use"))).getText().toString()));
        // The second click uses the font and closes the font list.
        list.getAdapter().getView(1, null, list).findViewById(id("text_view_use")).performClick();
        assertTrue(fonts.isFinishing());
        assertEquals("type_face_huakangshaonv", PreferenceStore.getTypeFace(context));
        // Back in the reader: the settings apply.
        settings.finish();
        draw();
        // The settings screen is finished by hand, and its result code is returned with no data.
        shadowOf(reader).receiveResult(intent, shadowOf(settings).getResultCode(), null);
        // A typeface now set on the text paint means the chosen font reached the reader.
        assertTrue(pages.readerView.textStyle.paint.getTypeface() != null);
        tap(5);
        // With the new settings, the page after a turn differs from the first page.
        assertTrue(!first.equals(pageText()));
    }

    @Test
    public void landscapeStaysWhenThePhoneTurns() throws Exception {
        openFromAnotherApp(writeBook("横屏.txt"));
        tap(3);
        view("menu_setting").performClick();
        view("menu_orientation").performClick();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, reader.getRequestedOrientation());
        // The phone turns: the reader is made anew in landscape, and stays there.
        RuntimeEnvironment.setQualifiers("+land");
        ActivityController<BookReaderActivity> controller = readers.get(0).configurationChange();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, controller.get().getRequestedOrientation());
    }

    @Test
    public void readAloudPageByPage() throws Exception {
        // A speech engine on the phone.
        ComponentName engine = new ComponentName("tts.example", "tts.example.Service");
        // A service answering the speech intent makes an engine available on the device.
        shadowOf(context.getPackageManager()).addServiceIfNotPresent(engine);
        shadowOf(context.getPackageManager()).addIntentFilterForService(engine, new IntentFilter(TextToSpeech.Engine.INTENT_ACTION_TTS_SERVICE));
        // The app's start sets up the speech SDK.
        Robolectric.buildActivity(SplashActivity.class).setup();
        // The splash screen starts InitializeService; its intent is taken from the application's
        // queue and handled at once.
        Robolectric.buildIntentService(InitializeService.class, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()).create().handleIntent();
        openFromAnotherApp(writeBook("朗读.txt"));
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        // The engine's init is reported as successful by hand.
        shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        tap(3);
        view("menu_speak").performClick();
        draw();
        // The engine here speaks each piece at once: the reading goes on page by page to the book's end.
        assertEquals("这是3-39段", shadowOf(tts).getLastSpokenText());
        assertTrue(pageText().endsWith("这是3-39段。"));
    }

    @Test
    public void nightModeFullscreenBackgroundAndAutoRead() throws Exception {
        openFromAnotherApp(writeBook("夜读.txt"));
        String first = pageText();
        tap(3);
        view("menu_night_mode").performClick();
        assertTrue(PreferenceStore.isNightMode(context));
        assertEquals("日间", ((TextView) view("menu_night_mode")).getText().toString());
        view("menu_fullscreen").performClick();
        // The fullscreen window flag is set exactly when the preference is on.
        assertEquals(!PreferenceStore.isReaderFullscreen(context),
                (reader.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) == 0);
        // A built-in background, picked from the settings menu's list.
        view("menu_setting").performClick();
        ViewGroup wallpapers = (ViewGroup) view("list_layout_wallpaper");
        // The third built-in background; choosing it also turns night mode off.
        wallpapers.getChildAt(2).performClick();
        assertEquals(2, PreferenceStore.getWallpaperIndex(context));
        assertTrue(!PreferenceStore.isNightMode(context));
        // Auto-read turns the pages by itself.
        tap(3);
        view("menu_auto_read").performClick();
        // 200 ms of main looper time lets auto-read begin.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(200));
        assertTrue(reader.isAutoReading());
        // The line runs down the page a little each frame, then the next page is on.
        for (int i = 0; i < 3000 && first.equals(pageText()); i++) {
            draw();
        }
        assertTrue(!first.equals(pageText()));
    }

    @Test
    public void readerAdsRespectAdFreeTime() {
        String uid = login();
        // Ad-free for 24 hours from now, in milliseconds.
        long until = System.currentTimeMillis() + 24 * 3600 * 1000L;
        TestServer.state().user(uid).adFreeUntil = until;
        open(readFromStore("山海行", "server", false));
        // The reader must first learn the ad-free time from the server.
        TestServer.waitFor("the ad-free time", () -> PreferenceStore.getAdExpirationTime(context) == until);
        // A page turn onto a chapter's last page (these chapters are one page, once laid out) shows, past the
        // ad-free time, the chapter-end ad and reports it to the server.
        TestServer.waitFor("the chapter laid out", () -> pageText().contains("天刚亮") && reader.isLastPage());
        // The count before the turns; a missing key counts as 0.
        int shown = TestServer.state().counts.getOrDefault("adShow29002", 0);
        tap(5);
        TestServer.waitFor("the second chapter", () -> pageText().contains("古道两旁长满了野草"));
        tap(1);
        TestServer.waitFor("the first chapter's last page", () -> pageText().contains("天刚亮") && reader.isLastPage());
        // The reader's requests run on AsyncTask's pool; once it is idle, any report would already
        // have reached the server.
        java.util.concurrent.ThreadPoolExecutor requests = (java.util.concurrent.ThreadPoolExecutor) android.os.AsyncTask.THREAD_POOL_EXECUTOR;
        TestServer.waitFor("the reader's requests", () -> requests.getActiveCount() == 0 && requests.getQueue().isEmpty());
        // No report was added while ad-free.
        assertEquals(shown, (int) TestServer.state().counts.getOrDefault("adShow29002", 0));
    }

    @Test
    public void preDownloadAllChaptersOfAShelfBook() {
        open(readFromStore("山海行", "server", true));
        TestServer.waitFor("the first chapter", () -> pageText().contains("天刚亮"));
        ChapterTable cache = ChapterTable.from(context, BookHelper.getBookDownloadDir(context), BookHelper.getBookDownloadName("1001", "server"));
        // The cache is emptied so the wait counts only chapters stored after 全部 is picked.
        cache.deleteAll();
        tap(3);
        view("menu_cache").performClick();
        assertTrue(click(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "全部"));
        TestServer.waitFor("all chapters cached", () -> cache.queryContentState().size() == 3);
    }
}
