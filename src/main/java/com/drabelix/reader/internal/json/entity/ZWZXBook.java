/*
 * Gson-bound book record with id, name, cover, author name, introduction, an integer isend flag
 * and a timespan string. Getters return the raw fields, so a key missing from the JSON reads as
 * null, or as 0 for isend.
 */
package com.drabelix.reader.internal.json.entity;

import com.google.gson.annotations.Expose;

public class ZWZXBook {
    @Expose
    private String bookid;
    @Expose
    private String bookname;
    @Expose
    private String bookcover;
    @Expose
    private String authorname;
    @Expose
    private String introduction;
    /**
     * As an int, isend is 0 when the JSON lacks it, so a missing value and an explicit 0 cannot be
     * told apart.
     */
    @Expose
    private int isend;
    /**
     * Kept as the received string; nothing here parses it as a time.
     */
    @Expose
    private String timespan;

    public String getBookid() {
        return bookid;
    }

    public void setBookid(String bookid) {
        this.bookid = bookid;
    }

    public String getBookname() {
        return bookname;
    }

    public void setBookname(String bookname) {
        this.bookname = bookname;
    }

    public String getBookcover() {
        return bookcover;
    }

    public void setBookcover(String bookcover) {
        this.bookcover = bookcover;
    }

    public String getAuthorname() {
        return authorname;
    }

    public void setAuthorname(String authorname) {
        this.authorname = authorname;
    }

    public String getIntroduction() {
        return introduction;
    }

    public void setIntroduction(String introduction) {
        this.introduction = introduction;
    }

    public int getIsend() {
        return isend;
    }

    public void setIsend(int isend) {
        this.isend = isend;
    }

    public String getTimespan() {
        return timespan;
    }

    public void setTimespan(String timespan) {
        this.timespan = timespan;
    }
}
