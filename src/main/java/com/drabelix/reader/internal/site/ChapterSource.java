/*
 * Base type for every site scraper. It keeps the context and shelf book passed at construction and
 * declares the fetch, catalog and chapter-content operations that subclasses implement, along with
 * two capability flags that default to false.
 */
package com.drabelix.reader.internal.site;

import android.content.Context;

import com.drabelix.reader.internal.entity.ShelfBook;
import com.drabelix.reader.internal.reader.book.BookCatalogItem;

import java.util.List;

public abstract class ChapterSource {
	public Context context;
	public ShelfBook book;

	public ChapterSource(Context context, ShelfBook book) {
		this.context = context;
		this.book = book;
	}
	
	public abstract <T> T fetchJson(Class<T> c);

	public abstract List<BookCatalogItem> getCatalog();

	public abstract String getChapterContent(String chapterid, String src,
			Object extra);

	public boolean supportsSearch() {
		return false;
	}

	/**
	 * Sources whose chapters are fetched by their index in the catalog override this.
	 */
	public boolean hasOffsetPaging() {
		return false;
	}

}
