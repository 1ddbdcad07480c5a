/*
 * Runs the book store's jobs end to end under Robolectric against TestServer, each started on the
 * screen where a user would start it. Covered are keyword, voice, spare-source and fuzzy search;
 * details with shelf and book-list sync; the older channel, category, rank and details pages;
 * comments, likes and replies; error reports; book requests paid in coins; and the browser's
 * detection of book pages. Static helpers open activities fully set up and visible, find views by
 * resource name and search the shown views, including adapter rows built on demand, for text.
 * login seeds a user into the server state and the device. Results are polled with
 * TestServer.waitFor on screen text or on the requests the server state recorded.
 */
package com.drabelix.reader.internal.store;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Looper;
import android.speech.RecognitionService;
import android.support.v4.app.Fragment;
import android.speech.SpeechRecognizer;
import android.widget.ListView;
import android.widget.RatingBar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.drabelix.reader.internal.PreferenceStore;
import com.drabelix.reader.internal.TestServer;
import com.drabelix.reader.internal.activity.BookSearchActivity;
import com.drabelix.reader.internal.activity.AddCommentForBookActivity;
import com.drabelix.reader.internal.activity.AskBookActivity;
import com.drabelix.reader.internal.activity.AskBookListActivity;
import com.drabelix.reader.internal.activity.BookBaiDuChannelActivity;
import com.drabelix.reader.internal.activity.BookErrorCorrectionActivity;
import com.drabelix.reader.internal.activity.BookCommentListActivity;
import com.drabelix.reader.internal.activity.BookCatalogActivity;
import com.drabelix.reader.internal.activity.BookCommentActivity;
import com.drabelix.reader.internal.activity.BookCommentDetailActivity;
import com.drabelix.reader.internal.activity.BookCommentMoreListActivity;
import com.drabelix.reader.internal.activity.BookCategoryActivity;
import com.drabelix.reader.internal.activity.BookCategoryQiDianActivity;
import com.drabelix.reader.internal.activity.BookDetailActivity;
import com.drabelix.reader.internal.activity.BookHistoryActivity;
import com.drabelix.reader.internal.activity.BookRankActivity;
import com.drabelix.reader.internal.activity.BookReaderActivity;
import com.drabelix.reader.internal.activity.BookSearchResultActivity;
import com.drabelix.reader.internal.activity.NewBookDetailActivity;
import com.drabelix.reader.internal.activity.SignActivity;
import com.drabelix.reader.internal.activity.WebActivity;
import com.drabelix.reader.internal.entity.HostJsInterface;
import com.drabelix.reader.internal.util.ReaderHelper;
import com.lanlemex.http.HttpHunter;
import com.drabelix.reader.internal.database.BookCacheHelper;
import com.drabelix.reader.internal.database.BookshelfDao;
import com.drabelix.reader.internal.json.entity.StoreBook;
import com.drabelix.reader.internal.json.entity.UserInfo;
import com.drabelix.reader.internal.util.Md5Util;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSpeechRecognizer;
import stubs.server.State;
import org.robolectric.shadows.ShadowToast;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The store's jobs, each from the screen the user starts it on, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class StoreJobsTest {

    /**
     * Each test gets a running server; tests that point HttpHunter elsewhere start it again in
     * their own finally block.
     */
    @Before
    public void setUp() {
        TestServer.start();
    }

    static <T extends Activity> T open(Class<T> type, Intent intent) {
        // setup() takes the activity through create, start and resume, and visible() attaches its
        // window, so the visibility checks in shows see a visible root.
        return Robolectric.buildActivity(type, intent).setup().visible().get();
    }

    static View view(Activity a, String id) {
        // Looks the id up by name in the app's package, so tests can name views without the
        // generated R class.
        return a.findViewById(a.getResources().getIdentifier(id, "id", a.getPackageName()));
    }

    /** Whether a visible text view under the screen's root contains the text. */
    static boolean shows(Activity a, String text) {
        return shows(a.getWindow().getDecorView(), text);
    }

    static boolean shows(View v, String text) {
        // A view that is INVISIBLE or GONE stops the search for its whole subtree, so hidden text
        // never counts.
        if (v.getVisibility() != View.VISIBLE) {
            return false;
        }
        // The match is a substring, so "第三章 古城" matches a longer catalog line.
        if (v instanceof TextView && ((TextView) v).getText().toString().contains(text)) {
            return true;
        }
        // AdapterViews are searched through their adapter instead of their children, so rows not
        // laid out yet still count; this check comes before ViewGroup, so the attached children
        // are not walked as well.
        if (v instanceof AdapterView) {
            return row((AdapterView<?>) v, text) >= 0;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                if (shows(((ViewGroup) v).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** The position of the list's first row (header included) whose view shows the text, or -1. */
    static int row(AdapterView<?> list, String text) {
        // Each row is built fresh with getView(i, null, list) and searched with shows; a missing
        // adapter gives -1.
        Adapter adapter = list.getAdapter();
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            if (shows(adapter.getView(i, null, list), text)) {
                return i;
            }
        }
        return -1;
    }

    /** Clicks the row that shows the text. */
    static void click(AdapterView<?> list, String text) {
        // The assertion stops the test with the missing text before a click on row -1 could
        // happen.
        int i = row(list, text);
        assertTrue("no row shows " + text, i >= 0);
        // The click uses a freshly built view for the row and id 0; the list's item listener sees
        // the same position a tap would give.
        list.performItemClick(list.getAdapter().getView(i, null, list), i, 0);
    }

    @Test
    public void searchByKeyword() {
        // A speech recognition service on the device, for the voice input.
        ComponentName recognition = new ComponentName("speech.example", "speech.example.Service");
        // Registers a service with the recognition interface's filter, so the device looks as if
        // it has speech recognition and voice input can start.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addServiceIfNotPresent(recognition);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .addIntentFilterForService(recognition, new IntentFilter(RecognitionService.SERVICE_INTERFACE));
        BookSearchActivity search = open(BookSearchActivity.class, new Intent());
        TestServer.waitFor("popular words", () -> shows(search, "山海行"));
        view(search, "voice_click").performClick();
        Bundle heard = new Bundle();
        heard.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<String>(Arrays.asList("林远")));
        // Delivers "林远" as the recognizer's result, as if it had been spoken.
        shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnResults(heard);
        assertEquals("林远", ((EditText) view(search, "edit_search")).getText().toString());
        // The suggestions for the spoken keyword are shown in the search list before it is
        // submitted.
        TestServer.waitFor("suggestions", () -> shows(view(search, "search_list"), "长安夜话"));
        view(search, "search_click").performClick();
        Intent next = shadowOf(search).getNextStartedActivity();
        assertEquals(BookSearchResultActivity.class.getName(), next.getComponent().getClassName());
        // The server records submitted keywords in searches, so the wait proves the search request
        // was sent.
        TestServer.waitFor("keyword submitted", () -> TestServer.state().searches.containsKey("林远"));
        // The search screen finishes itself once it has handed over to the results.
        assertTrue(search.isFinishing());

        BookSearchResultActivity result = open(BookSearchResultActivity.class, next);
        TestServer.waitFor("results", () -> shows(result, "长安夜话") && shows(result, "山海行"));
        // A newly opened search screen shows the submitted keyword in its history list.
        assertTrue(shows(view(open(BookSearchActivity.class, new Intent()), "list_layout"), "林远"));
    }

    @Test
    public void searchSpareSources() {
        // With spare sources switched on, the search also queries the other sources besides the
        // app's own server.
        PreferenceStore.setSpareSourceOpen(RuntimeEnvironment.getApplication(), true);
        BookSearchResultActivity result = open(BookSearchResultActivity.class,
                new Intent().putExtra("key_search", "城南旧事录"));
        // Waits until the results list holds more than three rows.
        TestServer.waitFor("results of every source", () -> ((ListView) view(result, "list_view")).getAdapter().getCount() > 3);
    }

    @Test
    public void searchRules() {
        BookSearchActivity search = open(BookSearchActivity.class, new Intent());
        // Submitting nothing toasts and keeps the screen open.
        view(search, "search_click").performClick();
        assertEquals("请输入搜索内容", ShadowToast.getTextOfLatestToast());
        assertFalse(search.isFinishing());
        // No speech recognition on the device: voice input says so.
        view(search, "voice_click").performClick();
        // This test registers no recognition service, so voice input fails to start and toasts.
        assertEquals("语音服务初始化失败", ShadowToast.getTextOfLatestToast());

        // No book of exactly this name: the fuzzy search is offered, and finds it.
        BookSearchResultActivity part = open(BookSearchResultActivity.class, new Intent().putExtra("key_search", "山海"));
        // A partial title finds no exact match, and the app offers the fuzzy search in a dialog.
        TestServer.waitFor("fuzzy offered", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        Dialog offer = ShadowDialog.getLatestDialog();
        // The left button of the dialog accepts the fuzzy search.
        offer.findViewById(part.getResources().getIdentifier("btn_left", "id", part.getPackageName())).performClick();
        TestServer.waitFor("fuzzy results", () -> shows(view(part, "list_view"), "山海行"));

        BookSearchResultActivity refused = open(BookSearchResultActivity.class, new Intent().putExtra("key_search", "违禁书"));
        // The server refuses this keyword, and the results screen shows the server's message as a
        // toast.
        TestServer.waitFor("refusal", () -> "搜索内容含有违规词".equals(ShadowToast.getTextOfLatestToast()));
    }

    /** A user of its own on the server, logged in on the device; returns its uid. */
    static String login() {
        return login(0);
    }

    static String login(int coins) {
        // Each call makes a new user with a fresh id from the server state, so tests never share
        // an account.
        State.User u = new State.User();
        u.giveCoins = coins;
        u.uid = TestServer.state().id();
        // Phone and username are "139" followed by the uid, so uid "7" gives "1397", and the token
        // is "token7".
        u.phone = u.username = "139" + u.uid;
        u.nickname = "读者" + u.uid;
        u.password = "123456";
        u.token = "token" + u.uid;
        TestServer.state().users.add(u);
        // The user is written into local storage and its token into PreferenceStore, so the app's
        // requests go out as this user.
        new UserInfo().setUid(u.uid).setUsername(u.username).setNickname(u.nickname).writeIntoLocal(RuntimeEnvironment.getApplication());
        PreferenceStore.setToken(RuntimeEnvironment.getApplication(), u.token);
        return u.uid;
    }

    /** Searches the title on the results screen and clicks the book (the server's, listed first): the details it opens. */
    static NewBookDetailActivity details(String title) {
        // Searches the exact title and opens the details from the intent the results screen
        // started, the way a tap would.
        BookSearchResultActivity result = open(BookSearchResultActivity.class, new Intent().putExtra("key_search", title));
        ListView list = (ListView) view(result, "list_view");
        TestServer.waitFor("the book found", () -> shows(list, title));
        click(list, title);
        return open(NewBookDetailActivity.class, shadowOf(result).getNextStartedActivity());
    }

    @Test
    public void bookDetails() {
        String uid = login();
        NewBookDetailActivity detail = details("山海行");
        // Waits for the catalog, the introduction and a server read count kept under "read" +
        // md5(title + author); the count shows the details reported the view.
        TestServer.waitFor("details, catalog, score", () -> shows(detail, "第三章 古城") && shows(detail, "少年林舟")
                && TestServer.state().counts.getOrDefault("read" + Md5Util.md5("山海行林远"), 0) > 0);
        // The history entry is keyed by book id and source tag, here "1001" and "server".
        TestServer.waitFor("history", () -> BookCacheHelper.getInstance(detail).exists("1001", "server"));

        view(detail, "btn_book_favorite").performClick();
        // The shelf changes locally at once; the server copy catches up asynchronously.
        assertNotNull(BookshelfDao.getInstance(detail).getBook("1001", "server"));
        TestServer.waitFor("shelf synced", () -> TestServer.state().shelf(uid).size() == 1);
        // A second tap removes the book, locally and then on the server.
        view(detail, "btn_book_favorite").performClick();
        assertNull(BookshelfDao.getInstance(detail).getBook("1001", "server"));
        TestServer.waitFor("shelf synced", () -> TestServer.state().shelf(uid).isEmpty());

        view(detail, "add_book_list_click").performClick();
        TestServer.waitFor("book list", () -> TestServer.state().bookLists(uid).size() == 1);

        view(detail, "btn_book_read").performClick();
        // Reading from the details marks the reader's start as "from_book_online".
        assertEquals("from_book_online", shadowOf(detail).getNextStartedActivity().getStringExtra("from"));
        view(detail, "btn_book_listen").performClick();
        Intent listen = shadowOf(detail).getNextStartedActivity();
        assertEquals(BookReaderActivity.class.getName(), listen.getComponent().getClassName());
        // Listening opens the same BookReaderActivity with the iflisten flag set.
        assertTrue(listen.getBooleanExtra("iflisten", false));
        view(detail, "catalog_click").performClick();
        assertEquals(BookCatalogActivity.class.getName(), shadowOf(detail).getNextStartedActivity().getComponent().getClassName());
    }

    /** A book of the app's own server ("kuaiting"), as its lists hand it to the details. */
    static StoreBook ownBook(String id, String title, String author) {
        // Builds only what the details need to fetch a book from the app's own server: id, title,
        // author and the "kuaiting" tag.
        StoreBook book = new StoreBook();
        book.setBookid(id);
        book.setTitle(title);
        book.setAuthor(author);
        book.setServertag("kuaiting");
        return book;
    }

    @Test
    public void ownServerDetailsCloseTheProgress() {
        open(NewBookDetailActivity.class, new Intent().putExtra("store_book", ownBook("1001", "山海行", "林远")));
        // The progress shown while the details load (they may already be in by now).
        Dialog progress = ShadowDialog.getLatestDialog();
        // The progress dialog must have been shown at all; the wait below then requires it to be
        // closed once loading ends.
        assertNotNull(progress);
        TestServer.waitFor("details loaded, progress closed", () -> !progress.isShowing());
    }

    @Test
    public void historyShowsWordCountAsSent() {
        StoreBook book = ownBook("1002", "城南旧事录", "苏晴");
        // The word count is sent as free text, not a number.
        book.setWordcount("约12万");
        NewBookDetailActivity detail = open(NewBookDetailActivity.class, new Intent().putExtra("store_book", book));
        // Opening the details writes the history entry, keyed here by the "kuaiting" tag.
        TestServer.waitFor("history", () -> BookCacheHelper.getInstance(detail).exists("1002", "kuaiting"));
        BookHistoryActivity history = open(BookHistoryActivity.class, new Intent());
        // The history row shows the word count exactly as it was sent, after its label.
        assertTrue(shows(view(history, "list_view"), "字数: 约12万"));
    }

    @Test
    public void olderChannels() {
        // The recommend and rank channels both list the same two books.
        for (String channel : new String[]{"channel_recommend", "channel_rank"}) {
            BookBaiDuChannelActivity a = open(BookBaiDuChannelActivity.class, new Intent().putExtra("channel", channel));
            TestServer.waitFor(channel, () -> shows(a, "山海行") && shows(a, "城南旧事录"));
        }
        BookBaiDuChannelActivity categories = open(BookBaiDuChannelActivity.class, new Intent().putExtra("channel", "channel_category"));
        TestServer.waitFor("categories", () -> shows(categories, "都市"));
        // Choosing a category starts BookCategoryActivity, which is opened from that intent.
        click((ListView) view(categories, "list_view"), "都市");
        BookCategoryActivity category = open(BookCategoryActivity.class, shadowOf(categories).getNextStartedActivity());
        TestServer.waitFor("a category's books", () -> shows(category, "城南旧事录"));
        // The category's list leaves out books of other categories.
        assertFalse(shows(category, "山海行"));

        BookCategoryQiDianActivity qidian = open(BookCategoryQiDianActivity.class, new Intent());
        // Waits for the unfiltered list before the filter is changed.
        TestServer.waitFor("qidian's books", () -> shows(qidian, "山海行"));
        // The second section of the filter is the state (each section shows its value, "全部").
        ((GridView) view(qidian, "grid_view_fp_section")).performItemClick(null, 1, 0);
        // Picks the finished state from the section's first option list.
        click((ListView) view(qidian, "list_view_fp_first"), "完结");
        // The filter reloads the list without the unfinished book, and the finished one stays.
        TestServer.waitFor("finished books only", () -> !shows(view(qidian, "list_view"), "山海行"));
        assertTrue(shows(view(qidian, "list_view"), "城南旧事录"));

        // The rank page is opened with id "1" and its title in the extras.
        BookRankActivity rank = open(BookRankActivity.class, new Intent().putExtra("id", "1").putExtra("title", "排行"));
        TestServer.waitFor("rank", () -> shows(rank, "山海行") && shows(rank, "长安夜话"));

        StoreBook book = new StoreBook();
        book.setBookid("1003");
        book.setTitle("长安夜话");
        book.setServertag("kuaiting");
        // The older details screen takes the same StoreBook extra as the newer one.
        BookDetailActivity detail = open(BookDetailActivity.class, new Intent().putExtra("store_book", book));
        // Checks the catalog, the introduction and the update date as the older screen formats
        // them.
        TestServer.waitFor("old details", () -> shows(detail, "第二章 说书人") && shows(detail, "灯火之下")
                && shows(detail, "最近更新: 2023/11/1"));
    }

    @Test
    public void anOlderChannelGoneBeforeItsFailedListArrivesShowsNothing() throws Exception {
        // A server that hangs up on each request without an answer, once the page is open.
        try (ServerSocket mute = new ServerSocket(0)) {
            // ServerSocket(0) binds a free port; the app's requests go there instead of to
            // TestServer.
            System.setProperty(HttpHunter.SERVER_PROPERTY, "http://127.0.0.1:" + mute.getLocalPort());
            BookBaiDuChannelActivity a = open(BookBaiDuChannelActivity.class, new Intent().putExtra("channel", "channel_recommend"));
            // Accepts and closes each connection, so every request fails without an answer;
            // closing the socket at the end makes accept throw, which ends the thread.
            new Thread(() -> {
                try {
                    while (true) {
                        mute.accept().close();
                    }
                } catch (Exception closed) {
                }
            }).start();
            // The failed request's answer waits on the main thread while the page goes away.
            long end = System.currentTimeMillis() + 10000;
            // Waits up to 10 s until the main looper has a queued task, taken as the failed
            // request's callback waiting to run.
            while (shadowOf(Looper.getMainLooper()).isIdle() && System.currentTimeMillis() < end) {
                Thread.sleep(10);
            }
            Fragment page = a.getSupportFragmentManager().getFragments().get(0);
            // commitNow removes the page at once, before that callback has run.
            a.getSupportFragmentManager().beginTransaction().remove(page).commitNow();
            // Runs the queued callback against the removed fragment; the test passes only if that
            // does not throw.
            shadowOf(Looper.getMainLooper()).idle();
            assertFalse(page.isAdded());
        } finally {
            // Brings the real server back in finally, even if the test failed, so later tests can
            // reach it.
            TestServer.start();
        }
    }

    @Test
    public void writeAndReadComments() {
        String uid = login();
        NewBookDetailActivity detail = details("长安夜话");
        view(detail, "comment_click").performClick();
        Intent writing = shadowOf(detail).getNextStartedActivity();
        // The writing screen is opened from the intent the details started, which carries the book
        // for the comment.
        BookCommentActivity write = open(BookCommentActivity.class, writing);
        ((EditText) view(write, "editor_view")).setText("说书人那段最好看");
        ((RatingBar) view(write, "book_score")).setRating(4.5f);
        // The comment is sent with a rating of 4.5 stars.
        view(write, "btn_submit").performClick();
        TestServer.waitFor("comment posted", () -> write.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(write).getResultCode());
        // The newest review in the server state is the one just posted.
        State.Review posted = TestServer.state().reviews.get(TestServer.state().reviews.size() - 1);
        assertEquals(uid, posted.uid);
        // The server keeps the score on a ten-point scale: 4.5 stars × 2 = 9.
        assertEquals(9, posted.score);

        // Hands the OK result back to the details, which then reload the new comment and score.
        shadowOf(detail).receiveResult(writing, Activity.RESULT_OK, null);
        TestServer.waitFor("comment and score on details", () -> shows(detail, "说书人那段最好看")
                && shows(view(detail, "book_score_view"), "9.0"));
        view(detail, "more_comment_click").performClick();
        BookCommentMoreListActivity more = open(BookCommentMoreListActivity.class, shadowOf(detail).getNextStartedActivity());
        ListView list = (ListView) view(more, "list_view");
        TestServer.waitFor("all comments", () -> shows(list, "说书人那段最好看"));
        int row = row(list, "说书人那段最好看");
        // The like is clicked on a freshly built row view, which still carries the row's click
        // handler.
        list.getAdapter().getView(row, null, list).findViewById(more.getResources().getIdentifier("praise_click", "id", more.getPackageName())).performClick();
        // The server records the like under the user's uid.
        TestServer.waitFor("liked", () -> posted.likes.contains(uid));

        click(list, "说书人那段最好看");
        BookCommentDetailActivity comment = open(BookCommentDetailActivity.class, shadowOf(more).getNextStartedActivity());
        view(comment, "add_replies").performClick();
        ((EditText) view(comment, "editor_content")).setText("同意");
        view(comment, "btn_submit").performClick();
        TestServer.waitFor("reply shown", () -> shows(view(comment, "list_view"), "同意"));
        // The reply is stored as the newest review, with the commented review's id as its
        // parentId.
        assertEquals(posted.id, TestServer.state().reviews.get(TestServer.state().reviews.size() - 1).parentId);
    }

    @Test
    public void olderReviewFlow() {
        login();
        StoreBook book = new StoreBook();
        book.setBookid("1002");
        book.setTitle("城南旧事录");
        book.setServertag("kuaiting");
        // The older details screen takes the book by id, title and the "kuaiting" tag.
        BookDetailActivity detail = open(BookDetailActivity.class, new Intent().putExtra("store_book", book));
        TestServer.waitFor("old details", () -> shows(detail, "城南的小巷里"));
        view(detail, "btn_add_comment").performClick();
        Intent adding = shadowOf(detail).getNextStartedActivity();
        AddCommentForBookActivity add = open(AddCommentForBookActivity.class, adding);
        ((EditText) view(add, "editor_content")).setText("面馆老板真好");
        view(add, "btn_submit").performClick();
        TestServer.waitFor("review posted", () -> add.isFinishing());
        // Delivers the OK result so the older details reload and show the new review.
        shadowOf(detail).receiveResult(adding, Activity.RESULT_OK, null);
        TestServer.waitFor("review on details", () -> shows(detail, "面馆老板真好"));

        // The list of all reviews (its button shows once there is a second page).
        view(detail, "btn_more_comment").performClick();
        BookCommentListActivity all = open(BookCommentListActivity.class, shadowOf(detail).getNextStartedActivity());
        // The full list shows the review together with the book's popularity line.
        TestServer.waitFor("all reviews", () -> shows(all, "面馆老板真好") && shows(all, "人气: 760"));
        // its stars come from the scores of its comments: these have none
        assertEquals(0f, ((RatingBar) view(all, "ratingbar_star")).getRating(), 0f);
    }

    @Test
    public void reportBookError() {
        String uid = login();
        NewBookDetailActivity detail = details("城南旧事录");
        view(detail, "btn_book_error").performClick();
        // The report screen is opened from the details' intent, which names the book.
        BookErrorCorrectionActivity report = open(BookErrorCorrectionActivity.class, shadowOf(detail).getNextStartedActivity());
        GridView types = (GridView) view(report, "type_view");
        // The error types load from the server, so the wait comes before the click.
        TestServer.waitFor("error types", () -> shows(types, "章节缺失"));
        click(types, "章节缺失");
        ((EditText) view(report, "editor_view")).setText("第三章不见了");
        view(report, "btn_submit").performClick();
        TestServer.waitFor("report sent", () -> report.isFinishing());
        Map<String, String> sent = TestServer.state().errorReports.get(TestServer.state().errorReports.size() - 1);
        // The chosen type reaches the server as its code string, not as its label.
        assertEquals("2", sent.get("bookErrorType"));
        assertEquals(uid, sent.get("userId"));
        assertEquals("城南旧事录", sent.get("bookName"));
    }

    @Test
    public void askForBook() {
        // The user starts with 50 coins.
        String uid = login(50);
        AskBookActivity ask = open(AskBookActivity.class, new Intent());
        ((EditText) view(ask, "book_name_edit")).setText("天外来客");
        ((EditText) view(ask, "author_edit")).setText("无名氏");
        // The second coin option pays 10 coins, so the balance drops from 50 to 40.
        view(ask, "coin_two").performClick();
        view(ask, "btn_submit").performClick();
        TestServer.waitFor("request sent", () -> "提交成功！".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(40, TestServer.state().user(uid).coins());

        view(ask, "list_click").performClick();
        AskBookListActivity list = open(AskBookListActivity.class, shadowOf(ask).getNextStartedActivity());
        // The request list shows the requested book with the 10 coins paid.
        TestServer.waitFor("my requests", () -> shows(list, "天外来客") && shows(view(list, "requestcoin"), "10"));
    }

    @Test
    public void emptyFieldRules() {
        login();
        BookCommentActivity write = open(BookCommentActivity.class, new Intent().putExtra("bookname", "山海行").putExtra("author", "林远"));
        // The text is checked first; with no text the screen toasts before the score is checked.
        view(write, "btn_submit").performClick();
        assertEquals("请输入评论内容", ShadowToast.getTextOfLatestToast());
        ((EditText) view(write, "editor_view")).setText("好");
        view(write, "btn_submit").performClick();
        // With text but no rating, the score check is the one that fails.
        assertEquals("请打分", ShadowToast.getTextOfLatestToast());

        BookErrorCorrectionActivity report = open(BookErrorCorrectionActivity.class, new Intent().putExtra("bookname", "山海行"));
        ((EditText) view(report, "editor_view")).setText("错字");
        view(report, "btn_submit").performClick();
        // Text alone is not enough; a report needs an error type.
        assertEquals("请选择错误类型", ShadowToast.getTextOfLatestToast());

        AskBookActivity ask = open(AskBookActivity.class, new Intent());
        view(ask, "btn_submit").performClick();
        assertEquals("请输入书名！", ShadowToast.getTextOfLatestToast());
        // No form that failed its checks closes its screen.
        assertFalse(write.isFinishing() || report.isFinishing());
    }

    @Test
    public void serverRefusals() {
        // Not logged in: writing a comment asks for the sign-in first.
        NewBookDetailActivity detail = details("山海行");
        // Without a login, writing a comment goes to sign-in first.
        view(detail, "comment_click").performClick();
        assertEquals(SignActivity.class.getName(), shadowOf(detail).getNextStartedActivity().getComponent().getClassName());

        // The user has only 5 coins, fewer than the fourth option asks.
        String uid = login(5);
        AskBookActivity ask = open(AskBookActivity.class, new Intent());
        ((EditText) view(ask, "book_name_edit")).setText("天外来客");
        ((EditText) view(ask, "author_edit")).setText("无名氏");
        view(ask, "coin_four").performClick();
        view(ask, "btn_submit").performClick();
        TestServer.waitFor("refused", () -> "快币不足".equals(ShadowToast.getTextOfLatestToast()));
        // The server refused the request, so the balance stays at 5.
        assertEquals(5, TestServer.state().user(uid).coins());

        StoreBook gone = new StoreBook();
        gone.setBookid("9999");
        gone.setTitle("无此书");
        gone.setAuthor("佚名");
        gone.setServertag("kuaiting");
        open(NewBookDetailActivity.class, new Intent().putExtra("store_book", gone));
        // Details for an unknown id toast the server's message.
        TestServer.waitFor("no such book", () -> "没有这本书".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void browserSpotsBookPage() {
        String url = "http://www.d8qu.com/book/1001.html";
        Activity from = Robolectric.buildActivity(Activity.class).setup().get();
        // The page is opened through ReaderHelper, with null as the second argument.
        ReaderHelper.openWebPage(from, null, url);
        WebActivity web = open(WebActivity.class, shadowOf(from).getNextStartedActivity());
        WebView page = (WebView) view(web, "webview");
        assertEquals(HttpHunter.route(url), shadowOf(page).getLastLoadedUrl());

        // The page as the web view loads it; its script hands the page's html to the app.
        String html = HttpHunter.get(url, "GBK");
        // Finishing the page load makes the page hand its html back through the bridge; the test
        // then calls the bridge with the fetched html, as the page's script would.
        shadowOf(page).getWebViewClient().onPageFinished(page, url);
        ((HostJsInterface) shadowOf(page).getJavascriptInterface("kt_jsi_kt")).js_callback_innerhtml(html);
        // The search icon appears only once the html is recognised as a book page.
        TestServer.waitFor("book page spotted", () -> view(web, "image_view_search").getVisibility() == View.VISIBLE);
        view(web, "image_view_search").performClick();
        // The icon opens the newer details for the book found on that page.
        NewBookDetailActivity detail = open(NewBookDetailActivity.class, shadowOf(web).getNextStartedActivity());
        TestServer.waitFor("the site's book", () -> shows(detail, "山海行") && shows(detail, "第三章 古城"));
    }
}
