/*
 * Scrapes a GBK-encoded site with strict, fixed markup. getCatalog takes the first ul of class
 * chapterlist on the shelf book's page and makes a catalog entry from each list item's link.
 * getChapterContent cuts the content div out of a chapter page and strips it to text. The patterns
 * match exact attribute order and spacing, so any extra attribute or whitespace in these tags
 * stops a match, and failures are logged and give null.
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

public class SiteSourceChapterList extends ChapterSource {

	public SiteSourceChapterList(Context context, ShelfBook book) {
		super(context, book);
	}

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
			String html = HttpHunter.get(baseurl, "GBK");
			if (html != null) {
				try {
					// Removing line breaks lets the lazy groups below span what were separate
					// lines, since '.' does not match them.
					html = html.replace("\r\n", "").replace("\n", "");
					Pattern pattern = Pattern.compile("<ul class=\"chapterlist\">(.*?)</ul>");
					Matcher matcher = pattern.matcher(html);
					if (matcher.find()) {
						html = matcher.group();
						// Group 2 takes whatever follows the href inside the opening a tag, and
						// the list item may hold nothing but the link.
						pattern = Pattern.compile("<li><a href=\"(.*?)\"(.*?)>(.*?)</a></li>");
						matcher = pattern.matcher(html);
						while (matcher.find()) {
							String url = matcher.group(1);
							String title = matcher.group(3);
							if (url != null) {
								ChapterInfo chapterInfo = new ChapterInfo();
								chapterInfo.setChapterid(url);
								chapterInfo.setChaptertitle(title);
								// The href is appended to the book page url unchanged, so it must
								// be relative to that page.
								chapterInfo.setUrl(baseurl + url);
								chapterInfos.add(chapterInfo);
							}
						}
					}
				} catch (Exception e) {
					// Chapters added before an exception are kept.
					LogUtil.x(e);
				}
			}
			// No matched chapters yields null, not an empty list.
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
			String html = HttpHunter.get(chapterUrl, "GBK");
			if (html != null) {
				try {
					html = html.replace("\r\n", "").replace("\n", "");
					// One level of nested div is consumed whole by the alternation, so an inner
					// closing tag does not end the content early.
					Pattern pattern = Pattern.compile("<div id=\"content\">(<div[^>]*>(.*?)</div>|.)*?</div>");
					Matcher matcher = pattern.matcher(html);
					if (matcher.find()) {
						// The full match is stripped, inner divs and their text included.
						String raw = matcher.group();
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
