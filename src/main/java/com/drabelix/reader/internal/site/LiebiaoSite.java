/*
 * Extracts a book's chapter list and chapter text from pages whose chapters sit in a
 * "liebiao_bottom" block. getCatalog fetches the shelf book's URL, isolates that block, and turns
 * each <dd><a> link into a ChapterInfo whose URL is the href prefixed with the value
 * ReaderHelper.getUrlOrigin returns for the book URL. The list is then handed to BookConverter.
 * getChapterContent fetches one chapter URL and takes the inner HTML of the "neirong" div. Both
 * methods swallow exceptions and return null when nothing usable is found.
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

public class LiebiaoSite extends ChapterSource {
    public LiebiaoSite(Context context, ShelfBook shelfBook) {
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
            // Computed before the fetch; its value is reused as the prefix for every chapter URL
            // below.
            String urlHeader = ReaderHelper.getUrlOrigin(bookurl);
            String bookString = HttpHunter.get(bookurl, "GBK", true);
            if (bookString != null) {
                try {
                    // Lazy '.' groups cannot pass line terminators, so the page is flattened
                    // first; "\r\n" is removed before "\n" so no lone "\r" is left.
                    bookString = bookString.replace("\r\n", "").replace("\n", "");
                    // 匹配主结构
                    String regex = "<div [^>]*class=\"liebiao_bottom\"(.*?)</div>";
                    Pattern pat1 = Pattern.compile(regex);
                    Matcher m1 = pat1.matcher(bookString);
                    if (m1.find()) {
                        String chapterString = m1.group(1);

                        // Requires <dd><a href=" exactly, with </a></dd> immediately after the
                        // title, so extra markup or text after the link makes that entry be
                        // skipped.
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
                                // The href is simply appended to the prefix string; hrefs are
                                // expected to be root-relative, for example "/12/345.html".
                                chapterInfo.setUrl(urlHeader + url);
                                chapters.add(chapterInfo);
                            }
                        }
                    }
                } catch (Exception e) {
                    // A failure here still leaves the chapters found so far to be converted.
                    LogUtil.x(e);
                }
            }

            // Empty chapter list means a null return.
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
                    String regex = "<div [^>]*id=\"neirong\"[^>]*>(.*?)</div>";
                    Pattern pat1 = Pattern.compile(regex);
                    Matcher m1 = pat1.matcher(bookString);
                    // If the div is missing the method returns null; no other layout is tried.
                    if (m1.find()) {
                        String text = m1.group(1);
                        String fText = ReaderHelper.stripHtml(text);
                        if(TextUtils.isEmpty(fText)){
                            // Keeps the raw inner HTML when stripping gives null or "".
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
