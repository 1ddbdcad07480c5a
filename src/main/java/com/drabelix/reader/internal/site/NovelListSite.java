/*
 * Reads a book's chapter list and chapter text from pages whose chapters sit in a "novel_list"
 * div. getCatalog fetches the shelf book's URL, isolates that div, and turns each <dd><a> link
 * into a ChapterInfo whose URL is the book URL with the href appended. The list goes to
 * BookConverter. getChapterContent fetches one chapter URL and extracts the "content" div,
 * tolerating one level of nested divs. Any failure or missing match gives null.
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

public class NovelListSite extends ChapterSource {
    public NovelListSite(Context context, ShelfBook shelfBook) {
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
            String bookString = HttpHunter.get(bookurl, "GBK", true);
            if (bookString != null) {
                try {
                    // Flattening lines lets the lazy '.' groups below reach across markup that
                    // spans lines.
                    bookString = bookString.replace("\r\n", "").replace("\n", "");
                    // 匹配主结构
                    String regex = "<div [^>]*class=\"novel_list\"[^>]*>(.*?)</div>";
                    Pattern pat1 = Pattern.compile(regex);
                    Matcher m1 = pat1.matcher(bookString);
                    if (m1.find()) {
                        String chapterString = m1.group(1);

                        // Only entries whose </a> is immediately followed by </dd> are taken.
                        regex = "<dd><a href=\"(.*?)\"[^>]*>(.*?)</a></dd>";
                        Pattern pat2 = Pattern.compile(regex);
                        Matcher m2 = pat2.matcher(chapterString);
                        while (m2.find()) {
                            String url = m2.group(1);
                            String title = m2.group(2);

                            if (url != null) {
                                ChapterInfo chapterInfo = new ChapterInfo();
                                chapterInfo.setChapterid(url);
                                chapterInfo.setChaptertitle(title);
                                // The href is appended to the full book URL, not to its origin or
                                // directory; with a book URL ending in "/" and an href like
                                // "123.html", the chapter URL is the book URL plus "123.html".
                                chapterInfo.setUrl(bookurl + url);
                                chapters.add(chapterInfo);
                            }
                        }
                    }
                } catch (Exception e) {
                    // Chapters found before an exception are still converted.
                    LogUtil.x(e);
                }
            }

            // Returns null when no chapter matched.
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
            String bookString = HttpHunter.get(url, "GBK", true);
            if (bookString != null) {
                try {
                    bookString = bookString.replace("\r\n", "").replace("\n", "");
                    // 匹配主结构
                    String regex = "<div [^>]*class=\"content\"[^>]*>(<div[^>]*>(.*?)</div>|.)*?</div>";
                    Pattern pat1 = Pattern.compile(regex);
                    Matcher m1 = pat1.matcher(bookString);
                    if (m1.find()) {
                        // The full match, including the outer div tags, is passed to stripHtml.
                        String text = m1.group();
                        String fText = ReaderHelper.stripHtml(text);
                        if(TextUtils.isEmpty(fText)){
                            // Raw matched HTML is kept when stripping yields null or "".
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
