/*
 * Refreshes stored state for every non-native shelf book from its cached catalog JSON. It parses
 * the JSON, writes the catalog back together with its last chapter title, and recomputes the
 * remaining-chapter count from the saved reading position. A shelf-reload event is posted after
 * all books are processed.
 */
package com.drabelix.reader.internal.task;

import android.content.Context;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.drabelix.reader.internal.ReaderSession;
import com.drabelix.reader.internal.entity.ShelfBook;
import com.drabelix.reader.internal.reader.book.BookCatalog;
import com.drabelix.reader.internal.reader.book.BookCatalogItem;
import com.drabelix.reader.internal.database.BookshelfDao;

import java.util.List;

/**
 * 同步书架的书籍
 */
public class UpdateBooksStateTask extends DownloadTask {

	public UpdateBooksStateTask(Context context) {
		super(context);
	}

	@Override
	public String getType() {
		return "type_update_books_state";
	}

	@Override
	public void doWork() {
		BookshelfDao dao = BookshelfDao.getInstance(context);
		List<ShelfBook> shelfBooks = dao.getAllBooks();
		for (int i = 0; i < shelfBooks.size(); ++i) {
			ShelfBook book = shelfBooks.get(i);
			// Native books are left untouched; only rows with a server catalog are refreshed.
			if (book.getIsnative()) {
				continue;
			}
			String json = dao.getCatalogContent(book.getBookid(), book.getServertag());
			if (!TextUtils.isEmpty(json)) {
				try {
					// Only fields marked with Gson's Expose annotation are read, matching the
					// builder the other tasks use when they write catalogs.
					Gson gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();
					BookCatalog catalog = gson.fromJson(json, BookCatalog.class);
					if (catalog != null && catalog.getChapterList() != null && catalog.getChapterList().size() > 0) {
						// The last chapter supplies the stored latest-chapter title; an empty or
						// unparseable catalog leaves the row unchanged.
						BookCatalogItem item = catalog.getChapterList().get(catalog.getChapterList().size() - 1);
						String catalogJson = json;
						String realLastChapterTitle = item.getChapterTitle();
						dao.updateCatalogContent(book.getBookid(), book.getServertag(), catalogJson, realLastChapterTitle);
						String lastpositionChapterId = dao.getColumnValue(book.getBookid(), book.getServertag(), "lastposition_chapter_id");
						dao.updateChapterCountRemain(book.getBookid(), book.getServertag(), lastpositionChapterId, catalog);
					}
				} catch (Exception ex) {
				}
			}
		}
		// Posted once after the loop, even when no book changed or the shelf was empty.
		BusEvent update = new BusEvent(context, "event_reload_book_shelf");
		ReaderSession.getInstance(context).getReaderModel().submit(update);
	}
}
