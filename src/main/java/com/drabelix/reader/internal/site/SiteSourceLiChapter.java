/*
 * Scrapes a GBK-encoded site that marks each chapter link with a list item of class chapter,
 * searching the whole book page rather than a container element. getCatalog turns every such item
 * into a catalog entry addressed from the prefix derived from the book url. getChapterContent
 * extracts the clickeye_content div of a chapter page as plain text. Errors are logged and end in
 * a null result.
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

public class SiteSourceLiChapter extends ChapterSource {

	public SiteSourceLiChapter(Context context, ShelfBook book) {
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
			String siteroot = ReaderHelper.getUrlOrigin(baseurl);
			String html = HttpHunter.get(baseurl, "GBK");
			if (html != null) {
				try {
					html = html.replace("\r\n", "").replace("\n", "");
					// The pattern is literal, so the item must have exactly this form: no other
					// attributes, no whitespace between tags, and double quotes around the href.
					// Every match anywhere on the page becomes a chapter, in page order.
					Pattern pattern = Pattern.compile("<li class=\"chapter\"><a href=\"(.*?)\">(.*?)</a></li>");
					Matcher matcher = pattern.matcher(html);
					while (matcher.find()) {
						String url = matcher.group(1);
						String title = matcher.group(2);
						if (url != null) {
							ChapterInfo chapterInfo = new ChapterInfo();
							chapterInfo.setChapterid(url);
							chapterInfo.setChaptertitle(title);
							// A root-relative href such as /book/12/345.html becomes a full
							// address once the getUrlOrigin prefix is put in front.
							chapterInfo.setUrl(siteroot + url);
							chapterInfos.add(chapterInfo);
						}
					}
				} catch (Exception e) {
					// Chapters matched before an exception are kept and still converted.
					LogUtil.x(e);
				}
			}
			// A page with no matching items returns null.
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
					// This attribute is single-quoted, and the match stops at the first closing
					// div after it.
					Pattern pattern = Pattern.compile("<div id='clickeye_content'>.*?</div>");
					Matcher matcher = pattern.matcher(html);
					if (matcher.find()) {
						// The whole match, tags included, goes to stripHtml.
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
