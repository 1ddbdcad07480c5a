/*
 * Checks shelf books for new chapters in two passes. Books not flagged as foreign-server are
 * batched into one update request, and its reply is kept in the public response field.
 * Foreign-server books are then synced one by one: each catalog is fetched from a chapter source,
 * compared with the cached catalog, and stored when it differs. Each such change is appended to
 * the response's update list, so after doWork the response covers both kinds of book.
 */
package com.drabelix.reader.internal.task;

import android.content.Context;
import android.text.TextUtils;

import com.lanlemex.util.LogUtil;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.drabelix.reader.internal.ReaderSession;
import com.drabelix.reader.internal.entity.ShelfBook;
import com.drabelix.reader.internal.json.entity.BookUpdateInfo;
import com.drabelix.reader.internal.json.request.UpdateBooksRequest;
import com.drabelix.reader.internal.json.response.UpdateBooksResponse;
import com.drabelix.reader.internal.reader.book.BookCatalog;
import com.drabelix.reader.internal.reader.book.BookCatalogItem;
import com.drabelix.reader.internal.site.BookChapterLoader;
import com.drabelix.reader.internal.site.ChapterSource;
import com.drabelix.reader.internal.database.BookshelfDao;
import com.drabelix.reader.internal.util.ReaderHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * 同步书架的书籍
 */
public class UpdateBooksTask extends DownloadTask {

	/**
	 * Shelf rows supplied by the caller; both passes walk the whole list and skip native books.
	 */
	private List<ShelfBook> books;

	/**
	 * Set by the server request or created empty when none came back, then extended with
	 * foreign-book updates.
	 */
	public UpdateBooksResponse response;

	// 书籍消息是否有更新
	public boolean catalogChanged;

	public UpdateBooksTask(Context context, List<ShelfBook> bookids) {
		super(context);
		this.books = bookids;
		this.catalogChanged = false;
	}

	@Override
	public String getType() {
		return "type_update_books";
	}

	@Override
	public void doWork() {
		// Order matters: the foreign pass appends to whatever response the request produced and
		// creates one only if it is still null.
		requestUpdates();
		processForeignBooks();
	}

	private void requestUpdates() {
		List<BookUpdateInfo> updates = new ArrayList<BookUpdateInfo>();
		for (int i = 0; i < books.size(); ++i) {
			ShelfBook book = books.get(i);
			if (book.getIsnative()) {
				continue;
			}
			if (book.isForeignServer()) {
				continue;
			}
			BookUpdateInfo item = new BookUpdateInfo();
			item.setBookid(book.getBookid());
			item.setServertag(book.getServertag());
			item.setLastupdate(book.getLastupdate());
			updates.add(item);
		}
		// No request is sent when every book is native or foreign; response then stays null until
		// processForeignBooks creates it.
		if (updates.size() > 0) {
			UpdateBooksRequest request = new UpdateBooksRequest(context);
			request.setBooksinfo(updates);
			try {
				// A failed request leaves response null, which the foreign pass handles like an
				// empty reply.
				response = request.performRequest(UpdateBooksResponse.class);
			} catch (Exception ex) {
			}
		}
	}

	// 同步外站书籍
	private void processForeignBooks() {

		if (response == null) {
			response = new UpdateBooksResponse();
		}
		// ret is overwritten with "0" every time, whatever the server returned or if nothing was
		// returned.
		response.setRet("0");

		boolean toUpdateShelf = false;

		// syncBook appends to this list, so it must exist before the loop starts.
		if (response.getBooksupdateinfo() == null) {
			ArrayList<BookUpdateInfo> booksupdateinfo = new ArrayList<BookUpdateInfo>();
			response.setBooksupdateinfo(booksupdateinfo);
		}

		for (int i = 0; i < books.size(); ++i) {
			ShelfBook book = books.get(i);
			if (book.getIsnative()) {
				continue;
			}
			if (!book.isForeignServer()) {
				continue;
			}
			// A failure in one book is logged and the loop moves on to the next.
			try {
				syncBook(book);
			} catch (Exception ex) {
				LogUtil.x(ex);
			}
			// The one-finished event is submitted once, right after the first foreign book is
			// tried, whether its sync succeeded or changed anything.
			if (!toUpdateShelf) {
				toUpdateShelf = true;
				BusEvent updateOneBook = new BusEvent(context, "event_update_books_one_finished");
				ReaderSession.getInstance(context).getReaderModel().submit(updateOneBook);
			}
		}

	}

	/**
	 * Replaces the cached catalog with the source's catalog when a change is detected. Changes are
	 * detected through removeStaleChapters, a different chapter count, or a different last title.
	 * When a change is found, it also restores the reading position, records the update and marks
	 * the book as having new chapters.
	 */
	private void syncBook(ShelfBook book) {
		List<BookCatalogItem> oldCatalog = null;

		List<BookUpdateInfo> booksUpdateInfo = response.getBooksupdateinfo();

		ChapterSource source = new BookChapterLoader(context).createSource(book);
		List<BookCatalogItem> chapters = null;
		if (null != source) {
			chapters = source.getCatalog();
		}
		// A source that cannot be created or returns no chapters leaves the stored catalog
		// untouched.
		if (chapters == null || chapters.size() <= 0) {
			return;
		}

		// Stays -1 without a usable cached catalog, which later forces changed to true and makes
		// the new-chapter count empty.
		int oldLastChapterIndex = -1;
		BookshelfDao dao = BookshelfDao.getInstance(context);
		String catalogJson = dao.getCatalogContent(book.getBookid(), book.getServertag());
		BookCatalog bookCatalog = null;
		if (!TextUtils.isEmpty(catalogJson)) {
			try {
				Gson gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();
				bookCatalog = gson.fromJson(catalogJson, BookCatalog.class);
				if (bookCatalog != null && bookCatalog.getChapterList() != null && bookCatalog.getChapterList().size() > 0) {
					oldLastChapterIndex = bookCatalog.getChapterList().size() - 1;
				}
			} catch (Exception ex) {
			}
		}

		boolean changed = false;

		if (bookCatalog != null) {
			// Its result seeds the change flag; without a cached catalog the flag starts false.
			changed = ReaderHelper.removeStaleChapters(context, book, bookCatalog.getChapterList(), chapters);
		}

		logCatalogChange(book, bookCatalog, chapters);

		// A different length also counts as a change, e.g. 120 cached chapters (index 119) against
		// 123 fetched (index 122).
		if (!changed && oldLastChapterIndex != chapters.size() - 1) {
			changed = true;
		}

		// With equal lengths, the stored last_chapter_title is compared with the new last title,
		// so a renamed final chapter still triggers a save.
		if (!changed) {
			String oldLastChapter = dao.getColumnValue(book.getBookid(), book.getServertag(), "last_chapter_title");
			BookCatalogItem item = chapters.get(chapters.size() - 1);
			if (!ReaderHelper.isSameChapter(oldLastChapter, item.getChapterTitle())) {
				changed = true;
			}
		}

		if (changed) {
			if (bookCatalog != null) {
				// The old list is kept before being replaced so restoreLastPosition receives both
				// the old and the new chapters.
				oldCatalog = bookCatalog.getChapterList();
			}
			if (bookCatalog == null) {
				bookCatalog = new BookCatalog();
				bookCatalog.setBookId(book.getBookid());
			}
			bookCatalog.setChapterList(chapters);
			Gson gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();
			String json = gson.toJson(bookCatalog);
			dao.updateCatalogContent(book.getBookid(), book.getServertag(), json, chapters.get(chapters.size() - 1).getChapterTitle());
			ReaderHelper.restoreLastPosition(context, book, oldCatalog, bookCatalog.getChapterList());
			String value = dao.getColumnValue(book.getBookid(), book.getServertag(), "lastposition_chapter_id");
			dao.updateChapterCountRemain(book.getBookid(), book.getServertag(), value, bookCatalog);

			BookUpdateInfo info = new BookUpdateInfo();
			info.setBookid(book.getBookid());
			info.setServertag(book.getServertag());
			// Number of chapters past the old last index: 123 fetched with old index 119 gives 122
			// - 119 = 3; zero, negative, or no old catalog yields an empty string.
			int count = 0;
			if (-1 != oldLastChapterIndex) {
				count = (chapters.size() - 1) - oldLastChapterIndex;
			}
			info.setCount(count > 0 ? (Integer.toString(count)) : "");
			info.setLastchaptertitle(chapters.get(chapters.size() - 1).getChapterTitle());
			booksUpdateInfo.add(info);
			// Flags the shelf row as having new chapters before the reload event is posted.
			dao.updateHasNew(book.getBookid(), book.getServertag(), true);
			if (changed) {
				BusEvent updateShelf = new BusEvent(context, "event_reload_book_shelf");
				ReaderSession.getInstance(context).getReaderModel().submit(updateShelf);
			}
		}

	}

	/**
	 * Logs the book and the last chapter of the old and new lists; writes nothing.
	 */
	private void logCatalogChange(ShelfBook book, BookCatalog bookCatalog, List<BookCatalogItem> chapters) {
		LogUtil.i("recordCatalogChangedInfo bookid: " + book.getBookid() + ", bookname: " + book.getTitle());

		List<BookCatalogItem> oldCatalog = null;

		if (bookCatalog != null) {
			oldCatalog = bookCatalog.getChapterList();
		}

		if (oldCatalog != null && oldCatalog.size() > 0) {
			BookCatalogItem item = oldCatalog.get(oldCatalog.size() - 1);
			LogUtil.i("old last chapter id: " + item.getChapterId() + ", url: " + item.getUrl() + ", name: " + item.getChapterTitle());
		}

		if (chapters != null && chapters.size() > 0) {
			BookCatalogItem item = chapters.get(chapters.size() - 1);
			LogUtil.i("new last chapter id: " + item.getChapterId() + ", url: " + item.getUrl() + ", name: " + item.getChapterTitle());
		}
	}
}
