/*
 * Scrapes a GBK-encoded site whose catalog sits in a div of class chapter and whose text sits in a
 * div with id content. getCatalog reads the book's stored URL, cuts out that block, and turns each
 * li link into a ChapterInfo whose URL is the book URL with the href appended. getChapterContent
 * fetches src and returns the stripped inner HTML. Errors are logged and give null.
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

public class DibaquBookSource extends ChapterSource {

	public DibaquBookSource(Context context, ShelfBook book) {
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
			// Chapter hrefs are appended straight to this URL below, so for a book URL ending in
			// /12/ and the href 34.html, the chapter URL ends in /12/34.html.
			String url = book.getBookurl();
			String response = HttpHunter.get(url, "GBK");
			if (response != null) {
				response = response.replace("\r\n", "").replace("\n", "");
				try {

					String content = "";
					// Because of the alternation, a nested div inside the block is consumed whole,
					// so the reluctant match ends at the block's own closing </div> and not at the
					// first inner one. This covers one level of nesting only, since the inner
					// (.*?) stops at its first </div>.
					String target = "<div class=\"chapter\">(<div[^>]*>(.*?)</div>|.)*?</div>";
					String chapterUrl = null;
					String chapterTitle = null;
					Pattern p = Pattern.compile(target);
					Matcher m = p.matcher(response);
					if (m.find()) {
						content = m.group();
						// Group 1 is the href and group 2 the title. The title keeps any markup
						// found before </a>.
						String target2 = "<li><a href=\"(.*?)\">(.*?)</a></li>";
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
								chapterCatalogInfo.setUrl(url + chapterUrl);
								chapterCatalogList.add(chapterCatalogInfo);
							}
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

					// Group 1 is the div's inner HTML, so the div tags themselves are left out of
					// the returned text. Other attributes may come before or after the id.
					String target = "<div [^>]*id=\"content\"[^>]*>(.*?)</div>";
					Pattern p = Pattern.compile(target);
					Matcher m = p.matcher(response);
					if (m.find()) {
						String matched = m.group(1);
						String convertedContent = ReaderHelper
								.stripHtml(matched);
						// If stripping leaves nothing, the raw inner HTML is returned instead.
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
