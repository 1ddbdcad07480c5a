/*
 * Reads a book's catalog and chapter text as JSON from Baidu's mobile endpoint, keyed by the shelf
 * book's id. getCatalog goes through fetchJson, which requests the catalog URL and maps the reply
 * onto the given class with Gson. getChapterContent builds its own chapter URL and parses the
 * reply separately. Both methods return null rather than throwing when the request, the parse or
 * any expected field fails.
 */
package com.drabelix.reader.internal.site;

import android.content.Context;

import com.lanlemex.http.HttpHunter;
import com.lanlemex.util.LogUtil;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.drabelix.reader.internal.entity.ShelfBook;
import com.drabelix.reader.internal.json.response.BaiDuBookCatalogResponse;
import com.drabelix.reader.internal.json.response.BaiDuBookChapterResponse;
import com.drabelix.reader.internal.reader.book.BookCatalogItem;
import com.drabelix.reader.internal.util.BookConverter;

import java.net.URLEncoder;
import java.util.List;

public class BaiduBookSource extends ChapterSource {

	public BaiduBookSource(Context context, ShelfBook book) {
		super(context, book);
	}

	@Override
	public <T> T fetchJson(Class<T> c) {

		T result = null;
		try {
			String url = String
					.format("http://m.baidu.com/tc?ajax=1&appui=alaxs&ref=book_iphone&dir=1&gid=%s",
							URLEncoder.encode(book.getBookid()));
			String json = HttpHunter.get(url);
			if (json != null) {
				Gson gson = new GsonBuilder()
						.excludeFieldsWithoutExposeAnnotation().create();
				result = gson.fromJson(json, c);
			}
		} catch (Exception e) {
			LogUtil.x(e);
		}
		return result;
	}

	/**
	 * Returns null unless both the data and its group list are present; BookConverter turns the
	 * group into catalog items.
	 */
	@Override
	public List<BookCatalogItem> getCatalog() {
		BaiDuBookCatalogResponse response = fetchJson(BaiDuBookCatalogResponse.class);
		List<BookCatalogItem> buyBookCatalogItemList = null;
		if (response != null && response.getData() != null
				&& response.getData().getGroup() != null) {
			buyBookCatalogItemList = BookConverter.fromBaiDuChapters(response
					.getData().getGroup());
		}
		return buyBookCatalogItemList;
	}

	/**
	 * chapterid and the book id are URL-encoded, but src is inserted as given, so callers must
	 * pass it in a form that is already safe for a query string.
	 */
	@Override
	public String getChapterContent(String chapterid, String src, Object extra) {
		BaiDuBookChapterResponse response = null;
		try {
			String url = String
					.format("http://m.baidu.com/tc?ajax=1&appui=alaxs&cid=%s&gid=%s&src=%s",
							URLEncoder.encode(chapterid),
							URLEncoder.encode(book.getBookid()), src);
			String json = HttpHunter.get(url);
			if (json != null) {
				Gson gson = new GsonBuilder()
						.excludeFieldsWithoutExposeAnnotation().create();
				response = gson.fromJson(json, BaiDuBookChapterResponse.class);
			}
		} catch (Exception e) {

		}
		String content = null;
		try {
			if (response != null && response.getData() != null
					&& response.getData().getContent() != null) {
				// contentToPlainText runs on the data before getContent is read below, so any
				// change it makes to the stored content shows up in the returned string.
				response.getData().contentToPlainText();
			}
			if (response != null && response.getData() != null
					&& response.getData().getContent() != null) {
				content = response.getData().getContent();
			}
		} catch (Exception e) {
			LogUtil.x(e);
		}
		return content;
	}
}
