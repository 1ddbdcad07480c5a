/*
 * Refreshes one shelf book's catalog and reports it to the task manager. If the cached catalog is
 * missing, empty or unreadable, the full chapter list is requested. Otherwise the last cached
 * chapter id is sent and the returned chapters are appended. Either path stores the catalog JSON,
 * last chapter title, remaining-chapter count and last-update time, then notifies with the catalog
 * held at that point, which may be null.
 */
package com.drabelix.reader.internal.task;

import android.content.Context;
import android.text.TextUtils;

import com.lanlemex.util.LogUtil;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.drabelix.reader.internal.json.request.BookCatalogListRequest;
import com.drabelix.reader.internal.json.request.UpdateCatalogRequest;
import com.drabelix.reader.internal.json.response.BookCatalogListResponse;
import com.drabelix.reader.internal.json.response.UpdateCatalogResponse;
import com.drabelix.reader.internal.reader.book.BookCatalog;
import com.drabelix.reader.internal.reader.book.BookCatalogItem;
import com.drabelix.reader.internal.database.BookshelfDao;

import java.util.List;

/**
 * 更新目录
 * 
 */
public class UpdateCatalogTask extends DownloadTask {

	public String bookId;

	public String serverTag;

	/**
	 * DAO obtained once in the constructor and used for every read and write of this book's row.
	 */
	public BookshelfDao store;

	public UpdateCatalogTask(Context context, String bookId, String serverTag) {
		super(context);
		this.bookId = bookId;
		this.serverTag = serverTag;
		store = BookshelfDao.getInstance(context);
	}

	@Override
	public String getType() {
		return "type_update_catalog";
	}

	@Override
	public void doWork() {
		updateCatalog(bookId, serverTag);
	}

	private void updateCatalog(String bookId, String servertag) {
		// An empty id or a book not on the shelf returns without notifying the task manager.
		if (TextUtils.isEmpty(bookId)) {
			return;
		}

		if (!store.exists(bookId, servertag)) {
			return;
		}

		// 获取目录
		BookCatalog catalog = null;

		String json = store.getCatalogContent(bookId, servertag);
		if (!TextUtils.isEmpty(json)) {
			try {
				Gson gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();
				catalog = gson.fromJson(json, BookCatalog.class);
				// A catalog with no chapters is treated as missing, so the full list is fetched
				// instead.
				if (catalog == null || catalog.getChapterList() == null || catalog.getChapterList().size() <= 0) {
					catalog = null;
				}
			} catch (Exception ex) {
				catalog = null;
			}
		}

		if (catalog == null) {
			// 获取全部的目录
			BookCatalogListRequest request = new BookCatalogListRequest(context);
			request.setBookid(bookId);
			try {
				BookCatalogListResponse ret = request.performRequest(BookCatalogListResponse.class);
				// Nothing is stored unless ret is "0" and the task is not cancelled, yet the
				// result is still sent below, with a null catalog.
				if (ret != null && "0".equals(ret.getRet()) && !isCancelled()) {
					List<BookCatalogItem> items = ret.getBookcataloglistinfo();
					if (items != null && items.size() > 0) {
						catalog = new BookCatalog();
						catalog.setBookId(bookId);
						catalog.setChapterList(items);
						Gson gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();
						json = gson.toJson(catalog);
						String catalogJson = json;
						String realLastChapterTitle = items.get(items.size() - 1).getChapterTitle();
						store.updateCatalogContent(bookId, servertag, catalogJson, realLastChapterTitle);
						String lastpositionChapterId = store.getColumnValue(bookId, servertag, "lastposition_chapter_id");
						store.updateChapterCountRemain(bookId, servertag, lastpositionChapterId, catalog);
					}
					// The last-update time is saved even when no chapters came back.
					if (!TextUtils.isEmpty(ret.getLastupdate())) {
						store.updateLastUpdate(bookId, servertag, ret.getLastupdate());
					}
				}
			} catch (Exception ex) {
				LogUtil.e("Download", ex.getMessage());
			}
		} else {
			// The id of the last cached chapter is sent; returned items are appended after the
			// cached ones.
			BookCatalogItem item = catalog.getChapterList().get(catalog.getChapterList().size() - 1);
			String chapterId = item.getChapterId();
			UpdateCatalogRequest request = new UpdateCatalogRequest(context);
			request.setBookid(bookId);
			request.setChapterid(chapterId);
			try {
				UpdateCatalogResponse ret = request.performRequest(UpdateCatalogResponse.class);
				if (ret != null && "0".equals(ret.getRet()) && !isCancelled()) {
					List<BookCatalogItem> items = ret.getBookcataloglistinfo();
					if (items != null && items.size() > 0) {
						// Appends in place, so the catalog passed to notifyUpdate already includes
						// the new chapters.
						catalog.getChapterList().addAll(items);
						Gson gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();
						json = gson.toJson(catalog);
						String catalogJson = json;
						// The last new item is also the end of the merged list, so its title is
						// the book's latest chapter.
						String realLastChapterTitle = items.get(items.size() - 1).getChapterTitle();
						store.updateCatalogContent(bookId, servertag, catalogJson, realLastChapterTitle);
						String lastpositionChapterId = store.getColumnValue(bookId, servertag, "lastposition_chapter_id");
						store.updateChapterCountRemain(bookId, servertag, lastpositionChapterId, catalog);
					}
					if (!TextUtils.isEmpty(ret.getLastupdate())) {
						store.updateLastUpdate(bookId, servertag, ret.getLastupdate());
					}
				}
			} catch (Exception ex) {
				LogUtil.e("Download", ex.getMessage());
			}
		}
		// In the incremental path the cached catalog is sent even when the request failed or
		// returned nothing new.
		CatalogResult result = new CatalogResult();
		result.bookId = bookId;
		result.catalog = catalog;
		taskManager.notifyUpdate(this, result);
	}

	/**
	 * Payload for notifyUpdate: the book id and its catalog, which is null when none could be
	 * loaded or fetched.
	 */
	public static class CatalogResult {

		public String bookId;

		public BookCatalog catalog;
	}
}
