/*
 * Reads a book from a fixed site with jsoup. The catalog URL is built from the book id rather than
 * the stored book URL, and each chapter URL from the book id plus that chapter's href.
 * getChapterContent keeps the part of the booktext div that follows the second bq block. fetchJson
 * returns null.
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

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class ShuqiBookSource extends ChapterSource {

	public ShuqiBookSource(Context context, ShelfBook book) {
		super(context, book);
	}

	@Override
	public <T> T fetchJson(Class<T> responseType) {
		return null;
	}

	@Override
	public List<BookCatalogItem> getCatalog() {
		try {
			List<ChapterInfo> chapters = new ArrayList<ChapterInfo>();

			String bookid = book.getBookid();
			String bookurl = String.format("http://www.shuqi6.com/%s/", URLEncoder.encode(bookid));
			String html = HttpHunter.get(bookurl, "GBK");
			if (html != null)
				try {
					ChapterInfo chapter;
					Document doc = Jsoup.parse(html);
					// Only the first xslist div is read; if there is none, get(0) throws and the
					// outer catch leaves the list empty, so null is returned.
					Elements catalogs = doc.select("div#xslist").get(0).select("li");
					if (catalogs != null) {
						for (int i=0; i<catalogs.size(); i++) {
							// Per-item try, so an li without an anchor is logged and skipped while
							// the rest are still listed.
							try {
								Element point = catalogs.get(i).select("a").get(0);
								chapter = new ChapterInfo();
								chapter.setChapterid(point.attr("href"));
								chapter.setChaptertitle(point.attr("title"));
								// The href is URL-encoded when placed in the path, so a slash in
								// it becomes %2F.
								chapter.setUrl(String.format("http://www.shuqi6.com/%s/%s", URLEncoder.encode(bookid), URLEncoder.encode(chapter.getChapterid())));
								chapters.add(chapter);
							} catch (Exception e) {
								LogUtil.x(e);
							}
						}
					}
				} catch (Exception e) {
					LogUtil.x(e);		
				}

			if (chapters != null && chapters.size() > 0) {
				return BookConverter.fromChapterInfoById(chapters);
			}
		} catch (Exception e) {
			LogUtil.x(e);		
		}
		
		return null;
	}

	@Override
	public String getChapterContent(String chapterId, String chapterUrl, Object extra) {
		String chapterText = null;
		try {
			String html = HttpHunter.get(chapterUrl, "GBK");
			if (html != null)
				try {
					Element content = Jsoup.parse(html).select("div#booktext").get(0);
					if (content != null) {
						String htmlContent = content.outerHtml();
						if (htmlContent != null) {
							htmlContent = htmlContent.replace("\r\n", "").replace("\n", "");
							// Group 5 is what follows the second bq div up to the next closing
							// div; when the layout does not match, the whole booktext HTML is
							// stripped instead.
							Pattern p = Pattern.compile("<div id=\"booktext\"(.*?)<div class=\"bq\"(.*?)</div>(.*?)<div class=\"bq\"(.*?)</div>(.*?)</div>");
							Matcher m = p.matcher(htmlContent);
							if (m.find()) {
								htmlContent = m.group(5);
							}
						}
						chapterText = ReaderHelper.stripHtml(htmlContent);
						// Unlike the regex sources, empty text becomes null rather than falling
						// back to raw HTML.
						chapterText = TextUtils.isEmpty(chapterText) ? null : chapterText;
					}
				} catch (Exception e) {
					LogUtil.x(e);
				}
		} catch (Exception e) {
			LogUtil.x(e);
		}
		
		return chapterText;
	}
}
