/*
 * Scrapes a book whose catalog page is a list of links, fetched as GBK text. getCatalog turns each
 * list-item anchor into a chapter, and getChapterContent returns the text after the top-link block
 * of a chapter page. fetchJson returns null, and errors are logged and yield null.
 */
package com.drabelix.reader.internal.site;

import android.content.Context;
import android.text.TextUtils;

import com.lanlemex.http.HttpHunter;
import com.lanlemex.util.LogUtil;
import com.drabelix.reader.internal.entity.ShelfBook;
import com.drabelix.reader.internal.json.entity.ChapterInfo;
import com.drabelix.reader.internal.reader.book.BookCatalogItem;
import com.drabelix.reader.internal.util.BookConverter;
import com.drabelix.reader.internal.util.ReaderHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class LinkListBookSource extends ChapterSource {

	public LinkListBookSource(Context context, ShelfBook book) {
		super(context, book);
	}

	@Override
	public <T> T fetchJson(Class<T> responseType) {
		return null;
	}

	@Override
	public List<BookCatalogItem> getCatalog() {
		List<BookCatalogItem> chapters = null;
		try {
			List<ChapterInfo> catalogs = new ArrayList<ChapterInfo>();
			
			String bookurl = book.getBookurl();
			String html = HttpHunter.get(bookurl, "GBK");
			if (html != null)
				try {
					ChapterInfo catalog;
					html = html.replace("\r\n", "").replace("\n", "");
					
					Pattern p = Pattern.compile("<li><a href=\"(.*?)\"(.*?)>(.*?)</a></li>");
					Matcher m = p.matcher(html);
					while (m.find()) {
						String cid = m.group(1);
						String ctitle = m.group(3);
						// Script and in-page anchor links are dropped; the href serves as the
						// chapter id and, appended to the book URL unchanged, as the chapter URL,
						// so hrefs are taken as relative to the full book URL.
						if (cid != null && !cid.contains("javascript") && !cid.contains("#")) {
							catalog = new ChapterInfo();
							catalog.setChapterid(cid);
							catalog.setChaptertitle(ctitle);
							catalog.setUrl(bookurl + cid);
							
							catalogs.add(catalog);
						}
					}
				} catch (Exception e) {
					LogUtil.x(e);
				}

			// An empty list becomes null rather than an empty catalog.
			if (catalogs != null && catalogs.size() > 0) {
				chapters = BookConverter.fromChapterInfoById(catalogs);
			}
		} catch (Exception e) {
			LogUtil.x(e);		
		}
		
		return chapters;
	}

	@Override
	public String getChapterContent(String chapterId, String chapterUrl, Object extra) {
		String chapterText = null;
		try {
			String html = HttpHunter.get(chapterUrl, "GBK");
			if (html != null)
				try {
					html = html.replace("\r\n", "").replace("\n", "");
					
					// Group 2 runs from the end of the top-link div to the next closing div; if
					// stripping tags leaves nothing the raw HTML is returned.
					Pattern p = Pattern.compile("<div class=\"toplink\">(.*?)</div>(.*?)</div>");
					Matcher m = p.matcher(html);
					if (m.find()) {
						String bodyHtml = m.group(2);
						chapterText = ReaderHelper.stripHtml(bodyHtml);
						chapterText = TextUtils.isEmpty(chapterText) ? bodyHtml : chapterText;
					}
				} catch (Exception e) {
					LogUtil.x(e);
				}
		} catch (Exception e) {
			LogUtil.x(e);
		}
		
		return chapterText;
	}
	
}
