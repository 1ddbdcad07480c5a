/*
 * Gson-bound update record for one book: its id, last chapter id and title, last update time,
 * count, name and server tag, all kept as strings.
 */
package com.drabelix.reader.internal.json.entity;

import com.google.gson.annotations.Expose;

public class BookUpdateInfo {
    @Expose
    private String bookid;    // 书籍ID
    @Expose
    private String chapterid; // 最后章节id
    @Expose
    private String lastupdate;// 最后更新时间
    /**
     * Kept as a string; nothing here parses it, so any text passes through unchanged.
     */
    @Expose
    private String count;
    @Expose
    private String lastchaptertitle;// 最后一章的标题
    @Expose
    private String bookname;
    @Expose
    private String servertag; // 服务器标记

    /**
     * Gson can use this no-argument constructor when it builds instances from JSON.
     */
    public BookUpdateInfo() {
    }

    /**
     * Returns an empty string instead of null so callers can compare without a null check;
     * getServertag does the same, while the other getters return null when unset.
     */
    public String getBookid() {
        return bookid != null ? bookid : "";
    }

    public void setBookid(String bookid) {
        this.bookid = bookid;
    }

    public String getChapterid() {
        return chapterid;
    }

    public void setChapterid(String chapterid) {
        this.chapterid = chapterid;
    }

    public String getLastupdate() {
        return lastupdate;
    }

    public void setLastupdate(String lastupdate) {
        this.lastupdate = lastupdate;
    }

    public String getCount() {
        return count;
    }

    public void setCount(String count) {
        this.count = count;
    }

    public String getLastchaptertitle() {
        return lastchaptertitle;
    }

    public void setLastchaptertitle(String lastchaptertitle) {
        this.lastchaptertitle = lastchaptertitle;
    }

    public String getBookname() {
        return bookname;
    }

    public void setBookname(String bookname) {
        this.bookname = bookname;
    }

    public String getServertag() {
        return servertag != null ? servertag : "";
    }

    public void setServertag(String servertag) {
        this.servertag = servertag;
    }
}
