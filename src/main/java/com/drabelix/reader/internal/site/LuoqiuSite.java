/*
 * Reads a book's chapter list and chapter text for a site addressed by book id rather than by a
 * stored book URL. getCatalog formats a catalog URL on a fixed host from the URL-encoded book id,
 * fetches it, pulls the chapter id out of each "dccss" link, and builds each chapter URL from book
 * id and chapter id on a second fixed host. The list goes through BookConverter. getChapterContent
 * then fetches such a URL and extracts the "nr1" div. Every failure path returns null.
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

public class LuoqiuSite extends ChapterSource {
    public LuoqiuSite(Context context, ShelfBook shelfBook) {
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
            String bookId = this.book.getBookid();
            // The book id is URL-encoded before being placed into the path. The one-argument
            // URLEncoder.encode uses the platform's default charset.
            String url = String.format("http://www.luoqiu.com/read/%s/", URLEncoder.encode(bookId));
            String bookString = HttpHunter.get(url, "GBK");
            if (bookString != null) {
                try {
                    // Lines are joined so the '.' groups below can match markup that was split
                    // across lines.
                    bookString = bookString.replace("\r\n", "").replace("\n", "");
                    // 匹配主结构
                    String regex = "<div class=\"dccss\"><a href=\"(.*?)\"(.*?)>(.*?)</a></div>";
                    Pattern pat1 = Pattern.compile(regex);
                    Matcher m1 = pat1.matcher(bookString);
                    while (m1.find()) {
                        // Reuses url: the catalog address is no longer needed, and from here url
                        // holds each link's href.
                        url = m1.group(1);
                        String title = m1.group(3);

                        if (url != null) {
                            // Asks for group 2 of "read/(.*?)/(.*?)\.", the text between the
                            // second slash after "read/" and the next dot; for an href like
                            // "/read/123/4567.html" that is "4567".
                            String chapterId = ReaderHelper.matchGroup(url,"read/(.*?)/(.*?)\\.",2);
                            // Links whose href yields no chapter id are left out of the catalog.
                            if (chapterId != null) {
                                ChapterInfo chapterInfo = new ChapterInfo();
                                chapterInfo.setChapterid(chapterId);
                                chapterInfo.setChaptertitle(title);
                                // The href itself is not stored; the chapter URL is rebuilt on the
                                // second host from the encoded book id and chapter id, for example
                                // ids "123" and "4567" give a path of "wapbook-123-4567/".
                                chapterInfo.setUrl(String.format("http://m.luoqiu.com/wapbook-%s-%s/",URLEncoder.encode(bookId),URLEncoder.encode(chapterId)));
                                chapters.add(chapterInfo);
                            }
                        }
                    }
                } catch (Exception e) {
                    // Chapters added before an exception are kept and converted.
                    LogUtil.x(e);
                }
            }

            if (chapters != null && chapters.size() > 0) {
                // An empty list leaves the result null.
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
                    String regex = "<div id=\"nr1\">(.*?)</div>";
                    Pattern pat1 = Pattern.compile(regex);
                    Matcher m1 = pat1.matcher(bookString);
                    if (m1.find()) {
                        String text = m1.group();
                        String fText = ReaderHelper.stripHtml(text);
                        if(TextUtils.isEmpty(fText)){
                            // Falls back to the raw matched HTML when stripping leaves null or "".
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
