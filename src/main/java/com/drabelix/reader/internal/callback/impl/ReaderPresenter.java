/*
 * Coordinates one reader screen. openFromIntent picks how the book is opened and sets source,
 * shelfBook or storeBook, isNative, and the page engine reader; every later menu, navigation,
 * bookmark, wallpaper and catalog action branches on those fields, so openFromIntent must run
 * first. Reading state and bookmarks go through ReaderStateManager, and results go back to the
 * screen through ReaderListener. Catalogs move between this screen and the catalog screen under
 * the shared session bundle key "book_catalog". Sleep timeout, wake-lock release and
 * chapter-detection completion arrive as delayed messages on the inner handler.
 */
package com.drabelix.reader.internal.callback.impl;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.lanlemex.util.APUtil;
import com.lanlemex.util.BitmapUtil;
import com.lanlemex.util.FileUtil;
import com.lanlemex.util.LogUtil;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.drabelix.reader.internal.PreferenceStore;
import com.drabelix.reader.internal.ReaderSession;
import com.drabelix.reader.internal.activity.BaseActivity;
import com.drabelix.reader.internal.callback.ReaderListener;
import com.drabelix.reader.internal.database.BookshelfDao;
import com.drabelix.reader.internal.entity.Bookmark;
import com.drabelix.reader.internal.entity.ShelfBook;
import com.drabelix.reader.internal.entity.UserReadInfo;
import com.drabelix.reader.internal.json.entity.StoreBook;
import com.drabelix.reader.internal.json.entity.WallpaperReader;
import com.drabelix.reader.internal.json.entity.WallpaperReaderSet;
import com.drabelix.reader.internal.reader.book.BookCatalog;
import com.drabelix.reader.internal.reader.book.BookCatalogItem;
import com.drabelix.reader.internal.reader.book.BookHelper;
import com.drabelix.reader.internal.reader.book.NativeBook;
import com.drabelix.reader.internal.reader.book.OfflineBook;
import com.drabelix.reader.internal.reader.decor.OfflineReader;
import com.drabelix.reader.internal.reader.decor.OnlineReader;
import com.drabelix.reader.internal.reader.decor.PageDecorView;
import com.drabelix.reader.internal.reader.decor.ShelfReader;
import com.drabelix.reader.internal.session.ReaderStateManager;
import com.drabelix.reader.internal.task.ChapterCacheTask;
import com.drabelix.reader.internal.task.DetectChapterTask;
import com.drabelix.reader.internal.task.DownloadCatalogTask;
import com.drabelix.reader.internal.task.DownloadTask;
import com.drabelix.reader.internal.util.BaiduSpeechHelper;
import com.drabelix.reader.internal.util.DateUtil;
import com.drabelix.reader.internal.util.ReaderHelper;
import com.drabelix.reader.internal.util.SpeechHelper;

import java.io.File;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import sybelix.plus.reader.book.Book;
import sybelix.plus.reader.book.BookLoader;
import sybelix.plus.reader.db.ChapterTable;
import sybelix.plus.reader.pagination.BookPosition;
import sybelix.plus.reader.pagination.TextCursor;

/**
 * Per-screen controller for the reader: picks how a book is opened from the launching intent,
 * keeps the current book, catalog and page engine, and runs the sleep timer and screen wake lock
 * through its own handler. Source strings "from_book_shelf" and "from_book_online" decide almost
 * every branch; any other value leaves shelfBook and storeBook null.
 */
public class ReaderPresenter {
    /**
     * The same object as activity, held as a Context for service, preference, database and toast
     * calls.
     */
    private Context context;
    private BaseActivity activity;
    private ReaderListener view;
    /**
     * Set in the constructor and not reassigned in this class, so the null checks on it elsewhere
     * do not fail after construction.
     */
    private ReaderStateManager bookManager;
    /**
     * This session's reading record, created in openFromIntent; saveReadTime advances its end time
     * and duration and stores it.
     */
    private UserReadInfo readInfo;
    /**
     * Holds the intent's "from" value, which may be any string or null; opening an external file
     * rewrites it to "from_book_shelf".
     */
    private String source;
    /**
     * Set by shelf and external-file opens; after a shelf open it holds the reloaded database row,
     * not the intent copy.
     */
    private ShelfBook shelfBook;
    /**
     * Set only by online opens; it stays null for shelf and external-file books.
     */
    private StoreBook storeBook;
    /**
     * Parsed chapter list, used only for native books; engine-backed books keep their list inside
     * the engine's book.
     */
    private BookCatalog catalog;
    /**
     * True for local-file books, which are paged by the view with reader left null.
     */
    private boolean isNative;
    /**
     * Taken from the book when it is opened and passed to the view together with the source page
     * URL.
     */
    private String serverTag;
    /**
     * The page engine, an OnlineReader or a ShelfReader for server books and null for native ones;
     * several methods check it with instanceof OfflineReader.
     */
    private BookLoader reader;
    /**
     * Non-null exactly while the wake lock is held.
     */
    private PowerManager.WakeLock wakeLock;
    /**
     * Set once ensureLoaded has run its first save; nothing in this class resets it.
     */
    private boolean catalogReady;
    /**
     * Created on the constructing thread, so it must be built on a thread with a Looper; messages
     * 2003, 2004 and 2006 are only ever handled here.
     */
    private Handler handler = new MessageHandler();

    public ReaderPresenter(ReaderListener view, Context context) {
        this.context = context;
        // The context must be a BaseActivity or construction fails with a ClassCastException.
        activity = (BaseActivity) context;
        this.view = view;
        // Built here, so the state manager exists before openFromIntent uploads the previous
        // record.
        bookManager = new ReaderStateManager(context);
    }

    /**
     * Reads the previous session's saved read info and uploads it before this session's record
     * replaces it, so the earlier reading time is sent before being overwritten.
     */
    public void openFromIntent(Intent intent, PageDecorView pageDecorView) {
        UserReadInfo latestReadInfo = PreferenceStore.getReadBookInfo(context);
        if (latestReadInfo != null) {
            bookManager.uploadReadTime(latestReadInfo);
        }
        readInfo = new UserReadInfo();
        // Start and end are both set to now with zero duration; saveReadTime measures each
        // interval from the end time, so the first call counts from the moment the book was
        // opened.
        readInfo.setStartTime(System.currentTimeMillis());
        readInfo.setDuration(0);
        readInfo.setEndTime(System.currentTimeMillis());
        readInfo.setUserId(PreferenceStore.getUid2(context));

        // The "from" extra chooses the opening path; if it is missing the value is null, which
        // takes the external-file branch.
        source = intent.getStringExtra("from");
        if ("from_book_shelf".equals(source)) {
            openFromShelf(intent, pageDecorView);
        } else if ("from_book_online".equals(source)) {
            openFromOnline(intent, pageDecorView);
        } else {
            // A non-ACTION_VIEW intent, or a view intent whose file is missing, ends here with
            // onChapterStart and skips the bookmark load below.
            if (!Intent.ACTION_VIEW.equals(intent.getAction()) ||
                    !openExternalFile(intent, pageDecorView)) {
                if (view != null) {
                    view.onChapterStart();
                }
                return;
            }
        }

        // Loads bookmarks for whichever book the branch above set; for an external file source has
        // been rewritten to the shelf value by then.
        if (bookManager != null) {
            bookManager.getBookmarks(source, shelfBook, storeBook);
        }
    }

    private void openFromShelf(Intent intent, PageDecorView pageDecorView) {
        // Assumes the intent carries a shelf_book extra; a missing one fails on the next line.
        shelfBook = intent.getParcelableExtra("shelf_book");
        // The server tag is read from the intent copy; the reload below looks up the same book by
        // id and tag.
        serverTag = shelfBook.getServertag();
        readInfo.setBookName(shelfBook.getTitle());
        // Saving now stores this session's book name, which the next openFromIntent uploads.
        PreferenceStore.saveReadBookInfo(context, readInfo);
        // The update flag is taken from the intent copy before the database reload replaces
        // shelfBook, then put back, so the caller's flag survives the reload.
        int md5update = shelfBook.getNeedUpdate();
        BookshelfDao dao = BookshelfDao.getInstance(context);
        // The stored row replaces the intent copy so positions and fields reflect the database;
        // the catalog is read separately and attached.
        shelfBook = dao.getBook(shelfBook.getBookid(), shelfBook.getServertag());
        // The book must still be in the database, because the returned row is used without a null
        // check.
        shelfBook.setCatalogcontent(dao.getCatalogContent(shelfBook.getBookid(), shelfBook.getServertag()));
        shelfBook.setNeedUpdate(md5update);
        // Native books are local files and are not uploaded; only non-native shelf books are.
        isNative = shelfBook.getIsnative();
        if (!isNative) {
            bookManager.uploadShelfBook(shelfBook);
            openShelfBook(pageDecorView);
        } else {
            openNativeBook(pageDecorView);
        }
    }

    private void openFromOnline(Intent intent, PageDecorView pageDecorView) {
        // As on the shelf path, a store_book extra is required; the server tag and title both come
        // from it.
        storeBook = intent.getParcelableExtra("store_book");
        serverTag = storeBook.getServertag();
        readInfo.setBookName(storeBook.getTitle());
        PreferenceStore.saveReadBookInfo(context, readInfo);
        // Every online open uploads the store book before an engine is chosen, whereas shelf opens
        // upload only non-native books.
        bookManager.uploadStoreBook(storeBook);
        // Non-foreign store books use OnlineReader; foreign ones use ShelfReader and may reuse a
        // catalog left in the session bundle.
        if (!storeBook.isForeignServer()) {
            openOnlineOffline(intent, pageDecorView);
        } else {
            openOnlineRemote(intent, pageDecorView);
        }
    }

    private void openShelfBook(PageDecorView pageDecorView) {
        // Foreign-server books use ShelfReader and others use OnlineReader, the same split used
        // for online opens.
        if (!shelfBook.isForeignServer()) {
            openShelfOffline(pageDecorView);
        } else {
            openShelfRemote(pageDecorView);
        }
    }

    /**
     * Native books are paged directly by the view with no engine, so reader stays null; other
     * methods rely on reader being null to take their native branch.
     */
    private void openNativeBook(PageDecorView pageDecorView) {
        reader = null;
        pageDecorView.setBookSource(null);
        catalog = null;
        String catalogJson = shelfBook.getCatalogcontent();
        // The catalog is optional: empty text, a parse failure or an empty chapter list all leave
        // catalog null, which later makes chapter navigation show the no-catalog toast.
        if (!TextUtils.isEmpty(catalogJson)) {
            try {
                // Only fields marked with Gson's Expose annotation are read, matching how the
                // catalog is written in onCatalogResult.
                Gson gson = new GsonBuilder()
                        .excludeFieldsWithoutExposeAnnotation()
                        .create();
                BookCatalog parsed = gson.fromJson(catalogJson, BookCatalog.class);
                if (parsed != null && parsed.getChapterList() != null && parsed.getChapterList().size() > 0) {
                    catalog = parsed;
                }
            } catch (Exception ignored) {
            }
        }
        NativeBook book = new NativeBook(shelfBook.getBookid());
        book.setTitle(shelfBook.getTitle());
        book.setFilePath(shelfBook.getPath());
        // Compact mode is set on both native open paths; the engine paths never set it here.
        pageDecorView.setCompact(true);
        // Reopens at the saved byte and char offsets of the last reading position.
        pageDecorView.openBook(book, new BookPosition(shelfBook.getLastpositionByteIndex(), shelfBook.getLastpositionCharIndex()));
    }

    private void openOnlineOffline(Intent intent, PageDecorView pageDecorView) {
        String startChapterId = intent.getStringExtra("chapter_id");
        OfflineBook book = new OfflineBook(context, storeBook.getBookid(), storeBook.getServertag());
        book.setBookTitle(storeBook.getTitle());
        // The intent's chapter id, possibly null, is handed to the engine before the catalog
        // request so it opens there once the catalog arrives.
        OnlineReader onlineReader = new OnlineReader(activity, book, pageDecorView);
        onlineReader.setStartChapterId(startChapterId);
        pageDecorView.setBookSource(onlineReader);
        // Auto flip is turned on for every engine-backed book; the native paths do not set it.
        pageDecorView.setAutoFlip(true);
        reader = onlineReader;
        onlineReader.requestCatalog();
    }

    private void openOnlineRemote(Intent intent, PageDecorView pageDecorView) {
        String startChapterId = intent.getStringExtra("chapter_id");
        OfflineBook book = new OfflineBook(context, storeBook.getBookid(), storeBook.getServertag());
        book.setBookTitle(storeBook.getTitle());
        // ShelfReader needs a record in shelf form, so one is built from the store book.
        ShelfReader shelfReader = new ShelfReader(activity, book, ShelfBook.fromStoreBook(storeBook), pageDecorView);
        shelfReader.setPendingChapterId(startChapterId);
        pageDecorView.setBookSource(shelfReader);
        pageDecorView.setAutoFlip(true);
        // showDeclare is set only on ShelfReader paths, both online and from the shelf.
        pageDecorView.showDeclare = true;
        reader = shelfReader;
        ReaderSession appSession = ReaderSession.getInstance(context);
        // A catalog handed over through the session bundle is taken and removed at once, so it is
        // used only by this one open; the bundle key is shared with requestCatalogSelection and
        // onCatalogResult.
        BookCatalog cachedCatalog = (BookCatalog) appSession.getLocalBundle().get("book_catalog");
        appSession.getLocalBundle().remove("book_catalog");
        if (cachedCatalog != null) {
            // The handed-over chapters go straight into the book, so the chapter can be opened
            // without fetching a catalog first.
            book.setChapterList(cachedCatalog.getChapterList());
            // With a handed-over catalog the chapter opens immediately at its start; otherwise the
            // catalog is fetched first.
            shelfReader.openChapter(startChapterId, (BookPosition) null);
        } else {
            shelfReader.requestCatalog();
        }
    }

    private void openShelfOffline(PageDecorView pageDecorView) {
        OfflineBook book = new OfflineBook(context, shelfBook.getBookid(), shelfBook.getServertag());
        book.setBookTitle(shelfBook.getTitle());
        OnlineReader onlineReader = new OnlineReader(activity, book, pageDecorView);
        pageDecorView.setBookSource(onlineReader);
        pageDecorView.setAutoFlip(true);
        reader = onlineReader;

        // A stored catalog lets the book open at the saved position without a network round trip.
        String catalogJson = shelfBook.getCatalogcontent();
        if (!TextUtils.isEmpty(catalogJson)) {
            onlineReader.parseCatalog(catalogJson);
            // The stored catalog is parsed first, then the saved chapter opens at its saved byte
            // and char offsets.
            onlineReader.openChapter(shelfBook.getLastpositionChapterId(), new BookPosition(shelfBook.getLastpositionByteIndex(), shelfBook.getLastpositionCharIndex()));
            // The update flag equal to 1 additionally asks for a fresh catalog after opening from
            // the stored one.
            if (1 == shelfBook.getNeedUpdate()) {
                onlineReader.requestUpdatedCatalog();
            }
        } else {
            onlineReader.requestCatalog();
        }
    }

    private void openShelfRemote(PageDecorView pageDecorView) {
        OfflineBook book = new OfflineBook(context, shelfBook.getBookid(), shelfBook.getServertag());
        book.setBookTitle(shelfBook.getTitle());
        ShelfReader shelfReader = new ShelfReader(activity, book, shelfBook, pageDecorView);
        pageDecorView.setBookSource(shelfReader);
        pageDecorView.setAutoFlip(true);
        pageDecorView.showDeclare = true;
        reader = shelfReader;

        String catalogJson = shelfBook.getCatalogcontent();
        if (!TextUtils.isEmpty(catalogJson)) {
            // Unlike the offline shelf path, the update flag is not checked here, so no fresh
            // catalog is requested after a stored one is used.
            shelfReader.parseCatalog(catalogJson);
            shelfReader.openChapter(shelfBook.getLastpositionChapterId(), new BookPosition(shelfBook.getLastpositionByteIndex(), shelfBook.getLastpositionCharIndex()));
        } else {
            // Without a stored catalog the saved chapter id is kept on the engine so the fetch can
            // open there; the byte and char offsets are not passed on this path.
            shelfReader.setPendingChapterId(shelfBook.getLastpositionChapterId());
            shelfReader.requestCatalog();
        }
    }

    private boolean openExternalFile(Intent intent, PageDecorView pageDecorView) {
        boolean opened = false;
        Uri uri = intent.getData();
        if (uri != null) {
            String path = uri.getPath();
            LogUtil.i("BookReaderActivity", "initFromExternal path: " + path);
            // Uses the URI path as a file path, so only URIs whose path is a real file on disk can
            // open.
            File file = new File(path);
            if (file.exists()) {
                // The record built from the path supplies the id and server tag used to look the
                // file up on the shelf.
                ShelfBook book = ShelfBook.fromNativeBook(path);
                BookshelfDao dao = BookshelfDao.getInstance(context);
                // A file not yet on the shelf is inserted and a chapter-detection task is queued;
                // its completion later arrives as message 2006. A file already there reloads its
                // stored row and catalog.
                if (!dao.exists(book.getBookid(), book.getServertag())) {
                    shelfBook = book;
                    dao.saveBook(shelfBook);
                    ReaderSession appSession = ReaderSession.getInstance(context);
                    appSession.setEnabled(true);
                    DetectChapterTask task = new DetectChapterTask(context, book);
                    appSession.getReaderModel().submit(task);
                } else {
                    // As in openFromShelf, the stored row is used without a null check, and its
                    // catalog text comes from a separate read.
                    shelfBook = dao.getBook(book.getBookid(), book.getServertag());
                    shelfBook.setCatalogcontent(dao.getCatalogContent(shelfBook.getBookid(), shelfBook.getServertag()));
                }
                // From here on the external file is treated exactly like a native shelf book.
                source = "from_book_shelf";
                isNative = true;
                pageDecorView.setBookSource(null);
                NativeBook nativeBook = new NativeBook(shelfBook.getBookid());
                nativeBook.setTitle(shelfBook.getTitle());
                nativeBook.setFilePath(shelfBook.getPath());
                pageDecorView.setCompact(true);
                pageDecorView.openBook(nativeBook, new BookPosition(shelfBook.getLastpositionByteIndex(), shelfBook.getLastpositionCharIndex()));
                // Returning true makes openFromIntent go on to load bookmarks; returning false
                // sends it to onChapterStart instead.
                opened = true;
            }
        }
        return opened;
    }

    public void applyReadInfoToEngine(String settingRead, BaiduSpeechHelper baiduReader, SpeechHelper speechHelper) {
        // Only the exact setting value picks the first helper; any other value, including null,
        // gives the record to speechHelper.
        if ("read_engine_baidu".equals(settingRead)) {
            baiduReader.setReadInfo(readInfo);
        } else {
            speechHelper.setReadInfo(readInfo);
        }
    }

    /**
     * Accepts 1 to 1440 minutes, one day at most; other values are ignored. Any pending timer is
     * cancelled first so only one is ever scheduled. For example, 30 minutes posts message 2003
     * after 1,800,000 ms.
     */
    public void startSleepTimer(int minutes) {
        if (minutes > 0 && minutes <= 1440) {
            Toast.makeText(context, "语音阅读将在" + minutes + "分钟后结束", Toast.LENGTH_LONG).show();
            cancelSleepTimer();
            // The multiplication uses long arithmetic so large minute counts cannot overflow int.
            handler.sendEmptyMessageDelayed(2003, minutes * 60L * 1000L);
        }
    }

    public void cancelSleepTimer() {
        // Removing message 2003 stops a pending sleep timeout and does nothing if none is queued.
        handler.removeMessages(2003);
    }

    /**
     * A progress of zero leaves any running timer untouched rather than cancelling it.
     */
    public void onSeekBarProgress(SeekBar seekBar) {
        int progress = seekBar.getProgress();
        if (progress > 0) {
            startSleepTimer(progress);
        }
    }

    /**
     * Zero releases the lock. A positive value also schedules release after that many minutes
     * despite the parameter name; a negative value keeps the lock with no timeout. The lock is
     * acquired only once and reused.
     */
    public void startWakeLock(int seconds) {
        if (seconds == 0) {
            releaseWakeLock();
        } else {
            // Any pending release is cancelled first, so a negative value also clears an earlier
            // timeout and leaves the lock held indefinitely.
            handler.removeMessages(2004);
            if (wakeLock == null) {
                PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
                // SCREEN_BRIGHT_WAKE_LOCK keeps the screen on at full brightness while the lock is
                // held.
                wakeLock = powerManager.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK, "wake_lock_ktreader");
                wakeLock.acquire();
            }
            if (seconds > 0) {
                // Computed in int: for example 5 gives 300,000 ms.
                handler.sendEmptyMessageDelayed(2004, seconds * 60 * 1000);
            }
        }
    }

    private void onSleepTimeout() {
        if (view != null) {
            // The end of the sleep timer is reported to the view through onSyncFinish.
            view.onSyncFinish();
        }
    }

    /**
     * Safe to call when no lock is held; it always clears the pending release message.
     */
    public void releaseWakeLock() {
        if (wakeLock != null) {
            wakeLock.release();
            // The field is cleared after release, so the next startWakeLock creates and acquires a
            // new lock.
            wakeLock = null;
        }
        handler.removeMessages(2004);
    }

    /**
     * Only acts when the finished detection task is for the native shelf book now open; it rereads
     * the catalog the task stored, leaving catalog null if it is empty or unreadable.
     */
    private void onDownloadFinished(DetectChapterTask task) {
        // shelfBook is set whenever the source and isNative checks pass, because both are set only
        // by a shelf or external-file open; books are matched by id only, not by server tag.
        if (task != null && "from_book_shelf".equals(source) && isNative && task.shelfBook.getBookid().equals(shelfBook.getBookid())) {
            BookshelfDao dao = BookshelfDao.getInstance(context);
            String catalogJson = dao.getCatalogContent(shelfBook.getBookid(), shelfBook.getServertag());
            // catalog is cleared before parsing, so a failed or empty parse leaves no catalog
            // rather than the old one.
            catalog = null;
            if (!TextUtils.isEmpty(catalogJson)) {
                try {
                    Gson gson = new GsonBuilder()
                            .excludeFieldsWithoutExposeAnnotation()
                            .create();
                    BookCatalog parsed = gson.fromJson(catalogJson, BookCatalog.class);
                    if (parsed != null && parsed.getChapterList() != null && parsed.getChapterList().size() > 0) {
                        catalog = parsed;
                    }
                } catch (Exception ignored) {
                }
            }
        }
    }

    public void reloadCatalog(PageDecorView pageDecorView) {
        // Runs the one-time save, then calls onChapterStart on the view unless the manager reports
        // an online book that has not been saved, in which case it calls onPageEnd.
        if (bookManager != null && view != null) {
            ensureLoaded(pageDecorView);
            if (!bookManager.isOnlineBookUnsaved(source, storeBook)) {
                view.onChapterStart();
            } else {
                view.onPageEnd();
            }
        }
    }

    /**
     * Runs the save with finishPage true only the first time; later calls do nothing until a new
     * session object is built.
     */
    public void ensureLoaded(PageDecorView pageDecorView) {
        if (!catalogReady) {
            bookManager.saveReadState(true, source, isNative, shelfBook, pageDecorView, reader);
            catalogReady = true;
        }
    }

    public void saveReadStateNow(boolean finishPage, PageDecorView pageDecorView) {
        if (bookManager != null) {
            // Unlike ensureLoaded, this saves on every call and uses the caller's finishPage
            // value.
            bookManager.saveReadState(finishPage, source, isNative, shelfBook, pageDecorView, reader);
        }
    }

    /**
     * Toggles: an existing bookmark at the current position is deleted, otherwise one is added.
     * The bookmark list is reloaded after each change.
     */
    public void toggleBookmark(PageDecorView pageDecorView) {
        if (bookManager != null) {
            // The current list is fetched so the matcher can look for a bookmark at this position;
            // hasBookmark uses the same matcher.
            List<Bookmark> bookmarks = bookManager.getBookmarks(source, shelfBook, storeBook);
            Bookmark existing = bookManager.findMatchingBookmark(isNative, pageDecorView, catalog, bookmarks, reader);
            if (existing != null) {
                bookManager.deleteBookmark(existing.getId());
                // Reloading after the change keeps the manager's bookmark list current; the
                // returned list is not used here.
                bookManager.getBookmarks(source, shelfBook, storeBook);
                if (view != null) {
                    // The delete and add cases report to different view item indices, 8 here and 0
                    // below, each with its own text.
                    view.setItemTitle(8, "已删除书签");
                }
            } else {
                BookCatalogItem currentChapter = bookManager.getCurrentChapter(isNative, pageDecorView, catalog, reader);
                BookPosition currentPosition = bookManager.getReadPosition(pageDecorView);
                String chapterText = bookManager.readCurrentText(pageDecorView);
                ShelfBook book = null;
                if ("from_book_shelf".equals(source) && shelfBook != null) {
                    book = shelfBook;
                } else if ("from_book_online".equals(source) && storeBook != null) {
                    // An online book is converted to shelf form for the bookmark record, as it is
                    // for caching and ShelfReader.
                    book = ShelfBook.fromStoreBook(storeBook);
                }
                // No bookmark is saved without a read position or without a shelf or store book to
                // attach it to.
                if (currentPosition != null && book != null) {
                    bookManager.saveBookmark(book, currentChapter, currentPosition, chapterText);
                    bookManager.getBookmarks(source, shelfBook, storeBook);
                    if (view != null) {
                        view.setItemTitle(0, "已加入书签");
                    }
                }
            }
        }
    }

    /**
     * Keeps the stored selection pointing at the same wallpaper after removal: a selection after
     * the removed index moves down by one, and removing the selected one falls back to index 8.
     * For example, selection 10 with removal at 4 becomes 9.
     */
    public void removeWallpaper(int index, List<WallpaperReader> wallpapers) {
        int colorSelected = PreferenceStore.getWallpaperIndex(context);
        int selectedIndex = colorSelected;
        if (selectedIndex > index) {
            selectedIndex -= 1;
        } else if (selectedIndex == index) {
            // The fixed fallback index 8 is later read from the reloaded list, so that list must
            // hold at least nine entries when the selected wallpaper is removed outside night
            // mode.
            selectedIndex = 8;
        }
        // The removed entry is read from the caller's list before that list may be cleared below.
        WallpaperReader wallpaper = wallpapers.get(index);
        WallpaperReaderSet wallpaperSet = WallpaperReaderSet.readFromLocal(context);
        // The entry is removed from the stored set by file path, and the set is written back.
        wallpaperSet.remove(wallpaper.path);
        wallpaperSet.writeIntoLocal(context);

        if (view != null) {
            // The caller's list is cleared and the local reference is replaced with a fresh list,
            // so the caller sees an empty list while later steps use the new one.
            wallpapers.clear();
            wallpapers = bookManager.getWallpapers();
        }

        // Outside night mode, removing the selected wallpaper applies the fallback entry at once.
        if (!PreferenceStore.isNightMode(context) && colorSelected == index) {
            // wallpapers is the reloaded list when a view exists; otherwise it is still the
            // caller's list, which still contains the removed entry.
            WallpaperReader nextSelected = wallpapers.get(selectedIndex);
            if (view != null) {
                view.addWallpaper(nextSelected);
            }
        }

        if (view != null) {
            view.removeItemWallpapers(selectedIndex, wallpapers);
        }
        // The adjusted index is stored last, whether or not a view was updated.
        PreferenceStore.setWallpaperIndex(context, selectedIndex);
    }

    public void previousChapterOrCatalog(PageDecorView pageDecorView) {
        if (reader != null) {
            // The current book is read from the view's page state; a missing page gives null and
            // leads to the first-chapter toast.
            Book currentBook = pageDecorView.currentSlot.paginator != null ? pageDecorView.currentSlot.paginator.book : null;
            Book previousBook = null;
            if (currentBook != null && reader != null) {
                // The engine is asked first whether a previous chapter exists, and only then for
                // it.
                if (reader.handle(pageDecorView, currentBook, false)) {
                    previousBook = reader.resolve(pageDecorView, currentBook, false);
                }
            }
            if (previousBook != null) {
                pageDecorView.openBook(previousBook, null);
                if (view != null) {
                    // Each chapter is opened as its own Book returned by the engine, and the view
                    // is told that both a book and a chapter were entered.
                    view.onBookStart();
                    view.onChapterEnd();
                }
            } else {
                APUtil.toast(context, "已经是第一章了", Toast.LENGTH_SHORT);
            }
        } else if ("from_book_shelf".equals(source) && isNative) {
            if (catalog != null) {
                moveToAdjacentChapter(pageDecorView, catalog.getChapterList(), false);
                if (view != null) {
                    view.onChapterEnd();
                }
            } else {
                APUtil.toast(context, "暂无目录信息", Toast.LENGTH_SHORT);
            }
        }
    }

    /**
     * Mirrors previousChapterOrCatalog, moving forward.
     */
    public void nextChapterOrCatalog(PageDecorView pageDecorView) {
        if (reader != null) {
            Book currentBook = pageDecorView.currentSlot.paginator != null ? pageDecorView.currentSlot.paginator.book : null;
            Book nextBook = null;
            if (currentBook != null && reader != null) {
                if (reader.handle(pageDecorView, currentBook, true)) {
                    nextBook = reader.resolve(pageDecorView, currentBook, true);
                }
            }
            if (nextBook != null) {
                pageDecorView.openBook(nextBook, null);
                if (view != null) {
                    view.onBookStart();
                    view.onChapterEnd();
                }
            } else {
                APUtil.toast(context, "已经是最后一章了", Toast.LENGTH_SHORT);
            }
        } else if ("from_book_shelf".equals(source) && isNative) {
            if (catalog != null) {
                moveToAdjacentChapter(pageDecorView, catalog.getChapterList(), true);
                if (view != null) {
                    view.onChapterEnd();
                }
            } else {
                APUtil.toast(context, "暂无目录信息", Toast.LENGTH_SHORT);
            }
        }
    }

    /**
     * Acts only when the view's state field equals 5; otherwise nothing happens. Catalog positions
     * are file offsets, and the current offset comes from the view's cursor.
     */
    private void moveToAdjacentChapter(PageDecorView pageDecorView, List<BookCatalogItem> catalogItems, boolean forward) {
        if (pageDecorView.currentSlot.state == 5) {
            if (catalogItems != null && catalogItems.size() > 0) {
                TextCursor cursor = pageDecorView.currentSlot.startMark;
                // -1 marks an unknown position; with no cursor text the method does nothing.
                int currentPosition = -1;
                if (cursor != null && !cursor.isEmpty()) {
                    currentPosition = cursor.text.start;
                }
                if (-1 != currentPosition) {
                    // Text before the first chapter counts as a preface: forward goes to chapter
                    // one, backward reports there is no earlier chapter.
                    if (currentPosition < catalogItems.get(0).getPosition()) {
                        if (forward) {
                            pageDecorView.jumpTo(new BookPosition(catalogItems.get(0).getPosition(), 0));
                        } else {
                            APUtil.toast(context, "已经是第一章了", Toast.LENGTH_SHORT);
                        }
                    } else if (bookManager != null) {
                        // The index comes from the manager's own lookup of the view's position,
                        // not from currentPosition; -1 means no match, and then nothing happens.
                        int index = bookManager.findChapterIndex(pageDecorView, catalogItems);
                        if (-1 != index) {
                            if (forward) {
                                if (index < catalogItems.size() - 1) {
                                    // Jumps go to the chapter's file offset with char index 0; for
                                    // example, moving forward from index 2 opens item 3 at its
                                    // start.
                                    pageDecorView.jumpTo(new BookPosition(catalogItems.get(index + 1).getPosition(), 0));
                                } else {
                                    APUtil.toast(context, "已经是最后一章了", Toast.LENGTH_SHORT);
                                }
                            } else if (index > 0) {
                                pageDecorView.jumpTo(new BookPosition(catalogItems.get(index - 1).getPosition(), 0));
                            } else if (catalogItems.get(0).getPosition() > 0) {
                                pageDecorView.jumpTo(new BookPosition(0, 0));
                            } else {
                                APUtil.toast(context, "已经是第一章了", Toast.LENGTH_SHORT);
                            }
                        }
                    }
                }
            }
        }
    }

    public void addWallpaper(ContentResolver resolver, Uri uri, PageDecorView pageDecorView) {
        try {
            // Any failure while decoding, saving or updating the stored set is swallowed, so a
            // failed import changes nothing the view is told about.
            Bitmap bitmap = MediaStore.Images.Media.getBitmap(resolver, uri);
            // The file name is the MD5 of the current time, so each import gets a new file.
            String md5Name = APUtil.md5(Long.toString(System.currentTimeMillis()));
            // The file is stored under image/wallpaper in the app's external package directory.
            String wallName = FileUtil.concatPath(
                    FileUtil.concatPath(FileUtil.getExternalPackageDir(context),
                            "image/wallpaper"), md5Name);
            // The image is saved at quality 80, and the bitmap is recycled after saving to free
            // its memory at once.
            BitmapUtil.saveIntoFile(bitmap, new File(wallName), 80);
            bitmap.recycle();

            // The custom-colour flag is cleared before the image is added to the stored set, so
            // the imported picture is not overridden by a custom colour.
            PreferenceStore.setReaderColorCustomSelected(context, false);
            WallpaperReaderSet wallpaperSet = WallpaperReaderSet.readFromLocal(context);
            wallpaperSet.insert(wallName);
            wallpaperSet.writeIntoLocal(context);

            List<WallpaperReader> wallpapers = new ArrayList<>();
            if (bookManager != null) {
                wallpapers = bookManager.getWallpapers();
            }
            if (view != null) {
                // The view receives the reloaded list together with the new file's full path.
                view.setWallpaperListNamed(wallpapers, wallName);
            }
        } catch (Exception ignored) {
        }
    }

    public List<WallpaperReader> loadWallpapers() {
        // Returns an empty list only when no manager exists; otherwise it returns the manager's
        // list.
        List<WallpaperReader> wallpapers = new ArrayList<>();
        if (bookManager != null) {
            wallpapers = bookManager.getWallpapers();
        }
        return wallpapers;
    }

    public void refreshReadInfo() {
        if (readInfo != null && bookManager != null) {
            // Uploads the record as it stands, with whatever duration saveReadTime has added so
            // far.
            bookManager.uploadReadTime(readInfo);
        }
    }

    /**
     * Positions below the list size pick a wallpaper; the next two positions, size and size + 1,
     * are extra actions after the list.
     */
    public void onWallpaperSelected(int position, List<WallpaperReader> wallpapers) {
        boolean nightMode = PreferenceStore.isNightMode(context);
        if (position < wallpapers.size()) {
            if (nightMode && view != null) {
                view.setLoginState(true);
            }
            // Picking a wallpaper stores its position and clears the custom-colour flag; position
            // size + 1 sets that flag instead.
            PreferenceStore.setWallpaperIndex(context, position);
            PreferenceStore.setReaderColorCustomSelected(context, false);
            if (view != null) {
                view.setItemWallpapers(position, wallpapers);
            }
        } else if (position == wallpapers.size()) {
            if (view != null) {
                view.onPageStart();
                view.onShelfRefresh();
            }
        } else if (position == wallpapers.size() + 1) {
            PreferenceStore.setReaderColorCustomSelected(context, true);
            if (nightMode && view != null) {
                view.setLoginState(true);
            }
            if (view != null) {
                view.onSyncStart();
                view.setWallpaperList(wallpapers);
            }
        }
    }

    public void onWallpaperLongClick(int position, List<WallpaperReader> wallpapers) {
        if (position < wallpapers.size()) {
            // Long-press selection applies only from position 18 upward.
            if (position >= 18 && view != null) {
                view.selectItem(position);
            }
        } else if (position == wallpapers.size() + 1) {
            PreferenceStore.setReaderColorCustomSelected(context, true);
            if (PreferenceStore.isNightMode(context) && view != null) {
                view.setLoginState(false);
            }
            if (view != null) {
                view.onSyncStart();
                view.onStoreRefresh();
            }
        }
    }

    public void addBookmark(PageDecorView pageDecorView) {
        if (bookManager != null) {
            // The manager receives the online book together with the view and engine, so the shelf
            // entry can take the current position; the session is then enabled and the view calls
            // onChapterStart.
            bookManager.addStoreBookToShelf(source, storeBook, pageDecorView, reader);
        }
        ReaderSession.getInstance(context).setEnabled(true);
        if (view != null) {
            view.onChapterStart();
        }
    }

    public boolean hasBookmark(PageDecorView pageDecorView) {
        boolean exists = false;
        if (bookManager != null) {
            List<Bookmark> bookmarks = bookManager.getBookmarks(source, shelfBook, storeBook);
            // Uses the same lookup as toggleBookmark, so true means a toggle would delete the
            // bookmark.
            exists = bookManager.findMatchingBookmark(isNative, pageDecorView, catalog, bookmarks, reader) != null;
        }
        return exists;
    }

    public void showCatalog() {
        if (view != null) {
            // Both this method and showSettings only pass the current book's identity to the
            // view's openBook and closeBook.
            view.openBook(source, isNative, shelfBook, storeBook);
        }
    }

    public void showSettings() {
        if (view != null) {
            view.closeBook(source, isNative, shelfBook, storeBook);
        }
    }

    public void reopenCurrentChapter() {
        // instanceof is false for null, so a native book with no engine does nothing here.
        if (reader != null && reader instanceof OfflineReader) {
            OfflineReader offlineReader = (OfflineReader) reader;
            offlineReader.openCurrentChapter();
        }
    }

    /**
     * Only engine-backed books are released; native shelf books have no engine.
     */
    public void releaseEngine() {
        if ("from_book_online".equals(source)) {
            if (reader != null) {
                reader.release();
            }
        } else if ("from_book_shelf".equals(source) && !isNative) {
            if (reader != null) {
                reader.release();
            }
        }
    }

    public void postWallpaperEvent(DownloadTask downloadTask) {
        // Queues message 2006 with the task as its object; MessageHandler passes it to
        // onDownloadFinished on the handler's thread.
        Message.obtain(handler, 2006, downloadTask).sendToTarget();
    }

    /**
     * Restarts the screen-lock countdown with the given minutes, for example 2 gives 120,000 ms;
     * zero or below leaves the current schedule as is.
     */
    public void resetWakeLockTimer(int configLightSeconds) {
        if (configLightSeconds > 0) {
            handler.removeMessages(2004);
            handler.sendEmptyMessageDelayed(2004, configLightSeconds * 60 * 1000);
        }
    }

    /**
     * Adds the time since the last recorded end to today's total and to the session duration. Gaps
     * over 30 minutes (1,800,000 ms) are treated as idle and not counted, but the end time is
     * still moved forward.
     */
    public void saveReadTime() {
        if (readInfo != null) {
            long endTime = System.currentTimeMillis();
            String today = DateUtil.formatDate(endTime);
            Map<String, Long> readTimes = PreferenceStore.getBookReadTimes(context);
            // duration is the gap since the last recorded end; for example, an end 5 minutes ago
            // gives 300,000 ms, which is counted.
            long duration = endTime - readInfo.getEndTime();
            // A longer gap, such as 40 minutes (2,400,000 ms), adds nothing to either total.
            if (duration <= 1800000L) {
                // Only one day is kept: a new day clears the map before writing.
                if (readTimes.size() > 0) {
                    if (readTimes.containsKey(today)) {
                        // On the same day the gap is added to the stored total; for example,
                        // 600,000 stored plus 300,000 gives 900,000.
                        readTimes.put(today, readTimes.get(today) + duration);
                    } else {
                        // previousDate is the millisecond time at which today begins, found by
                        // formatting today's date and parsing it back.
                        long previousDate = DateUtil.parseDate(today);
                        long recordedDate = DateUtil.parseDate(DateUtil.formatDate(readInfo.getEndTime()));
                        if (recordedDate < previousDate) {
                            readTimes.clear();
                            // When the last record is from an earlier day, today is credited with
                            // the time since the start of today.
                            readTimes.put(today, endTime - previousDate);
                        } else {
                            readTimes.clear();
                            // The map held a different date that is not earlier than the last
                            // record's day, so it is replaced by this gap alone.
                            readTimes.put(today, duration);
                        }
                    }
                } else {
                    // An empty map starts today's total with this gap.
                    readTimes.put(today, duration);
                }
                PreferenceStore.setBookReadTimes(context, readTimes);
            }

            // The session duration grows only while online; offline intervals are lost to it
            // because the end time still advances below.
            if (APUtil.isNetConnected(context)) {
                // Recomputed with the same endTime, so it equals the gap measured above.
                duration = endTime - readInfo.getEndTime();
                if (duration <= 1800000L) {
                    long total = duration + readInfo.getDuration();
                    readInfo.setDuration(total);
                    LogUtil.e("eeee", "记录阅读时间----" + total);
                }
            }

            // The end time always advances so the next call measures from now.
            readInfo.setEndTime(endTime);
            PreferenceStore.saveReadBookInfo(context, readInfo);
        }
    }

    public void openSourcePage(PageDecorView pageDecorView) {
        String sourceUrl = null;
        if (bookManager != null) {
            // The manager derives the URL from the engine and the view; an empty or null result
            // shows the error toast.
            sourceUrl = bookManager.getChapterUrl(reader, pageDecorView);
        }
        if (!TextUtils.isEmpty(sourceUrl)) {
            if (view != null) {
                view.clearSetting(sourceUrl, serverTag);
            }
        } else {
            APUtil.toast(context, "获取源网页地址出错", Toast.LENGTH_SHORT);
        }
    }

    public void cacheChapters(int chapterCount, PageDecorView pageDecorView) {
        // Queues a ChapterCacheTask carrying the current chapter id and chapterCount on the
        // session's reader model; nothing is queued without a current chapter or for any other
        // source.
        if (bookManager != null) {
            ChapterCacheTask task = null;
            BookCatalogItem currentChapter = bookManager.findCurrentChapter(isNative, pageDecorView, catalog, reader);
            if (currentChapter != null) {
                if ("from_book_shelf".equals(source)) {
                    task = new ChapterCacheTask(context, shelfBook, currentChapter.getChapterId(), chapterCount);
                } else if ("from_book_online".equals(source)) {
                    task = new ChapterCacheTask(context, ShelfBook.fromStoreBook(storeBook), currentChapter.getChapterId(), chapterCount);
                }
                if (task != null) {
                    APUtil.toast(context, "正在缓存", Toast.LENGTH_SHORT);
                    ReaderSession.getInstance(context).getReaderModel().submit(task);
                }
            }
        }
    }

    /**
     * Puts the current chapter list in the session bundle under "book_catalog" for the catalog
     * screen, which reads and removes it in onCatalogResult; request code 3001 marks the call.
     */
    public void requestCatalogSelection(PageDecorView pageDecorView) {
        BookCatalogItem currentChapter = null;
        if ("from_book_online".equals(source)) {
            List<BookCatalogItem> chapterList = null;
            if (reader != null && reader instanceof OfflineReader) {
                OfflineReader offlineReader = (OfflineReader) reader;
                // The list is the engine book's own chapter list, wrapped in a new BookCatalog for
                // the bundle.
                chapterList = offlineReader.book.getChapterList();
            }

            if (chapterList != null && chapterList.size() > 0) {
                BookCatalog bookCatalog = new BookCatalog();
                bookCatalog.setChapterList(chapterList);
                ReaderSession.getInstance(context).getLocalBundle().put("book_catalog", bookCatalog);
                int index = -1;
                if (bookManager != null) {
                    index = bookManager.findChapterIndexById(pageDecorView.currentSlot, bookCatalog.getChapterList());
                }
                if (index != -1) {
                    currentChapter = bookCatalog.getChapterList().get(index);
                }
                if (view != null) {
                    // The current chapter stays null when it cannot be found by id, and the
                    // catalog screen is opened anyway.
                    view.addStoreBookAt(storeBook, currentChapter, 3001);
                }
            } else {
                APUtil.toast(context, "暂无目录信息", Toast.LENGTH_SHORT);
            }
        } else if ("from_book_shelf".equals(source)) {
            if (!isNative) {
                List<BookCatalogItem> chapterList = null;
                if (reader != null && reader instanceof OfflineReader) {
                    OfflineReader offlineReader = (OfflineReader) reader;
                    chapterList = offlineReader.book.getChapterList();
                }

                if (chapterList != null && chapterList.size() > 0) {
                    BookCatalog bookCatalog = new BookCatalog();
                    bookCatalog.setChapterList(chapterList);
                    ReaderSession.getInstance(context).getLocalBundle().put("book_catalog", bookCatalog);
                    int index = -1;
                    if (bookManager != null) {
                        index = bookManager.findChapterIndexById(pageDecorView.currentSlot, bookCatalog.getChapterList());
                    }
                    if (index != -1) {
                        currentChapter = bookCatalog.getChapterList().get(index);
                    }
                    if (view != null) {
                        view.addShelfBookAt(shelfBook, currentChapter, 3001);
                    }
                } else {
                    APUtil.toast(context, "暂无目录信息", Toast.LENGTH_SHORT);
                }
            } else {
                // For native books the stale entry is removed first, so the catalog screen finds
                // none when no catalog was parsed.
                ReaderSession.getInstance(context).getLocalBundle().remove("book_catalog");
                // For native books the parsed catalog object itself goes into the bundle, and the
                // catalog screen opens even when there is no catalog, with a null current chapter.
                if (catalog != null && catalog.getChapterList().size() > 0) {
                    ReaderSession.getInstance(context).getLocalBundle().put("book_catalog", catalog);
                    int index = -1;
                    if (bookManager != null) {
                        // Native chapters are found by offset; engine books by chapter id.
                        index = bookManager.findChapterIndexByOffset(pageDecorView.currentSlot, catalog.getChapterList());
                    }
                    if (index != -1) {
                        currentChapter = catalog.getChapterList().get(index);
                    }
                }
                if (view != null) {
                    view.addShelfBookAt(shelfBook, currentChapter, 3001);
                }
            }
        }
    }

    /**
     * A chapter extra takes priority over a bookmark extra; with neither, nothing happens.
     */
    public void navigateFromIntent(Intent intent, PageDecorView pageDecorView) {
        BookCatalogItem chapterItem = intent.getParcelableExtra("chapter");
        if (chapterItem != null) {
            if ("from_book_online".equals(source)) {
                if (reader != null && reader instanceof OfflineReader) {
                    OfflineReader offlineReader = (OfflineReader) reader;
                    // A chosen chapter opens at its start on engine books; native books jump to
                    // its file offset instead.
                    offlineReader.openChapter(chapterItem.getChapterId(), (BookPosition) null);
                }
            } else if ("from_book_shelf".equals(source)) {
                if (!isNative) {
                    if (reader != null && reader instanceof OfflineReader) {
                        OfflineReader offlineReader = (OfflineReader) reader;
                        offlineReader.openChapter(chapterItem.getChapterId(), (BookPosition) null);
                    }
                } else {
                    pageDecorView.jumpTo(new BookPosition(chapterItem.getPosition(), 0));
                }
            }
        } else {
            Bookmark bookmark = intent.getParcelableExtra("bookmark");
            if (bookmark != null) {
                if ("from_book_online".equals(source)) {
                    // A bookmark without a chapter id is ignored for engine books.
                    if (reader != null && reader instanceof OfflineReader && !TextUtils.isEmpty(bookmark.getLastpositionChapterId())) {
                        OfflineReader offlineReader = (OfflineReader) reader;
                        BookPosition position = new BookPosition(bookmark.getLastpositionByteIndex(), bookmark.getLastpositionCharIndex());
                        offlineReader.openChapter(bookmark.getLastpositionChapterId(), position);
                    }
                } else if ("from_book_shelf".equals(source)) {
                    if (!isNative) {
                        if (reader != null && reader instanceof OfflineReader && !TextUtils.isEmpty(bookmark.getLastpositionChapterId())) {
                            OfflineReader offlineReader = (OfflineReader) reader;
                            BookPosition position = new BookPosition(bookmark.getLastpositionByteIndex(), bookmark.getLastpositionCharIndex());
                            offlineReader.openChapter(bookmark.getLastpositionChapterId(), position);
                        }
                    } else {
                        // Native bookmarks jump straight to their stored byte and char offsets and
                        // do not need a chapter id.
                        pageDecorView.jumpTo(new BookPosition(bookmark.getLastpositionByteIndex(), bookmark.getLastpositionCharIndex()));
                    }
                }
            }
        }
    }

    public void updateSeekBar(SeekBar seekBar, PageDecorView pageDecorView) {
        if (bookManager != null) {
            float progress = bookManager.getReadProgress(isNative, catalog, reader, pageDecorView);
            // Progress is a fraction from 0 to 1 scaled to the bar's maximum, for example 0.25
            // with max 1000 gives 250.
            seekBar.setProgress((int) (progress * seekBar.getMax()));
        }
    }

    /**
     * Applies a changed "md" value from a result and reopens through the store screen with code
     * 3005. The two shelf-book kinds compare against different fields.
     */
    public void updateMd(Intent data, PageDecorView pageDecorView) {
        // newMd may be null: the first shelf kind ignores null, while the second kind and the
        // online case treat it as empty.
        String newMd = data.getStringExtra("md");
        if ("from_book_shelf".equals(source)) {
            if (shelfBook != null && shelfBook.isSouGouBook()) {
                if (newMd != null && !newMd.equals(shelfBook.getBookmdUsed())) {
                    shelfBook.setBooknewmd(newMd);
                    BookCatalogItem currentChapter = null;
                    if (bookManager != null) {
                        // The progress save uses a different column key per kind: "book_new_md"
                        // here and "book_md" below.
                        bookManager.saveChapterProgress(shelfBook, newMd, "book_new_md");
                        currentChapter = bookManager.getCurrentChapterFromBook(reader, pageDecorView);
                    }
                    if (view != null) {
                        view.addStoreBookAt(shelfBook.toStoreBook(), currentChapter, 3005);
                    }
                }
            } else if (shelfBook.isZhuiShuBook()) {
                // An empty new value counts as a change only if a value was set before.
                boolean changed = TextUtils.isEmpty(newMd) ? !TextUtils.isEmpty(shelfBook.getBookmd()) : !newMd.equals(shelfBook.getBookmd());
                if (changed) {
                    shelfBook.setBookmd(newMd);
                    BookCatalogItem refreshedChapter = null;
                    if (bookManager != null) {
                        bookManager.saveChapterProgress(shelfBook, newMd, "book_md");
                        refreshedChapter = bookManager.getCurrentChapterFromBook(reader, pageDecorView);
                    }
                    if (view != null) {
                        view.addStoreBookAt(shelfBook.toStoreBook(), refreshedChapter, 3005);
                    }
                }
            }
        } else if ("from_book_online".equals(source) && storeBook != null && storeBook.isZhuiShuBook()) {
            // For example, a stored "a" with a new empty value counts as a change and clears the
            // field, while a stored empty value with a null new value does not.
            boolean changed = TextUtils.isEmpty(newMd) ? !TextUtils.isEmpty(storeBook.getMd()) : !newMd.equals(storeBook.getMd());
            if (changed) {
                storeBook.setMd(newMd);
                ReaderSession.getInstance(context).getLocalBundle().remove("book_catalog");
                BookCatalogItem refreshedChapter = null;
                if (bookManager != null) {
                    refreshedChapter = bookManager.getCurrentChapterFromBook(reader, pageDecorView);
                }
                if (view != null) {
                    view.addStoreBookAt(storeBook, refreshedChapter, 3005);
                }
            }
        }
    }

    /**
     * Result 4001 carries a chosen chapter; the bundle catalog is always read and removed here,
     * whether used or not. Handled only for ShelfReader with a non-empty catalog.
     */
    public void onCatalogResult(int resultCode, Intent data, PageDecorView pageDecorView) {
        boolean handled = false;
        if (4001 == resultCode) {
            BookCatalog cachedCatalog = (BookCatalog) ReaderSession.getInstance(context).getLocalBundle().get("book_catalog");
            ReaderSession.getInstance(context).getLocalBundle().remove("book_catalog");
            if (data != null) {
                BookCatalogItem selectedChapter = data.getParcelableExtra("chapter");
                if ("from_book_shelf".equals(source)) {
                    if (selectedChapter != null &&
                            cachedCatalog != null && cachedCatalog.getChapterList() != null && cachedCatalog.getChapterList().size() > 0 &&
                            shelfBook != null && reader != null && reader instanceof ShelfReader) {
                        handled = true;
                        // The chapter table is the book's download store, named from its id and
                        // server tag.
                        ChapterTable table = ChapterTable.from(context, BookHelper.getBookDownloadDir(context),
                                BookHelper.getBookDownloadName(shelfBook.getBookid(), shelfBook.getServertag()));
                        // The selected chapter's cached content is deleted first so it is loaded
                        // again when opened.
                        table.delete(selectedChapter.getChapterId(),
                                ReaderHelper.computeChapterMd5(selectedChapter.getChapterTitle(), selectedChapter.getChapterId()));

                        ShelfReader shelfReader = (ShelfReader) reader;
                        // The catalog screen's list replaces the engine's list before the chosen
                        // chapter opens.
                        shelfReader.book.setChapterList(cachedCatalog.getChapterList());
                        shelfReader.openChapter(selectedChapter.getChapterId(), (BookPosition) null);

                        BookshelfDao dao = BookshelfDao.getInstance(context);
                        Gson gson = new GsonBuilder()
                                .excludeFieldsWithoutExposeAnnotation()
                                .create();
                        // Serialised with the same Expose-only Gson setup used to parse stored
                        // catalogs, so the stored text reads back the same way.
                        String catalogJson = gson.toJson(cachedCatalog);
                        // The last chapter's title is stored with the catalog; the list is known
                        // non-empty here.
                        String lastChapterTitle = cachedCatalog.getChapterList().get(cachedCatalog.getChapterList().size() - 1).getChapterTitle();
                        dao.updateCatalogContent(shelfBook.getBookid(), shelfBook.getServertag(), catalogJson, lastChapterTitle);
                        String currentChapterId = dao.getColumnValue(shelfBook.getBookid(), shelfBook.getServertag(), "lastposition_chapter_id");
                        // The remaining-chapter count is recomputed from the saved chapter id
                        // against the new catalog.
                        dao.updateChapterCountRemain(shelfBook.getBookid(), shelfBook.getServertag(), currentChapterId, cachedCatalog);
                    }
                } else if ("from_book_online".equals(source)) {
                    if (selectedChapter != null &&
                            cachedCatalog != null && cachedCatalog.getChapterList() != null && cachedCatalog.getChapterList().size() > 0 &&
                            storeBook != null && reader != null && reader instanceof ShelfReader) {
                        handled = true;
                        ChapterTable table = ChapterTable.from(context, BookHelper.getBookDownloadDir(context),
                                BookHelper.getBookDownloadName(storeBook.getBookid(), storeBook.getServertag()));
                        table.delete(selectedChapter.getChapterId(),
                                ReaderHelper.computeChapterMd5(selectedChapter.getChapterTitle(), selectedChapter.getChapterId()));

                        ShelfReader shelfReader = (ShelfReader) reader;
                        // The online path copies the store book's value into the engine's shelf
                        // record and writes nothing to the database.
                        shelfReader.shelfBook.setBookmd(storeBook.getMd());
                        shelfReader.book.setChapterList(cachedCatalog.getChapterList());
                        shelfReader.openChapter(selectedChapter.getChapterId(), (BookPosition) null);
                    }
                }
            }
        }
        // Any unhandled result queues a catalog download for the shelf book, if there is one.
        if (!handled) {
            if (shelfBook != null) {
                DownloadCatalogTask downloadCatalogTask = new DownloadCatalogTask(context, shelfBook);
                ReaderSession.getInstance(context).getReaderModel().submit(downloadCatalogTask);
            }
            if (view != null) {
                view.onChapterStart();
            }
        }
    }

    public void updateMenuVisibility(ImageView sourceBtn, ImageView fontBtn, TextView waitLabel, TextView searchLabel) {
        // Native shelf books hide the source and font buttons, server shelf books show the wait
        // label, and the search label appears only for the two server book kinds.
        if ("from_book_shelf".equals(source)) {
            if (isNative) {
                sourceBtn.setVisibility(View.GONE);
                fontBtn.setVisibility(View.GONE);
            } else {
                waitLabel.setVisibility(View.VISIBLE);
            }

            if (shelfBook != null && (shelfBook.isSouGouBook() || shelfBook.isZhuiShuBook())) {
                searchLabel.setVisibility(View.VISIBLE);
            }
        } else if ("from_book_online".equals(source) && storeBook != null && storeBook.isZhuiShuBook()) {
            searchLabel.setVisibility(View.VISIBLE);
        }
    }

    public void seekToFraction(float progress, PageDecorView pageDecorView) {
        BookCatalogItem chapterAtProgress = null;
        if (bookManager != null) {
            // Maps the 0-to-1 fraction to a chapter; showSeekProgress uses the same lookup for its
            // title.
            chapterAtProgress = bookManager.getChapterAtProgress(progress, isNative, catalog, reader);
        }

        if (!isNative) {
            if (reader != null && chapterAtProgress != null && reader instanceof OfflineReader) {
                OfflineReader offlineReader = (OfflineReader) reader;
                // Engine books open the matched chapter at its start; without a match nothing
                // happens.
                offlineReader.openChapter(chapterAtProgress.getChapterId(), (BookPosition) null);
            }
        } else if (chapterAtProgress != null) {
            pageDecorView.jumpTo(new BookPosition(chapterAtProgress.getPosition(), 0));
        } else if (view != null) {
            // A native book with no matching chapter is handed the progress as a whole percent,
            // for example 0.375 gives 37.
            view.removeItemAt((int) (100.0f * progress));
        }
    }

    public void showSeekProgress(float progress) {
        // An empty title or percent is sent to the view when no chapter matches or formatting
        // fails.
        String chapterTitle = "";
        if (view != null) {
            view.onBookEnd();
        }

        BookCatalogItem chapterAtProgress = null;
        if (bookManager != null) {
            chapterAtProgress = bookManager.getChapterAtProgress(progress, isNative, catalog, reader);
        }
        if (chapterAtProgress != null) {
            chapterTitle = chapterAtProgress.getChapterTitle();
        }

        String percent = "";
        try {
            // Formats the fraction as a percent with two decimals, for example 0.1234 gives 12.34.
            DecimalFormat format = new DecimalFormat("##0.00");
            percent = format.format(100.0f * progress);
        } catch (Exception e) {
            LogUtil.x(e);
        }
        if (view != null) {
            view.saveSetting(chapterTitle, percent);
        }
    }

    /**
     * Inner, non-static handler: it keeps the session reachable while delayed messages are
     * pending.
     */
    class MessageHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            // Each message code goes to one private method of the owning presenter: 2004 releases
            // the wake lock, 2006 ends chapter detection, and 2003 ends the sleep timer.
            switch (msg.what) {
                case 2004:
                    ReaderPresenter.this.releaseWakeLock();
                    break;
                case 2006:
                    ReaderPresenter.this.onDownloadFinished((DetectChapterTask) msg.obj);
                    break;
                case 2003:
                    ReaderPresenter.this.onSleepTimeout();
                    break;
            }
        }
    }
}
