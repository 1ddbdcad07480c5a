/*
 * Scrapes a GBK-encoded site whose catalog is a ul of class chapter and whose text is in a div
 * with id txt. getCatalog fetches the book's stored URL and turns each link in that list into a
 * ChapterInfo whose URL is the book URL with the href appended. getChapterContent fetches src and
 * strips the tags from the text div. Errors are logged and give null.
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

public class DingdianBookSource extends ChapterSource {

	public DingdianBookSource(Context context, ShelfBook book) {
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

					String content = "";
					// The pattern has no closing > after the class, so it still matches when more
					// attributes follow. The reluctant body stops at the first </ul>.
					String target = "<ul class=\"chapter\"(.*?)</ul>";
					String chapterUrl = null;
					String chapterTitle = null;
					Pattern p = Pattern.compile(target);
					Matcher m = p.matcher(response);
					if (m.find()) {
						content = m.group();
						// Group 2 takes any attributes after the href, which leaves group 3 as the
						// link text. For example, <a href="5.html" title="x">Ch 5</a> gives the id
						// 5.html and the title Ch 5.
						String target2 = "<a href=\"(.*?)\"(.*?)>(.*?)</a>";
						Pattern p2 = Pattern.compile(target2);
						Matcher m2 = p2.matcher(content);

						while (m2.find()) {
							chapterUrl = m2.group(1);
							chapterTitle = m2.group(3);
							if (chapterUrl != null) {
								ChapterInfo chapterCatalogInfo = new ChapterInfo();
								chapterCatalogInfo.setChapterid(chapterUrl);
								chapterCatalogInfo
										.setChaptertitle(chapterTitle);
								// The href is appended to the book URL, so it must resolve
								// relative to that page.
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

					// [^<]*? keeps the id inside the same opening tag. m.group() is the whole
					// match, so the rest of the opening tag reaches stripHtml together with the
					// text, which ends at the first </div>.
					String target = "<div [^<]*?id=\"txt\"(.*?)</div>";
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
