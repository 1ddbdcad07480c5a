/*
 * Scrapes a GBK-encoded site whose catalog is a chapter div bracketed by HTML comments and whose
 * chapter text sits in a chapterContent div. getCatalog downloads the shelf book's page, isolates
 * that div, and turns each list-item link into a catalog entry addressed from a prefix derived
 * from the book url. getChapterContent downloads one chapter page and strips the content div to
 * text. Failures are logged and reported as null.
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

public class SiteSourceChapterDiv extends ChapterSource {

	public SiteSourceChapterDiv(Context context, ShelfBook book) {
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
			String html = HttpHunter.get(baseurl, "GBK", true);
			if (html != null) {
				try {
					// The page is lowercased so the patterns below match regardless of tag case;
					// the hrefs and titles captured from it are lowercase as well.
					html = html.replace("\r\n", "").replace("\n", "").toLowerCase();
					// The div must directly follow the end of an HTML comment and be followed by
					// the start of another, with only text between; the lazy group stops at the
					// first closing div, so a nested div inside the list would cut it short.
					Pattern pattern = Pattern.compile("-->[^<>]*<div [^>]*class=\"chapter\"[^>]*>(.*?)</div>[^<>]*<!--");
					Matcher matcher = pattern.matcher(html);
					if (matcher.find()) {
						html = matcher.group(1);
						// Each link must be the only tag in its list item, apart from surrounding
						// text; group 1 is the href and group 2 the link text.
						pattern = Pattern.compile("<li[^>]*>[^<>]*<a [^>]*href=\"([^\"]*)\"[^>]*>(.*?)</a>[^<>]*</li>");
						matcher = pattern.matcher(html);
						while (matcher.find()) {
							String url = matcher.group(1);
							String title = matcher.group(2);
							if (url != null) {
								ChapterInfo chapterInfo = new ChapterInfo();
								chapterInfo.setChapterid(url);
								chapterInfo.setChaptertitle(title);
								// Hrefs are joined to the prefix ReaderHelper.getUrlOrigin derived
								// from the book url, not to the book url itself, so they must be
								// root-relative, such as /book/12/345.html.
								chapterInfo.setUrl(siteroot + url);
								chapterInfos.add(chapterInfo);
							}
						}
					}
				} catch (Exception e) {
					// Chapters found before an exception are kept and still converted.
					LogUtil.x(e);
				}
			}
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
					// Unlike the catalog page, this page is not lowercased, so the id must appear
					// with exactly this case.
					Pattern pattern = Pattern.compile("<div [^>]*id=\"chapterContent\"[^>]*>(.*?)</div>");
					Matcher matcher = pattern.matcher(html);
					if (matcher.find()) {
						// The whole match, opening and closing div tags included, is passed to
						// stripHtml; the text ends at the first closing div.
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
