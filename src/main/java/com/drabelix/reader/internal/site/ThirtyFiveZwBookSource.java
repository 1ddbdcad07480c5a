/*
 * Scrapes a GBK-encoded site whose catalog is laid out in table cells of class ccss and whose text
 * is in a div with id content. getCatalog reads the book's stored URL and turns each cell link
 * into a ChapterInfo whose URL is the book URL with the href appended. getChapterContent fetches
 * src and strips the tags from the content div. Errors are logged and give null.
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

public class ThirtyFiveZwBookSource extends ChapterSource {

	public ThirtyFiveZwBookSource(Context context, ShelfBook book) {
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
			String response = HttpHunter.get(url, "GBK");
			if (response != null) {
				response = response.replace("\r\n", "").replace("\n", "");
				try {

					// The chapter title comes from the link's title attribute (group 2), not from
					// its text, and group 3 takes the rest of the cell up to </td>. For example,
					// <td class="ccss"><a href="7.html" title="Ch 7">Ch 7</a></td> gives the id
					// 7.html and the title Ch 7.
					String target = "<td class=\"ccss\"><a href=\"(.*?)\" title=\"(.*?)\"(.*?)</td>";
					String chapterUrl = null;
					String chapterTitle = null;
					Pattern p = Pattern.compile(target);
					Matcher m = p.matcher(response);
					while (m.find()) {
						chapterUrl = m.group(1);
						chapterTitle = m.group(2);
						if (chapterUrl != null) {
							ChapterInfo chapterCatalogInfo = new ChapterInfo();
							chapterCatalogInfo.setChapterid(chapterUrl);
							chapterCatalogInfo.setChaptertitle(chapterTitle);
							// The href is appended to the book URL as is, so it must be relative
							// to that page.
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
			String response = HttpHunter.get(url, "GBK");
			if (response != null) {
				response = response.replace("\r\n", "").replace("\n", "");
				try {

					// The reluctant body ends at the first </div>, and m.group() keeps the opening
					// tag, which then goes to stripHtml.
					String target = "<div id=\"content\"(.*?)</div>";
					Pattern p = Pattern.compile(target);
					Matcher m = p.matcher(response);
					if (m.find()) {
						String matched = m.group();
						String convertedContent = ReaderHelper
								.stripHtml(matched);
						// If stripping leaves an empty string, the raw matched HTML is returned
						// instead.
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
