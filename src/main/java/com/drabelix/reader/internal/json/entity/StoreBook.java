/*
 * Book entry from store listings, filled by Gson through its @Expose fields and passed between
 * Android components as a Parcelable. Most text getters turn null into an empty string, and the
 * server-tag checks build on getServertag. The parcel constructor reads fields in exactly the
 * order writeToParcel writes them. lastmodify and nativeADDataRef are neither exposed to Gson nor
 * parcelled, so they are not carried over by either path.
 */
package com.drabelix.reader.internal.json.entity;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.google.gson.annotations.Expose;
import com.qq.e.ads.nativ.NativeADDataRef;

public class StoreBook implements Parcelable {
    private long lastmodify;
    @Expose
    private String bookid;
    @Expose
    private String title;
    @Expose
    private String author;
    @Expose
    private String description;
    @Expose
    private String image;
    @Expose
    private String finishflag;
    @Expose
    private String categoryname;//分类名
    @Expose
    private String star;
    @Expose
    private String totalviews;//总浏览量
    @Expose
    private String wordtotal;
    @Expose
    private String md;
    @Expose
    private String wordcount;
    @Expose
    private String lastupdate;
    @Expose
    private String servertag;// 服务器标记
    @Expose
    private String status;// 连载状态
    @Expose
    private ChapterInfo lastChapter;// 最后一章的信息
    @Expose
    private String namemd5;
    @Expose
    private String authormd5;
    @Expose
    private String bookurl;

    private NativeADDataRef nativeADDataRef;

    /**
     * Null becomes an empty string, so a book with no id still compares and displays without a
     * null check; title, author, description, finishflag, categoryname, wordtotal, wordcount,
     * lastupdate and servertag follow the same pattern.
     */
    public String getBookid() {
        return bookid != null ? bookid : "";
    }

    public void setBookid(String bookid) {
        this.bookid = bookid;
    }

    public String getTitle() {
        return title != null ? title : "";
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getAuthor() {
        return author != null ? author : "";
    }

    public void setAuthor(String author) {
        this.author = author;
    }

    public String getDescription() {
        return description != null ? description : "";
    }

    public void setDescription(String description) {
        this.description = description;
    }

    /**
     * Unlike the null-safe getters, this one and those for star, totalviews, md, status,
     * lastChapter, namemd5, authormd5 and bookurl return null when the value is unset.
     */
    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public String getFinishflag() {
        return finishflag != null ? finishflag : "";
    }

    public void setFinishflag(String finishflag) {
        this.finishflag = finishflag;
    }

    public String getCategoryname() {
        return categoryname != null ? categoryname : "";
    }

    public void setCategoryname(String categoryname) {
        this.categoryname = categoryname;
    }

    public String getStar() {
        return star;
    }

    public void setStar(String star) {
        this.star = star;
    }

    public String getTotalviews() {
        return totalviews;
    }

    public void setTotalviews(String totalviews) {
        this.totalviews = totalviews;
    }

    public String getWordtotal() {
        return wordtotal != null ? wordtotal : "";
    }

    public void setWordtotal(String wordtotal) {
        this.wordtotal = wordtotal;
    }

    public String getWordcount() {
        return wordcount != null ? wordcount : "";
    }

    public void setWordcount(String wordcount) {
        this.wordcount = wordcount;
    }

    public String getLastupdate() {
        return lastupdate != null ? lastupdate : "";
    }

    public void setLastupdate(String lastupdate) {
        this.lastupdate = lastupdate;
    }

    public String getMd() {
        return md;
    }

    public void setMd(String md) {
        this.md = md;
    }

    public String getServertag() {
        return servertag != null ? servertag : "";
    }

    public void setServertag(String servertag) {
        this.servertag = servertag;
    }

    public boolean isForeignServer() {
        // True when the tag is non-empty and differs from one fixed tag. Because getServertag maps
        // null to an empty string, a missing tag counts as not foreign: tag "x" gives true, a null
        // tag gives false.
        return !"kuaiting".equals(getServertag()) && !TextUtils.isEmpty(getServertag());
    }

    /**
     * This and the next two checks compare the tag exactly and case-sensitively, so a tag that
     * differs only in letter case matches none of them.
     */
    public boolean isSouGouBook() {
        return "sougou".equals(getServertag());
    }

    public boolean isBiQuGeBook() {
        return "biquge".equals(getServertag());
    }

    public boolean isZhuiShuBook() {
        return "zhuishu".equals(getServertag());
    }

    public long getLastmodify() {
        return lastmodify;
    }

    public void setLastmodify(long lastmodify) {
        this.lastmodify = lastmodify;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public ChapterInfo getLastChapter() {
        return lastChapter;
    }

    public void setLastChapter(ChapterInfo lastChapter) {
        this.lastChapter = lastChapter;
    }

    public String getNamemd5() {
        return namemd5;
    }

    public void setNamemd5(String namemd5) {
        this.namemd5 = namemd5;
    }

    public String getAuthormd5() {
        return authormd5;
    }

    public void setAuthormd5(String authormd5) {
        this.authormd5 = authormd5;
    }

    public String getBookurl() {
        return bookurl;
    }

    public void setBookurl(String bookurl) {
        this.bookurl = bookurl;
    }

    /**
     * Android calls CREATOR to rebuild a StoreBook from a parcel and to allocate typed arrays of
     * them.
     */
    public static final Creator<StoreBook> CREATOR = new Creator<StoreBook>() {
        @Override
        public StoreBook createFromParcel(Parcel source) {
            return new StoreBook(source);
        }

        @Override
        public StoreBook[] newArray(int size) {
            return new StoreBook[size];
        }
    };

    public StoreBook() {
    }

    /**
     * Must read in the same order writeToParcel writes, field for field; adding or moving one
     * field shifts every value after it. md comes after lastupdate here, matching the write side
     * rather than the declaration order.
     */
    public StoreBook(Parcel source) {
        bookid = source.readString();
        title = source.readString();
        author = source.readString();
        description = source.readString();
        image = source.readString();
        finishflag = source.readString();
        categoryname = source.readString();
        star = source.readString();
        totalviews = source.readString();
        wordtotal = source.readString();
        wordcount = source.readString();
        lastupdate = source.readString();
        md = source.readString();
        servertag = source.readString();
        status = source.readString();
        // Passing ChapterInfo's class loader lets the nested Parcelable be resolved; a null
        // lastChapter is written as null and read back as null.
        lastChapter = source.readParcelable(ChapterInfo.class.getClassLoader());
        namemd5 = source.readString();
        authormd5 = source.readString();
        bookurl = source.readString();
    }

    @Override
    public int describeContents() {
        // Returning 0 declares that the parcel carries no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(bookid);
        dest.writeString(title);
        dest.writeString(author);
        dest.writeString(description);
        dest.writeString(image);
        dest.writeString(finishflag);
        dest.writeString(categoryname);
        dest.writeString(star);
        dest.writeString(totalviews);
        dest.writeString(wordtotal);
        dest.writeString(wordcount);
        dest.writeString(lastupdate);
        dest.writeString(md);
        dest.writeString(servertag);
        dest.writeString(status);
        // The incoming flags are passed on, so the nested chapter is written in the same mode as
        // this book.
        dest.writeParcelable(lastChapter, flags);
        dest.writeString(namemd5);
        dest.writeString(authormd5);
        dest.writeString(bookurl);
    }


    public NativeADDataRef getNativeADDataRef() {
        return nativeADDataRef;
    }

    public void setNativeADDataRef(NativeADDataRef nativeADDataRef) {
        this.nativeADDataRef = nativeADDataRef;
    }
}
