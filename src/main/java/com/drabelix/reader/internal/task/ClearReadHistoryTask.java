/*
 * doWork loads the shelf once and handles each non-native book on its own. For each one it parses
 * the stored catalog JSON, finds the saved reading chapter and deletes the earlier chapters from
 * that book's ChapterTable. Rows are matched by chapter id and by the md5 key
 * ReaderHelper.computeChapterMd5 builds from title and id, the same key ChapterBook.createKey
 * gives. Books are processed one after another on the calling thread.
 */
package com.drabelix.reader.internal.task;

import android.content.Context;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.drabelix.reader.internal.database.BookshelfDao;
import com.drabelix.reader.internal.entity.ShelfBook;
import com.drabelix.reader.internal.reader.book.BookCatalog;
import com.drabelix.reader.internal.reader.book.BookCatalogItem;
import com.drabelix.reader.internal.reader.book.BookHelper;
import com.drabelix.reader.internal.util.ReaderHelper;

import java.util.ArrayList;
import java.util.List;

import sybelix.plus.reader.db.ChapterTable;

/**
 * Deletes cached chapters that come before the reading position, for every non-native shelf book.
 */
public class ClearReadHistoryTask extends DownloadTask {

    public ClearReadHistoryTask(Context context) {
        super(context);
    }

    @Override
    public String getType() {
        return "type_clear_readed";
    }

    @Override
    public void doWork() {
        // Waits 500 ms before starting. An interruption is ignored.
        try { Thread.sleep(500); } catch (Exception e) {}
        // Read once; books added to the shelf while the loop runs are not seen.
        List<ShelfBook> allBooks =
                BookshelfDao.getInstance(context).getAllBooks();

        for (int i = 0; i < allBooks.size(); ++i) {
            ShelfBook shelfBook = allBooks.get(i);

            if (!shelfBook.getIsnative()) {
                // Each book's errors are swallowed inside clearReadedChapters, so one bad catalog
                // does not stop the loop.
                clearReadedChapters(shelfBook);
            }
        }
    }

    // 清理阅读位置之前的已读章节缓存
    private void clearReadedChapters(ShelfBook shelfBook) {
        // The catalog is keyed by book id and server tag together.
        String catalogContent = BookshelfDao.getInstance(context).getCatalogContent(
                shelfBook.getBookid(),
                shelfBook.getServertag());

        // Books without a stored catalog are skipped. Any parse or delete error is ignored, and
        // the book is left as it was.
        if (!TextUtils.isEmpty(catalogContent)) {

            try {
                // Only @Expose fields are mapped, matching the annotations on BookCatalog and
                // BookCatalogItem; JSON keys with no matching field are ignored.
                Gson gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();
                BookCatalog bookCatalog = gson.fromJson(catalogContent, BookCatalog.class);

                if (bookCatalog != null && bookCatalog.getChapterList() != null &&
                        bookCatalog.getChapterList().size() > 0) {
                    List<BookCatalogItem> catalogList = bookCatalog.getChapterList();
                    // May be null or empty; findChapterIndex turns either into -1.
                    String lastxfChapterId = shelfBook.getLastpositionChapterId();

                    int index = findChapterIndex(lastxfChapterId, catalogList);

                    // Nothing is deleted when there is no reading position or its chapter is not
                    // in the catalog. With the position at index 5, chapters 0 to 4 are deleted
                    // and the current chapter is kept.
                    if (-1 != index) {
                        // Opens the book's chapter store in the download directory, under a name
                        // built from the book id and server tag.
                        ChapterTable chapterTable = ChapterTable.from(context,
                                BookHelper.getBookDownloadDir(context),
                                BookHelper.getBookDownloadName(shelfBook.getBookid(),
                                        shelfBook.getServertag()));

                        // The two lists are built in step. Each id is paired with the md5 of that
                        // chapter's title and id at the same index.
                        List<String> idList = new ArrayList<String>();
                        List<String> titleList = new ArrayList<String>();

                        // The loop stops before index, so when the reader is on the first chapter
                        // (index 0) both lists stay empty.
                        for (int i = 0; i < index; ++i) {
                            idList.add(catalogList.get(i).getChapterId());
                            titleList.add(ReaderHelper.computeChapterMd5(
                                    catalogList.get(i).getChapterTitle(),
                                    catalogList.get(i).getChapterId()));
                        }

                        chapterTable.deleteList(idList, titleList);
                        chapterTable.close();
                    }
                }

            } catch (Exception e) {
            }
        }
    }

    /**
     * Returns the first index whose id equals chapterId. Returns -1 when chapterId is null or
     * empty, or when no chapter matches.
     */
    private int findChapterIndex(String chapterId, List<BookCatalogItem> catalogList) {
        int index = -1;

        if (!TextUtils.isEmpty(chapterId)) {
            for (int i = 0; i < catalogList.size(); ++i) {
                // chapterId is on the left, so a catalog item with a null id compares as false
                // instead of throwing.
                if (chapterId.equals(catalogList.get(i).getChapterId())) {
                    index = i;
                    break;
                }
            }
        }

        return index;
    }
}
