package com.drabelix.reader.internal.reader.book;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;

/**
 * One entry of a book's contents. Online books find a chapter by its id (and url on a site);
 * local files by its byte position and length in the file.
 */
public class BookCatalogItem implements Parcelable {
    @Expose
    private String chapterid;
    @Expose
    private String chaptertitle;
    @Expose
    private String url;
    @Expose
    private int position;
    @Expose
    private int length;

    public BookCatalogItem() {
    }

    public String getChapterId() {
        return chapterid;
    }

    public void setChapterId(String chapterId) {
        this.chapterid = chapterId;
    }

    public String getChapterTitle() {
        return chaptertitle;
    }

    public void setChapterTitle(String chapterTitle) {
        this.chaptertitle = chapterTitle;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public int getLength() {
        return length;
    }

    public void setLength(int length) {
        this.length = length;
    }

    protected BookCatalogItem(Parcel src) {
        chapterid = src.readString();
        chaptertitle = src.readString();
        url = src.readString();
        position = src.readInt();
        length = src.readInt();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(chapterid);
        dest.writeString(chaptertitle);
        dest.writeString(url);
        dest.writeInt(position);
        dest.writeInt(length);
    }

    public static final Parcelable.Creator<BookCatalogItem> CREATOR = new Parcelable.Creator<BookCatalogItem>() {
        @Override
        public BookCatalogItem createFromParcel(Parcel source) {
            return new BookCatalogItem(source);
        }

        @Override
        public BookCatalogItem[] newArray(int size) {
            return new BookCatalogItem[size];
        }
    };
}
