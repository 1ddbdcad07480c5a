/*
 * Exercises the bookshelf tab through the real tab host. Each test seeds the shelf database and
 * categories, opens the shelf, then drives it through its menus, long-press dialogs and edit bar.
 * It checks the views, the local databases and, for sync, download and sign-in jobs, the test
 * server's State. openShelf, view, menu, bookCount, clickBook, positionOf and shelfEntry come from
 * ShelfTestSupport. Dialog steps always act on the latest dialog, so each click that opens one
 * must come before the clickText that answers it.
 */
package com.drabelix.reader.internal.fragment;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.drabelix.reader.internal.PreferenceStore;
import com.drabelix.reader.internal.ReaderSession;
import com.drabelix.reader.internal.json.entity.UserInfo;
import stubs.server.State;
import com.drabelix.reader.internal.TestServer;
import com.drabelix.reader.internal.activity.BookImportActivity;
import com.drabelix.reader.internal.activity.BookReaderActivity;
import com.drabelix.reader.internal.activity.BookSearchActivity;
import com.drabelix.reader.internal.activity.BookHistoryActivity;
import com.drabelix.reader.internal.activity.ChangeCoverActivity;
import com.drabelix.reader.internal.activity.NewBookDetailActivity;
import com.drabelix.reader.internal.activity.SignActivity;
import com.drabelix.reader.internal.activity.WebViewActivity;
import com.drabelix.reader.internal.component.DownloadBooksService;
import com.drabelix.reader.internal.database.BookCacheHelper;
import com.drabelix.reader.internal.database.BookShelfOrderDao;
import com.drabelix.reader.internal.reader.book.BookCatalog;
import com.drabelix.reader.internal.task.DownloadBookTask;
import com.drabelix.reader.internal.ui.bookshelf.SortManageActivity;
import com.drabelix.reader.internal.widget.ShareDialog2;
import com.drabelix.reader.internal.database.BookCategoryDao;
import com.drabelix.reader.internal.database.BookCategoryRelationDao;
import com.drabelix.reader.internal.entity.BookCategory;
import com.drabelix.reader.internal.entity.ShelfBook;
import com.drabelix.reader.internal.json.entity.StoreBook;
import com.lanlemex.util.ResourceUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The bookshelf tab's jobs, started from the tabs as the user starts them. */
@RunWith(RobolectricTestRunner.class)
public class ShelfJobsTest extends ShelfTestSupport {

    @Test
    public void shelfShowsBooksAsGridAndListByCategoryAndKeywordAndOpensOne() {
        // Books are keyed by id plus the "server" tag; the relation below uses the same pair to
        // put the second book in the new category.
        shelfDao.saveBook(serverBook("1001", "山海行"));
        shelfDao.saveBook(serverBook("1002", "城南旧事录"));
        BookCategory mine = BookCategoryDao.getInstance(context).addCategory("收藏");
        BookCategoryRelationDao.getInstance(context).addRelation("1002", "server", mine.getCateId());
        openShelf();
        // The grid first (two books and the "add" tile), then the list through the style menu.
        assertEquals(View.VISIBLE, view("layout_grid").getVisibility());
        GridView grid = (GridView) ((ViewGroup) view("view_pager")).getChildAt(0);
        // Two books plus the add tile make three grid items.
        assertEquals(3, grid.getAdapter().getCount());
        menu("风格切换");
        assertEquals(View.VISIBLE, view("layout_list").getVisibility());
        // The list style counts the add tile too: two books plus one.
        assertEquals(3, bookCount());

        ((EditText) view("edit_text_search")).setText("城南");
        // With a keyword only the matching book is counted, so the count is one and the add tile
        // is not among it.
        assertEquals(1, bookCount());
        ((EditText) view("edit_text_search")).setText("");
        view("sort_click").performClick();
        RadioGroup categories = (RadioGroup) view("radio_group");
        for (int i = 0; i < categories.getChildCount(); i++) {
            RadioButton radio = (RadioButton) categories.getChildAt(i);
            // The category's radio is matched by the start of its label, not by the whole label.
            if (radio.getText().toString().startsWith("收藏")) {
                radio.setChecked(true);
            }
        }
        assertEquals(1, bookCount());

        clickBook(0);
        // With the category picked, position 0 is the one book in it, and opening it starts the
        // reader with that book as its shelf_book extra.
        Intent reader = shadowOf(activity).getNextStartedActivity();
        assertEquals(BookReaderActivity.class.getName(), reader.getComponent().getClassName());
        assertEquals("城南旧事录", ((ShelfBook) reader.getParcelableExtra("shelf_book")).getTitle());
    }

    @Test
    public void anotherTabAndBackKeepsTheShelfAndAllItsBooks() {
        shelfDao.saveBook(serverBook("1001", "山海行"));
        shelfDao.saveBook(serverBook("1002", "城南旧事录"));
        shelfDao.saveBook(serverBook("1003", "长安夜话"));
        BookCategory night = BookCategoryDao.getInstance(context).addCategory("夜读");
        BookCategoryRelationDao.getInstance(context).addRelation("1003", "server", night.getCateId());
        openShelf();
        menu("风格切换");
        // Three books plus the add tile; the book in its own category is still counted under the
        // full shelf.
        assertEquals(4, bookCount());
        // Leaving for another tab and coming back must not drop or repeat any row.
        activity.findViewById(ResourceUtil.getId(context, "tab_bookstore")).performClick();
        activity.findViewById(ResourceUtil.getId(context, "tab_bookshelf")).performClick();
        assertEquals(4, bookCount());

        // A deleted book reloads the shelf on the next resume: 全部 still lists the 夜读 book and the "+" tile.
        longClickBook(positionOf("山海行"));
        clickText(ShadowDialog.getLatestDialog(), "删除");
        clickText(ShadowDialog.getLatestDialog(), "确定");
        // A pause and resume is what reloads the shelf after the delete; the count becomes the two
        // books left plus the tile.
        host.pause().resume();
        assertEquals(3, bookCount());
        positionOf("长安夜话");
    }

    @Test
    public void emptyShelfGetsTheServersDefaultBooks() {
        PreferenceStore.setNeedDefaultBook(context, true);
        openShelf();
        // On an empty shelf with the flag set, every book the server offers is saved, the flag is
        // cleared, and the list then shows them plus the add tile.
        TestServer.waitFor("default books", () -> shelfDao.getAllBooks().size() == TestServer.state().books.size());
        assertEquals(false, PreferenceStore.isNeedDefaultBook(context));
        TestServer.waitFor("the shelf list", () -> bookCount() == TestServer.state().books.size() + 1);
    }

    @Test
    public void addTileOffersSearchStoreAndLocalImport() {
        openShelf();
        menu("风格切换");
        // On an empty shelf position 0 is the add tile; each of its three choices is tested after
        // opening the tile's dialog again.
        clickBook(0);
        clickText(ShadowDialog.getLatestDialog(), "搜索添加");
        assertEquals(BookSearchActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        clickBook(0);
        clickText(ShadowDialog.getLatestDialog(), "本地导入");
        assertEquals(BookImportActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        clickBook(0);
        clickText(ShadowDialog.getLatestDialog(), "去书城");
        // The store choice switches tabs in place, so no activity is started.
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag("tag_bookstore").isVisible());
    }

    @Test
    public void longPressPinsHidesAndDeletesABookAndSyncsTheServer() {
        // Signing in makes hide and delete reach the server, which the waits below read through
        // shelfEntry.
        String uid = signIn(context);
        shelfDao.saveBook(serverBook("1001", "山海行"));
        shelfDao.saveBook(serverBook("1002", "城南旧事录"));
        openShelf();
        menu("风格切换");
        // Pinning the second book must move it to position 0 and record it as on top for its id
        // and the "server" tag.
        String lastTitle = bookAt(1).getTitle();
        longClickBook(1);
        clickText(ShadowDialog.getLatestDialog(), "置顶");
        assertEquals(lastTitle, bookAt(0).getTitle());
        assertTrue(BookShelfOrderDao.getInstance(context).isOnTop(bookAt(0).getBookid(), "server"));
        longClickBook(0);
        clickText(ShadowDialog.getLatestDialog(), "取消置顶");
        assertFalse(BookShelfOrderDao.getInstance(context).isOnTop(bookAt(0).getBookid(), "server"));

        longClickBook(positionOf("城南旧事录"));
        clickText(ShadowDialog.getLatestDialog(), "隐藏");
        assertEquals(1, shelfDao.getBook("1002", "server").getHide());
        // The server entry can be null until the sync lands, so it is checked for null before its
        // hide field is read.
        TestServer.waitFor("the hidden flag on the server", () -> shelfEntry(uid, "1002") != null
                && "1".equals(shelfEntry(uid, "1002").get("hide").getAsString()));
        longClickBook(positionOf("城南旧事录"));
        clickText(ShadowDialog.getLatestDialog(), "取消隐藏");
        assertEquals(0, shelfDao.getBook("1002", "server").getHide());

        longClickBook(positionOf("城南旧事录"));
        clickText(ShadowDialog.getLatestDialog(), "删除");
        clickText(ShadowDialog.getLatestDialog(), "确定");
        assertNull(shelfDao.getBook("1002", "server"));
        // After the delete one book is left, plus the add tile.
        assertEquals(2, bookCount());
        TestServer.waitFor("the deletion on the server", () -> shelfEntry(uid, "1002") == null);
    }

    @Test
    public void longPressOpensDetailsCategorisesChangesCoverAndShares() {
        shelfDao.saveBook(serverBook("1001", "山海行"));
        BookCategory mine = BookCategoryDao.getInstance(context).addCategory("收藏");
        openShelf();
        menu("风格切换");
        longClickBook(0);
        clickText(ShadowDialog.getLatestDialog(), "详情");
        Intent detail = shadowOf(activity).getNextStartedActivity();
        assertEquals(NewBookDetailActivity.class.getName(), detail.getComponent().getClassName());

        longClickBook(0);
        clickText(ShadowDialog.getLatestDialog(), "分类至");
        Intent sort = shadowOf(activity).getNextStartedActivity();
        // The category screen is built from the shelf's intent; picking the category finishes it
        // and leaves a single relation, the one read here.
        SortManageActivity sortScreen = Robolectric.buildActivity(SortManageActivity.class, sort).setup().get();
        GridView categories = (GridView) sortScreen.findViewById(ResourceUtil.getId(context, "grid_view"));
        for (int i = 0; i < categories.getAdapter().getCount(); i++) {
            if ("收藏".equals(((BookCategory) categories.getAdapter().getItem(i)).getName())) {
                categories.performItemClick(categories.getAdapter().getView(i, null, categories), i, i);
            }
        }
        assertTrue(sortScreen.isFinishing());
        assertEquals(mine.getCateId(), BookCategoryRelationDao.getInstance(context).getAll().get(0).getCateId());

        longClickBook(0);
        clickText(ShadowDialog.getLatestDialog(), "切换封面");
        ChangeCoverActivity cover = Robolectric.buildActivity(ChangeCoverActivity.class,
                shadowOf(activity).getNextStartedActivity()).setup().get();
        GridView covers = (GridView) cover.findViewById(ResourceUtil.getId(context, "grid_view"));
        // Covers come from the server on another thread, so the grid is read only once it has
        // items.
        TestServer.waitFor("covers found", () -> covers.getAdapter().getCount() > 0);
        String picked = (String) covers.getAdapter().getItem(0);
        covers.performItemClick(covers.getAdapter().getView(0, null, covers), 0, 0);
        cover.onAction(null, 1017, null);
        // The shelf database keeps the picked URL as the book's image.
        assertEquals(picked, shelfDao.getBook("1001", "server").getImage());
        // saved as the plain URL the source gives behind its "/agent/" prefix
        assertEquals(TestServer.state().book("1001").cover, picked);

        longClickBook(0);
        clickText(ShadowDialog.getLatestDialog(), "分享");
        Dialog share = ShadowDialog.getLatestDialog();
        // Sharing opens a ShareDialog2 and shows it, with no activity started.
        assertTrue(share instanceof ShareDialog2 && share.isShowing());
    }

    @Test
    public void downloadFillsTheBookFileAndExitHandsUnfinishedDownloadsToTheService() {
        shelfDao.saveBook(serverBook("1001", "山海行"));
        shelfDao.saveBook(serverBook("1002", "城南旧事录"));
        openShelf();
        menu("风格切换");
        longClickBook(positionOf("山海行"));
        clickText(ShadowDialog.getLatestDialog(), "更新");
        // Updating one book downloads its three chapters into its book file.
        TestServer.waitFor("chapters downloaded", () -> downloadedChapters("1001") == 3);

        // A download left running when the app exits goes on in DownloadBooksService.
        ShelfBook other = shelfDao.getBook("1002", "server");
        // Submitted straight to the reader model with an empty callback, so the task is still
        // pending when the app exits.
        DownloadBookTask unfinished = new DownloadBookTask(context, other);
        ReaderSession.getInstance(context).getReaderModel().submit(unfinished, r -> { });
        // The back key goes in twice before the started services are read.
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        Intent service = shadowOf(activity).getNextStartedService();
        // Other services may be started on exit, so intents are skipped until the download
        // service's; a null here fails the build below.
        while (service != null && !DownloadBooksService.class.getName().equals(service.getComponent().getClassName())) {
            service = shadowOf(activity).getNextStartedService();
        }
        // Robolectric does not run started services, so the service is created and given its start
        // command by hand, with flags 0 and start id 1.
        Robolectric.buildService(DownloadBooksService.class, service).create().startCommand(0, 1);
        TestServer.waitFor("chapters downloaded by the service", () -> downloadedChapters("1002") == 2);
    }

    @Test
    public void updateAllFetchesNewChaptersAndTheTimerNotifiesUpdates() {
        // The book's last update value is "1", older than the server's, so the update check
        // reports three new chapters.
        ShelfBook book = book("1001", "山海行", "kuaiting");
        book.setLastupdate("1");
        shelfDao.saveBook(book);
        openShelf();
        // The shelf asks the server for updates as it opens: the book shows its new chapters.
        TestServer.waitFor("update info", () -> "3".equals(stateAt(0).newChapterCount));
        menu("风格切换");
        menu("一键更新");
        // This book uses the "kuaiting" source, so its chapters are counted under that tag.
        TestServer.waitFor("the chapters downloaded", () -> downloadedChapters("1001", "kuaiting") == 3);
        // The batch is taken as finished once the menu offers the update-all item again.
        TestServer.waitFor("the batch finished", () -> menuHas("一键更新"));

        // Every 30 minutes the shelf checks for updates and tells of them in a notification (here the
        // book is set back to its first chapter, as it was before the server's last update).
        BookCatalog first = new BookCatalog();
        first.setBookId("1001");
        first.setChapterList(new ArrayList<>(catalog("1001", "kuaiting").subList(0, 1)));
        shelfDao.updateCatalogContent("1001", "kuaiting", new com.google.gson.GsonBuilder()
                .excludeFieldsWithoutExposeAnnotation().create().toJson(first), null);
        shelfDao.updateLastUpdate("1001", "kuaiting", "1");
        // The main looper is run past the 30-minute check in one step, so the timed check fires
        // without real waiting.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMinutes(31));
        android.app.NotificationManager nm = (android.app.NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        TestServer.waitFor("the update notification", () -> shadowOf(nm).getAllNotifications().size() > 0);
    }

    @Test
    public void batchEditSelectsHidesMovesAndDeletesWithTheTabBarHidden() {
        shelfDao.saveBook(serverBook("1001", "山海行"));
        shelfDao.saveBook(serverBook("1002", "城南旧事录"));
        shelfDao.saveBook(serverBook("1003", "长安夜话"));
        openShelf();
        View tabs = activity.findViewById(ResourceUtil.getId(context, "tab_group"));
        // Edit mode hides the tab bar; idling the looper lets the hide take effect before it is
        // checked.
        view("click_edit").performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(View.GONE, tabs.getVisibility());
        // In edit mode the three books are counted with no add tile.
        assertEquals(3, bookCount());
        view("bottom_select_all_click").performClick();
        // Hiding acts on every selected book in the database, so each stored book's hide flag must
        // be 1.
        view("bottom_hide_book_click").performClick();
        for (ShelfBook b : shelfDao.getAllBooks()) {
            assertEquals(1, b.getHide());
        }
        view("bottom_select_all_click").performClick();
        view("bottom_move_to_click").performClick();
        // The move hands the selection to the category screen in its EXTRA_SELECTED_LIST extra;
        // that screen is not built here.
        Intent move = shadowOf(activity).getNextStartedActivity();
        assertEquals(SortManageActivity.class.getName(), move.getComponent().getClassName());
        assertTrue(move.hasExtra(SortManageActivity.EXTRA_SELECTED_LIST));
        view("bottom_select_all_click").performClick();

        clickBook(0);
        // Deleting the one clicked book, after confirmation, leaves two in the database.
        view("bottom_delete_click").performClick();
        clickText(ShadowDialog.getLatestDialog(), "确定");
        assertEquals(2, shelfDao.getAllBooks().size());
        // Leaving edit mode must bring the tab bar back.
        view("click_edit").performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, tabs.getVisibility());
    }

    @Test
    public void categoriesAreAddedAndDeletedWithTheirBooksMovedOut() {
        shelfDao.saveBook(serverBook("1001", "山海行"));
        openShelf();
        view("add_sort_click").performClick();
        SortManageActivity screen = Robolectric.buildActivity(SortManageActivity.class,
                shadowOf(activity).getNextStartedActivity()).setup().get();
        GridView grid = (GridView) screen.findViewById(ResourceUtil.getId(context, "grid_view"));
        // The last grid item is the add tile. New categories go in before it, so the first one
        // added takes this index: with 5 items and add = 4, two additions make 7 items, with the
        // first new category at 4.
        int add = grid.getAdapter().getCount() - 1;
        for (String name : new String[]{"武侠", "科幻"}) {
            // The tile's index is taken again on each pass, since every addition pushes it one
            // further.
            int tile = grid.getAdapter().getCount() - 1;
            grid.performItemClick(grid.getAdapter().getView(tile, null, grid), tile, tile);
            Dialog named = ShadowDialog.getLatestDialog();
            shadowOf(android.os.Looper.getMainLooper()).idle(); // shown: the dialog is laid out
            View ok = named.findViewById(ResourceUtil.getId(context, "btn_right"));
            // A width above zero shows that the dialog's confirm button was laid out on screen
            // before it is clicked.
            assertTrue(ok.getWidth() > 0);
            ((EditText) named.findViewById(ResourceUtil.getId(context, "et_msg"))).setText(name);
            ok.performClick();
        }
        BookCategory wuxia = BookCategoryDao.getInstance(context).getByName("武侠");
        assertEquals(add + 3, grid.getAdapter().getCount());
        // The book is put into the category that is deleted next, to see where its relation goes.
        BookCategoryRelationDao.getInstance(context).addRelation("1001", "server", wuxia.getCateId());

        View tile = grid.getAdapter().getView(add, null, grid);
        // The tile at add is the first category added, and its own delete control removes it after
        // confirmation.
        tile.findViewById(ResourceUtil.getId(context, "delete_click")).performClick();
        clickText(ShadowDialog.getLatestDialog(), "确定");
        assertNull(BookCategoryDao.getInstance(context).getByName("武侠"));
        assertEquals(add + 2, grid.getAdapter().getCount());
        // The book's relation survives the category's delete, now under the category id this
        // assertion names.
        assertEquals(-10002, BookCategoryRelationDao.getInstance(context).getAll().get(0).getCateId());
    }

    @Test
    public void importsALocalTxtBookWithItsChaptersAndOpensIt() throws Exception {
        // The book file goes in a folder on external storage, written as UTF-8 with two chapter
        // headings, so the importer can find both.
        File dir = new File(Environment.getExternalStorageDirectory(), "小说");
        dir.mkdirs();
        File txt = new File(dir, "江湖.txt");
        try (FileOutputStream out = new FileOutputStream(txt)) {
            out.write("第一章 出山\n少年下山。\n第二章 入城\n城中热闹。\n".getBytes("UTF-8"));
        }
        BookImportActivity browser = openImportScreen();
        clickEntry(browser, "小说");
        // Opening the file adds it to the shelf as a native book at that path and starts the
        // reader on it.
        clickEntry(browser, "江湖.txt");
        Intent reader = shadowOf(browser).getNextStartedActivity();
        assertEquals(BookReaderActivity.class.getName(), reader.getComponent().getClassName());
        ShelfBook book = reader.getParcelableExtra("shelf_book");
        assertEquals(txt.getAbsolutePath(), book.getPath());
        assertTrue(shelfDao.getBook(book.getBookid(), book.getServertag()).getIsnative());
        // Chapter detection runs after the reader starts, so the test waits until the stored
        // catalog holds the second heading.
        TestServer.waitFor("chapters detected", () -> {
            String catalog = shelfDao.getCatalogContent(book.getBookid(), book.getServertag());
            return catalog != null && catalog.contains("第二章 入城");
        });
    }

    @Test
    public void backupUploadsTheShelfAndSigningInRestoresIt() {
        openShelf();
        menu("备份书架");
        // Without a signed-in user, backing up the shelf sends the user to the sign-in screen.
        assertEquals(SignActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        String uid = signIn(context);
        shelfDao.saveBook(serverBook("1001", "山海行"));
        menu("备份书架");
        // Once signed in, a backup must create the book's entry on the server.
        TestServer.waitFor("the shelf backed up", () -> shelfEntry(uid, "1001") != null);

        // On another device (here: an empty shelf), signing in brings the shelf back.
        shelfDao.deleteBook("1001", "server");
        State.User user = TestServer.state().user(uid);
        user.phone = "139" + uid;
        user.password = "shelf1";
        UserInfo.readFromLocal(context).clear().writeIntoLocal(context);
        SignActivity sign = Robolectric.buildActivity(SignActivity.class).setup().get();
        ((EditText) sign.findViewById(ResourceUtil.getId(context, "editor_username"))).setText(user.phone);
        ((EditText) sign.findViewById(ResourceUtil.getId(context, "editor_password"))).setText("shelf1");
        sign.findViewById(ResourceUtil.getId(context, "btn_login")).performClick();
        // Signing in with that phone and password must bring the backed-up book back into the
        // shelf database.
        TestServer.waitFor("the shelf restored", () -> shelfDao.getBook("1001", "server") != null);
    }

    @Test
    public void clearReadDeletesTheChaptersBeforeTheReadingPosition() {
        shelfDao.saveBook(serverBook("1001", "山海行"));
        openShelf();
        menu("风格切换");
        longClickBook(0);
        clickText(ShadowDialog.getLatestDialog(), "更新");
        TestServer.waitFor("chapters downloaded", () -> downloadedChapters("1001") == 3);
        String third = catalog("1001", "server").get(2).getChapterId();
        // The reading position is set to the third chapter; clearing what was read then leaves one
        // downloaded chapter of three, so the chapter at the position itself is kept.
        shelfDao.updateLastPosition("1001", "server", third, "", 0, 0);
        menu("清空已读");
        TestServer.waitFor("read chapters cleared", () -> downloadedChapters("1001") == 1);
    }

    @Test
    public void dailySignInFromTheShelfAndTheDailyTaskPage() {
        String uid = signIn(context);
        openShelf();
        View sign = view("sing_btn");
        // The sign-in button appears only after the shelf has loaded, so the test waits for it
        // before clicking.
        TestServer.waitFor("the sign-in button", () -> sign.getVisibility() == View.VISIBLE);
        sign.performClick();
        TestServer.waitFor("the sign-in button gone", () -> sign.getVisibility() == View.GONE);
        // One click records exactly one sign-in day for the user on the server and hides the
        // button.
        assertEquals(1, TestServer.state().user(uid).signDays.size());

        view("task_click_view").performClick();
        Intent page = shadowOf(activity).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), page.getComponent().getClassName());
        assertEquals("领快币", page.getStringExtra("title"));
        WebViewActivity tasks = Robolectric.buildActivity(WebViewActivity.class, page).setup().get();
        android.webkit.WebView web = (android.webkit.WebView) tasks.findViewById(ResourceUtil.getId(context, "webview"));
        // The task page is a WebViewActivity titled "领快币", and the URL it loads must contain the
        // daily task path.
        assertTrue(shadowOf(web).getLastLoadedUrl().contains("/api.bookreader.example/mobile/dailyTask/queryDailyTask"));
    }

    @Test
    public void historyListsViewedBooksOpensThemAndClears() {
        StoreBook viewed = new StoreBook();
        viewed.setBookid("1003");
        viewed.setTitle("长安夜话");
        viewed.setServertag("server");
        // History is read from the book cache, not from the shelf, so one saved store book gives
        // one row.
        BookCacheHelper.getInstance(context).save(viewed);
        BookHistoryActivity history = Robolectric.buildActivity(BookHistoryActivity.class).setup().get();
        ListView list = (ListView) history.findViewById(ResourceUtil.getId(context, "list_view"));
        assertEquals(1, list.getAdapter().getCount());
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        Intent detail = shadowOf(history).getNextStartedActivity();
        assertEquals(NewBookDetailActivity.class.getName(), detail.getComponent().getClassName());
        // Emptying the history, once confirmed, removes every cached book.
        history.findViewById(ResourceUtil.getId(context, "click_emptied")).performClick();
        clickText(ShadowDialog.getLatestDialog(), "确定");
        assertEquals(0, BookCacheHelper.getInstance(context).getAll().size());
    }

}
