/*
 * Synchronizes the user's bookshelf with the server when online and logged in. The default mode
 * fetches the remote shelf and keeps each remote book that no local book matches, by id and server
 * tag or through a local book's bookmd or booknewmd id. For those books it recreates the category,
 * saves them with their last reading position and queues a catalog download for each. Upload mode
 * instead sends the local non-native shelf, with category names filled in, and sets synced on
 * success. In both modes a shelf-reload event is submitted at the end if the session reports
 * enabled.
 */
package com.drabelix.reader.internal.task;

import android.content.Context;
import android.text.TextUtils;

import com.lanlemex.http.HttpHunter;
import com.lanlemex.util.APUtil;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.drabelix.reader.internal.PreferenceStore;
import com.drabelix.reader.internal.ReaderSession;
import com.drabelix.reader.internal.database.BookCategoryDao;
import com.drabelix.reader.internal.database.BookCategoryRelationDao;
import com.drabelix.reader.internal.database.BookshelfDao;
import com.drabelix.reader.internal.entity.BookCategory;
import com.drabelix.reader.internal.entity.BookCategoryRelation;
import com.drabelix.reader.internal.entity.ShelfBook;
import com.drabelix.reader.internal.json.request.SynchronizeBookshelfListRequest;
import com.drabelix.reader.internal.json.response.GetBookShelfListResponse;
import com.drabelix.reader.internal.json.response.JsonResponse;
import com.drabelix.reader.internal.reader.book.BookCatalog;
import com.drabelix.reader.internal.reader.book.BookCatalogItem;
import com.drabelix.reader.internal.util.BookConverter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class LoginEvent extends DownloadTask {

    /**
     * Both stores are set at the start of doWork; loadLocalShelf reads them, so they must be set
     * before it is called.
     */
    private BookCategoryDao categoryStore;
    private BookCategoryRelationDao relationStore;
    /**
     * True only after an upload request returns ret "0"; it always stays false in the default
     * mode.
     */
    public boolean synced;
    /**
     * Chooses upload mode instead of the remote merge; one task never runs both.
     */
    public boolean uploadLocal;

    public LoginEvent(Context context) {
        super(context);
        this.synced = false;
        this.uploadLocal = false;
    }

    public LoginEvent(Context context, boolean uploadLocal) {
        super(context);
        this.synced = false;
        this.uploadLocal = uploadLocal;
    }

    @Override
    public String getType() {
        return "type_sync_book_shelf";
    }

    @Override
    public void doWork() {
        // Offline or logged out, doWork returns at once with synced false and nothing submitted.
        if (APUtil.isNetConnected(context) && PreferenceStore.isLoggedIn
                (context)) {
            String uid = PreferenceStore.getUid2(context);

            // An empty uid skips all work, including the reload event.
            if (!TextUtils.isEmpty(uid)) {
                categoryStore = BookCategoryDao.getInstance(context);
                relationStore = BookCategoryRelationDao.getInstance(context);
                // Remote books to be stored locally; it stays empty in upload mode, so the catalog
                // downloads below are skipped.
                List<ShelfBook> added = new ArrayList<ShelfBook>();

                if (!uploadLocal) {
                    List<ShelfBook> remote = fetchRemoteShelf(uid);
                    List<ShelfBook> local = loadLocalShelf();

                    if (remote != null && remote.size() > 0) {
                        boolean exists;
                        ShelfBook book;

                        for (int i = 0; i < remote.size(); i++) {
                            book = remote.get(i);
                            exists = false;

                            if (local != null) {
                                ShelfBook shelfBook;

                                for (int j = 0; j < local.size(); j++) {
                                    shelfBook = local.get(j);

                                    // Same book id and server tag counts as existing; when the
                                    // hide flag differs, the local row takes the remote value.
                                    if (book.getBookid().equals(shelfBook
                                            .getBookid()) && book
                                            .isSameServerTag(shelfBook)) {
                                        exists = true;

                                        if (book.getHide() != shelfBook
                                                .getHide())
                                            BookshelfDao.getInstance
                                                    (context)
                                                    .updateHide(book.getBookid
                                                            (), book
                                                            .getServertag(),
                                                            book.getHide());

                                        break;
                                    } else if (shelfBook.isSouGouBook()
                                            && shelfBook.isSameServerTag
                                            (book)) {
                                        if (shelfBook.getBookmd() != null
                                                && shelfBook.getBookmd()
                                                .equals(book
                                                        .getBookid())) {
                                            exists = true;
                                            break;
                                        } else if (shelfBook.getBooknewmd()
                                                != null && shelfBook
                                                .getBooknewmd
                                                        ()
                                                .equals(book.getBookid())) {
                                            exists = true;
                                            break;
                                        }
                                    }
                                }
                            }

                            if (!exists) {
                                added.add(book);

                                // A remote manual category is reused by name or created; if
                                // creation returns null, the relation is skipped.
                                if (!TextUtils.isEmpty(book
                                        .getManualclassify())) {
                                    BookCategory bookCategory =
                                            categoryStore.getByName(book
                                                    .getManualclassify());

                                    if (bookCategory == null) {
                                        bookCategory =
                                                categoryStore.addCategory
                                                        (book
                                                                .getManualclassify());
                                    }

                                    if (bookCategory != null) {
                                        relationStore.addRelation(book
                                                        .getBookid(), book
                                                        .getServertag(),
                                                bookCategory.getCateId());
                                        // The reload check at the end reads isEnabled from this
                                        // same session.
                                        ReaderSession.getInstance
                                                (context)
                                                .setEnabled(true);
                                    }
                                }
                            }
                        }

                        if (added.size() > 0) {
                            BookshelfDao shelfStore = BookshelfDao
                                    .getInstance(context);

                            // Last positions are applied after the batch save, only for books that
                            // carry a last chapter id, passing 0 for the two trailing arguments.
                            shelfStore.saveBooks(added);

                            for (ShelfBook item : added) {
                                if (!TextUtils.isEmpty(item
                                        .getLastpositionChapterId())) {
                                    shelfStore.updateLastPosition(item
                                                    .getBookid(), item
                                                    .getServertag(), item
                                                    .getLastpositionChapterId
                                                            (),
                                            item.getLastpositionChapterTitle
                                                    (), 0, 0);
                                }
                            }

                            ReaderSession.getInstance(context).setEnabled
                                    (true);
                        }
                    }
                }

                // Sends the whole non-native local shelf; a request exception or a non-zero ret
                // leaves synced false.
                if (uploadLocal) {
                    List<ShelfBook> local = loadLocalShelf();
                    SynchronizeBookshelfListRequest syncRequest = new
                            SynchronizeBookshelfListRequest(context);
                    syncRequest.setUid(uid);
                    syncRequest.setBookshelf(BookConverter.toBookShelves
                            (local));

                    try {
                        JsonResponse response = syncRequest.performRequest
                                (JsonResponse.class);
                        if (response != null && "0"
                                .equals(response.getRet())) {
                            synced = true;
                        }
                    } catch (Exception e) {
                    }
                }

                if (added.size() > 0) {
                    DownloadCatalogTask catalogTask;

                    // Each new book gets its own catalog task; the hub ignores a task equal to one
                    // already registered.
                    for (ShelfBook bookitem : added) {
                        catalogTask = new DownloadCatalogTask(context,
                                bookitem);
                        ReaderSession.getInstance(context)
                                .getReaderModel().submit(catalogTask);
                    }
                }

                if (ReaderSession.getInstance(context).isEnabled()) {
                    // Posted through the hub, so listeners get onTaskFinished for this BusEvent
                    // about half a second after it starts running.
                    BusEvent vent = new BusEvent(context,
                            "event_reload_book_shelf");
                    ReaderSession.getInstance(context).getReaderModel()
                            .submit(vent);
                }
            }
        }
    }

    /**
     * Posts the uid as both requesting and queried user and parses the reply with plain Gson.
     * Returns an empty list, never null, on an empty reply, parse error, non-zero ret, missing
     * shelf or cancellation.
     */
    private List<ShelfBook> fetchRemoteShelf(String uid) {
        List<ShelfBook> shelfBooks = new ArrayList<ShelfBook>();
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("myUserId", uid);
        params.put("queryUserId", uid);
        String response = HttpHunter.postMap(context, "https://api.reader.example/bookcase/query", params);

        if (!TextUtils.isEmpty(response)) {

            try {
                Gson gson = new Gson();
                GetBookShelfListResponse shelfResponse = gson
                        .fromJson(response, GetBookShelfListResponse.class);
                if (shelfResponse != null && "0"
                        .equals(shelfResponse.getRet()) && !isCancelled()) {
                    List<SynchronizeBookshelfListRequest.BookShelf> tmp = shelfResponse.getBookshelf();
                    if (tmp != null) {
                        shelfBooks.addAll(BookConverter.toShelfBooks(tmp));
                    }
                }
            } catch (Exception e) {
            }
        }

        return shelfBooks;
    }

    /**
     * Returns the local non-native books in stored order. It fills a missing last chapter title
     * from the stored catalog and sets each book's manual category name from its first matching
     * relation.
     */
    private List<ShelfBook> loadLocalShelf() {
        List<ShelfBook> shelfBooks = new ArrayList<ShelfBook>();
        ShelfBook shelfBook;
        BookshelfDao dao = BookshelfDao.getInstance(context);
        List<ShelfBook> localShelfBooks = dao.getAllBooks();

        if (localShelfBooks != null) {
            // skip native books
            for (int i = 0; i < localShelfBooks.size(); i++) {
                shelfBook = localShelfBooks.get(i);

                // Native books are left out of both the upload and the duplicate check in doWork.
                if (!shelfBook.getIsnative()) {
                    shelfBooks.add(shelfBook);

                    // A title is looked up only when a chapter id exists without one; if the
                    // catalog lacks that chapter, the title stays empty.
                    if (TextUtils.isEmpty(shelfBook
                            .getLastpositionChapterTitle())
                            && !TextUtils.isEmpty(shelfBook
                            .getLastpositionChapterId())) {
                        String catalogContent = dao.getCatalogContent(shelfBook
                                        .getBookid(),
                                shelfBook.getServertag());
                        BookCatalogItem tmpItem = findCatalogItem(shelfBook
                                .getLastpositionChapterId(), catalogContent);
                        if (tmpItem != null) {
                            shelfBook.setLastpositionChapterTitle(tmpItem
                                    .getChapterTitle());
                        }
                    }
                }
            }
        }

        // Each book scans relations, matching on book id alone and not server tag, then
        // categories, stopping at the first hit. For example, a book whose relation holds category
        // id 3 gets the name of category 3, and keeps its current value when no category has that
        // id.
        List<BookCategory> cateList = categoryStore.getAll();
        List<BookCategoryRelation> relationList = relationStore.getAll();
        ShelfBook book;
        BookCategoryRelation relation;
        BookCategory cate;

        for (int j = 0; j < shelfBooks.size(); j++) {
            book = shelfBooks.get(j);

            for (int i = 0; i < relationList.size(); i++) {
                relation = relationList.get(i);

                if (book.getBookid() != null && book.getBookid().equals(
                        relation
                                .getBookId())) {
                    for (int k = 0; k < cateList.size(); k++) {
                        cate = cateList.get(k);

                        if (relation.getCateId() == cate.getCateId()) {
                            book.setManualclassify(cate.getName());
                            break;
                        }
                    }

                    break;
                }
            }
        }

        return shelfBooks;
    }

    /**
     * @return null if the chapter can't be found.
     */
    public BookCatalogItem findCatalogItem(String chapterId, String catalogJson) {
        // Also null for an empty catalog string, a null id, unparsable JSON or a catalog with no
        // chapters.
        if (TextUtils.isEmpty(catalogJson) || chapterId == null) return null;

        BookCatalog tmpCatalog = null;

        try {
            Gson gson = (new GsonBuilder()).excludeFieldsWithoutExposeAnnotation().create();
            tmpCatalog = gson.fromJson(catalogJson, BookCatalog.class);
        } catch (Exception e) {
            return null;
        }

        if (tmpCatalog == null || tmpCatalog.getChapterList() == null ||
                tmpCatalog.getChapterList().size() <= 0) {
            return null;
        }

        BookCatalogItem item;
        // Scans from the last chapter backwards, so when ids repeat the later entry is returned.
        for (int i = tmpCatalog.getChapterList().size() - 1; i >= 0; i--) {
            item = (BookCatalogItem) tmpCatalog.getChapterList().get(i);

            if (chapterId.equals(item.getChapterId())) return item;
        }

        return null;
    }

}
