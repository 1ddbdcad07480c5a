/*
 * Keeps a reader's state in step with local storage and the remote bookcase service: reading
 * position, chapter progress, bookmarks, wallpapers and read-time reports. Position data comes
 * from the page view's current slot, whose start mark gives a text-buffer start and an offset.
 * Most methods act only when the slot's state equals 5. Chapter lookups run one of two ways,
 * chosen by the gson flag: by chapter id against an OfflineReader's chapter list, or by character
 * offset against a BookCatalog. Network calls run on AsyncTasks and their responses are not read,
 * while DAO writes run on the calling thread.
 */
package com.drabelix.reader.internal.session;

import android.content.Context;
import android.graphics.Color;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.lanlemex.http.HttpHunter;
import com.lanlemex.util.APUtil;
import com.lanlemex.util.LogUtil;
import com.lanlemex.util.ResourceUtil;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.drabelix.reader.internal.PreferenceStore;
import com.drabelix.reader.internal.ReaderSession;
import com.drabelix.reader.internal.database.BookmarkDao;
import com.drabelix.reader.internal.database.BookshelfDao;
import com.drabelix.reader.internal.entity.BookcaseSyncRoot;
import com.drabelix.reader.internal.entity.Bookmark;
import com.drabelix.reader.internal.entity.ShelfBook;
import com.drabelix.reader.internal.entity.UploadBook;
import com.drabelix.reader.internal.entity.UploadBookRoot;
import com.drabelix.reader.internal.entity.UserReadInfo;
import com.drabelix.reader.internal.json.entity.StoreBook;
import com.drabelix.reader.internal.json.entity.WallpaperReader;
import com.drabelix.reader.internal.json.entity.WallpaperReaderSet;
import com.drabelix.reader.internal.json.request.SynchronizeBookshelfListRequest;
import com.drabelix.reader.internal.reader.book.BookCatalog;
import com.drabelix.reader.internal.reader.book.BookCatalogItem;
import com.drabelix.reader.internal.reader.book.ChapterBook;
import com.drabelix.reader.internal.reader.decor.OfflineReader;
import com.drabelix.reader.internal.reader.decor.PageDecorView;
import com.drabelix.reader.internal.util.BookConverter;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import sybelix.plus.reader.pagination.BookPosition;
import sybelix.plus.reader.pagination.CharBuffer;
import sybelix.plus.reader.pagination.PageInfo;
import sybelix.plus.reader.pagination.TextCursor;
import sybelix.plus.reader.book.Book;
import sybelix.plus.reader.book.BookLoader;

public class ReaderStateManager {

    /**
     * Shared by every DAO, preference, resource and HTTP call below and held for this object's
     * lifetime.
     */
    private Context context;

    public ReaderStateManager(Context context) {
        this.context = context;
    }

    /**
     * When online, the report is posted on a background thread. When offline, it goes straight to
     * the pending cache. Either way the current read info is cleared afterwards.
     */
    public void uploadReadTime(final UserReadInfo readInfo) {
        if (APUtil.isNetConnected(context)) {
            new AsyncTask<Void, Void, Void>() {

                @Override
                protected Void doInBackground(Void... params) {
                    //上传阅读时间到服务器
                    Map<String, String> param = new HashMap<>();
                    param.put("userId", readInfo.getUserId());
                    param.put("bookName", readInfo.getBookName());
                    param.put("startTime", "" + readInfo.getStartTime());
                    LogUtil.e("ssss", "读书时长-------"+readInfo.getDuration());
                    param.put("duration", "" + readInfo.getDuration());
                    // On a network failure the session is queued in the cache, as when offline,
                    // so it can be sent later.
                    if (HttpHunter.postMap(context, "https://api.reader-app.example/give/read", param) == null) {
                        PreferenceStore.addReadBookInfoToCache(context, readInfo);
                    }
                    // Runs after both success and failure, so the current read info is cleared
                    // even when the report was moved to the cache instead of sent.
                    PreferenceStore.clearReadBookInfo(context);
                    return null;
                }
            }.execute();
        } else {
            // Caching comes before clearing so the session is kept for a later upload before the
            // current record is wiped.
            PreferenceStore.addReadBookInfoToCache(context, readInfo);
            PreferenceStore.clearReadBookInfo(context);
        }
    }

    /**
     * Posts one shelf book to the bookcase sync endpoint with the given action, for example "add"
     * or "update", on a background thread. The returned string is always empty and the response is
     * ignored.
     */
    public void syncBookshelfBook(final ShelfBook shelfBook, final String action) {
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(final Void... params) {
                List<ShelfBook> shelfBooks = new ArrayList<>();
                List<SynchronizeBookshelfListRequest.BookShelf> bookshelf = new ArrayList<>();
                // A book whose getIsnative() is true is never added, so nothing is sent for it.
                if (!shelfBook.getIsnative()) {
                    shelfBooks.add(shelfBook);
                }
                if (shelfBooks.size() > 0) {
                    bookshelf = BookConverter.toBookShelves(shelfBooks);
                }
                // Sending also needs BookConverter to return at least one entry; an empty
                // conversion skips the request.
                if (bookshelf.size() > 0) {
                    BookcaseSyncRoot root = new BookcaseSyncRoot();
                    root.setAction(action);
                    root.setUid(PreferenceStore.getUid2(context));
                    root.setToken(PreferenceStore.getToken(context));
                    root.setMobiletype("android");
                    root.setPid("2.0");
                    root.setBookshelf(bookshelf);
                    Gson gson = new Gson();
                    String json = gson.toJson(root);
                    HttpHunter.postStringForJson(context, "https://api.reader-app.example/bookcase/syncNew", json);
                }
                return "";
            }
        }.execute();
    }

    /**
     * Builds the wallpaper list in a fixed order: 8 drawable backgrounds, 1 solid colour, 2
     * two-colour pairs and 7 more solid colours, 18 built-ins in all, then any saved wallpapers.
     * Saved entries therefore start at position 18.
     */
    public List<WallpaperReader> getWallpapers() {
        List<WallpaperReader> list = new ArrayList<>();
        list.clear();
        WallpaperReader bg = WallpaperReader.fromResource(ResourceUtil.getDrawableId(context, "bg_reader_buwen"));
        bg.title = "布纹";
        list.add(bg);
        bg = WallpaperReader.fromResource(ResourceUtil.getDrawableId(context, "bg_reader_yangpizhi"));
        bg.title = "羊皮纸";
        list.add(bg);
        bg = WallpaperReader.fromResource(ResourceUtil.getDrawableId(context, "bg_reader_muwen"));
        bg.title = "木纹";
        list.add(bg);
        bg = WallpaperReader.fromResource(ResourceUtil.getDrawableId(context, "bg_reader_fanggezi"));
        bg.title = "格子";
        list.add(bg);
        bg = WallpaperReader.fromResource(ResourceUtil.getDrawableId(context, "bg_reader_boerkadian"));
        bg.title = "波尔卡点";
        list.add(bg);
        bg = WallpaperReader.fromResource(ResourceUtil.getDrawableId(context, "bg_reader_shuimo"));
        bg.title = "水墨";
        list.add(bg);
        bg = WallpaperReader.fromResource(ResourceUtil.getDrawableId(context, "bg_reader_xiaoqingxin"));
        bg.title = "小清新";
        list.add(bg);
        bg = WallpaperReader.fromResource(ResourceUtil.getDrawableId(context, "bg_reader_xuanguang"));
        bg.title = "炫光";
        list.add(bg);
        // From here on the entries use literal colours, not drawables looked up by name.
        bg = WallpaperReader.fromColor(Color.parseColor("#efe7cf"));
        bg.title = "黄色";
        list.add(bg);
        bg = WallpaperReader.fromDoubleColor(Color.parseColor("#59461e"), Color.parseColor("#eddaaf"));
        bg.title = "淡黄";
        list.add(bg);
        bg = WallpaperReader.fromDoubleColor(Color.parseColor("#907e72"), Color.parseColor("#453832"));
        bg.title = "夜的黑";
        list.add(bg);
        bg = WallpaperReader.fromColor(Color.parseColor("#ffe5e5"));
        bg.title = "纯色-1";
        list.add(bg);
        bg = WallpaperReader.fromColor(Color.parseColor("#ffffe5"));
        bg.title = "纯色-2";
        list.add(bg);
        bg = WallpaperReader.fromColor(Color.parseColor("#e5ffe5"));
        bg.title = "纯色-3";
        list.add(bg);
        bg = WallpaperReader.fromColor(Color.parseColor("#e5ffff"));
        bg.title = "纯色-4";
        list.add(bg);
        bg = WallpaperReader.fromColor(Color.parseColor("#e5e5ff"));
        bg.title = "纯色-5";
        list.add(bg);
        bg = WallpaperReader.fromColor(Color.parseColor("#ffe5ff"));
        bg.title = "纯色-6";
        list.add(bg);
        bg = WallpaperReader.fromColor(Color.parseColor("#e6e6e6"));
        bg.title = "纯色-7";
        list.add(bg);

        //load wallpapers
        List<WallpaperReader> savedWallpapers = WallpaperReaderSet.readFromLocal(context).getWallpaperList();
        if (savedWallpapers != null) {
            for (int i = 0; i < savedWallpapers.size(); i++) {
                try {
                    if (new File(savedWallpapers.get(i).path).exists()) {
                        list.add(savedWallpapers.get(i));
                    }
                } catch (Exception e) {
                    LogUtil.x(e);
                }
            }
        }
        return list;
    }

    /**
     * Always returns a non-null list. It is empty when the source is neither shelf nor online,
     * when a shelf request has no shelfBook, or when an online request has no StoreBook.
     */
    public List<Bookmark> getBookmarks(String from, ShelfBook shelfBook, StoreBook book) {
        List<Bookmark> bookmarks = new ArrayList<>();
        if ("from_book_shelf".equals(from)) {
            if (shelfBook == null) return bookmarks;
        } else if ("from_book_online".equals(from) && book != null) {
            shelfBook = ShelfBook.fromStoreBook(book);
        } else {
            return bookmarks;
        }

        // Bookmarks are keyed by book id together with server tag, so an online book converted by
        // fromStoreBook finds the same rows as its shelf copy when both values match.
        List<Bookmark> bmks = BookmarkDao.getInstance(context).getBookmarks(shelfBook.getBookid(), shelfBook.getServertag());
        if (null != bmks)
            bookmarks.addAll(bmks);

        return bookmarks;
    }

    /**
     * Uploads a single shelf book as a one-item batch on a background thread. The server's reply
     * is not checked.
     */
    public void uploadShelfBook(final ShelfBook shelfBook) {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                UploadBook book = new UploadBook(shelfBook);
                List<UploadBook> list = new ArrayList<>();
                list.add(book);
                UploadBookRoot root = new UploadBookRoot();
                root.setBooks(list);
                root.setMobiletype("android");
                Gson gson = new Gson();
                String json = gson.toJson(root);
                HttpHunter.postString(context, "https://api.reader-app.example/book/uploadBookcase", json);
                return null;
            }
        }.execute();
    }

    /**
     * Same one-item batch upload as uploadShelfBook, built from a store book instead.
     */
    public void uploadStoreBook(final StoreBook storeBook) {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                UploadBook book = new UploadBook(storeBook);
                List<UploadBook> list = new ArrayList<>();
                list.add(book);
                UploadBookRoot root = new UploadBookRoot();
                root.setBooks(list);
                root.setMobiletype("android");
                Gson gson = new Gson();
                String json = gson.toJson(root);
                HttpHunter.postString(context, "https://api.reader-app.example/book/uploadBookcase", json);
                return null;
            }
        }.execute();
    }

    /**
     * Returns the first bookmark whose stored byte and char indexes equal the current position's
     * startIndex and endIndex. The pairing is the same one saveBookmark writes. It returns null
     * when no position can be read.
     */
    public Bookmark findMatchingBookmark(boolean gson, PageDecorView page, BookCatalog catalog,
                                         List<Bookmark> bookmarks, BookLoader book) {
        // find currentChapter for matching with bookmarks
        BookCatalogItem curChapter = getCurrentChapter(gson, page, catalog, book);

        // matching by position
        BookPosition bp = getReadPosition(page);
        if (bp == null) return null;
        for (int i = 0; i < bookmarks.size(); i++) {
            Bookmark bookmark = bookmarks.get(i);
            // In gson mode, position alone decides. Otherwise the bookmark must also have a
            // non-empty chapter id equal to the current chapter's, so bookmarks saved without a
            // chapter never match in that mode.
            if (gson) {
                if (bookmark.getLastpositionByteIndex() == bp.startIndex &&
                        bookmark.getLastpositionCharIndex() == bp.endIndex)
                    return bookmark;
            } else if (!TextUtils.isEmpty(bookmark.getLastpositionChapterId()) &&
                    null != curChapter &&
                    bookmark.getLastpositionChapterId().equals(curChapter.getChapterId()) &&
                    bookmark.getLastpositionByteIndex() == bp.startIndex &&
                    bookmark.getLastpositionCharIndex() == bp.endIndex
                    ) {
                return bookmark;
            }
        }
        return null;
    }

    /**
     * With gson false, the chapter is found by id in the OfflineReader's list. With gson true, it
     * is found by offset in the catalog. Null is returned when the needed list is missing or
     * empty, or when the offset lookup finds no chapter.
     */
    public BookCatalogItem getCurrentChapter(boolean gson, PageDecorView page,
                                             BookCatalog catalog, BookLoader book) {
        BookCatalogItem curChapter = null;
        if (!gson) {
            List<BookCatalogItem> htmlList = null;
            if (book != null && book instanceof OfflineReader) {
                htmlList = ((OfflineReader) book).book.getChapterList();
            }
            if (htmlList != null && htmlList.size() > 0) {
                // findChapterIndexById returns 0, never -1, when nothing matches, so this path
                // falls back to the first chapter instead of null.
                int chapterIndex = findChapterIndexById(page.currentSlot, htmlList);
                if (chapterIndex != -1) {
                    curChapter = htmlList.get(chapterIndex);
                }
            }

        } else {
            if (catalog != null && catalog.getChapterList().size() > 0) {
                int chapterIndex = findChapterIndexByOffset(page.currentSlot, catalog.getChapterList());
                if (chapterIndex != -1) {
                    curChapter = (BookCatalogItem) catalog.getChapterList().get(chapterIndex);
                }
            }

        }
        return curChapter;
    }

    /**
     * Does nothing without a context. Otherwise it adds the store book to the shelf remotely and
     * locally, then records the current reading state for it.
     */
    public void addStoreBookToShelf(String ns, StoreBook book, PageDecorView page, BookLoader loader) {
        if (context != null) {
            BookshelfDao dao = BookshelfDao.getInstance(context);
            // The remote sync starts first on a background thread. The local save and state update
            // below do not wait for it.
            syncBookshelfBook(ShelfBook.fromStoreBook(book), "add");
            dao.saveBook(ShelfBook.fromStoreBook(book));
            // Runs after saveBook so that its position and catalog updates, keyed by the same book
            // id and server tag, follow the insert.
            this.saveOnlineReadState(ns, book, page, loader);
        }
    }

    /**
     * Only acts for online sources with a book. Unlike the shelf path, it does not check the slot
     * state; it needs only a non-empty start mark.
     */
    public void saveOnlineReadState(String ns, StoreBook book, PageDecorView page, BookLoader loader) {
        if ("from_book_online".equals(ns) && book != null) {
            BookshelfDao dao = BookshelfDao.getInstance(context);

            // With no usable start mark, the method returns before writing the position or the
            // catalog.
            TextCursor cr = page.currentSlot.startMark;
            if (cr == null || cr.isEmpty())
                return;

            // The cast to ChapterBook throws if the paginator holds another Book type; nothing
            // here catches that.
            dao.updateLastPosition(book.getBookid(), book.getServertag(), ((ChapterBook) cr.paginator.book).getChapterId()
                    , ((ChapterBook) cr.paginator.book).getChapterTitle(), cr.text.start, cr.offset);
            //获得目录
            List<BookCatalogItem> htmlList = null;
            if (loader != null && loader instanceof OfflineReader) {
                htmlList = ((OfflineReader) loader).book.getChapterList();
            }
            BookCatalog catalog = null;
            if (htmlList != null) {
                catalog = new BookCatalog();
                catalog.setChapterList(htmlList);
            }

            // A catalog exists only when the loader is an OfflineReader. An empty chapter list
            // still gives a catalog, with a null latest title.
            if (null != catalog) {
                String latestChapterTitle = null;
                if (htmlList != null && htmlList.size() > 0) {
                    latestChapterTitle = htmlList.get(htmlList.size() - 1).getChapterTitle();
                }
                // Only fields marked with @Expose are written into the stored catalog JSON.
                String json = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create().toJson(catalog);
                dao.updateCatalogContent(book.getBookid(), book.getServertag(), json, latestChapterTitle);

                // The chapter id is read back from the lastposition_chapter_id column, which
                // updateLastPosition set a few lines earlier.
                dao.updateChapterCountRemain(book.getBookid(), book.getServertag(), dao.getColumnValue(book.getBookid(), book.getServertag(), "lastposition_chapter_id"), catalog);
            }
        }
    }

    /**
     * Only passes the call on to saveLocalReadState, so it shares that method's lock and its
     * handling of online sources.
     */
    public void saveReadState(boolean showToastMessage, String ns, boolean gson, ShelfBook shelfBook, PageDecorView page,
                              BookLoader book) {
        saveLocalReadState(showToastMessage, ns, gson, shelfBook, page, book);
    }

    /**
     * Works like syncBookshelfBook with the action fixed to "update", but first writes the given
     * chapter id and title onto the first converted entry.
     */
    public void syncChapterUpdate(final ShelfBook shelfBook,final String chapterTitle,final String chapterId) {
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(final Void... params) {
                List<ShelfBook> shelfBooks = new ArrayList<>();
                List<SynchronizeBookshelfListRequest.BookShelf> bookshelf = new ArrayList<>();
                if (!shelfBook.getIsnative()) {
                    shelfBooks.add(shelfBook);
                }
                if (shelfBooks.size() > 0) {
                    bookshelf = BookConverter.toBookShelves(shelfBooks);
                }
                if (bookshelf.size() > 0) {
                    // BookConverter is given a single book here, so index 0 is that book's entry.
                    bookshelf.get(0).setChapterid(chapterId);
                    bookshelf.get(0).setChaptertitle(chapterTitle);
                    BookcaseSyncRoot root = new BookcaseSyncRoot();
                    root.setAction("update");
                    root.setUid(PreferenceStore.getUid2(context));
                    root.setToken(PreferenceStore.getToken(context));
                    root.setMobiletype("android");
                    root.setPid("2.0");
                    root.setBookshelf(bookshelf);
                    Gson gson = new Gson();
                    String json = gson.toJson(root);
                    HttpHunter.postStringForJson(context, "https://api.reader-app.example/bookcase/syncNew", json);
                }
                return "";
            }
        }.execute();
    }

    /**
     * Synchronized on this manager, so two saves cannot overlap. Any exception, including a failed
     * ChapterBook cast, is logged and swallowed, and in that case the session is not re-enabled.
     */
    synchronized private void saveLocalReadState(boolean showToastMessage, String ns, boolean gson, ShelfBook shelfBook, PageDecorView page,
                                                 BookLoader book) {
        try {
            // Online books are skipped here; their state is saved by saveOnlineReadState.
            if ("from_book_online".equals(ns))
                return;
            if ("from_book_shelf".equals(ns)) {
                BookshelfDao dao = BookshelfDao.getInstance(context);
                if (!gson) {
                    // In chapter mode, nothing is written unless the slot state is 5.
                    if (5 == page.currentSlot.state) {
                        TextCursor cr = page.currentSlot.startMark;
                        if (cr != null && !cr.isEmpty()) {
                            // showToastMessage only decides whether the remote bookcase is
                            // updated; the local DAO writes below happen either way.
                            if (showToastMessage) {
                                syncChapterUpdate(shelfBook,((ChapterBook) cr.paginator.book).getChapterTitle(),((ChapterBook) cr.paginator.book).getChapterId());
                            }
                            dao.updateLastPosition(shelfBook.getBookid(), shelfBook.getServertag(), ((ChapterBook) cr.paginator.book).getChapterId()
                                    , ((ChapterBook) cr.paginator.book).getChapterTitle(), cr.text.start, cr.offset);
                            //获得目录
                            List<BookCatalogItem> htmlList = null;
                            if (book != null && book instanceof OfflineReader) {
                                htmlList = ((OfflineReader) book).book.getChapterList();
                            }
                            // With an OfflineReader, the remaining chapter count comes from its
                            // chapter list. Otherwise the DAO works it out from its cache.
                            BookCatalog catalog = null;
                            if (htmlList != null) {
                                catalog = new BookCatalog();
                                catalog.setChapterList(htmlList);
                            }
                            //保存至数据库
                            if (null != catalog)
                                dao.updateChapterCountRemain(shelfBook.getBookid(), shelfBook.getServertag(), ((ChapterBook) cr.paginator.book).getChapterId(), catalog);
                            else {
                                dao.updateChapterCountRemainFromCache(shelfBook.getBookid(), shelfBook.getServertag(), ((ChapterBook) cr.paginator.book).getChapterId());
                            }
                        } else {
                            if (showToastMessage) {
                                syncBookshelfBook(shelfBook, "update");
                            }
                            dao.clearReadPosition(shelfBook.getBookid(), shelfBook.getServertag());
                        }
                    }
                } else {
                    // Gson mode stores only the buffer start and offset, with null chapter id and
                    // title, and skips the slot-state check.
                    TextCursor cr = page.currentSlot.startMark;
                    if (cr != null && !cr.isEmpty()) {
                        dao.updateLastPosition(shelfBook.getBookid(), shelfBook.getServertag(), null
                                , null, cr.text.start, cr.offset);
                    } else {
                        dao.clearReadPosition(shelfBook.getBookid(), shelfBook.getServertag());
                    }
                }
                // Reached after any shelf save that throws nothing, whichever branch ran.
                ReaderSession.getInstance(context).setEnabled(true);
            }
        } catch (Exception e) {
            LogUtil.i("BookReaderActivity.saveReadState exception");
            LogUtil.x(e);
        }
    }

    /**
     * Short-circuits on the source first, so book is only dereferenced for online sources and must
     * be non-null there.
     */
    public boolean isOnlineBookUnsaved(String ns, StoreBook book) {
        return "from_book_online".equals(ns) &&
                !BookshelfDao.getInstance(context).exists(book.getBookid(), book.getServertag());
    }

    /**
     * Mode 1 selects curl; every other value, including 0 and negatives, selects slide.
     */
    public void setPageTurnMode(int mode) {
        PreferenceStore.setPageFlipMode(context, mode == 1 ? "page_flip_mode_curl" : "page_flip_mode_slide");
    }

    /**
     * bp must be non-null because its indexes are read without a check. The chapter id and title
     * are set only when curChapter is given, and findMatchingBookmark needs them outside gson
     * mode.
     */
    public void saveBookmark(ShelfBook shelfBook, BookCatalogItem curChapter, BookPosition bp, String digest) {
        BookmarkDao dao = BookmarkDao.getInstance(context);
        Bookmark bookmark = Bookmark.fromShelfBook(shelfBook);
        if (curChapter != null) {
            bookmark.setLastpositionChapterId(curChapter.getChapterId());
            bookmark.setLastpositionChapterTitle(curChapter.getChapterTitle());
        }
        // startIndex goes to the byte index and endIndex to the char index, the same pairing
        // findMatchingBookmark compares.
        bookmark.setLastpositionByteIndex(bp.startIndex);
        bookmark.setLastpositionCharIndex(bp.endIndex);
        bookmark.setDigest(digest);
        dao.addBookmark(bookmark);
    }

    /**
     * Deletes by the bookmark's row id in the bookmark DAO.
     */
    public void deleteBookmark(int id) {
        BookmarkDao.getInstance(context).deleteBookmark(id);
    }

    /**
     * Returns the current slot's buffer start and offset as a BookPosition. It returns null when
     * the state is not 5, when the start mark is missing or empty, or when reading throws.
     */
    public BookPosition getReadPosition(PageDecorView page) {
        try {
            if (5 == page.currentSlot.state) {
                TextCursor cr = page.currentSlot.startMark;
                if (cr == null || cr.isEmpty())
                    return null;
                return new BookPosition(cr.text.start, cr.offset);
            }
        } catch (Exception e) {
            LogUtil.x(e);
        }

        return null;
    }

    /**
     * Finds the page's chapter by matching the ChapterBook id against the list. It returns 0 when
     * there is no paginator, the book is not a ChapterBook, the id is empty, the list is null, or
     * no id matches.
     */
    public int findChapterIndexById(PageInfo pageInfo, List<BookCatalogItem> chapterItemList) {
        String chapterId = null;
        Book chap = null;
        if (pageInfo.paginator != null) {
            chap = pageInfo.paginator.book;
        }
        if (chap != null && chap instanceof ChapterBook) {
            chapterId = ((ChapterBook) chap).getChapterId();
        }
        // Because of the 0 result here and at the end, callers cannot tell "first chapter" from
        // "not found".
        if (TextUtils.isEmpty(chapterId) || chapterItemList == null)
            return 0;
        for (int i = 0; i < chapterItemList.size(); i++) {
            if (chapterId.equals(chapterItemList.get(i).getChapterId()))
                return i;
        }
        return 0;
    }

    /**
     * Returns the index of the first chapter whose range holds the start mark's buffer start. It
     * returns -1 when the state is not 5, the mark is empty, the list is null or empty, or no
     * range holds the offset.
     */
    public int findChapterIndexByOffset(PageInfo pageInfo, List<BookCatalogItem> chapterItemList) {
        int index = -1;
        if (5 == pageInfo.state) {
            TextCursor cr = pageInfo.startMark;
            if (cr == null || cr.isEmpty())
                return index;
            int offset = cr.text.start;
            if (chapterItemList != null && chapterItemList.size() > 0) {
                for (int i = 0; i < chapterItemList.size(); i++) {
                    BookCatalogItem item = chapterItemList.get(i);
                    // Ranges are half-open: a chapter at position 100 with length 50 holds offsets
                    // 100 to 149, and 150 belongs to the next range.
                    if (offset >= item.getPosition() && offset < item.getPosition() + item.getLength()) {
                        return i;
                    }
                }
            }
        }
        return index;
    }

    /**
     * Gathers a little over 100 characters of text starting at the page's start mark. If reading
     * fails, it returns whatever was gathered, which may be empty.
     */
    public String readCurrentText(PageDecorView page) {
        StringBuilder sb = new StringBuilder();
        PageInfo pageInfo = page.currentSlot;
        try {
            if (5 == pageInfo.state) {
                int readed = 0;
                // New cursors filled by copyFrom are advanced, so copyFrom(next) below updates
                // these local objects rather than the slot's own marks.
                TextCursor cursor = new TextCursor();
                cursor.copyFrom(pageInfo.startMark);
                TextCursor pageEnd = new TextCursor();
                pageEnd.copyFrom(pageInfo.endMark);
                // Each pass adds text from the cursor's offset to the end of its current buffer,
                // then moves to nextPage.
                while (cursor.isBefore(pageEnd)) {
                    CharBuffer cb = cursor.text;
                    int head = cursor.offset;
                    int rear = cursor.text.length();
                    if (head < rear) {
                        String str = new String(cb.chars, head, rear - head);
                        sb.append(str);
                        readed += str.length();
                    }
                    // Checked after appending, so the result can run past 100 characters by up to
                    // one buffer's worth.
                    if (readed > 100)
                        break;
                    TextCursor next = cursor.nextPage();
                    if (next == null || next.isEmpty())
                        break;
                    cursor.copyFrom(next);
                }
            }
        } catch (Exception e) {
            LogUtil.x(e);
        }
        return sb.toString();
    }

    /**
     * Gives the same results as getCurrentChapter for the same arguments: an id lookup in the
     * OfflineReader's list, or an offset lookup in the catalog.
     */
    public BookCatalogItem findCurrentChapter(boolean gson, PageDecorView page, BookCatalog catalog, BookLoader book) {
        BookCatalogItem curChapter = null;
        if (!gson) {
            List<BookCatalogItem> htmlList = null;
            if (book != null && book instanceof OfflineReader) {
                htmlList = ((OfflineReader) book).book.getChapterList();
            }
            if (htmlList != null && htmlList.size() > 0) {
                int chapterIndex = findChapterIndexById(page.currentSlot, htmlList);
                if (chapterIndex != -1) {
                    curChapter = htmlList.get(chapterIndex);
                }
            }
        } else {
            if (catalog != null && catalog.getChapterList().size() > 0) {
                int chapterIndex = findChapterIndexByOffset(page.currentSlot, catalog.getChapterList());
                if (chapterIndex != -1) {
                    curChapter = (BookCatalogItem) catalog.getChapterList().get(chapterIndex);
                }
            }
        }
        return curChapter;
    }

    /**
     * Picks a chapter from start positions only. It returns -1 when the state is not 5, the list
     * is empty, or there is no start mark. It returns 0 when the offset lies before the first
     * chapter.
     */
    public int findChapterIndex(PageDecorView page, List<BookCatalogItem> chapterItemList) {
        int index = -1;
        if (5 != page.currentSlot.state) {
            return index;
        }
        if (chapterItemList == null || chapterItemList.size() <= 0) {
            return index;
        }
        TextCursor cr = page.currentSlot.startMark;
        int curOffset = -1;
        if (cr != null && !cr.isEmpty()) {
            curOffset = cr.text.start;
        }
        if (-1 == curOffset) {
            return index;
        }
        // The list is assumed to be sorted by position; the loop below looks only at neighbouring
        // starts.
        BookCatalogItem item = chapterItemList.get(0);
        if (curOffset < item.getPosition()) {
            return 0;
        }
        // falls back to the last chapter when the offset is past every chapter start
        for (index = 0; index < chapterItemList.size() - 1; index++) {
            BookCatalogItem curItem = chapterItemList.get(index);
            BookCatalogItem nextItem = chapterItemList.get(index + 1);
            if (curOffset >= curItem.getPosition()
                    && curOffset < nextItem.getPosition()) {
                break;
            }
        }
        LogUtil.i("findChapterIndexForNativeBook index: " + index);
        return index;
    }

    /**
     * Maps a progress fraction to a chapter from the same list the current gson mode uses. It
     * returns null when that list is missing or empty.
     */
    public BookCatalogItem getChapterAtProgress(float pp, boolean gson, BookCatalog catalog, BookLoader book) {
        BookCatalogItem chapter = null;
        List<BookCatalogItem> chapters = null;
        if (!gson) {
            if (book != null && book instanceof OfflineReader) {
                chapters = ((OfflineReader) book).book.getChapterList();
            }
        } else {
            if (catalog != null && catalog.getChapterList().size() > 0) {
                chapters = catalog.getChapterList();
            }
        }
        if (chapters == null || chapters.size() <= 0) {
            return chapter;
        }
        // The index is (int)((count - 1) * pp), clamped to the list. With 5 chapters, pp 0.6 gives
        // 2, pp 1.2 gives 4 and a negative pp gives 0.
        chapter = chapters.get(Math.min(Math.max((int) ((chapters.size() - 1) * pp), 0), chapters.size() - 1));
        return chapter;
    }

    /**
     * Chapter-based progress is returned straight from the branches below. Only the byte-based and
     * no-chapter cases reach the final clamp.
     */
    public float getReadProgress(boolean gson, BookCatalog catalog, BookLoader book, PageDecorView page) {
        float p = 0.0f;
        if (!gson) {
            List<BookCatalogItem> chapters = null;
            if (book != null && book instanceof OfflineReader) {
                chapters = ((OfflineReader) book).book.getChapterList();
            }
            if (chapters != null && chapters.size() > 0) {
                // Progress is the chapter index divided by (count - 1). For example, index 3 of 5
                // chapters gives 0.75. A single chapter gives 0.
                return (float) Math.min(Math.max(findChapterIndexById(page.currentSlot, chapters), 0), chapters.size() - 1)
                        / (float) Math.max(chapters.size() - 1, 1);
            }
        } else {
            if (catalog != null && catalog.getChapterList().size() > 0) {
                List<BookCatalogItem> chapters = catalog.getChapterList();
                // An index of -1 from findChapterIndexByOffset is clamped to 0, so a page outside
                // every chapter range reports progress 0. The one-chapter case gives 0 here too.
                return (float) Math.min(Math.max(findChapterIndexByOffset(page.currentSlot, chapters), 0), chapters.size() - 1)
                        / (float) Math.max(chapters.size() - 1, 1);
            } else {
                // 本地文件，直接按字节比例计算
                p = calcNativeProgress(page);
            }
        }
        // In chapter mode without an OfflineReader list, p is still 0 here, so the result is 0.
        p = Math.min(Math.max(p, 0.f), 1.0f);
        return p;
    }

    /**
     * Gives progress through the paginator's offset range. It is 1 when the end mark is at the
     * end, 0 when the start mark is at the start, and otherwise the start mark's position within
     * the range.
     */
    public float calcNativeProgress(PageDecorView page) {
        try {
            if (5 == page.currentSlot.state) {
                float total = page.currentSlot.paginator.endOffset - page.currentSlot.paginator.startOffset;
                // A zero-length range returns 0 before any division.
                if (0 == (int) total)
                    return 0.f;
                float p = 0;
                // The end check runs first, so a page that is both at the start and at the end
                // reports 1.
                if (page.currentSlot.endMark.isAtEnd()) {
                    p = 1.0f;
                } else if (page.currentSlot.startMark.isAtStart()) {
                    p = 0.0f;
                } else {
                    // With offsets 1000 to 5000 and a buffer start of 2000, p = 1000 / 4000 =
                    // 0.25.
                    p = (float) (page.currentSlot.startMark.text.start - page.currentSlot.paginator.startOffset) / total;
                    p = Math.max(p, 0.f);
                    p = Math.min(p, 1.0f);
                }
                return p;
            }
        } catch (Exception ex) {
            LogUtil.x(ex);
        }
        return 0.f;
    }

    /**
     * Clears the stored catalog JSON and latest title, writes the chapter id and title through
     * updateColumn, and drops the cached "book_catalog" entry from the session bundle so it is not
     * read again.
     */
    public void saveChapterProgress(ShelfBook shelfBook, String chapterTitle, String chapterId) {
        BookshelfDao dao = BookshelfDao.getInstance(context);
        dao.updateCatalogContent(shelfBook.getBookid(), shelfBook.getServertag(), null, null);
        dao.updateColumn(shelfBook.getBookid(), shelfBook.getServertag(), chapterId, chapterTitle);
        ReaderSession.getInstance(context).getLocalBundle().remove("book_catalog");
    }

    /**
     * The chapter-mode lookup on its own: it falls back to the first chapter when no id matches,
     * and returns null only without an OfflineReader or with an empty list.
     */
    public BookCatalogItem getCurrentChapterFromBook(BookLoader book, PageDecorView page) {
        BookCatalogItem curChapter = null;
        List<BookCatalogItem> htmlList = null;
        if (book != null && book instanceof OfflineReader) {
            htmlList = ((OfflineReader) book).book.getChapterList();
        }
        if (htmlList != null && htmlList.size() > 0) {
            int chapterIndex = findChapterIndexById(page.currentSlot, htmlList);
            if (chapterIndex != -1) {
                curChapter = htmlList.get(chapterIndex);
            }
        }
        return curChapter;
    }

    /**
     * Returns null unless the loader is an OfflineReader with chapters and the page's paginator
     * holds a ChapterBook.
     */
    public String getChapterUrl(BookLoader book, PageDecorView page) {
        List<BookCatalogItem> htmlList = null;
        if (book != null && book instanceof OfflineReader) {
            htmlList = ((OfflineReader) book).book.getChapterList();
        }
        if (htmlList == null || htmlList.size() <= 0) {
            return null;
        }
        Book chap = null;
        if (page.currentSlot.paginator != null)
            chap = page.currentSlot.paginator.book;
        if (chap == null || !(chap instanceof ChapterBook))
            return null;
        // The URL comes from the page's current book object, not from the chapter list looked up
        // above.
        return ((ChapterBook) chap).getUrl();
    }
}
