/*
 * Reads a book from a remote JSON API instead of scraping HTML. fetchJson requests the chapter
 * list, either the merged table of contents keyed by the book id or the one for a specific source
 * id, parses it with Gson and converts the chapters to catalog items. getCatalog simply unwraps
 * that result. getChapterContent asks the chapter endpoint for one chapter body and indents its
 * paragraphs, and exceptions are logged and turned into null chapter lists or null content.
 */
package com.drabelix.reader.internal.site;

import android.content.Context;
import android.text.TextUtils;

import com.lanlemex.http.HttpHunter;
import com.lanlemex.util.LogUtil;
import com.google.gson.GsonBuilder;
import com.drabelix.reader.internal.entity.ShelfBook;
import com.drabelix.reader.internal.json.response.ZhuiShuBookContentResponse;
import com.drabelix.reader.internal.json.response.ZhuiShuBookDirResponse;
import com.drabelix.reader.internal.reader.book.BookCatalogItem;
import com.drabelix.reader.internal.util.ReaderHelper;
import com.drabelix.reader.internal.util.BookConverter;

import java.net.URLEncoder;
import java.util.List;

public class ZhuiShuSource extends ChapterSource {

	public ZhuiShuSource(Context context, ShelfBook book) {
		super(context, book);
	}
	
	/**
	 * tClass is not consulted: the result is always a new ZhuiShuBookDirResponse cast to T, so the
	 * caller must ask for that type or the assignment fails with a ClassCastException. The result
	 * is never null; on any failure its chapter list is null.
	 */
	@Override
	public <T> T fetchJson(Class<T> tClass) {
		ZhuiShuBookDirResponse bookDirResponse = new ZhuiShuBookDirResponse();
		List<BookCatalogItem> catalogItems = null;
		try {
			GsonBuilder gsonBuilder = null;
			String bkid = book.getBookid();
			String bkmd = book.getBookmd();
			// without a source id the mixed table of contents of the book is used
			String data = HttpHunter.get(TextUtils.isEmpty(bkmd)?String.format("http://api.zhuishushenqi.com/mix-atoc/%s?view=chapters", URLEncoder.encode(bkid)):String.format("http://api.zhuishushenqi.com/toc/%s?view=chapters", URLEncoder.encode(bkmd)), "UTF-8", true);
			ZhuiShuBookDirResponse zhuiShuBookDirResponse = null;
			if (data != null) {
				gsonBuilder = new GsonBuilder();
				// Only fields marked with Gson's Expose annotation are filled from the reply.
				zhuiShuBookDirResponse = gsonBuilder.excludeFieldsWithoutExposeAnnotation().create().fromJson(data, ZhuiShuBookDirResponse.class);
			}
			if (zhuiShuBookDirResponse != null) {
				List<ZhuiShuBookDirResponse.Chapter> chapters = null;
				if (TextUtils.isEmpty(bkmd)) {
					if (zhuiShuBookDirResponse.getMixToc()!=null) {
						chapters = zhuiShuBookDirResponse.getMixToc().getChapters();
						String updatetime = zhuiShuBookDirResponse.getMixToc().getChaptersUpdated();
						if (updatetime != null) {
							// The timestamp is reshaped: T becomes a space, Z is dropped and the
							// dot before the fractional seconds becomes an ampersand. The pattern
							// ([^&]+) then selects the part before that marker, so a time ending
							// in 12:30:45.123Z ends as 12:30:45.
							updatetime = updatetime.replace("T", " ").replace("Z", "").replace(".", "&");
							bookDirResponse.setChaptersUpdated(ReaderHelper.matchGroup(updatetime, "([^&]+)", 1));
						}
					}
				}else{
					// With a source id, chapters come from the top level of the reply and no
					// update time is recorded.
					chapters = zhuiShuBookDirResponse.getChapters();
				}
				if (chapters != null) {
					catalogItems = BookConverter.fromZhuiShuChapters(chapters);
				}
			}
		} catch (Exception e) {
			LogUtil.x(e);
		}
		bookDirResponse.setChapterList(catalogItems);
		return (T) bookDirResponse;
	}

	@Override
	public List<BookCatalogItem> getCatalog() {
		// Returns null when the request or parsing fails, since fetchJson leaves the chapter list
		// unset then.
		ZhuiShuBookDirResponse bookDir = fetchJson(ZhuiShuBookDirResponse.class);
		return bookDir!=null?bookDir.getChapterList():null;
	}

	@Override
	public String getChapterContent(String bookUrl, String chapterUrl, Object chapter) {
		String content = null;
		try {
			GsonBuilder gsonBuilder = null;
			// The chapter url is URL-encoded so it fits into a single path segment of the chapter
			// endpoint.
			String data = HttpHunter.get(String.format("http://chapter2.zhuishushenqi.com/chapter/%s", URLEncoder.encode(chapterUrl)));
			ZhuiShuBookContentResponse zhuiShuBookContentResponse = null;
			if (data != null) {
				gsonBuilder = new GsonBuilder();
				zhuiShuBookContentResponse = gsonBuilder.excludeFieldsWithoutExposeAnnotation().create().fromJson(data, ZhuiShuBookContentResponse.class);
			}
			// A reply without a chapter object leaves content null.
			if (zhuiShuBookContentResponse != null && zhuiShuBookContentResponse.getChapter()!=null) {
				content = zhuiShuBookContentResponse.getChapter().getBody();
				content = ReaderHelper.indentParagraphs(content);
			}
		} catch (Exception e) {
			LogUtil.x(e);
		}
		return content;
	}

}
