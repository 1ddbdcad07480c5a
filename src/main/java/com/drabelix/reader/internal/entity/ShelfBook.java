/*
 * Models one bookshelf entry that comes from one of three places: copied from a StoreBook, built
 * from a local file name by fromNativeBook, or rebuilt from a Parcel. Store metadata is kept
 * beside the reading progress (byte index, char index, chapter id and chapter title) and beside
 * flags for new chapters, native files and hiding. The server tag drives the source checks, and
 * getBookmdUsed picks which md value toStoreBook sends back. writeToParcel and the Parcel
 * constructor must keep one field order. Fields left out of that order come back null or zero
 * after a round trip.
 */
package com.drabelix.reader.internal.entity;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.drabelix.reader.internal.json.entity.StoreBook;
import com.drabelix.reader.internal.reader.book.NativeBook;

/**
 * 书架书籍实体
 */

public class ShelfBook implements Parcelable
{
    private String bookid;
    private String title;
    private String author;
    private String description;
    private String image;
    private String finishflag;
    private String categoryname;
    private String star;
    private String totalviews;
    private String wordtotal;
    private String lastupdate;
    private String path;
    /**
     * catalogcontent, chapterCountRemain, lastmodify, lastChapterTitle and manualclassify are not
     * in the Parcel order, so they come back null or zero after passing through CREATOR.
     */
    private String catalogcontent;
    private String servertag;
    /**
     * Public, and no code here sets it; it is not written to the Parcel, so a copy made through
     * CREATOR reads 0.
     */
    public int chapterCount;
    /**
     * setHasnew stores this as the string "1" or "0"; getHasnew reads anything but "1", null
     * included, as false.
     */
    private String hasnew;
    private String bookmd;
    /**
     * When non-empty, getBookmdUsed and toStoreBook prefer it over bookmd; it stays null after the
     * StoreBook constructor.
     */
    private String booknewmd;//更新后的book MD
    private String namemd5;
    private String authormd5;
    private String bookurl;
    private String chapterCountRemain;
    private long lastmodify;

    /**阅读进度*/
    private int lastpositionByteIndex;
    /**
     * Both factory paths set it to 0 along with the byte index, so a new entry starts at the
     * beginning; the two indices are stored side by side and neither is derived from the other
     * here.
     */
    private int lastpositionCharIndex;
    private String lastpositionChapterId;
    private String lastpositionChapterTitle;

    private String lastChapterTitle;

    /**是否本地书籍*/
    private int isnative;

    /**隐藏书籍*/
    public int hide;

    /**是否需要更新*/
    private int needUpdate;

    //本地字段
    private String manualclassify;

    /**
     * Delegates to the copying constructor; a null book throws NullPointerException at the first
     * getter call.
     */
    public static ShelfBook fromStoreBook(StoreBook book)
    {
        return new ShelfBook(book);
    }

    /**
     * Returns null for a null or empty name instead of throwing. The id and title both come from
     * NativeBook helpers applied to the same name, and the full name is kept as path. Progress
     * starts at 0 and isnative is 1, so getIsnative is true; author, server tag and md stay null.
     */
    public static ShelfBook fromNativeBook(String filename)
    {
        if(TextUtils.isEmpty(filename)) return null;
        String key = NativeBook.createKey(filename);
        String title = NativeBook.createTitle(filename);
        ShelfBook shelfBook = new ShelfBook();
        shelfBook.setBookid(key);
        shelfBook.setTitle(title);
        shelfBook.setPath(filename);
        shelfBook.setLastpositionByteIndex(0);
        shelfBook.setLastpositionCharIndex(0);
        shelfBook.setIsnative(1);
        return shelfBook;
    }

    /**
     * Leaves every field null or zero; fromNativeBook fills in what it needs afterwards.
     */
    public ShelfBook(){}

    /**
     * Copies store metadata field by field; wordcount lands in wordtotal and md in bookmd. Path,
     * hasnew and booknewmd stay null, reading progress starts at 0, and the book is marked neither
     * native nor hidden.
     */
    public ShelfBook(StoreBook book)
    {
        bookid = book.getBookid();
        title = book.getTitle();
        author = book.getAuthor();
        description = book.getDescription();
        image = book.getImage();
        finishflag = book.getFinishflag();
        categoryname = book.getCategoryname();
        star = book.getStar();
        totalviews = book.getTotalviews();
        wordtotal = book.getWordcount();
        lastupdate = book.getLastupdate();
        servertag = book.getServertag();
        bookmd = book.getMd();
        namemd5 = book.getNamemd5();
        authormd5 = book.getAuthormd5();
        bookurl = book.getBookurl();
        lastpositionChapterId = null;
        lastpositionByteIndex = 0;
        lastpositionCharIndex = 0;
        isnative = 0;
        hide = 0;
    }

    /**
     * Never returns null: an unset id reads as an empty string, so callers can use it as a key or
     * compare it without a null check.
     */
    public String getBookid()
    {
        return bookid != null ? bookid : "";
    }

    public void setBookid(String bookid)
    {
        this.bookid = bookid;
    }

    public String getTitle()
    {
        return title;
    }

    public void setTitle(String title)
    {
        this.title = title;
    }

    public String getAuthor()
    {
        return author;
    }

    public void setAuthor(String author)
    {
        this.author = author;
    }

    public String getDescription()
    {
        return description;
    }

    public void setDescription(String description)
    {
        this.description = description;
    }

    public String getImage()
    {
        return image;
    }

    public void setImage(String image)
    {
        this.image = image;
    }

    public String getFinishflag()
    {
        return finishflag;
    }

    public void setFinishflag(String finishflag)
    {
        this.finishflag = finishflag;
    }

    public String getCategoryname()
    {
        return categoryname;
    }

    public void setCategoryname(String categoryname)
    {
        this.categoryname = categoryname;
    }

    public String getStar()
    {
        return star;
    }

    public void setStar(String star)
    {
        this.star = star;
    }

    public String getTotalviews()
    {
        return totalviews;
    }

    public void setTotalviews(String totalviews)
    {
        this.totalviews = totalviews;
    }

    public String getWordtotal()
    {
        return wordtotal;
    }

    public void setWordtotal(String wordtotal)
    {
        this.wordtotal = wordtotal;
    }

    public String getLastupdate()
    {
        return lastupdate;
    }

    public void setLastupdate(String lastupdate)
    {
        this.lastupdate = lastupdate;
    }

    public String getPath()
    {
        return path;
    }

    public void setPath(String path)
    {
        this.path = path;
    }

    public String getCatalogcontent()
    {
        return catalogcontent;
    }

    public void setCatalogcontent(String catalogcontent)
    {
        this.catalogcontent = catalogcontent;
    }

    /**
     * Follows the same null-to-empty rule as getBookid; the source checks below rely on it.
     */
    public String getServertag()
    {
        return servertag != null ? servertag : "";
    }

    public void setServertag(String servertag)
    {
        this.servertag = servertag;
    }

    /**
     * True only for a non-empty tag that differs from the fixed home tag. Example: a null tag
     * gives "", which is empty, so the result is false; an unknown non-empty tag gives true.
     */
    public boolean isForeignServer()
    {
        return !"kuaiting".equals(getServertag()) && !TextUtils.isEmpty(getServertag());
    }

    /**
     * True when neither book is foreign, or when both tags are equal. Example: a null tag and an
     * empty tag both count as home, so the result is true; two different foreign tags give false.
     * other must not be null.
     */
    public boolean isSameServerTag(ShelfBook other)
    {
        return (!isForeignServer() && !other.isForeignServer()) || (getServertag() != null && getServertag().equals(other.getServertag()));
    }

    /**
     * Exact, case-sensitive match against a fixed tag, as are the two checks below; an unset tag
     * matches none of them.
     */
    public boolean isSouGouBook()
    {
        return "sougou".equals(getServertag());
    }

    public boolean isZhuiShuBook()
    {
        return "zhuishu".equals(getServertag());
    }

    public boolean isBiQuGeBook()
    {
        return "biquge".equals(getServertag());
    }

    public boolean getHasnew()
    {
        return "1".equals(hasnew);
    }

    public void setHasnew(boolean hasnew)
    {
        this.hasnew = hasnew ? "1" : "0";
    }

    public String getLastChapterTitle() {
        return lastChapterTitle;
    }

    public void setLastChapterTitle(String lastChapterTitle) {
        this.lastChapterTitle = lastChapterTitle;
    }

    public String getChapterCountRemain()
    {
        return chapterCountRemain;
    }

    public void setChapterCountRemain(String chapterCountRemain)
    {
        this.chapterCountRemain = chapterCountRemain;
    }

    public String getLastpositionChapterId()
    {
        return lastpositionChapterId;
    }

    public void setLastpositionChapterId(String lastpositionChapterId)
    {
        this.lastpositionChapterId = lastpositionChapterId;
    }

    public String getLastpositionChapterTitle()
    {
        return lastpositionChapterTitle;
    }

    public void setLastpositionChapterTitle(String lastpositionChapterTitle)
    {
        this.lastpositionChapterTitle = lastpositionChapterTitle;
    }

    public int getLastpositionByteIndex()
    {
        return lastpositionByteIndex;
    }

    public void setLastpositionByteIndex(int lastpositionByteIndex)
    {
        this.lastpositionByteIndex = lastpositionByteIndex;
    }

    public int getLastpositionCharIndex()
    {
        return lastpositionCharIndex;
    }

    public void setLastpositionCharIndex(int lastpositionCharIndex)
    {
        this.lastpositionCharIndex = lastpositionCharIndex;
    }

    /**
     * Any nonzero stored value counts as native, not only the 1 that fromNativeBook sets.
     */
    public boolean getIsnative()
    {
        return isnative != 0;
    }

    public void setIsnative(int isnative)
    {
        this.isnative = isnative;
    }

    public int getNeedUpdate()
    {
        return needUpdate;
    }

    public void setNeedUpdate(int needUpdate)
    {
        this.needUpdate = needUpdate;
    }

    public long getLastmodify() {
        return lastmodify;
    }

    public void setLastmodify(long lastmodify) {
        this.lastmodify = lastmodify;
    }

    public String getBookmd()
    {
        return bookmd;
    }

    public void setBookmd(String bookmd)
    {
        this.bookmd = bookmd;
    }

    public String getBooknewmd()
    {
        return booknewmd;
    }

    public void setBooknewmd(String booknewmd)
    {
        this.booknewmd = booknewmd;
    }

    /**
     * Chooses booknewmd unless it is null or empty, otherwise bookmd. Example: bookmd "a" with
     * booknewmd "" gives "a"; booknewmd "b" gives "b".
     */
    public String getBookmdUsed()
    {
        return !TextUtils.isEmpty(booknewmd) ? booknewmd : bookmd;
    }

    public String getNamemd5()
    {
        return namemd5;
    }

    public void setNamemd5(String namemd5)
    {
        this.namemd5 = namemd5;
    }

    public String getAuthormd5()
    {
        return authormd5;
    }

    public void setAuthormd5(String authormd5)
    {
        this.authormd5 = authormd5;
    }

    public String getManualclassify()
    {
        return manualclassify;
    }

    public void setManualclassify(String manualclassify)
    {
        this.manualclassify = manualclassify;
    }

    public String getBookurl()
    {
        return bookurl;
    }

    public void setBookurl(String bookurl)
    {
        this.bookurl = bookurl;
    }

    public int getHide()
    {
        return hide;
    }

    public void setHide(int hide)
    {
        this.hide = hide;
    }

    /**
     * Builds a StoreBook back from the metadata the StoreBook constructor copied, and md takes
     * getBookmdUsed so an updated value wins. bookid and servertag are passed as the raw fields,
     * so they may be null here even though their getters return empty strings. Path, progress and
     * the local flags are dropped.
     */
    public StoreBook toStoreBook(){
        StoreBook storeBook = new StoreBook();
        storeBook.setBookid(bookid);
        storeBook.setTitle(title);
        storeBook.setAuthor(author);
        storeBook.setDescription(description);
        storeBook.setImage(image);
        storeBook.setFinishflag(finishflag);
        storeBook.setCategoryname(categoryname);
        storeBook.setStar(star);
        storeBook.setTotalviews(totalviews);
        storeBook.setWordcount(wordtotal);
        storeBook.setLastupdate(lastupdate);
        storeBook.setServertag(servertag);
        storeBook.setMd(getBookmdUsed());
        storeBook.setNamemd5(namemd5);
        storeBook.setAuthormd5(authormd5);
        storeBook.setBookurl(bookurl);
        return storeBook;
    }

    /**
     * Reads strings and ints in exactly the order writeToParcel writes them; reordering, adding or
     * removing a field on one side alone shifts every later read.
     */
    public ShelfBook(Parcel in)
    {
        bookid = in.readString();
        title = in.readString();
        author = in.readString();
        description = in.readString();
        image = in.readString();
        finishflag = in.readString();
        categoryname = in.readString();
        star = in.readString();
        totalviews = in.readString();
        wordtotal = in.readString();
        lastupdate = in.readString();
        path = in.readString();
        servertag = in.readString();
        hasnew = in.readString();
        lastpositionChapterId = in.readString();
        lastpositionChapterTitle = in.readString();
        lastpositionByteIndex = in.readInt();
        lastpositionCharIndex = in.readInt();
        isnative = in.readInt();
        needUpdate = in.readInt();
        bookmd = in.readString();
        booknewmd = in.readString();
        namemd5 = in.readString();
        authormd5 = in.readString();
        bookurl = in.readString();
        hide = in.readInt();
    }

    /**
     * The Parcelable factory that rebuilds single entries and arrays of entries from a Parcel.
     */
    public static final Creator<ShelfBook> CREATOR = new Creator<ShelfBook>()
    {
        @Override
        public ShelfBook createFromParcel(Parcel in)
        {
            return new ShelfBook(in);
        }

        @Override
        public ShelfBook[] newArray(int size)
        {
            return new ShelfBook[size];
        }
    };

    /**
     * Zero, because no file descriptors are written.
     */
    @Override
    public int describeContents()
    {
        return 0;
    }

    /**
     * Writes 16 strings, then 4 ints, then 5 strings, then hide as a final int; the Parcel
     * constructor follows this exact sequence.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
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
        dest.writeString(lastupdate);
        dest.writeString(path);
        dest.writeString(servertag);
        dest.writeString(hasnew);
        dest.writeString(lastpositionChapterId);
        dest.writeString(lastpositionChapterTitle);
        dest.writeInt(lastpositionByteIndex);
        dest.writeInt(lastpositionCharIndex);
        dest.writeInt(isnative);
        dest.writeInt(needUpdate);
        dest.writeString(bookmd);
        dest.writeString(booknewmd);
        dest.writeString(namemd5);
        dest.writeString(authormd5);
        dest.writeString(bookurl);
        dest.writeInt(hide);
    }
}
