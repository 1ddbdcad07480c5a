/*
 * Scrapes one site's GBK-encoded HTML with regular expressions. getCatalog fetches the book page,
 * taking the stored URL or, when that is empty, a URL built from the book id. It cuts out the list
 * div and turns each dd link into a ChapterInfo whose URL is the site root plus the link path.
 * getChapterContent fetches the page at src and strips the tags from the content div. Failures are
 * logged and give null.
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

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class BiqugeBookSource extends ChapterSource {

	public BiqugeBookSource(Context context, ShelfBook book) {
		super(context, book);
	}

	@Override
	public <T> T fetchJson(Class<T> c) {
		return null;
	}

	@Override
	public List<BookCatalogItem> getCatalog() {
		List<BookCatalogItem> chapterList = null;
		try {

			List<ChapterInfo> chapterCatalogList = new ArrayList<ChapterInfo>();
			String bookid = book.getBookid();
			String url = book.getBookurl();
			// When no book URL is stored, the page address is built from the URL-encoded book id
			// instead.
			if (TextUtils.isEmpty(url)) {
				url = String.format("http://www.biquzi.com/%s/",
						URLEncoder.encode(bookid));
			}
			String response = HttpHunter.get(url, "GBK");
			if (response != null) {
				// Line breaks are removed because '.' in the patterns below does not match them,
				// so a div that spans several lines would otherwise never match.
				response = response.replace("\r\n", "").replace("\n", "");
				try {

					String content = "";
					// The reluctant (.*?) stops at the first </div> after the list opens, so the
					// list must hold no nested div. m.group() keeps the whole match, outer tags
					// included.
					String target = "<div id=\"list\">(.*?)</div>";
					String chapterUrl = null;
					String chapterTitle = null;
					Pattern p = Pattern.compile(target);
					Matcher m = p.matcher(response);
					if (m.find()) {
						content = m.group();
						// Group 1 is the href path and group 2 the link text. For example, <dd><a
						// href="/1_1/2.html">Ch 2</a></dd> gives the path /1_1/2.html and the
						// title Ch 2.
						String target2 = "<dd><a href=\"(.*?)\">(.*?)</a></dd>";
						Pattern p2 = Pattern.compile(target2);
						Matcher m2 = p2.matcher(content);

						while (m2.find()) {
							chapterUrl = m2.group(1);
							chapterTitle = m2.group(2);
							if (chapterUrl != null) {
								ChapterInfo chapterCatalogInfo = new ChapterInfo();
								chapterCatalogInfo.setChapterid(chapterUrl);
								chapterCatalogInfo
										.setChaptertitle(chapterTitle);
								// The href is treated as root-relative and prefixed with the site
								// origin. The raw path also serves as the chapter id.
								chapterCatalogInfo.setUrl(String.format(
										"http://www.biquzi.com%s", chapterUrl));
								chapterCatalogList.add(chapterCatalogInfo);
							}
						}
					}

				} catch (Exception e) {
					LogUtil.x(e);
				}
			}
			// An empty list leaves chapterList null, so callers get null both for a failed fetch
			// and for a page that has no chapters.
			if (chapterCatalogList != null && chapterCatalogList.size() > 0) {
				chapterList = BookConverter
						.fromChapterInfoById(chapterCatalogList);
			}

		} catch (Exception e) {
			LogUtil.x(e);
		}
		return chapterList;
	}

	/**
	 * Only src is read, and it must be the full chapter URL that getCatalog stored.
	 */
	@Override
	public String getChapterContent(String chapterid, String src, Object extra) {
		String content = null;
		try {
			String url = src;
			String response = HttpHunter.get(url, "GBK");
			if (response != null) {
				response = response.replace("\r\n", "").replace("\n", "");
				try {

					String target = "<div id=\"content\">(.*?)</div>";
					Pattern p = Pattern.compile(target);
					Matcher m = p.matcher(response);
					if (m.find()) {
						String matched = m.group();
						String convertedContent = ReaderHelper
								.stripHtml(matched);
						// If stripping leaves an empty string, the raw matched HTML, tags
						// included, is returned instead.
						content = TextUtils.isEmpty(convertedContent) ? matched
								: convertedContent;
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
