/*
 * Fetches one chapter's text from the server for a ChapterBook, by its book id and chapter id, and
 * leaves the result in the response field for the caller.
 */
package com.drabelix.reader.internal.task;

import android.content.Context;

import com.lanlemex.util.LogUtil;
import com.drabelix.reader.internal.json.request.DownloadChapterRequest;
import com.drabelix.reader.internal.json.response.DownloadChapterResponse;
import com.drabelix.reader.internal.reader.book.ChapterBook;

public class DownloadChapterTask extends DownloadTask {

    public ChapterBook chapterBook;
    public boolean forceRefresh;

    /**
     * Null when the request threw; otherwise it holds whatever came back, and ret isn't checked
     * here.
     */
    public DownloadChapterResponse response;

    public DownloadChapterTask(Context context, ChapterBook chapterBook, boolean forceRefresh) {
        super(context);
        this.chapterBook = chapterBook;
        this.forceRefresh = forceRefresh;
    }

    @Override
    public String getType() {
        return "type_download_chapter";
    }

    @Override
    public void doWork() {

        DownloadChapterRequest request = new DownloadChapterRequest(context);
        request.setBookid(chapterBook.getBookId());
        request.setChapterid(chapterBook.getChapterId());

        response = null;
        try {
            if (request != null) {
                response = request.performRequest(DownloadChapterResponse.class);
            }
        } catch (Exception e) {
            // Errors are only logged; the task itself reports no failure.
            LogUtil.e("DownloadChapterRunnable", e.getMessage());
        }

    }
}
