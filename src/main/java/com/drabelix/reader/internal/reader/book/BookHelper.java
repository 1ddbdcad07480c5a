/*
 * Builds file locations and content file names for books. Chapter paths sit under the app's
 * external package directory, and offline content lives in a shared download directory.
 */
package com.drabelix.reader.internal.reader.book;

import android.content.Context;
import android.text.TextUtils;

import com.lanlemex.util.FileUtil;

public class BookHelper {

    public static String getFullPath(Context context, String bookDir, String chapterNo) {
        // A null or empty chapter number gives null instead of a path.
        if (TextUtils.isEmpty(chapterNo)) return null;
        return FileUtil.concatPath(FileUtil.concatPath(FileUtil.getExternalPackageDir(context), bookDir), chapterNo);
    }

    public static String getBookDownloadDir(Context context) {
        return FileUtil.concatPath(FileUtil.getExternalPackageDir(context), "book/book");
    }

    protected static String getBookDownloadName(String bookId) {
        return "book_content_" + bookId + ".kt";
    }

    /**
     * Example: bookId "42" with servertag "s1" gives "book_content_s1_42.kt". A null or empty tag
     * keeps the underscore and gives "book_content__42.kt".
     */
    public static String getBookDownloadName(String bookId, String servertag) {
        String fileName = "book_content_" + (TextUtils.isEmpty(servertag) ? "" : servertag)
                + "_" + bookId + ".kt";
        return fileName;
    }

}
