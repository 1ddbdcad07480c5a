/*
 * Fills a book's local chapter store with chapter text that is not cached yet. doWork opens the
 * chapter table for the book's download file. preloadChapters parses the stored catalog and
 * collects the chapters with empty content that the preload mode covers. downloadPending then
 * fetches them, in batches of up to 50 ids per request, or one chapter at a time for books on a
 * foreign server. Each path writes results straight into the open table and stops early on
 * cancellation or when a failure meets a lost connection; the table is closed when doWork ends.
 */
package com.drabelix.reader.internal.task;

import android.content.Context;
import android.text.TextUtils;

import com.lanlemex.util.APUtil;
import com.lanlemex.util.LogUtil;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.drabelix.reader.internal.database.BookshelfDao;
import com.drabelix.reader.internal.entity.ShelfBook;
import com.drabelix.reader.internal.json.entity.ChapterInfo;
import com.drabelix.reader.internal.json.request.DownloadChapterRequest;
import com.drabelix.reader.internal.json.request.DownloadMultiChapterRequest;
import com.drabelix.reader.internal.json.response.DownloadChapterResponse;
import com.drabelix.reader.internal.json.response.DownloadMultiChapterResponse;
import com.drabelix.reader.internal.reader.book.BookCatalog;
import com.drabelix.reader.internal.reader.book.BookCatalogItem;
import com.drabelix.reader.internal.reader.book.BookHelper;
import com.drabelix.reader.internal.site.BookChapterLoader;
import com.drabelix.reader.internal.site.ChapterSource;
import com.drabelix.reader.internal.site.SouGouBookSource;
import com.drabelix.reader.internal.util.ReaderHelper;

import java.util.ArrayList;
import java.util.List;

import sybelix.plus.reader.db.ChapterTable;

public class ChapterCacheTask extends DownloadTask {

	public ShelfBook book;
    /**
     * Opened in doWork and closed after preloading returns; every download method writes through
     * it.
     */
    public ChapterTable chapterTable;
	public BookshelfDao bookStorage;
	/**
	 * Set by loadCatalog; stays null if the stored catalog is missing, unparsable or has no
	 * chapters.
	 */
	public BookCatalog catalog;
	public String bookId;
	public String serverTag;
    /**
     * Chapter id the range modes start from; the every-chapter mode ignores it.
     */
    public String startChapterId;
    public int preloadMode;
	/**
	 * Uncached chapters in catalog order, filled by preloadChapters and consumed by the download
	 * loops.
	 */
	public List<BookCatalogItem> pendingChapters;

	public ChapterCacheTask(Context context, ShelfBook book, String
            startChapterId, int preloadMode) {
		super(context);
		this.book = book;
		bookId = book.getBookid();
		serverTag = book.getServertag();
        this.startChapterId = startChapterId;
        this.preloadMode = preloadMode;
	}

	@Override
	public String getType() {
		return "type_preload_book";
	}

	@Override
	public void doWork() {
        bookStorage = BookshelfDao.getInstance(context);
        chapterTable = ChapterTable.from(context, BookHelper
                .getBookDownloadDir(context), BookHelper
                .getBookDownloadName
                (book.getBookid(),
                        book.getServertag()));

		preloadChapters();
        chapterTable.close();
	}

	private void preloadChapters() {
        // Short-circuiting means loadCatalog runs only when the network check passes; offline,
        // catalog failure or cancellation skips both collecting and downloading.
        if (APUtil.isNetConnected(context) && loadCatalog() == 0 &&
                !isCancelled()) {
            pendingChapters = new ArrayList<BookCatalogItem>();
            List<BookCatalogItem> chapters = catalog.getChapterList();

            // 1021: every chapter, 1019: next 50 chapters, 1020: all following chapters
            if (1021 == preloadMode) {
                for (int i = 0; i < chapters.size(); i++) {
                    BookCatalogItem chapter = chapters.get(i);

                    // A chapter is queued only when the table has no content for its id together
                    // with the key computeChapterMd5 builds from its title and id.
                    if (chapterTable.isContentEmpty(chapter
                            .getChapterId(), ReaderHelper
                            .computeChapterMd5(chapter.getChapterTitle()
                                    , chapter
                                    .getChapterId()))) {
                        pendingChapters.add(chapter);
                    }
                }
            } else {
                // An empty or unknown start id gives -1, so the range modes queue nothing; a
                // preload mode other than the three listed also leaves the list empty.
                int index = indexOfChapter(startChapterId, chapters);

                if (index != -1) {
                    if (1019 == preloadMode) {
                        int counter = 0;

                        // The scan starts at the start chapter itself and examines at most 50
                        // entries, queuing only the uncached ones; for example, start index 10 in
                        // a 30-chapter catalog examines indexes 10 to 29.
                        while (index < chapters.size() && counter < 50) {
                            BookCatalogItem chapter = chapters.get(index);

                            if (chapterTable.isContentEmpty(chapter
                                    .getChapterId(), ReaderHelper
                                    .computeChapterMd5(chapter
                                            .getChapterTitle(), chapter
                                            .getChapterId()))) {
                                pendingChapters.add(chapter);
                            }

                            index = index + 1;
                            counter = counter + 1;
                        }
                    } else if (1020 == preloadMode) {
                        // Same scan without the 50 limit: from the start chapter through the end
                        // of the catalog.
                        while (index < chapters.size()) {
                            BookCatalogItem chapter = chapters.get(index);

                            if (chapterTable.isContentEmpty(chapter
                                    .getChapterId(), ReaderHelper
                                    .computeChapterMd5(chapter
                                            .getChapterTitle(), chapter
                                            .getChapterId()))) {
                                pendingChapters.add(chapter);
                            }

                            index = index + 1;
                        }
                    }
                }
            }

            // Runs even when nothing is pending; the loops then make no requests.
            downloadPending();
        }
	}

	/**
	 * Returns 0 with catalog set when the book is on the shelf and its stored JSON parses to at
	 * least one chapter, else 1. Only fields marked with Gson's Expose annotation are read, and a
	 * parse exception is treated like a missing catalog.
	 */
	private int loadCatalog() {
		if (!bookStorage.exists(bookId, serverTag)) return 1;
		else {
			// Cleared first, so a failed parse leaves null rather than an earlier value.
			catalog = null;
			String content = bookStorage.getCatalogContent(bookId, serverTag);

			if (!TextUtils.isEmpty(content)) {

				try {
					Gson gson = (new GsonBuilder())
							.excludeFieldsWithoutExposeAnnotation().create();
					BookCatalog parsedCatalog = gson.fromJson(content, BookCatalog
							.class);

					if (parsedCatalog != null && parsedCatalog
							.getChapterList() != null && parsedCatalog
                            .getChapterList
                            ().size() >
							0) {
						catalog = parsedCatalog;
					}
				} catch (Exception e) {

				}
			}

			if (catalog == null) return 1;
		}

		return 0;
	}

	/**
	 * Linear search by id; returns -1 for an empty id or when no item matches.
	 */
	private int indexOfChapter(String chapterId, List<BookCatalogItem>
            chapters) {
		if (!TextUtils.isEmpty(chapterId)) {

			for (int i = 0; i < chapters.size(); i++) {
				BookCatalogItem item = chapters.get(i);

				if (chapterId.equals(item.getChapterId())) return i;
			}
		}

		return -1;
	}

	private void downloadPending() {
		// Books on a non-foreign server are fetched in batches; foreign ones go one chapter at a
		// time through their source.
		if (!book.isForeignServer()) downloadInBatches();
		else downloadOneByOne();
	}

	protected void downloadInBatches() {
		List<String> chapterIds;
		int result;

		// Walks the pending list in steps of 50: with 120 pending chapters the requests carry
		// items 0-49, 50-99 and 100-119.
		for (int i = 0; i < pendingChapters.size(); i = i + 50) {
			chapterIds = new ArrayList<String>();

			for (int j = 0; i + j < pendingChapters.size() && j < 50; j++) {
				chapterIds.add(pendingChapters.get(i + j).getChapterId());
			}

			result = downloadChapterBatch(chapterIds);

			// Since && binds tighter than ||, a failed batch ends the loop only when the network
			// is also down, and cancellation stops it after the current batch whatever the result.
			if (isCancelled() || result != 0 && !APUtil.isNetConnected
                    (context)) {
				break;
			}
		}
	}

	protected void downloadOneByOne() {
		BookCatalogItem item;
		int result;

		for (int i = 0; i < pendingChapters.size(); i++) {
			item = pendingChapters.get(i);
			// Chooses between the API request and the site source by the book's foreign-server
			// flag.
			result = !book.isForeignServer() ? downloadChapter(item
					.getChapterId(), item.getChapterTitle()) :
					downloadForeignChapter(item.getChapterId(), item.getUrl()
							, item.getChapterTitle());

			if (isCancelled() || result != 0 && !APUtil.isNetConnected
                    (context)) {
				break;
			}
		}
	}

	private int downloadChapter(String chapterId, String title) {
		DownloadChapterRequest downloadRequest = new DownloadChapterRequest(
                context);
		downloadRequest.setBookid(bookId);
		downloadRequest.setChapterid(chapterId);

		DownloadChapterResponse response = null;

		if (downloadRequest != null) {

			try {
				response = downloadRequest.performRequest
                        (DownloadChapterResponse.class);
			} catch (Exception e) {
				LogUtil.e("Download", e.getMessage());
			}
		}

		// Writing needs ret "0" and no cancellation; a request exception, null response or any
		// other ret returns -1 and stores nothing.
		if (response != null && "0".equals(response
                .getRet
                ()) && !isCancelled()) {
			String text = response.getText();

			if (text == null) text = "";

			chapterTable.insertOrUpdate(chapterId, ReaderHelper
                    .computeChapterMd5(title, chapterId), text);
			return 0;
		}

		return -1;
	}

	private int downloadChapterBatch(List<String> chapterIds) {
		DownloadMultiChapterRequest downloadRequest = new
                DownloadMultiChapterRequest(context);
		downloadRequest.setBookid(bookId);
		downloadRequest.setChapterids(chapterIds);

		DownloadMultiChapterResponse response = null;

		if (downloadRequest != null) {

			try {
				response = downloadRequest.performRequest
                        (DownloadMultiChapterResponse.class);
			} catch (Exception e) {
				LogUtil.e("Download", e.getMessage());
			}
		}

		if (response != null && "0".equals(response
                .getRet
                ()) && !isCancelled()) {
			List<ChapterInfo> chapters = response.getChapterarray();

			// A successful response without a chapter array still returns 0, so the batch loop
			// moves on.
			if (chapters != null) {
				chapterTable.insertChapterList(chapters);
			}

			return 0;
		} else return -1;
	}

	private int downloadForeignChapter(String chapterId, String url, String
            title) {
		ChapterSource source = (new BookChapterLoader(context)).createSource
                (book);
		String text = null;
		SouGouBookSource.ChapterOffset offset = null;

		if (source != null) {

			// Under that server tag with search support, the chapter's position in the catalog is
			// passed as an offset; otherwise the offset stays null.
			if ("sougou".equals(book.getServertag()) && source
                    .supportsSearch()) {
				int index = ReaderHelper.indexOfChapter(catalog
						.getChapterList(), chapterId);
				offset = new SouGouBookSource.ChapterOffset(index);
			}

			text = source.getChapterContent(chapterId, url, offset);
		}

		// A null source or null text counts as failure; any non-null text, even an empty one, is
		// saved.
		if (text != null) {
			chapterTable.insertOrUpdate(chapterId, ReaderHelper
                    .computeChapterMd5(title, chapterId), text);
			return 0;
		} else return -1;
	}

}
