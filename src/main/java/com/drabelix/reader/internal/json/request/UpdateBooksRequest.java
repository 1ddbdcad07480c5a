/*
 * Sends bookshelf entries for an update check; onPreExecute runs inside performRequest before
 * serialization and fills each entry's chapter id from the locally stored catalog.
 */
package com.drabelix.reader.internal.json.request;

import android.content.Context;
import android.text.TextUtils;

import com.google.gson.GsonBuilder;
import com.google.gson.annotations.Expose;
import com.drabelix.reader.internal.database.BookshelfDao;
import com.drabelix.reader.internal.json.entity.BookUpdateInfo;
import com.drabelix.reader.internal.reader.book.BookCatalog;
import com.drabelix.reader.internal.reader.book.BookCatalogItem;

import java.util.List;

/**
 * 书架自动更新请求信息
 */
public class UpdateBooksRequest extends SimpleRequest {
	@Expose
	private List<BookUpdateInfo> booksinfo;

	public UpdateBooksRequest(Context context) {
		super(context);
	}

	public List<BookUpdateInfo> getBooksinfo() {
		return booksinfo;
	}

	public void setBooksinfo(List<BookUpdateInfo> booksinfo) {
		this.booksinfo = booksinfo;
	}

	@Override
	public void onPreExecute() {
		// The entries are the objects passed to setBooksinfo, so their chapter ids change in
		// place; a null list is skipped.
		if (booksinfo != null){
			BookshelfDao dao = BookshelfDao.getInstance(context);
			for (int i=0;i<booksinfo.size();++i){
				BookUpdateInfo uInfo = booksinfo.get(i);
				String catalogJson = dao.getCatalogContent(uInfo.getBookid(), uInfo.getServertag());
				// A book with no stored catalog keeps the chapter id it already had.
				if (!TextUtils.isEmpty(catalogJson)){
					// An exception while parsing leaves that entry unchanged and the loop goes on
					// to the next book.
					try {
						BookCatalog catalog = new GsonBuilder()
						.excludeFieldsWithoutExposeAnnotation()
						.create().fromJson(catalogJson, BookCatalog.class);
						// Takes the last chapter: with 120 chapters, count is 120 and index 119 is
						// read.
						if (catalog != null && catalog.getChapterList() != null && catalog.getChapterList().size() > 0){
							int count = catalog.getChapterList().size();
							uInfo.setChapterid(((BookCatalogItem) catalog.getChapterList().get(count - 1)).getChapterId());
						}
					} catch (Exception e) {
					}
				}
			}
		}
	}

}
