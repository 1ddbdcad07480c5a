/*
 * Reads a bookshelf book by fetching its catalog and chapter text directly from a ChapterSource
 * built for the ShelfBook, each fetch on its own new thread. Worker threads post results to the
 * handler as message 0 (the catalog list) or message 1 (a ChapterLoadResult). Unless closed is
 * set, the handler calls onCatalogLoaded or onChapterDownloaded on its own thread. Downloaded text
 * is written to the ChapterTable. When a stored chapter is opened or a download finishes,
 * preloadNextChapter fetches the following chapter into the table in the background.
 * openCurrentChapter sets pendingChapterId and reloadPending before requestCatalog, and
 * onCatalogLoaded uses both to pick the chapter and re-download it.
 */
package com.drabelix.reader.internal.reader.decor;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.widget.Toast;

import com.lanlemex.util.APUtil;
import com.lanlemex.util.LogUtil;
import com.google.gson.GsonBuilder;
import com.drabelix.reader.internal.database.BookshelfDao;
import com.drabelix.reader.internal.entity.ShelfBook;
import com.drabelix.reader.internal.reader.book.BookCatalog;
import com.drabelix.reader.internal.reader.book.BookCatalogItem;
import com.drabelix.reader.internal.reader.book.BookHelper;
import com.drabelix.reader.internal.reader.book.ChapterBook;
import com.drabelix.reader.internal.reader.book.OfflineBook;
import com.drabelix.reader.internal.site.BookChapterLoader;
import com.drabelix.reader.internal.site.ChapterSource;
import com.drabelix.reader.internal.site.SouGouBookSource.ChapterOffset;
import com.drabelix.reader.internal.util.ReaderHelper;

import java.util.List;

import sybelix.plus.reader.book.Book;
import sybelix.plus.reader.pagination.BookPosition;
import sybelix.plus.reader.db.ChapterTable;
import sybelix.plus.reader.view.PageModel;
import sybelix.plus.reader.view.ReaderView;

public class ShelfReader extends OfflineReader {

    private Activity activity;
    /**
     * Describes the source for every fetch. Its book id and servertag also key the catalog rows
     * written through BookshelfDao.
     */
    public ShelfBook shelfBook;
    private ReaderView readerView;
    /**
     * Set by markClosed; once it is true the handler ignores all messages. Worker threads are not
     * stopped and still post their results.
     */
    private boolean closed;
    private ChapterTable chapterTable;

    // 指定要开始章节的Id，若为空则从第一章开始
    public String pendingChapterId;

    /**
     * Opens the per-book ChapterTable from the book's download directory and name. No listener is
     * registered, so results arrive only through the handler.
     */
    public ShelfReader(Activity activity, OfflineBook book, ShelfBook shelfBook, ReaderView readerView) {
        super(book);
        this.activity = activity;
        this.shelfBook = shelfBook;
        this.readerView = readerView;
        this.chapterTable = ChapterTable.from(activity, BookHelper.getBookDownloadDir(activity), BookHelper.getBookDownloadName(book.getBookId(), book.getServertag()));
        closed = false;
    }

    public void parseCatalog(String catalogString) {

        if (book.getChapterList() != null) {
            book.getChapterList().clear();
        }

        if (!TextUtils.isEmpty(catalogString)) {
            try {
                BookCatalog bookCatalog = new GsonBuilder()
                        .excludeFieldsWithoutExposeAnnotation().create()
                        .fromJson(catalogString, BookCatalog.class);
                if (bookCatalog != null && bookCatalog.getChapterList() != null && bookCatalog.getChapterList().size() > 0) {
                    this.book.setChapterList(bookCatalog.getChapterList());
                }
            } catch (Exception e) { // json数据如果格式不对，将会抛出异常， 这个异常不需要处理
            }
        }
    }

    public void setPendingChapterId(String startChapterId) {
        this.pendingChapterId = startChapterId;
    }

    /**
     * Reports whether a next (true) or previous (false) chapter exists around paramBook's chapter.
     * Catalog entries with a null id are skipped. A null list, a null book or an unlisted id gives
     * false. For example, with 3 chapters, index 2 going forward checks 2 < 2, which is false.
     */
    @Override
    public boolean handle(PageModel paramPage, Book paramBook, boolean paramBoolean) {
        List<BookCatalogItem> chapterList = book.getChapterList();
        if (chapterList != null && paramBook != null) {
            ChapterBook chapterBook = (ChapterBook) paramBook;
            for (int i = 0; i < chapterList.size(); i++) {
                if (chapterList.get(i).getChapterId() == null) continue;
                if (chapterList.get(i).getChapterId().equals(chapterBook.getChapterId())) {
                    if (paramBoolean)
                        return (i < chapterList.size() - 1);
                    else
                        return (i > 0);
                }
            }
        }
        return false;
    }

    /**
     * Returns the neighbouring chapter in the given direction, or null when there is none or the
     * current id is not listed. A chapter whose state is not 2 is set to 4 and downloaded, with
     * the direction flag as openAfterLoad. A chapter in state 2 instead starts preloading of the
     * chapter after it.
     */
    @Override
    public Book resolve(PageModel paramPage, Book paramBook, boolean paramBoolean) {
        List<BookCatalogItem> chapterList = book.getChapterList();
        if (chapterList != null) {
            ChapterBook chapterBook = (ChapterBook) paramBook;
            for (int i = 0; i < chapterList.size(); i++) {
                if (chapterList.get(i).getChapterId() == null) continue;
                if (chapterList.get(i).getChapterId().equals(chapterBook.getChapterId())) {
                    BookCatalogItem bookCatalogItem = null;
                    // 向后一章
                    if (paramBoolean) {
                        if (i < chapterList.size() - 1)
                            bookCatalogItem = chapterList.get(i + 1);
                    } else { // 向前一章
                        if (i > 0) {
                            bookCatalogItem = chapterList.get(i - 1);
                        }
                    }
                    if (bookCatalogItem != null) {
                        ChapterBook targetChapter = book.createChapterBook(activity, bookCatalogItem);
                        // 如果数据库获取不到数据，则从网络上获取
                        if (targetChapter.state != 2) { // 不在数据库中
                            targetChapter.state = 4;
                            downloadChapter(targetChapter, paramBoolean);
                            return targetChapter;
                        } else {
                            preloadNextChapter(targetChapter.getChapterId());
                        }
                        return targetChapter;
                    }
                    break;
                }
            }
        }
        return null;
    }

    /**
     * Shows a state 4 placeholder titled with the book, then fetches the catalog on a new thread
     * and posts the result as handler message 0. The posted list is null when no source is created
     * or the catalog fetch throws.
     */
    public void requestCatalog() {

        BookCatalogItem bookCatalogItem = new BookCatalogItem();
        bookCatalogItem.setChapterId("");
        bookCatalogItem.setChapterTitle(this.book.getBookTitle());
        ChapterBook initChapterBook = book.createChapterBook(activity, bookCatalogItem);
        initChapterBook.state = 4;
        readerView.showChapter(initChapterBook, null);

        new Thread(new Runnable() {

            @Override
            public void run() {
                List<BookCatalogItem> catalogItems = null;
                try {
                    ChapterSource bookSource = new BookChapterLoader(activity).createSource(shelfBook);
                    if (bookSource != null)
                        catalogItems = bookSource.getCatalog();
                    // A non-empty catalog is saved as @Expose-only JSON together with the last
                    // chapter's title. The remaining chapter count is then recomputed from the
                    // stored "lastposition_chapter_id" column.
                    if (catalogItems != null && catalogItems.size() > 0) {
                        BookCatalog bookCatalog = new BookCatalog();
                        bookCatalog.setBookId(shelfBook.getBookid());
                        bookCatalog.setChapterList(catalogItems);
                        String catalogJson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create().toJson
                                (bookCatalog);
                        // 保存目录
                        BookshelfDao bookshelfDao = BookshelfDao.getInstance(activity);
                        bookshelfDao.updateCatalogContent(shelfBook.getBookid(), shelfBook.getServertag(), catalogJson,
                                catalogItems.get(catalogItems.size() - 1).getChapterTitle());

                        String lastChapterId = bookshelfDao.getColumnValue(shelfBook.getBookid(), shelfBook.getServertag
                                        (),
                                "lastposition_chapter_id");
                        bookshelfDao.updateChapterCountRemain(shelfBook.getBookid(), shelfBook.getServertag(),
                                lastChapterId, bookCatalog);
                    }
                } catch (Exception e) {
                }
                // Exceptions are swallowed, including those from the database updates, and
                // whatever list was already fetched is still posted.
                handler.obtainMessage(0, catalogItems).sendToTarget();
            }
        }).start();
    }

    /**
     * Sets the catalog, picks the index of pendingChapterId (or 0), and decides how to load that
     * chapter. A pending reload clears its text and downloads it again even if stored. A state
     * other than 2 downloads it. State 2 only preloads the next chapter. The chapter is shown
     * after its download is queued. A null or empty list shows a state 1 placeholder and a toast.
     */
    public void onCatalogLoaded(List<BookCatalogItem> catalogItems) {
        if (catalogItems != null && catalogItems.size() > 0) {
            this.book.setChapterList(catalogItems); // 设置下书籍的章节列表
            int index = 0;
            // 重新定位
            if (!TextUtils.isEmpty(pendingChapterId)) {
                for (int i = 0; i < catalogItems.size(); i++) {
                    BookCatalogItem catalogItem = catalogItems.get(i);
                    if (pendingChapterId.equals(catalogItem.getChapterId())) {
                        index = i;
                        break;
                    }
                }
            }
            // 需要获取该章的链接
            BookCatalogItem chapterItem = catalogItems.get(index);
            ChapterBook initChapterBook = book.createChapterBook(activity, chapterItem);

            if (reloadPending) {
                // Cleared here, so only one successful catalog load after openCurrentChapter
                // forces a re-download. A failed load leaves the flag set for the next one.
                reloadPending = false;
                initChapterBook.setText(null);
                initChapterBook.state = 4;
                downloadChapter(initChapterBook, true);
            } else if (initChapterBook.state != 2) {
                // 如果在数据库未获取到，则从网络上获取
                initChapterBook.state = 4;
                downloadChapter(initChapterBook, true);
            } else {
                preloadNextChapter(initChapterBook.getChapterId());
            }
            readerView.showChapter(initChapterBook, null);

        } else {
            // 没有章节列表
            BookCatalogItem bookCatalogItem = new BookCatalogItem();
            bookCatalogItem.setChapterId("");
            bookCatalogItem.setChapterTitle(this.book.getBookTitle());
            ChapterBook lastReadChapterBook = book.createChapterBook(activity, bookCatalogItem);
            lastReadChapterBook.state = 1;
            readerView.showChapter(lastReadChapterBook, null);
            APUtil.toast(activity, "获取在线目录失败", Toast.LENGTH_SHORT);
        }
    }

    /**
     * Accepts the id only if it appears in the catalog. An empty or unlisted id falls back to the
     * first chapter; for example, an id left over from an older catalog opens chapter 0. With no
     * catalog, nothing opens. A stored chapter (state 2) triggers a preload, any other is
     * downloaded, and the position is passed to showChapter.
     */
    @Override
    public void openChapter(String chapterId, BookPosition paramBookPosition) {
        // 不在目录中的chapterId视为无效
        if (TextUtils.isEmpty(chapterId) || book == null || book.getChapterList() == null || book.getChapterList().size
                () <= 0) {
            chapterId = null;
        } else {
            boolean alreadyIn = false;
            List<BookCatalogItem> chapterItems = book.getChapterList();
            for (int i = 0; i < chapterItems.size(); i++) {
                BookCatalogItem chapterItem = chapterItems.get(i);
                if (chapterId.equals(chapterItem.getChapterId())) {
                    alreadyIn = true;
                    break;
                }
            }
            if (!alreadyIn) chapterId = null;
        }

        if (TextUtils.isEmpty(chapterId) && book.getChapterList() != null && book.getChapterList().size() > 0) {
            // 如果无效的chapterId 则默认打开第一章
            chapterId = book.getChapterList().get(0).getChapterId();
        }

        if (!TextUtils.isEmpty(chapterId)) {
            ChapterBook chapterBook = book.createChapterBook(activity, chapterId);
            if (chapterBook != null) {
                if (chapterBook.state != 2) {
                    downloadChapter(chapterBook, true);
                } else {
                    preloadNextChapter(chapterBook.getChapterId());
                }
                readerView.showChapter(chapterBook, paramBookPosition);
            }
        }

    }

    /**
     * Always refetches the whole catalog instead of reloading one chapter. When a catalog exists,
     * the current slot's chapter id becomes pendingChapterId; otherwise the earlier
     * pendingChapterId is kept. reloadPending makes onCatalogLoaded download that chapter again
     * once the catalog arrives.
     */
    @Override
    public void openCurrentChapter() {
        if (book.getChapterList() != null && book.getChapterList().size() > 0)
            pendingChapterId = ((ChapterBook) readerView.currentSlot.paginator.book).getChapterId();
        reloadPending = true;
        requestCatalog();
    }

    /**
     * Fetches the chapter text on a new thread and posts a ChapterLoadResult as handler message 1.
     * The text stays null when no source is created or the fetch throws, and onChapterDownloaded
     * treats null as failure.
     */
    public void downloadChapter(final ChapterBook chapterBook, final boolean openAfterLoad) {
        new Thread(new Runnable() {

            @Override
            public void run() {
                String text = null;
                try {
                    ChapterSource bookSource = new BookChapterLoader(activity).createSource(shelfBook);
                    if (bookSource != null) {
                        ChapterOffset chapterOffset = null;
                        // Only the "sougou" servertag with offset paging passes a ChapterOffset
                        // built from the chapter's index in the catalog. All other sources get
                        // null.
                        if ("sougou".equals(shelfBook.getServertag()) && bookSource.hasOffsetPaging()) {
                            int chapterIndex = ReaderHelper.indexOfChapter(book.getChapterList(),
                                    chapterBook.getChapterId());
                            chapterOffset = new ChapterOffset(chapterIndex);
                        }
                        text = bookSource.getChapterContent(chapterBook.getChapterId(), chapterBook.getUrl(), chapterOffset);
                    }
                } catch (Exception e) {
                }
                ChapterLoadResult obj = new ChapterLoadResult();
                obj.chapter = chapterBook;
                obj.text = text;
                obj.openAfterLoad = openAfterLoad;
                handler.obtainMessage(1, obj).sendToTarget();
            }
        }).start();

    }

    /**
     * Non-null text, even an empty string, is saved under the chapter id and mix id and then set
     * on the chapter; null text sets state 5. The view is refreshed either way. The failure toast
     * shows for any state other than 2, and afterwards the next chapter is preloaded.
     */
    public void onChapterDownloaded(ChapterBook chapterBook, String chapterTxt, boolean openAfterLoad) {
        if (chapterTxt != null) {
            chapterTable.insertOrUpdate(chapterBook.getChapterId(), chapterBook.getChapterMixId(), chapterTxt);
            chapterBook.setText(chapterTxt);
        } else {
            chapterBook.state = 5;
        }

        readerView.refreshBook(0, chapterBook, openAfterLoad);

        if (chapterBook.state != 2) {
            APUtil.toast(activity, "获取章节失败", Toast.LENGTH_SHORT);
        }

        if (chapterBook != null)
            preloadNextChapter(chapterBook.getChapterId());

    }

    // 预加载下一个章节
    private void preloadNextChapter(String chapterId) {

        // Finds the entry after chapterId. The loop stops one short of the end, so the last
        // chapter has no next; for example, with 4 chapters only indexes 0 to 2 can match.
        BookCatalogItem nextChapter = null;
        if (!TextUtils.isEmpty(chapterId) && book != null && book.getChapterList() != null && book.getChapterList()
                .size() > 0) {
            List<BookCatalogItem> chapterItems = book.getChapterList();
            for (int i = 0; i < chapterItems.size() - 1; i++) {
                BookCatalogItem chapterItem = chapterItems.get(i);
                if (chapterId.equals(chapterItem.getChapterId())) {
                    nextChapter = chapterItems.get(i + 1);
                    break;
                }
            }
        }
        if (nextChapter != null) {
            // The table is queried by the next chapter's id and an MD5 computed from its title and
            // id. The fetch runs only when isContentEmpty returns true.
            boolean isContainContents = chapterTable.isContentEmpty(nextChapter.getChapterId(), ReaderHelper
                    .computeChapterMd5(
                            nextChapter.getChapterTitle(), nextChapter.getChapterId()));
            if (isContainContents) {

                final BookCatalogItem nextItem = nextChapter;
                // The background fetch writes only to the table, under the same computed MD5 key,
                // and posts nothing to the handler. Failures are logged or swallowed, and no
                // chapter object changes.
                new Thread(new Runnable() {

                    @Override
                    public void run() {
                        try {
                            LogUtil.i("preload chapter: " + nextItem.getChapterTitle() + " start");
                            ChapterSource bookSource = new BookChapterLoader(activity).createSource(shelfBook);
                            if (bookSource != null) {
                                ChapterOffset chapterOffset = null;
                                if ("sougou".equals(shelfBook.getServertag()) && bookSource.hasOffsetPaging()) {
                                    int chapterIndex = ReaderHelper.indexOfChapter(book.getChapterList(),
                                            nextItem.getChapterId());
                                    chapterOffset = new ChapterOffset(chapterIndex);
                                }
                                String text = bookSource.getChapterContent(nextItem.getChapterId(), nextItem.getUrl
                                        (), chapterOffset);
                                LogUtil.i("preload chapter: " + nextItem.getChapterTitle() + " end");
                                if (text != null) {
                                    LogUtil.i("preload chapter: " + nextItem.getChapterTitle() + " succed");
                                    chapterTable.insertOrUpdate(nextItem.getChapterId(), ReaderHelper.computeChapterMd5
                                                    (
                                                            nextItem.getChapterTitle(), nextItem.getChapterId()),
                                            text);
                                } else {
                                    LogUtil.i("preload chapter: " + nextItem.getChapterTitle() + " failed");
                                }
                            }
                        } catch (Exception e) {
                        }

                    }
                }).start();

            }
        }
    }

    /**
     * Only sets the flag. Unlike release, it leaves the table and the book open.
     */
    public void markClosed() {
        closed = true;
    }

    /**
     * Marks the reader closed so queued results are ignored, closes and nulls the chapter table,
     * then closes the book.
     */
    @Override
    public void release() {
        markClosed();
        if (chapterTable != null) {
            chapterTable.close();
            chapterTable = null;
        }
        book.close();
    }

    /**
     * Bound through the no-argument constructor to the looper of the thread that builds the
     * reader. Worker results are applied on that thread.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Results posted after markClosed or release are dropped here.
            if (closed)
                return;
            switch (msg.what) {
                case 0:
                    if (msg.obj != null) {
                        List<BookCatalogItem> catalog = (List<BookCatalogItem>) msg.obj;
                        onCatalogLoaded(catalog);
                    } else {
                        onCatalogLoaded(null);
                    }
                    break;
                case 1:
                    if (msg.obj != null) {
                        ChapterLoadResult obj = (ChapterLoadResult) msg.obj;
                        onChapterDownloaded(obj.chapter, obj.text, obj.openAfterLoad);
                    } else {
                        onChapterDownloaded(null, null, false);
                    }
                    break;
            }

        }
    };

    /**
     * Set by openCurrentChapter and cleared by the next successful onCatalogLoaded, which then
     * re-downloads the selected chapter even if it is stored.
     */
    private boolean reloadPending;

    /**
     * Carries a downloaded chapter, its text (null on failure) and the openAfterLoad flag from the
     * worker thread to handler message 1.
     */
    public static class ChapterLoadResult {
        ChapterBook chapter;
        String text;
        boolean openAfterLoad;
    }
}
