/*
 * Scrapes a GBK-encoded site whose catalog is a definition list inside a div with id chapter and
 * whose chapter text sits in a text_area div. getCatalog fetches the shelf book's page, cuts out
 * that div and makes one catalog entry per dd link, addressed from the prefix derived from the
 * book url. getChapterContent fetches one chapter page and reduces the text_area div to plain
 * text. Both methods log failures and return null.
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

public class SiteSourceDdList extends ChapterSource {

	public SiteSourceDdList(Context context, ShelfBook book) {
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
					html = html.replace("\r\n", "").replace("\n", "");
					// Group 1 starts right after the id attribute, so it still holds the rest of
					// the opening tag, and it ends at the first closing div.
					Pattern pattern = Pattern.compile("<div [^>]*id=\"chapter\"(.*?)</div>");
					Matcher matcher = pattern.matcher(html);
					if (matcher.find()) {
						html = matcher.group(1);
						// Each dd must contain exactly one link with no whitespace around it;
						// group 1 is the href and group 2 the link text.
						pattern = Pattern.compile("<dd><a [^>]*href=\"(.*?)\"[^>]*>(.*?)</a></dd>");
						matcher = pattern.matcher(html);
						while (matcher.find()) {
							String url = matcher.group(1);
							String title = matcher.group(2);
							if (url != null) {
								ChapterInfo chapterInfo = new ChapterInfo();
								chapterInfo.setChapterid(url);
								chapterInfo.setChaptertitle(title);
								// Hrefs are joined to the getUrlOrigin prefix, so they are
								// expected to be root-relative.
								chapterInfo.setUrl(siteroot + url);
								chapterInfos.add(chapterInfo);
							}
						}
					}
				} catch (Exception e) {
					// Entries collected before an exception survive and are still converted.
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
					Pattern pattern = Pattern.compile("<div [^>]*id=\"text_area\"[^>]*>(.*?)</div>");
					Matcher matcher = pattern.matcher(html);
					if (matcher.find()) {
						// Only the inner markup of the div is kept; the lazy group ends at the
						// first closing div, so a nested div truncates the chapter.
						html = matcher.group(1);
						content = ReaderHelper.stripHtml(html);
						// If stripping leaves nothing, the unstripped markup is returned instead.
						if (TextUtils.isEmpty(content)) {
							content = html;
						}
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
