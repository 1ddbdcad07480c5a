/*
 * Builds a book's chapter list and chapter text from pages whose "list" div holds two <dt>
 * headings followed by chapter links. getCatalog fetches the shelf book's URL, takes only the
 * entries after the second heading, and turns each <dd><a> into a ChapterInfo whose URL is the
 * href prefixed with the value ReaderHelper.getUrlOrigin returns for the book URL. The list then
 * goes through BookConverter. getChapterContent fetches one chapter URL and extracts the "content"
 * div. Any failure results in null.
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

public class TableListSite extends ChapterSource {
    public TableListSite(Context context, ShelfBook shelfBook) {
        super(context,shelfBook);
    }

    @Override
    public <T> T fetchJson(Class<T> owner) {
        return null;
    }

    @Override
    public List<BookCatalogItem> getCatalog() {
        List<BookCatalogItem> result = null;
        try {
            List<ChapterInfo> chapters = new ArrayList<>();
            String bookurl = this.book.getBookurl();
            String bookString = HttpHunter.get(bookurl, "GBK");
            // Computed whether or not the fetch succeeded; it is only used as the prefix for
            // chapter URLs.
            String origin = ReaderHelper.getUrlOrigin(bookurl);
            if (bookString != null) {
                try {
                    // Lines are joined because the '.' groups below would otherwise stop at each
                    // line break; "\r\n" goes first so no "\r" is left over.
                    bookString = bookString.replace("\r\n", "").replace("\n", "");
                    // 匹配主结构
                    String regex = "<div id=\"list\">(.*?)<dt>(.*?)</dt>(.*?)<dt>(.*?)</dt>(.*?)</div>";
                    Pattern pat1 = Pattern.compile(regex);
                    Matcher m1 = pat1.matcher(bookString);
                    if (m1.find()) {
                        String chapterString = m1.group(5);

                        // The anchor may carry no attributes besides href, and </a></dd> must
                        // follow the title directly.
                        regex = "<dd><a href=\"(.*?)\">(.*?)</a></dd>";
                        Pattern pat2 = Pattern.compile(regex);
                        Matcher m2 = pat2.matcher(chapterString);
                        while (m2.find()) {
                            String url = m2.group(1);
                            String title = m2.group(2);

                            if (url != null) {
                                ChapterInfo chapterInfo = new ChapterInfo();
                                chapterInfo.setChapterid(url);
                                chapterInfo.setChaptertitle(title);
                                // The href is appended to the prefix string by plain
                                // concatenation, so root-relative hrefs such as "/1/2.html" are
                                // expected.
                                chapterInfo.setUrl(origin + url);
                                chapters.add(chapterInfo);
                            }
                        }
                    }
                } catch (Exception e) {
                    // Exceptions leave any chapters already collected in place for conversion.
                    LogUtil.x(e);
                }
            }

            // A null return means no chapter entry matched.
            if (chapters != null && chapters.size() > 0) {
                result = BookConverter.fromChapterInfoById(chapters);
            }

        } catch (Exception e) {
            LogUtil.x(e);
        }
        return result;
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
                    String regex = "<div id=\"content\"(.*?)</div>";
                    Pattern pat1 = Pattern.compile(regex);
                    Matcher m1 = pat1.matcher(bookString);
                    if (m1.find()) {
                        // The whole match, including the opening tag, goes to stripHtml.
                        String text = m1.group();
                        String fText = ReaderHelper.stripHtml(text);
                        if(TextUtils.isEmpty(fText)){
                            // Returns the raw matched HTML when stripping leaves null or "".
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
