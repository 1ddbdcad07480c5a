/*
 * Reads a book's catalog and chapter text from pages that list chapters as <dd> links inside a
 * <dl> block. getCatalog downloads the book URL, takes only the first <dl>…</dl> section, and
 * turns each <dd><a> in it into a ChapterInfo whose id and URL are both the raw href. The list
 * goes through BookConverter. getChapterContent fetches a chapter URL and returns the text of the
 * first <font> element after the "ad250" div. Every failure path yields null.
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

public class DlListSite extends ChapterSource {
    public DlListSite(Context context, ShelfBook shelfBook) {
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
            // Called without the third argument that some other sources pass.
            String bookString = HttpHunter.get(this.book.getBookurl(), "GBK");
            if (bookString != null) {
                try {
                    // '.' in the patterns below does not match line terminators, so without this
                    // the lazy groups could not span a <dl> or text block broken over several
                    // lines.
                    bookString = bookString.replace("\r\n", "").replace("\n", "");
                    // 匹配主结构
                    String regex = "<dl>(.*?)</dl>";
                    Pattern pat1 = Pattern.compile(regex);
                    Matcher m1 = pat1.matcher(bookString);
                    if (m1.find()) {
                        String chapterString = m1.group(1);

                        // The href group is lazy and stops at the first quote; trailing text after
                        // </a> is allowed only if it has no tags.
                        regex = "<dd><a href=\"(.*?)\"[^>]*>(.*?)</a>[^<>]*</dd>";
                        Pattern pat2 = Pattern.compile(regex);
                        Matcher m2 = pat2.matcher(chapterString);
                        while (m2.find()) {
                            String url = m2.group(1);
                            String title = m2.group(2);

                            if (url != null) {
                                ChapterInfo chapterInfo = new ChapterInfo();
                                chapterInfo.setChapterid(url);
                                chapterInfo.setChaptertitle(title);
                                // The href is stored unchanged, so this only yields working
                                // chapter URLs when the page writes absolute links.
                                chapterInfo.setUrl(url);
                                chapters.add(chapterInfo);
                            }
                        }
                    }
                } catch (Exception e) {
                    // Exceptions here keep whatever chapters were already added and let the
                    // conversion below still run.
                    LogUtil.x(e);
                }
            }

            // No chapters means the method returns null.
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
                    String regex = "<div class=\"ad250\">(.*?)<font[^>]*>(.*?)</font>";
                    // CASE_INSENSITIVE lets tags in any letter case match, while the returned text
                    // keeps its case, unlike a page-wide lowercase.
                    Pattern pat1 = Pattern.compile(regex, Pattern.CASE_INSENSITIVE);
                    Matcher m1 = pat1.matcher(bookString);
                    if (m1.find()) {
                        String text = m1.group(2);
                        String fText = ReaderHelper.stripHtml(text);
                        if(TextUtils.isEmpty(fText)){
                            // Falls back to the raw font contents when stripping leaves null or
                            // "".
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
