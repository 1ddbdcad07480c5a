/*
 * Scrapes a site that is fetched without a named charset, unlike the GBK sources. getCatalog reads
 * the book's stored URL and turns every matching dd link on the page into a ChapterInfo whose URL
 * is the book URL with the href appended. getChapterContent fetches src and strips the tags from
 * the content div. Errors are logged and give null.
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

public class DingdianThreeBookSource extends ChapterSource {

	public DingdianThreeBookSource(Context context, ShelfBook book) {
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
			String url = book.getBookurl();
			String response = HttpHunter.get(url);
			if (response != null) {
				response = response.replace("\r\n", "").replace("\n", "");
				try {

					// Matching runs over the whole page rather than one list block, so any dd of
					// this shape anywhere becomes a chapter. Exactly one space must follow <dd>.
					// Group 1 takes any attributes before href, group 2 is the href and group 3 is
					// the link text.
					String target = "<dd> <a (.*?)href=\"(.*?)\">(.*?)</a></dd>";
					String chapterUrl = null;
					String chapterTitle = null;
					Pattern p = Pattern.compile(target);
					Matcher m = p.matcher(response);

					while (m.find()) {
						chapterUrl = m.group(2);
						chapterTitle = m.group(3);
						if (chapterUrl != null) {
							ChapterInfo chapterCatalogInfo = new ChapterInfo();
							chapterCatalogInfo.setChapterid(chapterUrl);
							chapterCatalogInfo.setChaptertitle(chapterTitle);
							// The href is appended to the book URL, so it must be relative to that
							// page.
							chapterCatalogInfo.setUrl(url + chapterUrl);
							chapterCatalogList.add(chapterCatalogInfo);
						}
					}

				} catch (Exception e) {
					LogUtil.x(e);
				}
			}
			if (chapterCatalogList != null && chapterCatalogList.size() > 0) {
				chapterList = BookConverter
						.fromChapterInfoById(chapterCatalogList);
			}

		} catch (Exception e) {
			LogUtil.x(e);
		}
		return chapterList;
	}

	@Override
	public String getChapterContent(String chapterid, String src, Object extra) {
		String content = null;
		try {
			String url = src;
			String response = HttpHunter.get(url);
			if (response != null) {
				response = response.replace("\r\n", "").replace("\n", "");
				try {

					// m.group() includes the opening div tag, and the reluctant body stops at the
					// first </div>.
					String target = "<div id=\"content\"(.*?)</div>";
					Pattern p = Pattern.compile(target);
					Matcher m = p.matcher(response);
					if (m.find()) {
						String matched = m.group();
						String convertedContent = ReaderHelper
								.stripHtml(matched);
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
