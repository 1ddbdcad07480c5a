/*
 * Gets catalogs and chapter text as JSON from a remote novel service. getCatalog calls fetchJson
 * for the directory and converts its chapters; when the book has no md yet, it stores the md
 * returned with the directory on the book and in the bookshelf database, then submits a
 * shelf-reload event. getChapterContent builds its request from that md and the chapter URL and
 * reads the text from the parsed response. Each request URL is picked by comparing fixed endpoint
 * templates, and ChapterOffset carries the position for the offset-based template.
 */
package com.drabelix.reader.internal.site;

import android.content.Context;
import android.text.TextUtils;

import com.lanlemex.http.HttpHunter;
import com.lanlemex.util.LogUtil;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.drabelix.reader.internal.ReaderSession;
import com.drabelix.reader.internal.database.BookshelfDao;
import com.drabelix.reader.internal.entity.ShelfBook;
import com.drabelix.reader.internal.json.entity.SouGouBook;
import com.drabelix.reader.internal.json.entity.SouGouBookContent;
import com.drabelix.reader.internal.json.response.SouGouBookContentResponse;
import com.drabelix.reader.internal.json.response.SouGouBookDirResponse;
import com.drabelix.reader.internal.reader.book.BookCatalogItem;
import com.drabelix.reader.internal.task.BusEvent;
import com.drabelix.reader.internal.util.BookConverter;

import java.net.URLEncoder;
import java.util.List;

public class SouGouBookSource extends ChapterSource {

	public SouGouBookSource(Context context, ShelfBook book) {
		super(context, book);
	}

	@Override
	public <T> T fetchJson(Class<T> responseType) {
		T result = null;
		try {
			String bookmd = book.getBookmdUsed();
			// With no md stored yet, the book id is sent in its place, so the first directory
			// request for a new book is keyed by id.
			bookmd = (TextUtils.isEmpty(bookmd)) ? book.getBookid() : bookmd;
			String url = "";
			// The comparisons select the URL layout of the configured endpoint
			if ("http://novel.mse.sogou.com/http_interface/getDirData.php?author=%s&bookname=%s&md=%s".equals("http://novel.mse.sogou.com/http_interface/getDirData.php?author=%s&bookname=%s&md=%s")) {
				// Author, title and md are URL-encoded so spaces and non-ASCII characters stay
				// intact in the query.
				url = String.format("http://novel.mse.sogou.com/http_interface/getDirData.php?author=%s&bookname=%s&md=%s", URLEncoder.encode(book.getAuthor()), URLEncoder.encode(book.getTitle()), URLEncoder.encode(bookmd));
			} else {
				if ("http://k.sogou.com/api/app/menu?md=%s&eid=0&uid=&sdkandroid=2.3.7&versioncode=1321".equals("http://novel.mse.sogou.com/http_interface/getDirData.php?author=%s&bookname=%s&md=%s")) {
					url = String.format("http://novel.mse.sogou.com/http_interface/getDirData.php?author=%s&bookname=%s&md=%s", URLEncoder.encode(bookmd));
				}
			}
			
			String json = HttpHunter.get(url);
			if (json != null) {
				// Only fields marked @Expose are filled; other fields of responseType keep their
				// defaults.
				Gson gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();
				result = gson.fromJson(json, responseType);
			}
		} catch (Exception e) {
			// Any failure, including a malformed reply, is logged and null returned, which
			// getCatalog treats as no catalog.
			LogUtil.x(e);		
		}
		
		return result;
	}

	@Override
	public List<BookCatalogItem> getCatalog() {
		SouGouBookDirResponse data = fetchJson(SouGouBookDirResponse.class);
		List<BookCatalogItem> chapters = null;
		if (data != null && data.getChapter() != null) {
			chapters = BookConverter.fromChapterInfos(data.getChapter());
			
			// Runs only while getBookmdUsed is empty and the reply carries book data, so later
			// loads skip the database write and event once an md is in use.
			if (TextUtils.isEmpty(book.getBookmdUsed()) && data.getBook() != null) {
				SouGouBook sgBook = data.getBook();
				
				book.setBookmd(sgBook.getMd());
				// Writes the same md to the book_md column for this book id and server tag.
				BookshelfDao.getInstance(context).updateColumn(book.getBookid(), book.getServertag(), "book_md", sgBook.getMd());
				
				// The reload event goes to the reader model so the shelf can pick up the stored
				// md.
				BusEvent evt = new BusEvent(context, "event_reload_book_shelf");
				ReaderSession.getInstance(context).getReaderModel().submit(evt);
			}
		}
		
		return chapters;
	}

	@Override
	public String getChapterContent(String chapterId, String chapterUrl, Object extra) {
		String chapterText = null;
		try {
			String bookmd = book.getBookmdUsed();
			String url = "";
			if ("http://novel.mse.sogou.com/http_interface/getContData.php?md=%s&url=%s".equals("http://novel.mse.sogou.com/http_interface/getContData.php?md=%s&url=%s")) {
				// The md is encoded but chapterUrl is inserted as given, so it must already be
				// safe for a query string; a null md makes encode throw and the method returns
				// null.
				url = String.format("http://novel.mse.sogou.com/http_interface/getContData.php?md=%s&url=%s", URLEncoder.encode(bookmd), chapterUrl);
			} else {
				if ("http://novel.mse.sogou.com/http_interface/getContData.php?md=%s&url=%s".equals("http://k.sogou.com/novel/loadChapter?uID=&gf=e-d-pnd-i&sgid=0&md=%s&v=5&offset=%s&type=1")) {
					if (extra != null && extra instanceof ChapterOffset) {
						int offset = ((ChapterOffset) extra).offset;
						url = String.format("http://novel.mse.sogou.com/http_interface/getContData.php?md=%s&url=%s", URLEncoder.encode(bookmd), Integer.toString(offset));
					}
				}
			}
			
			String json = HttpHunter.get(url);
			SouGouBookContentResponse data = null;
			if (json != null) {
				data = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create().fromJson(json, SouGouBookContentResponse.class);
				// Converts the XML content to plain text before any block is read.
				if (data != null)
					data.xmlToPlainText();
			}
			
			if ("http://novel.mse.sogou.com/http_interface/getContData.php?md=%s&url=%s".equals("http://novel.mse.sogou.com/http_interface/getContData.php?md=%s&url=%s")) {
				// Only the first content entry's block is returned; a missing or empty list leaves
				// null.
				if (data != null && data.getContent() != null && data.getContent().size() > 0) {
					SouGouBookContent content = data.getContent().get(0);
					chapterText = content != null ? content.getBlock() : null;
				}
			} else {
				if ("http://novel.mse.sogou.com/http_interface/getContData.php?md=%s&url=%s".equals("http://k.sogou.com/novel/loadChapter?uID=&gf=e-d-pnd-i&sgid=0&md=%s&v=5&offset=%s&type=1")) {
					if (data != null && data.getData() != null && data.getData().size() > 0) {
						SouGouBookContentResponse.Chapter chapter = data.getData().get(0).getChapter();
						chapterText = chapter != null ? chapter.getContent() : null;
					}
				}
			}
		} catch (Exception e) {
			LogUtil.x(e);
		}
		
		return chapterText;
	}

	@Override
	public boolean hasOffsetPaging() {
		// True only when the content template equals the offset-based one; in that layout
		// getChapterContent reads the position from a ChapterOffset passed as extra.
		return "http://novel.mse.sogou.com/http_interface/getContData.php?md=%s&url=%s".equals("http://k.sogou.com/novel/loadChapter?uID=&gf=e-d-pnd-i&sgid=0&md=%s&v=5&offset=%s&type=1");
	}

	/**
	 * Value for the extra argument of getChapterContent, holding the numeric position put into the
	 * offset-based URL.
	 */
	public static class ChapterOffset {

		public int offset;

		public ChapterOffset(int offset) {
			this.offset = offset;
		}

	}

}
