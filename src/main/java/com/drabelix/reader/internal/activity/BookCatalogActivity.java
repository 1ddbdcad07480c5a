/*
 * Shows a book's chapter list and its bookmarks on two switchable tabs, and hands the reader's
 * choice back to the calling screen with result code 4001. The chapter list comes from the first
 * source that applies: a catalog passed through the session's local bundle, the catalog JSON
 * stored in the shelf database, a background DetectChapterTask or DownloadCatalogTask, or a
 * ChapterSource loaded on a worker thread. Task results arrive through the reader model's listener
 * and are posted to messageHandler, which also re-reads chapter download states every 1.5 seconds.
 * A native ad is requested once in onCreate and then by a Timer every 6 seconds while the screen
 * is resumed.
 */
package com.drabelix.reader.internal.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.lanlemex.model.APMenu;
import com.lanlemex.util.APUtil;
import com.lanlemex.util.LogUtil;
import com.lanlemex.util.ResourceUtil;
import com.lanlemex.widget.APActionBar;
import com.lanlemex.widget.APActionDialog;
import com.lanlemex.widget.ContentWidget;
import com.lanlemex.widget.PTRListView;
import com.google.gson.GsonBuilder;
import com.drabelix.reader.internal.adapter.BookCatalogAdapter;
import com.drabelix.reader.internal.adapter.BookmarkAdapter;
import com.drabelix.reader.internal.ReaderSession;
import com.drabelix.reader.internal.PreferenceStore;
import com.drabelix.reader.internal.site.BookChapterLoader;
import com.drabelix.reader.internal.site.ChapterSource;
import com.drabelix.reader.internal.entity.Bookmark;
import com.drabelix.reader.internal.entity.ShelfBook;
import com.drabelix.reader.internal.database.BookmarkDao;
import com.drabelix.reader.internal.database.BookshelfDao;
import com.drabelix.reader.internal.json.entity.StoreBook;
import com.drabelix.reader.internal.json.response.BookCatalogListResponse;
import com.drabelix.reader.internal.task.DetectChapterTask;
import com.drabelix.reader.internal.task.DownloadCatalogTask;
import com.drabelix.reader.internal.task.DownloadTask;
import com.drabelix.reader.internal.task.BookEventHub;
import com.drabelix.reader.internal.util.ReaderHelper;
import com.drabelix.reader.internal.reader.book.BookCatalog;
import com.drabelix.reader.internal.reader.book.BookCatalogItem;
import com.drabelix.reader.internal.reader.book.BookHelper;
import com.qq.e.ads.cfg.DownAPPConfirmPolicy;
import com.qq.e.ads.nativ.NativeAD;
import com.qq.e.ads.nativ.NativeADDataRef;
import com.qq.e.comm.util.AdError;
import com.squareup.picasso.Picasso;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import sybelix.plus.reader.db.ChapterState;
import sybelix.plus.reader.db.ChapterTable;

/**
 * Receives clicks on the ad image and its close button, chapter row clicks, action-bar actions and
 * finish events of the reader model's tasks.
 */
public class BookCatalogActivity extends BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener, APActionBar.OnActionBarListener, BookEventHub.BookEventListener {

    private APActionBar actionBar;

    private RadioGroup radioGroup;
    private RadioButton catalogRadio;
    private RadioButton bookmarkRadio;

    private ContentWidget contentWidget;
    private PTRListView catalogListView;
    private BookCatalogAdapter catalogAdapter;
    /**
     * Backs catalogAdapter and is changed in place (addAll, reverse) before notifyDataSetChanged,
     * so the field must keep the same list instance.
     */
    private List<BookCatalogItem> chapterItems;

    private ListView bookmarkListView;
    private BookmarkAdapter bookmarkAdapter;
    private List<Bookmark> bookmarks;

    /**
     * Catalog behind the list; on a chapter click it is put back into the session bundle for the
     * caller to reuse.
     */
    private BookCatalog bookCatalog;
    /**
     * Chapter passed in by the caller, used only to highlight and scroll to its row.
     */
    private BookCatalogItem selectedChapter;

    /**
     * Selects which of shelfBook or storeBook is read from the intent, and therefore which book
     * every later lookup uses.
     */
    private String fromPage;
    private ShelfBook shelfBook;
    private StoreBook storeBook;

    /**
     * True while chapterItems is in reversed order; chooses menu id 1010 or 1009 in
     * updateActionBarMenu.
     */
    private boolean reversed;

    /**
     * Created during construction on the main thread, so task results and the polling tick are
     * handled there: what 0 is a DetectChapterTask, 1 a DownloadCatalogTask, 2 a chapter-state
     * refresh.
     */
    private Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Drops messages once the activity is finishing, which also ends the what-2 polling
            // chain because only this handler re-sends it.
            if (!isFinishing()) {
                switch (msg.what) {
                    case 0: {
                        onDetectChapterResult((DetectChapterTask) msg.obj);
                        break;
                    }
                    case 1: {
                        onDownloadCatalogResult((DownloadCatalogTask) msg.obj);
                        break;
                    }
                    case 2: {
                        // refresh the download states periodically
                        refreshChapterStates();
                        // Re-posts itself, so chapter states keep refreshing every 1500 ms from
                        // the first message sent at the end of onCreate.
                        messageHandler.sendEmptyMessageDelayed(2, 1500);
                    }
                    default:
                        break;
                }
            }
        }
    };

    private TextView closeButton;
    private ImageView nativeImageView;
    /**
     * Built in startTimer and set back to null in stopTimer, so each resume gets a fresh Timer and
     * TimerTask.
     */
    private TimerTask timerTask;
    private Timer timer = null;

    /**
     * Cleared when the user closes the ad; showAd then does nothing, although loadAd still
     * requests ads.
     */
    private boolean adEnabled = true;

    WeakHandler timerHandler = new WeakHandler(this);

    /**
     * Holds the activity only weakly, so pending timer messages do not keep a destroyed activity
     * reachable; any message, whatever its what value, triggers loadAd.
     */
    private static class WeakHandler extends Handler {

        private final WeakReference<BookCatalogActivity> activityRef;

        public WeakHandler(BookCatalogActivity activity) {
            activityRef = new WeakReference<BookCatalogActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            BookCatalogActivity activity = activityRef.get();
            if (activity != null && !activity.isFinishing()) {
                activity.loadAd();
            }
        }
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(ResourceUtil.getLayoutId(context, "activity_book_catalog"));

        Intent intent = getIntent();

        // Expected values are "from_book_shelf" and "from_book_detail"; any other value leaves
        // both book fields null.
        fromPage = intent.getStringExtra("from");
        selectedChapter = intent.getParcelableExtra("chapter_selected");
        if ("from_book_shelf".equals(fromPage)) {
            shelfBook = intent.getParcelableExtra("shelf_book");
        } else if ("from_book_detail".equals(fromPage)) {
            storeBook = intent.getParcelableExtra("store_book");
        }

        // The catalog is taken from the shared session bundle once and removed right away, so a
        // later opening of this screen cannot pick up a stale catalog.
        bookCatalog = (BookCatalog) ReaderSession.getInstance(this).getLocalBundle().get("book_catalog");
        ReaderSession.getInstance(this).getLocalBundle().remove("book_catalog");

        reversed = false;

        initActionBar();

        radioGroup = (RadioGroup) findViewById(ResourceUtil.getId(context, "radio_group"));
        catalogRadio = (RadioButton) findViewById(ResourceUtil.getId(context, "radio_catalog"));
        bookmarkRadio = (RadioButton) findViewById(ResourceUtil.getId(context, "radio_bookmark"));

        contentWidget = (ContentWidget) findViewById(ResourceUtil.getId(context, "content_widget"));
        catalogListView = (PTRListView) findViewById(ResourceUtil.getId(context, "list_view"));
        bookmarkListView = (ListView) findViewById(ResourceUtil.getId(context, "list_view_bookmark"));

        closeButton = (TextView) findViewById(ResourceUtil.getId(context, "close_btn"));
        closeButton.setOnClickListener(this);
        nativeImageView = (ImageView) findViewById(ResourceUtil.getId(context, "native_img"));
        nativeImageView.setOnClickListener(this);

        // The list and adapter must exist before loadCatalog, which fills chapterItems and may set
        // a selected position.
        chapterItems = new ArrayList<BookCatalogItem>();
        catalogAdapter = new BookCatalogAdapter(this, chapterItems);
        catalogListView.setAdapter(catalogAdapter);
        catalogListView.setOnItemClickListener(this);
        catalogListView.setEnableRefresh(false);
        catalogListView.setHasMore(false);
        catalogListView.setFastScrollEnabled(true);

        loadCatalog();

        bookmarks = new ArrayList<Bookmark>();
        bookmarkAdapter = new BookmarkAdapter(this, bookmarks);
        bookmarkListView.setAdapter(bookmarkAdapter);

        BookmarkItemListener bookmarkItemListener = new BookmarkItemListener();
        bookmarkListView.setOnItemClickListener(bookmarkItemListener);
        bookmarkListView.setOnItemLongClickListener(bookmarkItemListener);

        loadBookmarks();

        // Initial download-state pass, the same query refreshChapterStates repeats on every
        // polling tick.
        if ("from_book_shelf".equals(fromPage)) {
            if (shelfBook != null) {
                ChapterTable chapterTable = ChapterTable.from(context,
                        BookHelper.getBookDownloadDir(context), BookHelper.getBookDownloadName(shelfBook.getBookid(), shelfBook.getServertag()));
                List<ChapterState> chapterStates = chapterTable.queryContentState();
                catalogAdapter.updateChapterStates(chapterStates);
            }
        } else if ("from_book_detail".equals(fromPage)) {
            if (storeBook != null) {
                ChapterTable chapterTable = ChapterTable.from(context,
                        BookHelper.getBookDownloadDir(context), BookHelper.getBookDownloadName(storeBook.getBookid(), storeBook.getServertag()));
                List<ChapterState> chapterStates = chapterTable.queryContentState();
                catalogAdapter.updateChapterStates(chapterStates);
            }
        }

        // Checked before the listener is attached, so this initial check does not call
        // showCatalog.
        catalogRadio.setChecked(true);
        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                showCatalog(catalogRadio.isChecked());
            }
        });

        // Must follow setChecked, because the menu depends on which tab is checked.
        updateActionBarMenu();

        applyNightTheme();

        //广告
        loadAd();
        messageHandler.sendEmptyMessageDelayed(2, 1500);

    }

    private void initActionBar() {
        actionBar = (APActionBar) findViewById(ResourceUtil.getId(context, "action_bar"));
        actionBar.setDisplayHomeAsUpEnabled(true);

        // The title stays empty when the book for the current fromPage is missing.
        String title = "";
        if ("from_book_shelf".equals(fromPage)) {
            if (shelfBook != null) {
                title = shelfBook.getTitle();
            }
        } else if ("from_book_detail".equals(fromPage)) {
            if (storeBook != null) {
                title = storeBook.getTitle();
            }
        }
        actionBar.setTitle(title);
        actionBar.setOnActionBarListener(this);
    }

    /**
     * Only the catalog tab gets a menu item: id 1010 with the reverse_1 icon when reversed,
     * otherwise 1009 with reverse_2; both ids lead to reverseCatalog. The bookmark tab gets an
     * empty menu.
     */
    private void updateActionBarMenu() {
        APMenu menu = new APMenu();
        if (catalogRadio.isChecked()) {
            if (reversed) {
                menu.add(1010, ResourceUtil.getDrawableId(context, "icon_catalog_reverse_1"), null).showAsIcon();
            } else {
                menu.add(1009, ResourceUtil.getDrawableId(context, "icon_catalog_reverse_2"), null).showAsIcon();
            }
        }
        actionBar.setMenu(menu);
    }

    /**
     * Opens the chapter table named from the book id and server tag inside the download directory
     * and passes its content states to the adapter; runs on the main thread every 1.5 seconds.
     */
    private void refreshChapterStates() {
        if ("from_book_shelf".equals(fromPage)) {
            if (shelfBook != null) {
                ChapterTable chapterTable = ChapterTable.from(context,
                        BookHelper.getBookDownloadDir(context), BookHelper.getBookDownloadName(shelfBook.getBookid(), shelfBook.getServertag()));
                List<ChapterState> chapterStates = chapterTable.queryContentState();
                catalogAdapter.updateChapterStates(chapterStates);
            }
        } else if ("from_book_detail".equals(fromPage)) {
            if (storeBook != null) {
                ChapterTable chapterTable = ChapterTable.from(context,
                        BookHelper.getBookDownloadDir(context), BookHelper.getBookDownloadName(storeBook.getBookid(), storeBook.getServertag()));
                List<ChapterState> chapterStates = chapterTable.queryContentState();
                catalogAdapter.updateChapterStates(chapterStates);
            }
        }
    }

    /**
     * Only the night colours are set here; day mode keeps the layout's defaults. Each adapter's
     * nightMode flag is set before notifyDataSetChanged so rows are redrawn with it.
     */
    private void applyNightTheme() {
        if (PreferenceStore.isNightMode(this)) {
            contentWidget.setBackgroundColor(getResources().getColor(ResourceUtil.getColorId(context, "night_bg")));
            actionBar.setBackgroundColor(getResources().getColor(ResourceUtil.getColorId(context, "night_bg")));
            for (int i = 0; i < actionBar.getChildCount(); i ++) {
                actionBar.getChildAt(i).setBackgroundColor(getResources().getColor(ResourceUtil.getColorId(context, "night_bg")));
            }
            catalogRadio.setBackgroundDrawable(getResources().getDrawable(ResourceUtil.getDrawableId(context, "selector_radio_gendor_night")));
            catalogRadio.setTextColor(getResources().getColor(ResourceUtil.getColorId(context, "night_text_first")));
            bookmarkRadio.setBackgroundDrawable(getResources().getDrawable(ResourceUtil.getDrawableId(context, "selector_radio_gendor_night")));
            bookmarkRadio.setTextColor(getResources().getColor(ResourceUtil.getColorId(context, "night_text_first")));
            catalogAdapter.nightMode = true;
            catalogAdapter.notifyDataSetChanged();
            catalogListView.setBackgroundColor(getResources().getColor(ResourceUtil.getColorId(context, "night_bg")));
            bookmarkAdapter.nightMode = true;
            bookmarkAdapter.notifyDataSetChanged();
            bookmarkListView.setBackgroundColor(getResources().getColor(ResourceUtil.getColorId(context, "night_bg")));
        }
    }

    /**
     * Tries sources in order: the bundle catalog; for the detail page a DownloadCatalogTask, or
     * loadStoreCatalog when the book is on a foreign server; otherwise the shelf book's stored
     * JSON, then a DetectChapterTask for native non-foreign books, or loadStoreCatalog for foreign
     * ones. Anything else ends in an empty state.
     */
    private void loadCatalog() {
        if (bookCatalog != null) {
            contentWidget.showContent();
            if (bookCatalog.getChapterList() != null) {
                chapterItems.addAll(bookCatalog.getChapterList());
            }
            // Stays -1 when nothing matches, and -1 is passed to both the adapter and
            // setSelection.
            int selection = -1;
            if (selectedChapter != null) {
                for (int i = 0; i < chapterItems.size(); i ++) {
                    if (chapterItems.get(i) != null && chapterItems.get(i).getChapterId() != null) {
                        // A row matches only when both chapter id and title are equal; for example
                        // the same id with another title is not selected.
                        if (chapterItems.get(i).getChapterId().equals(selectedChapter.getChapterId()) &&
                                chapterItems.get(i).getChapterTitle() != null &&
                                chapterItems.get(i).getChapterTitle().equals(selectedChapter.getChapterTitle())) {
                            selection = i;
                            break;
                        }
                    }
                }
            }
            catalogAdapter.setSelectedPosition(selection);
            catalogAdapter.notifyDataSetChanged();
            catalogListView.setSelection(selection);
        } else if ("from_book_detail".equals(fromPage)) {
            if (storeBook != null) {
                contentWidget.showLoading();
                // The listener is added before the task is submitted, so its finish event reaches
                // onTaskFinished.
                if (!storeBook.isForeignServer()) {
                    ReaderSession.getInstance(this).getReaderModel().addListener(this);
                    DownloadCatalogTask task = new DownloadCatalogTask(this, storeBook.getBookid(), storeBook.getServertag());
                    ReaderSession.getInstance(this).getReaderModel().submit(task);
                } else {
                    loadStoreCatalog();
                }
            } else {
                contentWidget.showEmpty("获取目录失败", false);
            }
        } else {
            if (shelfBook != null) {
                // This local String shadows the field; the parsed result is written to
                // this.bookCatalog.
                String bookCatalog = BookshelfDao.getInstance(this).getCatalogContent(shelfBook.getBookid(), shelfBook.getServertag());
                if (!TextUtils.isEmpty(bookCatalog)) {
                    try {
                        // Only @Expose fields are read; a parse failure leaves this.bookCatalog as
                        // it was, and an empty or null chapter list leads to the empty state
                        // below.
                        this.bookCatalog = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create().fromJson(bookCatalog, BookCatalog.class);
                    } catch (Exception e) {
                        // malformed catalog json is reported below
                    }
                    if (this.bookCatalog != null && this.bookCatalog.getChapterList() != null &&
                            this.bookCatalog.getChapterList().size() > 0) {
                        contentWidget.showContent();
                        chapterItems.addAll(this.bookCatalog.getChapterList());
                        catalogAdapter.notifyDataSetChanged();
                    } else {
                        contentWidget.showEmpty("生成目录失败", false);
                    }
                } else {
                    if (!shelfBook.isForeignServer()) {
                        if (shelfBook.getIsnative()) {
                            // Avoids a second detection for the same book id: if an unfinished one
                            // exists, this screen only registers as listener and waits in loading
                            // state for its result.
                            List<DownloadTask> tasks = ReaderSession.getInstance(this).getReaderModel().getTasksByType("type_detect_chapter");
                            boolean exist = false;
                            for (int i = 0; i < tasks.size(); i ++) {
                                // Every task of type "type_detect_chapter" is cast to
                                // DetectChapterTask.
                                DetectChapterTask detectChapterTask = (DetectChapterTask) tasks.get(i);
                                if (!detectChapterTask.isFinished() && detectChapterTask.shelfBook.getBookid().equals(shelfBook.getBookid())) {
                                    exist = true;
                                    break;
                                }
                            }
                            if (!exist) {
                                ReaderSession.getInstance(this).getReaderModel().addListener(this);
                                contentWidget.showLoading();
                                DetectChapterTask task = new DetectChapterTask(this, shelfBook);
                                ReaderSession.getInstance(this).getReaderModel().submit(task);
                            } else {
                                ReaderSession.getInstance(this).getReaderModel().addListener(this);
                                contentWidget.showLoading();
                            }
                        } else {
                            contentWidget.showEmpty("获取目录失败", false);
                        }
                    } else {
                        loadStoreCatalog();
                    }
                }
            } else {
                contentWidget.showEmpty("获取目录失败", false);
            }
        }
    }

    /**
     * Rebuilds the list from the database on each call, including after a deletion; a store book
     * is converted to a ShelfBook only to get its id and server tag.
     */
    private void loadBookmarks() {
        bookmarks.clear();

        ShelfBook book = null;
        if ("from_book_shelf".equals(fromPage)) {
            if (shelfBook != null) book = shelfBook;
        } else if ("from_book_detail".equals(fromPage)) {
            if (storeBook != null) book = ShelfBook.fromStoreBook(storeBook);
        }
        if (book != null) {
            // This local list shadows the field; null from the DAO leaves the list empty.
            List<Bookmark> bookmarks = BookmarkDao.getInstance(context).getBookmarks(book.getBookid(), book.getServertag());
            if (bookmarks != null) this.bookmarks.addAll(bookmarks);
        }
        bookmarkAdapter.notifyDataSetChanged();
    }

    /**
     * Acts only when the finished task is for this screen's shelf book, then reads the catalog
     * back from the shelf database and parses it as loadCatalog does.
     */
    private void onDetectChapterResult(DetectChapterTask task) {
        if (task.shelfBook.getBookid().equals(shelfBook.getBookid())) {
            String bookCatalog = BookshelfDao.getInstance(this).getCatalogContent(shelfBook.getBookid(), shelfBook.getServertag());
            if (!TextUtils.isEmpty(bookCatalog)) {
                try {
                    this.bookCatalog = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create().fromJson(bookCatalog, BookCatalog.class);
                } catch (Exception e) {
                    // malformed catalog json is reported below
                }
                if (this.bookCatalog != null && this.bookCatalog.getChapterList() != null &&
                        this.bookCatalog.getChapterList().size() > 0) {
                    contentWidget.showContent();
                    chapterItems.addAll(this.bookCatalog.getChapterList());
                    catalogAdapter.notifyDataSetChanged();
                } else {
                    contentWidget.showEmpty("生成目录失败", false);
                }
            } else {
                contentWidget.showEmpty("生成目录失败", false);
            }
        }
    }

    /**
     * Accepts the response only when ret is "0" and the chapter list is non-empty; any other
     * outcome for this book id shows the empty state.
     */
    private void onDownloadCatalogResult(DownloadCatalogTask task) {
        if (task.bookId.equals(storeBook.getBookid())) {
            BookCatalogListResponse catalogResponse = task.response;
            if (catalogResponse != null && "0".equals(catalogResponse.getRet()) &&
                    catalogResponse.getBookcataloglistinfo() != null &&
                    catalogResponse.getBookcataloglistinfo().size() > 0) {
                List<BookCatalogItem> catalogItems = catalogResponse.getBookcataloglistinfo();
                contentWidget.showContent();
                chapterItems.addAll(catalogItems);
                catalogAdapter.notifyDataSetChanged();
            } else {
                contentWidget.showEmpty("获取目录失败", false);
            }
        }
    }

    /**
     * Reverses the list in place and mirrors the highlighted index: with 10 chapters and row 2
     * selected, the new index is 10 - 1 - 2 = 7. The list scrolls to the top either way, then the
     * flag flips and the menu swaps its icon.
     */
    private void reverseCatalog() {
        if (chapterItems.size() <= 0) {
            APUtil.toast(this, "暂无目录信息", Toast.LENGTH_SHORT);
        } else {
            Collections.reverse(chapterItems);
            int selection = catalogAdapter.selectedPosition;
            if (selection != -1) {
                selection = chapterItems.size() - 1 - selection;
                catalogAdapter.setSelectedPosition(selection);
            }
            catalogAdapter.notifyDataSetChanged();
            if (!reversed) {
                catalogListView.setSelection(0);
            } else {
                catalogListView.setSelection(0);
            }
            reversed = !reversed;
            updateActionBarMenu();
        }
    }

    /**
     * The reverse icon is shown only in the catalog tab, so the menu is rebuilt on every switch.
     */
    public void showCatalog(boolean showCatalog) {
        if (showCatalog) {
            contentWidget.setVisibility(View.VISIBLE);
            bookmarkListView.setVisibility(View.GONE);
        } else {
            contentWidget.setVisibility(View.GONE);
            bookmarkListView.setVisibility(View.VISIBLE);
        }
        updateActionBarMenu();
    }

    /**
     * Builds the chapter source and reads its catalog on a new thread, then posts the items to the
     * UI thread. A store book is converted first, otherwise the shelf book is used; a null source
     * gives null items, which shows the empty state.
     */
    private void loadStoreCatalog() {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                ShelfBook book = storeBook != null ? ShelfBook.fromStoreBook(storeBook) : shelfBook;
                ChapterSource chapterSource = new BookChapterLoader(context).createSource(book);
                final List<BookCatalogItem> items = chapterSource != null ? chapterSource.getCatalog() : null;
                if (!isFinishing()) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showCatalogItems(items);
                        }
                    });
                }
            }
        });
        thread.start();
    }

    /**
     * Wraps the items in a new BookCatalog so a later chapter click can hand it back. The
     * highlighted row is matched by title through ReaderHelper.isSameChapter, not by id and title
     * as in loadCatalog.
     */
    private void showCatalogItems(List<BookCatalogItem> items) {
        if (items != null && items.size() > 0) {
            BookCatalog catalog = new BookCatalog();
            catalog.setChapterList(items);
            bookCatalog = catalog;

            contentWidget.showContent();
            chapterItems.addAll(items);
            int selection = -1;
            if (selectedChapter != null) {
                for (int i = 0; i < chapterItems.size(); i ++) {
                    if (ReaderHelper.isSameChapter(selectedChapter.getChapterTitle(), chapterItems.get(i).getChapterTitle())) {
                        selection = i;
                        break;
                    }
                }
            }
            catalogAdapter.setSelectedPosition(selection);
            catalogAdapter.notifyDataSetChanged();
            catalogListView.setSelection(selection);
        } else {
            contentWidget.showEmpty("获取目录失败", false);
        }
    }


    /**
     * The dialog offers a single action, 1, which deletes the bookmark by id and reloads the list.
     */
    private void showBookmarkDialog(final Bookmark bookmark) {
        APActionDialog.Builder builder = new APActionDialog.Builder(context);
        builder.setTitle("书签");
        builder.setOnActionDialogListener(new APActionDialog.OnActionDialogListener() {
            @Override
            public void onDialogAction(APActionDialog dialog, int which) {
                if (1 == which) {
                    BookmarkDao.getInstance(context).deleteBookmark(bookmark.getId());
                    loadBookmarks();
                }
            }
        });
        builder.addAction(1, "删除");
        APActionDialog dialog = builder.build();
        dialog.show();
    }




    /**
     * Starts the ad timer each time the screen becomes visible.
     */
    @Override
    public void onResume(boolean fromBackground) {
        startTimer();
    }


    @Override
    public void onPause() {
        // Cancels the timer before the base pause handling, so no ad requests are made while
        // paused.
        stopTimer();
        super.onPause();
    }




    /**
     * A tap returns the bookmark with the same result code 4001 used for chapters; the caller can
     * tell them apart by the extra key "bookmark" or "chapter". A long press opens the delete
     * dialog and returns true so no tap follows.
     */
    class BookmarkItemListener implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            Intent intent = new Intent();
            intent.putExtra("bookmark", (Parcelable) bookmarks.get(position));
            setResult(4001, intent);
            finish();
        }

        @Override
        public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
            showBookmarkDialog(bookmarks.get(position));
            return true;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The catalog goes back into the session bundle before finishing, the same slot onCreate
        // reads and clears.
        if (bookCatalog != null) ReaderSession.getInstance(this).getLocalBundle().put("book_catalog", bookCatalog);
        Intent intent = new Intent();
        intent.putExtra("chapter", chapterItems.get(position));
        setResult(4001, intent);
        finish();
    }


    @Override
    public void onActionUp(APActionBar actionBar) {
        finish();
    }

    @Override
    public void onAction(APActionBar actionBar, int viewId, View view) {
        // Both ids reverse the list; which one is shown depends only on the current order.
        if (1009 == viewId || 1010 == viewId) {
            reverseCatalog();
        }
    }

    /**
     * Reports finished tasks to messageHandler as what 0 (chapter detection) or 1 (catalog
     * download) with the task attached; other task types are ignored.
     */
    @Override
    public void onTaskFinished(DownloadTask task) {
        if (!isFinishing()) {
            if ("type_detect_chapter".equals(task.getType())) {
                Message message = Message.obtain(messageHandler, 0, task);
                message.sendToTarget();
            } else if ("type_download_catalog".equals(task.getType())) {
                Message message = Message.obtain(messageHandler, 1, task);
                message.sendToTarget();
            }
        }
    }

    @Override
    public void onTaskUpdate(DownloadTask task, Object progress) {
    }

    @Override
    public void onDestroy() {
        // The listener is registered only on some loadCatalog paths, so removal is wrapped and any
        // exception is ignored.
        try {
            ReaderSession.getInstance(this).getReaderModel().removeListener(this);
        } catch (Exception e) {
            // unregistering is best effort
        }
        super.onDestroy();
    }

    @Override
    public void onClick(View view) {
        // Closing disables ads for this screen, hides the ad layout and sets to 0 the bottom
        // padding that showAd added.
        if (closeButton == view) {
            adEnabled = false;
            // hide the ad and remove the bottom padding it needed
            findViewById(ResourceUtil.getId(context, "base_ad_layout")).setVisibility(View.GONE);
            View contentWidget = findViewById(ResourceUtil.getId(context, "content_widget"));
            contentWidget.setPadding(contentWidget.getPaddingLeft(), contentWidget.getPaddingTop(), contentWidget.getPaddingRight(), 0);
        } else if (nativeImageView == view && view.getTag() != null) {
            // The tag is the ad object stored by showAd, so a click is forwarded only after an ad
            // has been shown.
            NativeADDataRef mAd = (NativeADDataRef) view.getTag();
            if (mAd != null) {
                mAd.onClicked(view);
            }
        }
    }

    /**
     * Created once by loadAd and reused by every timer tick.
     */
    NativeAD nativeAd;

    public void loadAd() {
        if (nativeAd == null) {
            nativeAd = new NativeAD(this, "YOUR_APP_ID", "YOUR_PLACEMENT_ID", new NativeAD.NativeAdListener() {

                @Override
                public void onADLoaded(List<NativeADDataRef> list) {
                    if (list != null && list.size() > 0) {
                        // Only the first ad in the loaded list is displayed.
                        showAd(list.get(0), showAdPadding, nativeImageView);
                    }
                }

                @Override
                public void onNoAD(AdError adError) {
                    LogUtil.e("showad", "TencentNative onNoAD:" + adError.getErrorMsg());
                }

                @Override
                public void onADStatusChanged(NativeADDataRef nativeADDataRef) {
                    LogUtil.e("showad", "TencentNative onADStatusChanged:");
                }

                @Override
                public void onADError(NativeADDataRef nativeADDataRef, AdError adError) {
                    LogUtil.e("showad", "TencentNative onADError:" + adError.getErrorMsg());
                }
            });
        }

        nativeAd.setDownAPPConfirmPolicy(DownAPPConfirmPolicy.Default);

        // Requests a single ad.
        nativeAd.loadAD(1);
    }

    //界面默认是显示padding 的
    boolean showAdPadding = true;

    /**
     * Does nothing once the user has closed the ad. Otherwise it stores the ad as the image tag
     * for clicks, reports its exposure, and loads the image; the image and close button appear
     * only after the image has loaded. With showPadding set, the catalog area gets 53 dp of bottom
     * padding so the ad does not cover it.
     */
    public void showAd(final NativeADDataRef mAd, boolean showPadding, final ImageView imageView) {
        if (adEnabled) {
            imageView.setTag(mAd);
            mAd.onExposured(imageView);
            if (!TextUtils.isEmpty(mAd.getImgUrl())) {
                Picasso.with(context).load(mAd.getImgUrl())
                        .skipMemoryCache().noFade().noPlaceholder()
                        .into(imageView, new com.squareup.picasso.Callback() {
                            @Override
                            public void onSuccess() {
                                LogUtil.e("eeee", "ImageUrl  onSuccess");
                                //图片加载成功后才允许用户点击关闭
                                imageView.setVisibility(View.VISIBLE);
                                closeButton.setVisibility(View.VISIBLE);
                            }

                            @Override
                            public void onError() {
                                LogUtil.e("eeee", "ImageUrl  onError");
                            }
                        });
            } else {
                LogUtil.e("eeee", "NativeResponse size: 0");
            }

            if (showPadding) {
                View contentWidget = findViewById(ResourceUtil.getId(context, "content_widget"));
                contentWidget.setPadding(contentWidget.getPaddingLeft(), contentWidget.getPaddingTop(), contentWidget.getPaddingRight(), APUtil.dp2px(context, 53));
            }
        }
    }

    /**
     * The first tick comes after 6 s and then every 6 s; ticks run on the Timer thread, so they
     * post to timerHandler, which calls loadAd on the main thread.
     */
    private void startTimer() {
        if (timer == null) {
            timer = new Timer();
        }
        if (timerTask == null) {
            timerTask = new TimerTask() {
                @Override
                public void run() {
                    Message message = new Message();
                    message.what = 1;
                    timerHandler.sendMessage(message);
                }
            };
        }
        if (timer != null && timerTask != null) {
            timer.schedule(timerTask, 6000, 6000);
        }
    }

    /**
     * Both objects are cancelled and cleared because a cancelled Timer or TimerTask cannot be
     * scheduled again; startTimer builds new ones.
     */
    private void stopTimer() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        if (timerTask != null) {
            timerTask.cancel();
            timerTask = null;
        }
    }

}
