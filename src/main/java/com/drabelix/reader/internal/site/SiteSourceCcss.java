/*
 * Scrapes a GBK-encoded book site whose chapter links sit in table cells of class ccss. getCatalog
 * downloads the shelf book's page and turns each cell's link into a catalog entry.
 * getChapterContent downloads one chapter page and extracts the text of its content div. Both
 * methods log exceptions and return null instead of throwing, so callers must treat null as
 * failure.
 */
package com.drabelix.reader.internal.site;

import android.content.Context;
import android.text.TextUtils;

import com.lanlemex.http.HttpHunter;
import com.lanlemex.util.LogUtil;
import com.drabelix.reader.internal.entity.ShelfBook;
import com.drabelix.reader.internal.json.entity.ChapterInfo;
import com.drabelix.reader.internal.reader.book.BookCatalogItem;
import com.drabelix.reader.internal.util.ReaderHelper;
import com.drabelix.reader.internal.util.BookConverter;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SiteSourceCcss extends ChapterSource {

	public SiteSourceCcss(Context context, ShelfBook book) {
		super(context, book);
	}
	
	/**
	 * No JSON form is offered; this returns null.
	 */
	@Override
	public <T> T fetchJson(Class<T> tClass) {
		return null;
	}

	@Override
	public List<BookCatalogItem> getCatalog() {
		List<BookCatalogItem> bookCatalogItems = null;
		List<ChapterInfo> chapterInfos;
		try {			
			chapterInfos = new ArrayList<ChapterInfo>();
			String baseurl = book.getBookurl();
			String html = HttpHunter.get(baseurl, "GBK", true);
			if (html != null) {
				try {
					// Line breaks are removed first because '.' in the patterns below does not
					// match line terminators, so a cell or div spanning several lines would
					// otherwise never match.
					html = html.replace("\r\n", "").replace("\n", "");
					Pattern pattern = Pattern
							.compile("<td [^>]*class=\"ccss\"[^>]*>(.*?)<a [^>]*href=\"(.*?)\"[^>]*>(.*?)</a>(.*?)</td>");
					Matcher matcher = pattern.matcher(html);
					while (matcher.find()) {
						// Group 2 is the href and group 3 the link text; groups 1 and 4 absorb any
						// markup before and after the link inside the cell.
						String url = matcher.group(2);
						String title = matcher.group(3);
						if (url != null) {
							ChapterInfo chapterInfo = new ChapterInfo();
							chapterInfo.setChapterid(url);
							chapterInfo.setChaptertitle(title);
							// The href is appended to the book page url as is, so it only forms a
							// working address when it is relative to that page, e.g. a base ending
							// in /book/12/ plus 345.html.
							chapterInfo.setUrl(baseurl + url);
							chapterInfos.add(chapterInfo);
						}
					}
				} catch (Exception e) {
					// An exception here keeps the chapters collected before it, and those are
					// still converted below.
					LogUtil.x(e);
				}
			}
			// An empty result is reported as null rather than as an empty list.
			if (chapterInfos != null && chapterInfos.size() > 0) {
				bookCatalogItems = BookConverter.fromChapterInfoById(chapterInfos);
			}
		} catch (Exception e) {
			LogUtil.x(e);
		}
		return bookCatalogItems;
	}
	
	@Override
	public String getChapterContent(String bookUrl, String chapterUrl, Object chapter) {
		String content = null;
		try {
			String html = HttpHunter.get(chapterUrl, "GBK", true);
			if (html != null) {
				try {
					html = html.replace("\r\n", "").replace("\n", "");
					// The alternation consumes one level of nested div as a unit, so the closing
					// tag of an inner div does not end the match early; deeper nesting still does.
					Pattern pattern = Pattern.compile("<div [^>]*id=\"content\"[^>]*>((<div[^>]*>(.*?)</div>|.)*?)</div>");
					Matcher matcher = pattern.matcher(html);
					if (matcher.find()) {
						// Nested divs inside the content are dropped before the markup is stripped
						// to text.
						String raw = matcher.group(1).replaceAll("<div[^>]*>(.*?)</div>", "");
						String ncontent = ReaderHelper.stripHtml(raw);
						// fall back to the raw markup when stripping leaves nothing
						content = TextUtils.isEmpty(ncontent) ? raw : ncontent;
					}
				} catch (Exception e) {
					LogUtil.x(e);
				}
			}
		} catch (Exception e) {
			LogUtil.x(e);
		}
		return content;
	}

}
