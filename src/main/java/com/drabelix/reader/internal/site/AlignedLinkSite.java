/*
 * Builds a book's chapter list and reads chapter text by downloading HTML pages and cutting pieces
 * out of them with regular expressions. getCatalog fetches the page at the shelf book's URL, turns
 * each matching left-aligned link into a ChapterInfo whose URL is joined to the book URL's parent
 * directory, and hands the list to BookConverter. getChapterContent later fetches one of those
 * URLs and extracts the text block. Both methods return null instead of throwing when the fetch
 * yields null, nothing matches, or an exception occurs.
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

public class AlignedLinkSite extends ChapterSource {
    public AlignedLinkSite(Context context, ShelfBook shelfBook) {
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
            String urlHeader = ReaderHelper.getParentDirectory(bookurl);
            String bookString = HttpHunter.get(bookurl, "GBK", true);
            if (bookString != null) {
                try {
                    // "\r\n" must be replaced before "\n": in the other order each "\r\n" would
                    // leave a stray "\r" behind, since the second replace would no longer see the
                    // pair.
                    bookString = bookString.replace("\r\n", "").replace("\n", "");
                    // Lowercasing lets the all-lowercase pattern below match tags written in any
                    // case, but the captured href and title come out lowercased as well, and that
                    // lowercased href also becomes the chapter id.
                    bookString = bookString.toLowerCase();
                    // 匹配主结构
                    String regex = "<div align=\"left\">[^<>]*<a [^>]*href=\"([^\"]*?)\"[^>]*>([^<>]*)</a>([^<>]*)</div>";
                    Pattern pat1 = Pattern.compile(regex);
                    Matcher m1 = pat1.matcher(bookString);
                    while (m1.find()) {
                        String url = m1.group(1);
                        String title = m1.group(2);

                        if (url != null) {
                            ChapterInfo chapterInfo = new ChapterInfo();
                            chapterInfo.setChapterid(url);
                            chapterInfo.setChaptertitle(title);
                            // The href is appended to the parent-directory string by plain
                            // concatenation, with no separator added.
                            chapterInfo.setUrl(urlHeader + url);
                            chapters.add(chapterInfo);
                        }
                    }
                } catch (Exception e) {
                    // An exception partway through the loop lands here, and the chapters collected
                    // before it are kept and still converted below.
                    LogUtil.x(e);
                }
            }

            // When nothing matched, result stays null, so callers see null rather than an empty
            // list.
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
            // Unlike the catalog, this page is not lowercased, so the tag and id in the pattern
            // below must match case exactly.
            String bookString = HttpHunter.get(url, "GBK", true);
            if (bookString != null) {
                try {
                    bookString = bookString.replace("\r\n", "").replace("\n", "");

                    // 匹配主结构
                    String regex = "<div [^>]*id=\"r1c\"[^>]*>(.*?)</div>";
                    Pattern pat1 = Pattern.compile(regex);
                    Matcher m1 = pat1.matcher(bookString);
                    if (m1.find()) {
                        String text = m1.group();
                        String fText = ReaderHelper.stripHtml(text);
                        // TextUtils.isEmpty is true for both null and "", so when stripping leaves
                        // nothing the raw matched HTML is returned instead.
                        if(TextUtils.isEmpty(fText)){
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
