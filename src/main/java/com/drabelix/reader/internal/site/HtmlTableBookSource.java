/*
 * Scrapes a book served as plain HTML, fetching the book page as GBK text. fetchJson and
 * getCatalog both download that page and hand it to parseCatalog, which builds chapters from the
 * link cells of a table body; fetchJson also reads title, author and update time from the same
 * page into a BookInfo. Line breaks are removed before each regex match because '.' does not match
 * newlines by default.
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

public class HtmlTableBookSource extends ChapterSource {

	public HtmlTableBookSource(Context context, ShelfBook book) {
		super(context, book);
	}

	@Override
	public <T> T fetchJson(Class<T> responseType) {
		BookInfo bookInfo = new BookInfo();
		try {
			String bookurl = book.getBookurl();
			String html = HttpHunter.get(bookurl, "GBK");
			
			List<BookCatalogItem> catalogs = parseCatalog(bookurl, html);
			bookInfo.chapters = catalogs;
			// Header fields are parsed only when a catalog was found; otherwise title, author and
			// updateTime stay null.
			if (catalogs != null && catalogs.size() > 0) {
				String title = null;
				String author = null;
				String updateTime = null;
				
				html = html.replace("\r\n", "").replace("\n", "");
				// Group 2 is the text in the bold h1 font tag, group 4 the text between the author
				// label and the space before the publish-time label, and group 5 the text after
				// that label up to the next space.
				Pattern p = Pattern.compile("<table[^>]*>(.*?)<h1><strong><font[^>]*>(.*?)</font></strong></h1>(.*?)作者：(.*?) 发布时间：(.*?) (.*?)</table>");
				Matcher m = p.matcher(html);
				if (m.find()) {
					title = m.group(2);
					author = m.group(4);
					updateTime = m.group(5);
				}
				
				bookInfo.title = title;
				bookInfo.author = author;
				bookInfo.updateTime = updateTime;
			}
		} catch (Exception e) {
			LogUtil.x(e);
		}
		// The cast ignores responseType, so callers get a BookInfo whatever class they pass.
		return (T) bookInfo;
	}

	@Override
	public List<BookCatalogItem> getCatalog() {
		List<BookCatalogItem> chapters = null;
		try {
			String bookurl = book.getBookurl();
			String html = HttpHunter.get(bookurl, "GBK");
			chapters = parseCatalog(bookurl, html);
		} catch (Exception e) {
			LogUtil.x(e);		
		}
		
		return chapters;
	}

	/**
	 * Returns null when html is null, no link cell is found, or a step throws; the two try blocks
	 * mean a parse failure still falls through to the empty check.
	 */
	public List<BookCatalogItem> parseCatalog(String bookurl, String html) {
		List<BookCatalogItem> chapters = null;
		try {
			List<ChapterInfo> catalogs = new ArrayList<ChapterInfo>();
			
			// Keeps the book URL through its last slash, so "a/b/index.html" gives "a/b/" and
			// relative hrefs resolve against it.
			String urlPrefix = ReaderHelper.matchGroup(bookurl, "(.*/)[^/]*$", 1);
			
			if (html != null)
				try {
					ChapterInfo catalog;
					html = html.replace("\r\n", "").replace("\n", "");
					
					Pattern p = Pattern.compile("<tbody>.*?<td width=\"[0-9]*?%\"><a href=\"(.*?)\">(.*?)</a></td>.*?</tbody>");
					Matcher m = p.matcher(html);
					if (m.find()) {
						String tbodyHtml = m.group();
						
						// The cell pattern runs only inside the matched table body, so links
						// elsewhere on the page are not listed.
						Pattern cellPattern = Pattern.compile("<td[^>]*><a href=\"(.*?)\">(.*?)</a></td>");
						Matcher cellMatcher = cellPattern.matcher(tbodyHtml);
						while (cellMatcher.find()) {
							String cid = cellMatcher.group(1);
							String ctitle = cellMatcher.group(2);
							if (cid != null) {
								catalog = new ChapterInfo();
								catalog.setChapterid(cid);
								catalog.setChaptertitle(ctitle);
								catalog.setUrl(urlPrefix + cid);
								
								catalogs.add(catalog);
							}
						}
					}

					List<ChapterInfo> clist = catalogs;
					int listsize = clist.size();
				} catch (Exception e) {
					LogUtil.x(e);		
				}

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
					
					Pattern p = Pattern.compile("<p>(.*?)</p>");
					Matcher m = p.matcher(html);
					// Only the first paragraph element is used; if stripping tags leaves nothing,
					// its raw HTML is returned.
					if (m.find()) {
						String paragraphHtml = m.group();
						chapterText = ReaderHelper.stripHtml(paragraphHtml);
						chapterText = TextUtils.isEmpty(chapterText) ? paragraphHtml : chapterText;
					}
				} catch (Exception e) {
					LogUtil.x(e);		
				}
				
		} catch (Exception e) {
			LogUtil.x(e);
		}
		
		return chapterText;
	}

	public static class BookInfo {
		public String title;
		public String author;
		public String updateTime;
		public List<BookCatalogItem> chapters;
	}

}
