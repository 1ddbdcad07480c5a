/*
 * Refreshes the stored catalog of one book. doWork picks the path: a ShelfBook from a foreign
 * server is read through its website ChapterSource, and otherwise the app server's catalog list is
 * requested by book id. Either path stores the catalog JSON, the last chapter title and the
 * remaining-chapter count in BookshelfDao. It then submits an "event_reload_book_shelf" BusEvent
 * through the reader model.
 */
package com.drabelix.reader.internal.task;

import android.content.Context;
import android.text.TextUtils;

import com.lanlemex.util.LogUtil;
import com.google.gson.GsonBuilder;
import com.drabelix.reader.internal.ReaderConstants;
import com.drabelix.reader.internal.ReaderSession;
import com.drabelix.reader.internal.entity.ShelfBook;
import com.drabelix.reader.internal.json.request.BookCatalogListRequest;
import com.drabelix.reader.internal.json.response.BookCatalogListResponse;
import com.drabelix.reader.internal.reader.book.BookCatalog;
import com.drabelix.reader.internal.reader.book.BookCatalogItem;
import com.drabelix.reader.internal.database.BookshelfDao;
import com.drabelix.reader.internal.site.BookChapterLoader;
import com.drabelix.reader.internal.site.ChapterSource;
import com.drabelix.reader.internal.util.ReaderHelper;

import java.util.List;

public class DownloadCatalogTask extends DownloadTask {

    public String bookId;
    public String serverTag;
    /**
     * Set by fetchCatalog for callers to read after doWork; it is null when that request throws or
     * when only the foreign path ran.
     */
    public BookCatalogListResponse response;
    public ShelfBook shelfBook;

    /**
     * Without a ShelfBook only the server path is possible, since doWork needs the book to detect
     * a foreign server.
     */
    public DownloadCatalogTask(Context context, String bookId, String serverTag) {
        super(context);
        this.bookId = bookId;
        this.serverTag = serverTag;
        this.shelfBook = null;
    }

    public DownloadCatalogTask(Context context, ShelfBook shelfBook) {
        super(context);
        this.shelfBook = shelfBook;
        this.bookId = shelfBook.getBookid();
        this.serverTag = shelfBook.getServertag();
    }

    @Override
    public String getType() {
        return "type_download_catalog";
    }

    @Override
    public void doWork() {
        if (shelfBook != null) {
            if (shelfBook.isForeignServer()) {
                fetchForeignCatalog();
            } else {
                this.bookId = shelfBook.getBookid();
                fetchCatalog();
            }
        } else if(bookId != null){
            fetchCatalog();
        }
    }

    /**
     * Nothing is written unless ret is "0", the list is non-empty and the task isn't cancelled.
     * Any exception, including a non-numeric lastupdate, is only logged.
     */
    public void fetchCatalog() {
        BookCatalogListRequest request = new BookCatalogListRequest(context);
        request.setBookid(bookId);
        response = null;
        try {
            if (request != null) {
                response = request.performRequest(BookCatalogListResponse.class);
                if (response != null && "0".equals(response.getRet())) {
                    BookshelfDao cacheManager = BookshelfDao.getInstance(context);
                    List<BookCatalogItem> tmp = response.getBookcataloglistinfo();
                    if (tmp != null && tmp.size() > 0) {
                        if (!isCancelled()) {
                            // With both flags on, the last chapter is dropped and lastupdate is
                            // lowered by one before storing; an empty lastupdate becomes -1.
                            if (ReaderConstants.featureEnabled && ReaderConstants.extraFeatureEnabled) {
                                int lastupdate = 0;
                                if(!TextUtils.isEmpty(response.getLastupdate())){
                                    lastupdate = Integer.parseInt(response.getLastupdate());
                                }
                                lastupdate -= 1;
                                response.setLastupdate(lastupdate+"");
                                tmp.remove(tmp.size()-1);
                            }
                            BookCatalog catalog = new BookCatalog();
                            catalog.setBookId(bookId);
                            catalog.setChapterList(tmp);
                            String catalogMessage = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create().toJson(catalog);
                            cacheManager.updateCatalogContent(bookId, serverTag, catalogMessage, tmp.get(tmp.size() - 1).getChapterTitle());
                            cacheManager.updateChapterCountRemain(bookId, serverTag, cacheManager.getColumnValue(bookId, serverTag, "lastposition_chapter_id"), catalog);
                            // Unlike DownloadBookTask, this path doesn't clear the new-chapter
                            // flag.
                            if (!TextUtils.isEmpty(response.getLastupdate())) {
                                cacheManager.updateLastUpdate(bookId, serverTag, response.getLastupdate());
                            }
                            BusEvent busEvent = new BusEvent(context, "event_reload_book_shelf");
                            ReaderSession.getInstance(context).getReaderModel().submit(busEvent);
                        }

                    }

                }
            }
        } catch (Exception e) {
            LogUtil.e("DownloadCatalogRunnable", e.getMessage());
        }
    }

    /**
     * Does nothing when the source is missing or returns no chapters, or when dropping the last
     * chapter under both flags leaves the list empty.
     */
    public void fetchForeignCatalog() {
        List<BookCatalogItem> tmp = null;
        BookChapterLoader websiteLoader = new BookChapterLoader(context);
        ChapterSource websiteChapter = websiteLoader.createSource(shelfBook);
        if (websiteChapter != null) {
            tmp = websiteChapter.getCatalog();
        }
        if (tmp != null && tmp.size() > 0) {
            BookCatalog catalog = new BookCatalog();
            catalog.setBookId(shelfBook.getBookid());
            if (ReaderConstants.featureEnabled && ReaderConstants.extraFeatureEnabled) {
                tmp.remove(tmp.size()-1);
                if (tmp.isEmpty()) {
                    return;
                }
            }
            catalog.setChapterList(tmp);
            String catalogMessage = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create().toJson(catalog);
            BookshelfDao cacheManager = BookshelfDao.getInstance(context);
            cacheManager.updateCatalogContent(shelfBook.getBookid(), shelfBook.getServertag(), catalogMessage, tmp.get(tmp.size() - 1).getChapterTitle());

            // The read position is restored against the new list before the remaining count reads
            // lastposition_chapter_id, so the count uses the restored position.
            ReaderHelper.restoreLastPosition(context, shelfBook,null,catalog.getChapterList());

            cacheManager.updateChapterCountRemain(shelfBook.getBookid(), shelfBook.getServertag(), cacheManager.getColumnValue(shelfBook.getBookid(), shelfBook.getServertag(), "lastposition_chapter_id"), catalog);
            BusEvent busEvent = new BusEvent(context, "event_reload_book_shelf");
            ReaderSession.getInstance(context).getReaderModel().submit(busEvent);
        }
    }
}
