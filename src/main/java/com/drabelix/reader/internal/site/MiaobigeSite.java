/*
 * Extracts a book's chapter list and chapter text from pages with a "readerlists" container, using
 * Jsoup to cut out that container before regex matching. getCatalog fetches the shelf book's URL,
 * matches each <li><a> in the container, takes the link's title attribute as the chapter title,
 * and prefixes a fixed host to the href for the chapter URL. The list goes through BookConverter.
 * getChapterContent fetches a chapter page and extracts the "content" div while allowing nested
 * divs inside it. Failures return null.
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

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;

public class MiaobigeSite extends ChapterSource {
    public MiaobigeSite(Context context, ShelfBook shelfBook) {
        super(context,shelfBook);
    }

    @Override
    public <T> T fetchJson(Class<T> owner) {
        return null;
    }

    @Override
    public List<BookCatalogItem> getCatalog() {
        try {
            List<ChapterInfo> chapters = new ArrayList<>();
            String bookString = HttpHunter.get(this.book.getBookurl(), "GBK");
            if (bookString != null) {
                try {
                    Document doc = Jsoup.parse(bookString);
                    // get(0) throws IndexOutOfBoundsException when no div#readerlists exists; the
                    // inner catch takes it, the list stays empty and null is returned.
                    bookString = doc.select("div#readerlists").get(0)
                            .outerHtml();
                    // Jsoup's outerHtml is pretty-printed with line breaks by default, so the
                    // flattening has to come after it for the '.' groups below to match.
                    bookString = bookString.replace("\r\n", "").replace("\n", "");
                    // 匹配主结构
                    String regex = "<li><a href=\"(.*?)\" title=\"(.*?)\"(.*?)</li>";
                    Pattern pat2 = Pattern.compile(regex);
                    Matcher m2 = pat2.matcher(bookString);
                    while (m2.find()) {
                        String url = m2.group(1);
                        String title = m2.group(2);

                        if (url != null) {
                            ChapterInfo chapterInfo = new ChapterInfo();
                            chapterInfo.setChapterid(url);
                            chapterInfo.setChaptertitle(title);
                            // Every href is joined to one fixed host, so hrefs must be
                            // root-relative paths.
                            chapterInfo.setUrl("http://www.miaobige.com" + url);
                            chapters.add(chapterInfo);
                        }
                    }
                } catch (Exception e) {
                    LogUtil.x(e);
                }
            }

            if (chapters != null && chapters.size() > 0) {
                // Returns directly here; every other path falls through to the null at the end.
                return BookConverter.fromChapterInfoById(chapters);
            }

        } catch (Exception e) {
            LogUtil.x(e);
        }
        return null;
    }

    @Override
    public String getChapterContent(String chapterId, String url, Object tag) {
        String result = null;

        try {
            String bookString = HttpHunter.get(url, "GBK");
            if (bookString != null) {
                try {
                    bookString = bookString.replace("\r\n", "").replace("\n", "");
                    // 匹配主结构
                    String regex = "<div id=\"content\">(<div[^>]*>(.*?)</div>|.)*?</div>";
                    Pattern pat1 = Pattern.compile(regex);
                    Matcher m1 = pat1.matcher(bookString);
                    if (m1.find()) {
                        // The whole match, outer tags included, is what stripHtml receives.
                        String text = m1.group();
                        String fText = ReaderHelper.stripHtml(text);
                        if(TextUtils.isEmpty(fText)){
                            // Uses the raw matched HTML when stripping gives null or "".
                            fText = text;
                        }
                        result = fText;
                    }
                } catch (Exception e) {
                    LogUtil.x(e);
                }
            }

        } catch (Exception e) {
            LogUtil.x(e);
        }
        return result;
    }
}
