/*
 * Downloads the missing chapters of a shelf book into a per-book ChapterTable. doWork opens that
 * table, runs startDownload and closes it. startDownload checks the network and loads the catalog,
 * from the cache or the app server, or from a website source for foreign-server books. It then
 * queues chapters from the last read position onward whose stored content is empty and hands them
 * to a batched server download or a per-chapter source download. The public fields expose state,
 * progress and counts, and the task manager is notified as progress changes.
 */
package com.drabelix.reader.internal.task;

import android.content.Context;
import android.text.TextUtils;

import com.lanlemex.util.APUtil;
import com.lanlemex.util.LogUtil;
import com.google.gson.GsonBuilder;
import com.drabelix.reader.internal.ReaderConstants;
import com.drabelix.reader.internal.ReaderSession;
import com.drabelix.reader.internal.site.SouGouBookSource;
import com.drabelix.reader.internal.site.ChapterSource;
import com.drabelix.reader.internal.site.BookChapterLoader;
import com.drabelix.reader.internal.entity.ShelfBook;
import com.drabelix.reader.internal.json.entity.ChapterInfo;
import com.drabelix.reader.internal.json.request.BookCatalogListRequest;
import com.drabelix.reader.internal.json.request.DownloadChapterRequest;
import com.drabelix.reader.internal.json.request.DownloadMultiChapterRequest;
import com.drabelix.reader.internal.json.request.UpdateCatalogRequest;
import com.drabelix.reader.internal.json.response.BookCatalogListResponse;
import com.drabelix.reader.internal.json.response.DownloadChapterResponse;
import com.drabelix.reader.internal.json.response.DownloadMultiChapterResponse;
import com.drabelix.reader.internal.json.response.UpdateCatalogResponse;
import com.drabelix.reader.internal.reader.book.BookCatalog;
import com.drabelix.reader.internal.reader.book.BookCatalogItem;
import com.drabelix.reader.internal.reader.book.BookHelper;
import com.drabelix.reader.internal.database.BookshelfDao;
import com.drabelix.reader.internal.util.ReaderHelper;

import java.util.ArrayList;
import java.util.List;

import sybelix.plus.reader.db.ChapterTable;

public class DownloadBookTask extends DownloadTask {

    public ShelfBook shelfBook;

    public String bookId;
    public String serverTag;
    public BookshelfDao cacheManager;
    public BookCatalog catalog;
    /**
     * Chapters queued by startDownload, in catalog order; the download loops walk this list.
     */
    public List<BookCatalogItem> pendingChapters;

    /**
     * Percentage from 0 to 99; it is held below 100 while downloading.
     */
    public int progress;
    /**
     * Set to 1 on construction, 2 while chapters are being fetched, and 0 once startDownload
     * returns by any path.
     */
    public int state;
    public int doneCount;
    public int totalCount;
    /**
     * When true and a cached catalog exists, loadCatalogFromServer asks the server for chapters
     * after the last cached one and appends them; the constructor leaves it false.
     */
    public boolean updateCatalog;
    public ChapterTable chapterTable;

    public DownloadBookTask(Context context, ShelfBook shelfBook) {
        super(context);
        this.shelfBook = shelfBook;
        this.bookId = shelfBook.getBookid();
        this.serverTag = shelfBook.getServertag();
        this.state = 1;
        updateCatalog = false;
    }

    @Override
    public String getType() {
        return "type_download_book";
    }

    @Override
    public void doWork() {
        cacheManager = BookshelfDao.getInstance(context);
        chapterTable = ChapterTable.from(context, BookHelper.getBookDownloadDir(context), BookHelper.getBookDownloadName(bookId, serverTag));
        startDownload();
        // The table is closed only after startDownload returns, so every helper below can write to
        // it.
        chapterTable.close();
        state = 0;
    }

    private void startDownload() {
        if (!APUtil.isNetConnected(context)) {
            state = 0;
            return;
        }
        // loadCatalog returns 0 on success and 1 when no catalog could be obtained. A failure or a
        // cancellation stops the task before anything is queued.
        if (loadCatalog() != 0) {
            state = 0;
            return;
        }
        if (isCancelled()) {
            state = 0;
            return;
        }
        pendingChapters = new ArrayList<BookCatalogItem>();
        List<BookCatalogItem> chapterList = catalog.getChapterList();
        // Chapters before the last read chapter are never queued; when that chapter isn't in the
        // list, the scan starts at 0.
        int resumeIndex = findResumeIndex(chapterList);
        if (resumeIndex == -1) {
            resumeIndex = 0;
        }
        for (int i = resumeIndex; i < chapterList.size(); i++) {
            BookCatalogItem item = chapterList.get(i);

            // A chapter is queued when the table reports empty content for its id under the
            // checksum computed from its title and id.
            boolean needDownload = chapterTable.isContentEmpty(item.getChapterId(), ReaderHelper.computeChapterMd5(item.getChapterTitle(), item.getChapterId()));

            if (!needDownload) {
                continue;
            }
            pendingChapters.add(item);
        }
        if (pendingChapters.size() <= 0) {
            state = 0;
            return;
        }
        if (isCancelled()) {
            state = 0;
            return;
        }
        // totalCount is the whole catalog, not just the queue, so skipped and already stored
        // chapters count as done. With 200 chapters and 120 pending, the first batch of 50 gives
        // (200 - 120 + 50) * 100 / 200 = 65 percent.
        totalCount = catalog.getChapterList().size();
        doneCount = 0;
        progress = 0;
        state = 2;
        downloadPending();
        state = 0;
    }

    private int loadCatalog() {
        if (!shelfBook.isForeignServer()) {
            return loadCatalogFromServer();
        } else {
            return loadForeignCatalog();
        }
    }

    /**
     * Returns 1 when the book has no shelf row, or when neither the cache nor the server yields a
     * non-empty chapter list; otherwise it returns 0. A cached catalog is preferred and is
     * refreshed from the server only when updateCatalog is set.
     */
    private int loadCatalogFromServer() {
        int ret = 0;
        boolean hasCatalog = cacheManager.exists(bookId, serverTag);
        if (!hasCatalog) {
            return 1;
        }

        catalog = null;
        String catalogMessage = cacheManager.getCatalogContent(bookId, serverTag);
        if (!TextUtils.isEmpty(catalogMessage)) {
            try {
                // Cached JSON that fails to parse or holds no chapters is ignored, so the full
                // list is fetched below.
                BookCatalog parsedCatalog = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create().fromJson(catalogMessage, BookCatalog.class);
                if (parsedCatalog != null && parsedCatalog.getChapterList()!=null && parsedCatalog.getChapterList().size() > 0) {
                    catalog = parsedCatalog;
                }
            } catch (Exception e) {
            }
        }
        if (catalog == null) {
            BookCatalogListRequest request = new BookCatalogListRequest(context);
            request.setBookid(bookId);
            BookCatalogListResponse response = null;
            try {
                response = request.performRequest(BookCatalogListResponse.class);
                // Success means a ret of "0"; a cancelled task discards the response without
                // writing anything.
                if (response != null && "0".equals(response.getRet()) && !isCancelled()) {
                    List<BookCatalogItem> tmp = response.getBookcataloglistinfo();
                    if (tmp != null && tmp.size() > 0) {
                        // With both flags on, the last chapter is dropped and lastupdate is
                        // lowered by one, an empty value becoming -1. The lowered value is what
                        // gets stored below.
                        if (ReaderConstants.featureEnabled && ReaderConstants.extraFeatureEnabled) {
                            int lastupdate = 0;
                            if(!TextUtils.isEmpty(response.getLastupdate())){
                                lastupdate = Integer.parseInt(response.getLastupdate());
                            }
                            lastupdate -= 1;
                            response.setLastupdate(lastupdate+"");
                            tmp.remove(tmp.size()-1);
                        }
                        catalog = new BookCatalog();
                        catalog.setBookId(bookId);
                        catalog.setChapterList(tmp);
                        catalogMessage = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create().toJson(catalog);
                        // These calls write the catalog JSON, the last chapter's title, the
                        // remaining-chapter count measured from the saved read position, and a
                        // new-chapter flag set to false.
                        cacheManager.updateCatalogContent(bookId, serverTag, catalogMessage, tmp.get(tmp.size() - 1).getChapterTitle());
                        cacheManager.updateChapterCountRemain(bookId, serverTag, cacheManager.getColumnValue(bookId, serverTag, "lastposition_chapter_id"), catalog);
                        cacheManager.updateHasNew(bookId, serverTag, false);
                    }
                    if (!TextUtils.isEmpty(response.getLastupdate())) {
                        cacheManager.updateLastUpdate(bookId, serverTag, response.getLastupdate());
                    }
                }
            } catch (Exception e) {
                // Request and parse errors are only logged; catalog stays null, so the method
                // returns 1.
                LogUtil.e("Download", e.getMessage());
            }
        } else if (updateCatalog) {
            // Only chapters after the last cached chapter id are requested, and they are appended
            // to the cached list in the order returned.
            String lastChapterId = catalog.getChapterList().get(catalog.getChapterList().size() - 1).getChapterId();
            UpdateCatalogRequest request = new UpdateCatalogRequest(context);
            request.setBookid(bookId);
            request.setChapterid(lastChapterId);
            UpdateCatalogResponse response = null;
            try {
                response = request.performRequest(UpdateCatalogResponse.class);
                if (response != null && "0".equals(response.getRet()) && !isCancelled()) {
                    List<BookCatalogItem> tmp = response.getBookcataloglistinfo();
                    if (tmp != null && tmp.size() > 0) {
                        catalog.getChapterList().addAll(tmp);
                        catalogMessage = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create().toJson(catalog);
                        cacheManager.updateCatalogContent(bookId, serverTag, catalogMessage, tmp.get(tmp.size() - 1).getChapterTitle());
                        cacheManager.updateChapterCountRemain(bookId, serverTag, cacheManager.getColumnValue(bookId, serverTag, "lastposition_chapter_id"), catalog);
                        cacheManager.updateHasNew(bookId, serverTag, false);
                    }
                    if (!TextUtils.isEmpty(response.getLastupdate())) {
                        cacheManager.updateLastUpdate(bookId, serverTag, response.getLastupdate());
                    }
                }
            } catch (Exception e) {
                LogUtil.e("Download", e.getMessage());
            }
        }
        if (catalog == null) {
            ret = 1;
        }
        return ret;
    }

    /**
     * Unlike the server path, the website source is always queried. Its list replaces the cached
     * one, and the cached catalog is kept only when the source returns nothing. Returns 1 only
     * when no catalog exists afterwards.
     */
    private int loadForeignCatalog() {
        int ret = 0;
        boolean hasCatalog = cacheManager.exists(bookId, serverTag);
        if (!hasCatalog) {
            return 1;
        }
        catalog = null;
        String catalogMessage = cacheManager.getCatalogContent(bookId, serverTag);
        if (!TextUtils.isEmpty(catalogMessage)) {
            try {
                BookCatalog parsedCatalog = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create().fromJson(catalogMessage, BookCatalog.class);
                if (parsedCatalog != null && parsedCatalog.getChapterList()!=null && parsedCatalog.getChapterList().size() > 0) {
                    catalog = parsedCatalog;
                }
            } catch (Exception e) {
            }
        }
        List<BookCatalogItem> tmp = null;
        BookChapterLoader websiteLoader = new BookChapterLoader(context);
        ChapterSource websiteChapter = websiteLoader.createSource(shelfBook);
        if (websiteChapter != null) {
            tmp = websiteChapter.getCatalog();
        }
        if (tmp != null && tmp.size() > 0) {
            if(catalog != null) {
                // The old and new lists go to ReaderHelper.removeStaleChapters before the cached
                // list is replaced.
                ReaderHelper.removeStaleChapters(context, shelfBook, catalog.getChapterList(), tmp);
            }
            // With both flags on, the last chapter is dropped. If nothing remains, the cached
            // catalog is left untouched and 0 is returned when one exists.
            if (ReaderConstants.featureEnabled && ReaderConstants.extraFeatureEnabled) {
                tmp.remove(tmp.size()-1);
                if (tmp.isEmpty()) {
                    return catalog == null ? 1 : 0;
                }
            }
            if(catalog == null){
                catalog = new BookCatalog();
                catalog.setBookId(shelfBook.getBookid());
            }
            catalog.setChapterList(tmp);
            catalogMessage = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create().toJson(catalog);
            cacheManager.updateCatalogContent(shelfBook.getBookid(), shelfBook.getServertag(), catalogMessage, tmp.get(tmp.size() - 1).getChapterTitle());

            cacheManager.updateChapterCountRemain(shelfBook.getBookid(), shelfBook.getServertag(), cacheManager.getColumnValue(shelfBook.getBookid(), shelfBook.getServertag(), "lastposition_chapter_id"), catalog);
            cacheManager.updateHasNew(shelfBook.getBookid(), shelfBook.getServertag(), false);
        }
        if (catalog == null) {
            ret = 1;
        }
        return ret;
    }

    /**
     * Reads the shelf row again from the DAO instead of using the shelfBook field. Returns the
     * index of the first chapter whose id equals the saved read position, or -1.
     */
    private int findResumeIndex(List<BookCatalogItem> chapters) {
        int resumeIndex = -1;
        ShelfBook shelfBook = cacheManager.getBook(bookId, serverTag);
        if (shelfBook != null) {
            String lastChapterId = shelfBook.getLastpositionChapterId();
            if (!TextUtils.isEmpty(lastChapterId)) {
                for (int i = 0; i < chapters.size(); i++) {
                    String chapterId = chapters.get(i).getChapterId();
                    if (lastChapterId.equals(chapterId)) {
                        resumeIndex = i;
                        break;
                    }
                }
            }
        }
        return resumeIndex;
    }

    private void downloadPending() {
        if(!shelfBook.isForeignServer()){
            downloadLocalChapters();
        }else{
            downloadForeignChapters();
        }
    }

    /**
     * Requests up to 50 ids per call, so 120 pending chapters go out in batches of 50, 50 and 20.
     * doneCount grows by the batch size whether or not the batch succeeded.
     */
    protected void downloadLocalChapters() {
        for (int i = 0; i < pendingChapters.size(); ) {
            List<String> requestChapterIds = new ArrayList<String>();
            for (int j = 0; ((i + j) < pendingChapters.size()) && j < 50; j++) {
                requestChapterIds.add(pendingChapters.get(i + j).getChapterId());
            }
            int status = downloadChapterBatch(requestChapterIds);
            doneCount += requestChapterIds.size();
            int progress = (totalCount - pendingChapters.size() + doneCount) * 100 / totalCount;
            if (progress == 100) {
                progress = 99;
            }
            int oldProgress = this.progress;
            this.progress = progress;
            // Stops on cancel, or on a failed batch with no network; a failed batch while still
            // connected is skipped and not retried.
            if (isCancelled()) {
                break;
            } else if (status != 0 && !APUtil.isNetConnected(context)) {
                break;
            } else {
                i += 50;
                // Listeners are notified only when the percentage changes and the reader session
                // is not paused.
                if (this.progress != oldProgress && !ReaderSession.getInstance(context).isPaused()) {
                    taskManager.notifyUpdate(DownloadBookTask.this, null);
                }
            }
        }
    }

    /**
     * Fetches one chapter at a time, with the same progress and stop rules as the batched loop.
     * When reached through downloadPending the book is foreign, so the source branch is taken.
     */
    protected void downloadForeignChapters() {
        for (int i = 0; i < pendingChapters.size(); i++) {
            BookCatalogItem item = pendingChapters.get(i);
            int status;
            if (!shelfBook.isForeignServer()) {
                status = downloadChapter(item.getChapterId(), item.getChapterTitle());
            } else {
                status = downloadChapterFromSource(item.getChapterId(), item.getUrl(), item.getChapterTitle());
            }
            doneCount += 1;
            int progress = (totalCount - pendingChapters.size() + doneCount) * 100 / totalCount;
            if (progress == 100) {
                progress = 99;
            }
            int oldProgress = this.progress;
            this.progress = progress;
            if (isCancelled()) {
                break;
            } else if (status != 0 && !APUtil.isNetConnected(context)) {
                break;
            } else {
                if (this.progress != oldProgress && !ReaderSession.getInstance(context).isPaused()) {
                    taskManager.notifyUpdate(DownloadBookTask.this, null);
                }
            }
        }
    }

    /**
     * Returns 0 after storing the chapter text. Returns -1 when the request throws, ret isn't "0",
     * or the task was cancelled. A null text is stored as an empty string.
     */
    private int downloadChapter(String chapterId, String chapterTitle) {
        int ret = 0;
        DownloadChapterRequest request = new DownloadChapterRequest(context);
        request.setBookid(bookId);
        request.setChapterid(chapterId);
        DownloadChapterResponse response = null;
        if (request != null) {
            try {
                response = request.performRequest(DownloadChapterResponse.class);
            } catch (Exception e) {
                LogUtil.e("Download", e.getMessage());
            }
        }
        if (response != null && "0".equals(response.getRet()) && !isCancelled()) {
            String text = response.getText();
            if (text == null) {
                text = "";
            }
            chapterTable.insertOrUpdate(chapterId, ReaderHelper.computeChapterMd5(chapterTitle, chapterId), text);

        } else {
            ret = -1;
        }
        return ret;
    }

    /**
     * Returns 0 or -1 on the same terms as downloadChapter. A successful response with no chapter
     * array writes nothing but still counts as success.
     */
    private int downloadChapterBatch(List<String> chapterIds) {
        int ret = 0;
        DownloadMultiChapterRequest request = new DownloadMultiChapterRequest(context);
        request.setBookid(bookId);
        request.setChapterids(chapterIds);
        DownloadMultiChapterResponse response = null;
        if (request != null) {
            try {
                response = request.performRequest(DownloadMultiChapterResponse.class);
            } catch (Exception e) {
                LogUtil.e("Download", e.getMessage());
            }
        }
        if (response != null && "0".equals(response.getRet()) && !isCancelled()) {
            List<ChapterInfo> chapterInfoList = response.getChapterarray();
            if (chapterInfoList != null) {
                chapterTable.insertChapterList(chapterInfoList);
            }
        } else {
            ret = -1;
        }
        return ret;
    }

    /**
     * A new source is created for every chapter. For the "sougou" server tag with offset paging,
     * the chapter's index in the full catalog is passed as a ChapterOffset. Null text means
     * failure (-1); any non-null text, even an empty one, is stored.
     */
    private int downloadChapterFromSource(String chapterId,String url, String chapterTitle) {
        String text = null;
        BookChapterLoader websiteLoader = new BookChapterLoader(context);
        ChapterSource websiteChapter = websiteLoader.createSource(shelfBook);
        if (websiteChapter != null) {
            SouGouBookSource.ChapterOffset myChapter = null;
            if("sougou".equals(shelfBook.getServertag()) && websiteChapter.hasOffsetPaging()){
                int offset = ReaderHelper.indexOfChapter(catalog.getChapterList(), chapterId);
                myChapter = new SouGouBookSource.ChapterOffset(offset);
            }
            text = websiteChapter.getChapterContent(chapterId, url, myChapter);
        }
        int ret = 0;
        if(text != null){
            chapterTable.insertOrUpdate(chapterId, ReaderHelper.computeChapterMd5(chapterTitle, chapterId), text);
        }else{
            ret = -1;
        }
        return ret;
    }
}
