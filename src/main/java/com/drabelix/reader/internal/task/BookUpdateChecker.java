/*
 * Checks each shelf book for new chapters as a background download-type task and exposes the
 * findings in public fields for the caller. doWork loads the shelf and drops books linked to
 * category -10003. It then asks the app's own server about non-native books not marked
 * foreign-server, and afterwards fetches the live catalog for each non-native foreign-server book
 * and compares it with the stored catalog. Both passes add to updateCount and may add to
 * updatedBooks. The catalog pass also appends to updateResponse, creating it if the server pass
 * left it null. hasUpdate is set only after both passes finish.
 */
package com.drabelix.reader.internal.task;

import android.content.Context;
import android.text.TextUtils;

import com.lanlemex.util.LogUtil;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.drabelix.reader.internal.ReaderSession;
import com.drabelix.reader.internal.database.BookCategoryRelationDao;
import com.drabelix.reader.internal.database.BookshelfDao;
import com.drabelix.reader.internal.entity.BookCategoryRelation;
import com.drabelix.reader.internal.entity.ShelfBook;
import com.drabelix.reader.internal.entity.StateShelfBook;
import com.drabelix.reader.internal.json.entity.BookUpdateInfo;
import com.drabelix.reader.internal.json.request.UpdateBooksRequest;
import com.drabelix.reader.internal.json.response.UpdateBooksResponse;
import com.drabelix.reader.internal.reader.book.BookCatalog;
import com.drabelix.reader.internal.reader.book.BookCatalogItem;
import com.drabelix.reader.internal.site.BookChapterLoader;
import com.drabelix.reader.internal.site.ChapterSource;
import com.drabelix.reader.internal.util.ReaderHelper;

import java.util.ArrayList;
import java.util.List;

public class BookUpdateChecker extends DownloadTask {
    private List<ShelfBook> shelfBooks;  // 书架图书列表
    public boolean hasUpdate = false;   // 是否有更新
    public int updateCount = 0;     // 有更新的图书数
    /**
     * Holds the reply from collectUpdatedBooks or a response created later. fetchServerUpdates
     * forces its ret to "0" and appends catalog-pass entries to its list.
     */
    public UpdateBooksResponse updateResponse = null;
    public List<BookUpdateInfo> updatedBooks = new ArrayList<BookUpdateInfo>();    // 有更新的图书列表
    /**
     * Shelf books the check found deleted, for the shelf to sync; the check deletes none.
     */
    public List<StateShelfBook> deletedBooks = new ArrayList<StateShelfBook>();

    public BookUpdateChecker(Context context) {
        super(context);
    }

    @Override
    public String getType() {
        return "type_check_update_book";
    }

    @Override
    public void doWork() {
        checkShelfBooks();
    }

    private void checkShelfBooks() {
        // The list is loaded fresh on each run and then filtered in place, so the DAO must return
        // a mutable list.
        shelfBooks = BookshelfDao.getInstance(context).getAllBooks();

        if (shelfBooks != null && shelfBooks.size() > 0) {
            List<BookCategoryRelation> categories = BookCategoryRelationDao.getInstance(context)
                    .getByCategory(-10003);

            if (categories != null && categories.size() > 0) {

                // Uses a manual index because removal shifts later elements left, and the index
                // only advances when the current book is kept. Example: with shelf [A, B, C] and B
                // in the category, index 0 keeps A, index 1 removes B so C moves to index 1, and
                // index 1 then keeps C.
                int index = 0;
                while (index < shelfBooks.size()) {
                    ShelfBook book = shelfBooks.get(index);
                    boolean hasFlag = false;

                    for (BookCategoryRelation rel : categories) {
                        // A book with a null id never matches, so it is never filtered out.
                        if (book.getBookid() != null &&
                                book.getBookid().equals(rel.getBookId())) {
                            hasFlag = true;
                            break;
                        }
                    }

                    if (hasFlag) {
                        shelfBooks.remove(index);
                    } else {
                        ++index;
                    }

                } // end while

            } // end if

            // Order matters: the server pass may set updateResponse, which fetchServerUpdates then
            // reuses and extends instead of replacing.
            collectUpdatedBooks();
            fetchServerUpdates();

            if (updateCount > 0) {
                hasUpdate = true;
            }
        }
    }

    // 从自己服务器获取图书更新内容
    private void collectUpdatedBooks() {
        List<BookUpdateInfo> updateInfos = new ArrayList<BookUpdateInfo>();

        for (int i = 0; i < shelfBooks.size(); ++i) {
            ShelfBook shelfBook = shelfBooks.get(i);

            // Only non-native books on the app's own server are sent; foreign-server books are
            // left to fetchServerUpdates.
            if (!shelfBook.getIsnative() && !shelfBook.isForeignServer()) {
                BookUpdateInfo bui = new BookUpdateInfo();
                bui.setBookid(shelfBook.getBookid());
                bui.setServertag(shelfBook.getServertag());
                bui.setLastupdate(shelfBook.getLastupdate());
                updateInfos.add(bui);
            }
        }

        if (updateInfos.size() > 0) {
            UpdateBooksRequest request = new UpdateBooksRequest(context);
            request.setBooksinfo(updateInfos);

            // Any request failure is swallowed, leaving updateResponse null so that only the
            // catalog pass contributes.
            try {
                updateResponse = request.performRequest(UpdateBooksResponse.class);
            } catch (Exception e) {
            }

            // Only a reply whose ret is "0" is matched against the shelf.
            if (updateResponse != null && "0".equals(updateResponse.getRet())) {
                List<BookUpdateInfo> bookInfos = updateResponse.getBooksupdateinfo();

                if (bookInfos != null && bookInfos.size() > 0) {
                    for (int i = 0; i < bookInfos.size(); ++i) {
                        BookUpdateInfo bookUpdateInfo = bookInfos.get(i);

                        // Each reply entry is matched to the first non-native shelf book with the
                        // same id, and the break stops at that match.
                        for (int j = 0; j < shelfBooks.size(); ++j) {
                            ShelfBook book = shelfBooks.get(j);

                            if (!book.getIsnative() &&
                                    bookUpdateInfo.getBookid().equals(book.getBookid())) {
                                String lastUpdate = book.getLastupdate();
                                // A positive comparison of the server's lastupdate against the
                                // local one is what counts as an update.
                                int ret = ReaderHelper.compareNumeric(bookUpdateInfo.getLastupdate(),
                                        lastUpdate);

                                if (ret > 0) {
                                    ++updateCount;

                                    // The book is counted even when count is empty or "0", but it
                                    // is listed in updatedBooks only when count is a nonzero
                                    // string, with the shelf title filled in as its name.
                                    if (!TextUtils.isEmpty(bookUpdateInfo.getCount()) &&
                                            !"0".equals(bookUpdateInfo.getCount())) {
                                        bookUpdateInfo.setBookname(book.getTitle());
                                        updatedBooks.add(bookUpdateInfo);
                                    }
                                }

                                break;
                            }
                        }
                    }
                }
            }
        }
    }

    // 从各个第三方书籍来源服务器获取图书更新（目录）内容
    private void fetchServerUpdates() {
        // If the server pass failed or sent nothing, a fresh response is created so that catalog
        // results have a list to go into.
        if (updateResponse == null) {
            updateResponse = new UpdateBooksResponse();
        }

        // ret is forced to "0" whatever the server returned, so the caller sees the success code
        // whenever this pass runs.
        updateResponse.setRet("0");

        if (updateResponse.getBooksupdateinfo() == null) {
            List<BookUpdateInfo> updateInfos = new ArrayList<BookUpdateInfo>();
            updateResponse.setBooksupdateinfo(updateInfos);
        }

        for (int i = 0; i < shelfBooks.size(); ++i) {
            ShelfBook shelfBook = shelfBooks.get(i);

            if (!shelfBook.getIsnative() && shelfBook.isForeignServer()) {
                // Each foreign-server book is handled on its own: an exception while refreshing
                // one is logged, and the loop moves on to the next.
                try {
                    updateBookCatalog(shelfBook);
                } catch (Exception e) {
                    LogUtil.x(e);
                }
            }
        }
    }

    private void updateBookCatalog(ShelfBook book) {
        // Books whose servertag is "server" are skipped here.
        if (!"server".equals(book.getServertag())) {
            BookCatalog localBookCatalog = null;
            List<BookUpdateInfo> bookInfos = updateResponse.getBooksupdateinfo();
            ChapterSource cs = new BookChapterLoader(context).createSource(book);

            // With no chapter source or an empty catalog there is nothing to compare, so the book
            // is left as it is.
            List<BookCatalogItem> serverCatalogList = cs != null ? cs.getCatalog() : null;

            if (serverCatalogList != null && serverCatalogList.size() > 0) {
                // previousChapterCount holds the index of the last stored chapter, not a count,
                // and -1 means no usable stored catalog. A stored list of 10 chapters gives 9.
                int previousChapterCount = -1;
                BookshelfDao dao = BookshelfDao.getInstance(context);
                String oldCatalogContent = dao.getCatalogContent(book.getBookid(), book.getServertag());

                if (!TextUtils.isEmpty(oldCatalogContent)) {
                    try {
                        // Only @Expose fields are read, matching the serializer used when the
                        // catalog is written back below. A stored catalog that fails to parse is
                        // treated like no catalog at all.
                        Gson gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();
                        localBookCatalog = gson.fromJson(oldCatalogContent, BookCatalog.class);

                        if (localBookCatalog != null && localBookCatalog.getChapterList() != null &&
                                localBookCatalog.getChapterList().size() > 0) {
                            previousChapterCount = localBookCatalog.getChapterList().size() - 1;
                        }

                    } catch (Exception e) {
                    }
                }

                boolean chapterListUpdated = false;

                // removeStaleChapters runs only when a stored catalog exists, and a true result
                // marks the chapter list as changed.
                if (localBookCatalog != null) {
                    chapterListUpdated = ReaderHelper.removeStaleChapters(context,
                            book,
                            localBookCatalog.getChapterList(),
                            serverCatalogList);
                }

                // 记录目录变化信息
                recordCatalogChangedInfo(book, localBookCatalog, serverCatalogList);

                // 目录最后一章是否发生变化
                boolean isChapterListChanged = false;

                // Compares last indices. A stored index of 9 against 12 server chapters (last
                // index 11) marks a change. With no stored catalog, -1 never equals a non-negative
                // index, so any server list counts as changed.
                if (!chapterListUpdated && previousChapterCount != (serverCatalogList.size() - 1)) {
                    isChapterListChanged = true;
                }

                // When the lengths match, the server's last chapter title is checked against the
                // stored last_chapter_title column, to catch a different final chapter at the same
                // length.
                if (!chapterListUpdated && !isChapterListChanged) {
                    String lastChapter = dao.getColumnValue( book.getBookid(),
                            book.getServertag(),
                            "last_chapter_title");

                    if (!ReaderHelper.isSameChapter(lastChapter,
                            serverCatalogList.get(serverCatalogList.size() - 1).getChapterTitle())) {
                        isChapterListChanged = true;
                    }
                }

                if (chapterListUpdated || isChapterListChanged) {
                    ++updateCount;

                    // Captures the old list before it is replaced, so that restoreLastPosition
                    // receives both the old and the new chapter lists.
                    List<BookCatalogItem> oldCatalogList = null;

                    if (localBookCatalog != null) {
                        oldCatalogList = localBookCatalog.getChapterList();
                    }

                    // Without a stored catalog, a new one is built around the book id.
                    if (localBookCatalog == null) {
                        localBookCatalog = new BookCatalog();
                        localBookCatalog.setBookId(book.getBookid());
                    }

                    localBookCatalog.setChapterList(serverCatalogList);
                    Gson gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();
                    String content = gson.toJson(localBookCatalog);

                    // Persists the catalog JSON, now holding the server list, together with the
                    // server's last chapter title.
                    dao.updateCatalogContent(book.getBookid(), book.getServertag(), content,
                            serverCatalogList.get(serverCatalogList.size() - 1).getChapterTitle());
                    ReaderHelper.restoreLastPosition(context, book, oldCatalogList,
                            localBookCatalog.getChapterList());

                    // lastposition_chapter_id is read only after restoreLastPosition has run, and
                    // it is passed with the new catalog to update the remaining-chapter count.
                    dao.updateChapterCountRemain(book.getBookid(), book.getServertag(),
                            dao.getColumnValue(book.getBookid(), book.getServertag(),
                            "lastposition_chapter_id"), localBookCatalog);

                    BookUpdateInfo bui = new BookUpdateInfo();
                    bui.setBookid(book.getBookid());
                    bui.setServertag(book.getServertag());

                    // The new-chapter count is the growth in the last index: a stored index of 9
                    // and 12 server chapters give 12 - 1 - 9 = 2. With no stored catalog the count
                    // is 0, and a zero or negative difference becomes an empty string.
                    int chapterCount = -1 != previousChapterCount ?
                            (serverCatalogList.size() - 1 - previousChapterCount) : 0;
                    bui.setCount(chapterCount > 0 ? Integer.toString(chapterCount) : "");

                    bui.setLastchaptertitle(serverCatalogList.get(serverCatalogList.size() - 1).getChapterTitle());
                    bui.setBookname(book.getTitle());
                    // The entry goes both into the response list and into updatedBooks, so every
                    // book counted here is listed, unlike in the server pass.
                    bookInfos.add(bui);
                    updatedBooks.add(bui);
                    dao.updateHasNew(book.getBookid(), book.getServertag(),
                            true);

                    // Each counted book submits its own shelf reload event to the reader model.
                    if (chapterListUpdated || isChapterListChanged) {
                        BusEvent event = new BusEvent(context,
                                "event_reload_book_shelf");
                        ReaderSession.getInstance(context).getReaderModel().submit(event);
                    }
                } // end if
            }
        }
    }

    /**
     * Logs the book, then the id, url and title of the last chapter in the old and new lists at
     * info level, skipping either side when it is null or empty.
     */
    private void recordCatalogChangedInfo(ShelfBook shelfBook, BookCatalog oldCatalog,
                                          List<BookCatalogItem> newCatalogList) {
        LogUtil.i("recordCatalogChangedInfo" + " bookid: " + shelfBook.getBookid() +
                ", bookname: " + shelfBook.getTitle());
        List<BookCatalogItem> oldCatalogList = null;

        if (oldCatalog != null) {
            oldCatalogList = oldCatalog.getChapterList();
        }

        if (oldCatalogList != null && oldCatalogList.size() > 0) {
            BookCatalogItem bci = oldCatalogList.get(oldCatalogList.size() - 1);
            LogUtil.i("old last chapter id: " + bci.getChapterId() + ", url: " + bci.getUrl() +
                    ", name: " + bci.getChapterTitle());
        }

        if (newCatalogList != null && newCatalogList.size() > 0) {
            BookCatalogItem bci = newCatalogList.get(newCatalogList.size() - 1);
            LogUtil.i("new last chapter id: " + bci.getChapterId() + ", url: " + bci.getUrl() +
                    ", name: " + bci.getChapterTitle());
        }
    }
}
