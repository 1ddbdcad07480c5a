/*
 * Builds a book's chapter list and chapter text from a site whose chapters are nofollow list
 * links. getCatalog fetches the shelf book's URL and turns every matching <li><a rel="nofollow">
 * anywhere on the page into a ChapterInfo, using the href unchanged as both id and URL. That list
 * goes to BookConverter. getChapterContent fetches a chapter page, first deletes
 * link-plus-"contads" div blocks, then extracts the "book_content" div. Failures and empty results
 * come back as null.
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

public class LinkListSite extends ChapterSource {
    public LinkListSite(Context context, ShelfBook shelfBook) {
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
            String bookString = HttpHunter.get(this.book.getBookurl(), "GBK");
            if (bookString != null) {
                try {
                    // Joining all lines lets the lazy '.' groups in the patterns below cover
                    // content that spans lines.
                    bookString = bookString.replace("\r\n", "").replace("\n", "");
                    // 匹配主结构
                    String regex = "<li><a rel=\"nofollow\" href=\"(.*?)\">(.*?)</a></li>";
                    Pattern pat1 = Pattern.compile(regex);
                    Matcher m1 = pat1.matcher(bookString);
                    while (m1.find()) {
                        String url = m1.group(1);
                        String title = m1.group(2);

                        if (url != null) {
                            ChapterInfo chapterInfo = new ChapterInfo();
                            chapterInfo.setChapterid(url);
                            chapterInfo.setChaptertitle(title);
                            // No prefix is added, so the list only works when the site gives
                            // absolute chapter links.
                            chapterInfo.setUrl(url);
                            chapters.add(chapterInfo);
                        }
                    }
                } catch (Exception e) {
                    // Exceptions keep any chapters already gathered.
                    LogUtil.x(e);
                }
            }

            // With no matches the method returns null.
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

                    // 去除广告
                    String regex = "<a[^<]+</a><div class=\"contads(.*?)</div>";
                    Pattern pattern1 = Pattern.compile(regex);
                    Matcher matcher1 = pattern1.matcher(bookString);
                    // find() only decides whether to run replaceAll; replaceAll resets the matcher
                    // and removes every occurrence, not just the one found.
                    if (matcher1.find()) {
                        bookString = matcher1.replaceAll("");
                    }

                    // 匹配主结构
                    regex = "<div class=\"book_content\" id=\"content\"(.*?)>(.*?)</div>";
                    Pattern pat1 = Pattern.compile(regex);
                    Matcher m1 = pat1.matcher(bookString);
                    if (m1.find()) {
                        // The full match, including the div tags, is passed to stripHtml.
                        String text = m1.group();
                        String fText = ReaderHelper.stripHtml(text);
                        if(TextUtils.isEmpty(fText)){
                            // Raw HTML is returned if stripping leaves null or "".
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
