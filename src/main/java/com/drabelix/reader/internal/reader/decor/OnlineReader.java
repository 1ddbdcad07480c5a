/*
 * Reads a book whose catalog and chapter text come from download tasks submitted to the session's
 * reader model. requestCatalog shows a placeholder chapter and submits the catalog task. This
 * reader is registered as a listener, so finished and updated tasks are posted to its handler and
 * dispatched by message code to onCatalogLoaded, onChapterDownloaded or onCatalogUpdated.
 * Navigation through handle and resolve walks the book's chapter list. Chapters whose state is not
 * 2 are downloaded; on success their text is saved in the ChapterTable and pushed to the
 * ReaderView with refreshBook. The closed flag, set by unregisterListener or release, makes the
 * handler drop results that arrive afterwards.
 */
package com.drabelix.reader.internal.reader.decor;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.widget.Toast;

import com.lanlemex.util.APUtil;
import com.google.gson.GsonBuilder;
import com.drabelix.reader.internal.ReaderSession;
import com.drabelix.reader.internal.json.response.BookCatalogListResponse;
import com.drabelix.reader.internal.json.response.DownloadChapterResponse;
import com.drabelix.reader.internal.reader.book.BookCatalog;
import com.drabelix.reader.internal.reader.book.BookCatalogItem;
import com.drabelix.reader.internal.reader.book.BookHelper;
import com.drabelix.reader.internal.reader.book.ChapterBook;
import com.drabelix.reader.internal.reader.book.OfflineBook;
import com.drabelix.reader.internal.task.BookEventHub;
import com.drabelix.reader.internal.task.DownloadCatalogTask;
import com.drabelix.reader.internal.task.DownloadChapterTask;
import com.drabelix.reader.internal.task.DownloadTask;
import com.drabelix.reader.internal.task.UpdateCatalogTask;

import java.util.List;

import sybelix.plus.reader.book.Book;
import sybelix.plus.reader.pagination.BookPosition;
import sybelix.plus.reader.db.ChapterTable;
import sybelix.plus.reader.view.PageModel;
import sybelix.plus.reader.view.ReaderView;

/**
 * 在线阅读器
 */
public class OnlineReader extends OfflineReader implements
        BookEventHub.BookEventListener {

    private Activity activity;
    private ReaderView readerView;
    /**
     * Set by unregisterListener. The handler checks it first and ignores every message once it is
     * true.
     */
    private boolean closed;
    /**
     * Per-book chapter store opened in the constructor from the book's download directory and
     * name. release closes it and sets it to null.
     */
    private ChapterTable chapterTable;

    /**
     * Read only by onCatalogLoaded. An id missing from the loaded catalog leaves the first chapter
     * selected.
     */
    public String startChapterId; // 设置要跳转的章节Id

    /**
     * Registers this reader as a listener on the session's reader model, so unregisterListener or
     * release must be called to remove it again.
     */
    public OnlineReader(Activity activity, OfflineBook book, ReaderView readerView) {
        super(book);
        this.activity = activity;
        this.readerView = readerView;
        this.chapterTable = ChapterTable.from(activity, BookHelper.getBookDownloadDir(activity), BookHelper.getBookDownloadName(book.getBookId(), book.getServertag()));
        closed = false;

        ReaderSession.getInstance(activity).getReaderModel().addListener(this);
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

    public void setStartChapterId(String startChapterId) {
        this.startChapterId = startChapterId;
    }

    /**
     * Tells whether a neighbouring chapter exists in the direction given by paramBoolean (true for
     * next, false for previous) for paramBook, which must be a ChapterBook. For example, with 5
     * chapters and the current chapter at index 4, going forward gives index 5, which fails 5 <=
     * 4, so the result is false. At index 0, going back gives -1, also false. A null list or an
     * unlisted id yields false.
     */
    @Override
    public boolean handle(PageModel paramPage, Book paramBook, boolean paramBoolean) {
        boolean ok;
        List<BookCatalogItem> chapterList = book.getChapterList();
        if (chapterList != null) {
            ChapterBook chapterBook = (ChapterBook) paramBook;
            for (int i = 0; i < chapterList.size(); i++) {
                if (chapterList.get(i).getChapterId().equals(chapterBook.getChapterId())) {
                    int index = paramBoolean ? i + 1 : i - 1;
                    if (paramBoolean) {
                        ok = index <= chapterList.size() - 1;
                    } else {
                        ok = index >= 0;
                    }
                    return ok;
                }
            }
        }
        return false;
    }

    /**
     * Builds the neighbouring chapter in the given direction, using the same bounds as handle.
     * Returns null when there is no neighbour or the current id is not in the list.
     */
    @Override
    public Book resolve(PageModel paramPage, Book paramBook, boolean paramBoolean) {
        List<BookCatalogItem> chapterList = book.getChapterList();
        if (chapterList != null) {
            ChapterBook chapterBook = (ChapterBook) paramBook;
            for (int i = 0; i < chapterList.size(); i++) {
                if (chapterList.get(i).getChapterId().equals(chapterBook.getChapterId())) {
                    BookCatalogItem bookCatalogItem = null;
                    if (paramBoolean) {
                        if (i < chapterList.size() - 1)
                            bookCatalogItem = chapterList.get(i + 1);
                    } else {
                        if (i > 0) {
                            bookCatalogItem = chapterList.get(i - 1);
                        }
                    }
                    if (bookCatalogItem != null) {
                        ChapterBook targetChapter = book.createChapterBook(activity, bookCatalogItem);
                        // 在线阅读器，从数据库获取不到数据，则从网络上获取
                        if (targetChapter.state != 2) {
                            // State 4 is set before the download is submitted. The direction flag
                            // is passed on as openAfterLoad.
                            targetChapter.state = 4;
                            downloadChapter(targetChapter, paramBoolean);
                        }
                        return targetChapter;
                    }
                    // The current chapter was found but has no neighbour in that direction, so the
                    // search stops and null is returned.
                    break;
                }
            }
        }
        return null;
    }

    /**
     * Shows a placeholder chapter with an empty id, the book title and state 4 right away, then
     * submits the catalog download. Its result comes back through onTaskFinished as handler
     * message 0.
     */
    public void requestCatalog() {

        BookCatalogItem bookCatalogItem = new BookCatalogItem();
        bookCatalogItem.setChapterId("");
        bookCatalogItem.setChapterTitle(this.book.getBookTitle());
        ChapterBook initChapterBook = book.createChapterBook(activity, bookCatalogItem);
        initChapterBook.state = 4;
        readerView.showChapter(initChapterBook, null);

        DownloadCatalogTask task = new DownloadCatalogTask(activity, book.getBookId(), book.getServertag());
        // submit to reader model
        ReaderSession.getInstance(activity).getReaderModel().submit(task);
    }

    /**
     * Accepts the response only when ret is "0" and the catalog list is non-empty. Otherwise it
     * shows a state 1 placeholder titled with the book, plus a toast.
     */
    public void onCatalogLoaded(BookCatalogListResponse catalog) {

        // Defaults to the first chapter. For example, if startChapterId matches the third entry,
        // the loop sets this to 2.
        int chapterIndex = 0;
        if (catalog != null && "0".equals(catalog.getRet()) && catalog.getBookcataloglistinfo() != null && catalog.getBookcataloglistinfo().size() > 0) {

            List<BookCatalogItem> chapterList = catalog.getBookcataloglistinfo();

            this.book.setChapterList(chapterList); // 设置下书籍的章节列表
            // 重新定位
            if (!TextUtils.isEmpty(startChapterId)) {
                for (int i = 0; i < chapterList.size(); i++) {
                    BookCatalogItem catalogItem = chapterList.get(i);
                    if (startChapterId.equals(catalogItem.getChapterId())) {
                        chapterIndex = i;
                        break;
                    }
                }
            }

            BookCatalogItem currentCatalog = (chapterList.get(chapterIndex));
            ChapterBook initChapterBook = book.createChapterBook(activity, currentCatalog);

            // 如果数据库获取不到数据，则从网络上获取
            if (initChapterBook.state != 2) {
                initChapterBook.state = 4;
                downloadChapter(initChapterBook, true);
            }
            // This runs on the handler's thread, so the view receives the chapter before any
            // download result posted to that handler is processed.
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
     * Submits a catalog update task. Its result arrives through onTaskUpdate as handler message 2
     * and then reaches onCatalogUpdated.
     */
    public void requestUpdatedCatalog() {
        // The server tag is taken from the book.
        UpdateCatalogTask updateCatalogTask = new UpdateCatalogTask(activity, this.book.getBookId(), this.book.getServertag());
        // submit
        ReaderSession.getInstance(activity).getReaderModel()
                .submit(updateCatalogTask);
    }

    /**
     * Replaces the chapter list only when the update carries this book's id and a non-empty list.
     * The shown chapter and the view are not touched.
     */
    public void onCatalogUpdated(String bookId, BookCatalog newCatalog) {
        if (bookId != null && newCatalog != null && bookId.equals(this.book.getBookId()) && newCatalog.getChapterList() != null &&
                newCatalog.getChapterList().size() > 0) {
            // 只更新目录
            this.book.setChapterList(newCatalog.getChapterList());
        }
    }

    /**
     * An empty id falls back to the first chapter's id; with no chapter list either, nothing is
     * opened. Unlike resolve, the state is not set to 4 before downloading. The given position
     * goes to showChapter.
     */
    @Override
    public void openChapter(String chapterId, BookPosition paramBookPosition) {

        if (TextUtils.isEmpty(chapterId) && book.getChapterList() != null && book.getChapterList().size() > 0) {
            // 如果无效的chapterId 则默认打开第一章
            chapterId = book.getChapterList().get(0).getChapterId();
        }

        if (!TextUtils.isEmpty(chapterId)) {
            ChapterBook chapterBook = book.createChapterBook(activity, chapterId);
            if (chapterBook != null) {
                if (chapterBook.state != 2)
                    downloadChapter(chapterBook, true);
                readerView.showChapter(chapterBook, paramBookPosition);
            }
        }
    }

    /**
     * With a catalog, reloads the chapter of the view's current slot, whose book must be a
     * ChapterBook. Without a catalog, it starts over from requestCatalog.
     */
    @Override
    public void openCurrentChapter() {

        if (book.getChapterList() != null && book.getChapterList().size() > 0) {
            // 重新加载当前章节
            String chapterId = ((ChapterBook) readerView.currentSlot.paginator.book).getChapterId();
            reloadChapter(chapterId);
        } else {
            // 重新下载目录
            requestCatalog();
        }

    }

    /**
     * Always downloads again, even a chapter with stored text. The text is cleared and the state
     * set to 4, the chapter is shown, and then the download is submitted with openAfterLoad true.
     */
    public void reloadChapter(String chapterId) {
        if (TextUtils.isEmpty(chapterId) && book.getChapterList() != null && book.getChapterList().size() > 0) {
            // 如果无效的chapterId 则默认打开第一章
            chapterId = book.getChapterList().get(0).getChapterId();
        }

        if (!TextUtils.isEmpty(chapterId)) {
            ChapterBook chapterBook = book.createChapterBook(activity, chapterId);
            if (chapterBook != null) {
                chapterBook.setText(null);
                chapterBook.state = 4;
                readerView.showChapter(chapterBook, null);
                downloadChapter(chapterBook, true);
            }
        }
    }

    /**
     * Submits the task to the reader model. When the task finishes, the handler passes the task's
     * forceRefresh field to onChapterDownloaded as openAfterLoad.
     */
    public void downloadChapter(ChapterBook chapterBook, boolean openAfterLoad) {
        DownloadChapterTask task = new DownloadChapterTask(activity,
                chapterBook, openAfterLoad);
        ReaderSession.getInstance(activity).getReaderModel().submit(task);
    }

    /**
     * Success means ret is "0". The text, with null stored as an empty string, is written to
     * chapterTable under the chapter id and mix id before being set on the chapter. Any other
     * response sets state 5.
     */
    public void onChapterDownloaded(ChapterBook chapterBook, DownloadChapterResponse chapter, boolean openAfterLoad) {
        if (chapter != null && "0".equals(chapter.getRet())) {
            String text = chapter.getText();
            if (text == null) {
                text = "";
            }
            chapterTable.insertOrUpdate(chapterBook.getChapterId(), chapterBook.getChapterMixId(), text);
            chapterBook.setText(chapter.getText());
        } else {
            chapterBook.state = 5;
        }

        // The view is refreshed in both cases, so a failed chapter is redrawn in state 5 rather
        // than keeping its earlier state.
        readerView.refreshBook(0, chapterBook, openAfterLoad);

        // Any state other than 2 at this point, including the 5 set above, shows the failure
        // toast.
        if (chapterBook.state != 2) {
            APUtil.toast(activity, "获取章节失败", Toast.LENGTH_SHORT);
        }

    }

    /**
     * Sets closed first so that messages already queued on the handler are ignored, then removes
     * this listener from the reader model.
     */
    public void unregisterListener() {
        closed = true;
        ReaderSession.getInstance(activity).getReaderModel().removeListener(this);
    }

    /**
     * Stops result handling, closes and nulls the chapter table, then closes the book. The closed
     * flag keeps late handler messages from reaching the nulled table.
     */
    @Override
    public void release() {
        unregisterListener();
        if (chapterTable != null) {
            chapterTable.close();
            chapterTable = null;
        }
        book.close();
    }

    /**
     * Only posts the finished task to the handler: message 0 for a catalog download, 1 for a
     * chapter download. The work therefore runs on the handler's thread. Other task types are
     * ignored.
     */
    @Override
    public void onTaskFinished(DownloadTask task) {
        if ("type_download_catalog".equals(task.getType())) { // onCatalogLoaded
            Message
                    .obtain(handler, 0, task)
                    .sendToTarget();
        } else if ("type_download_chapter".equals(task.getType())) {
            Message
                    .obtain(handler, 1, task)
                    .sendToTarget();
        }
    }

    /**
     * Forwards only catalog update results, as message 2. The message carries the result object
     * rather than the task.
     */
    @Override
    public void onTaskUpdate(DownloadTask task, Object result) {
        if ("type_update_catalog".equals(task.getType())) {
            Message
                    .obtain(handler, 2, result)
                    .sendToTarget();
        }
    }

    /**
     * Created with the no-argument constructor during field initialisation, so it is bound to the
     * looper of the thread that constructs the reader.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Drops any message that arrives after unregisterListener or release.
            if (closed)
                return;
            switch (msg.what) {
                case 0:
                    if (msg.obj != null) {
                        DownloadCatalogTask task = (DownloadCatalogTask) msg.obj;
                        BookCatalogListResponse catalog = task.response;
                        onCatalogLoaded(catalog);
                    } else {
                        onCatalogLoaded(null);
                    }
                    break;
                case 1:
                    if (msg.obj != null) {
                        DownloadChapterTask task = (DownloadChapterTask) msg.obj;
                        onChapterDownloaded(task.chapterBook, task.response, task.forceRefresh);
                    } else {
                        onChapterDownloaded(null, null, false);
                    }
                    break;
                case 2:
                    if (msg.obj != null) {
                        UpdateCatalogTask.CatalogResult catalogResult = (UpdateCatalogTask.CatalogResult) msg.obj;
                        onCatalogUpdated(catalogResult.bookId, catalogResult.catalog);
                    } else {
                        onCatalogUpdated(null, null);
                    }
                    break;
            }

        }
    };
}
