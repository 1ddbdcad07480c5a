/*
 * Holds one book's details as parsed by performRequest's Gson: the scalar values, counts and star
 * included, all arrive as strings, plus related books, last update info and other app entries. Any
 * key missing from the reply leaves its field null, so callers must check before use.
 */
package com.drabelix.reader.internal.json.response;

import com.google.gson.annotations.Expose;
import com.drabelix.reader.internal.json.entity.AppInfo;
import com.drabelix.reader.internal.json.entity.BookLastUpdateInfo;
import com.drabelix.reader.internal.json.entity.StoreBook;

import java.util.List;

/**
 * 获取电子书详细信息响应
 */
public class BookDetailResponse extends JsonResponse {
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
	private String categoryname;
	/**
	 * star, totalviews and wordtotal stay strings; any numeric use must parse them, which fails on
	 * non-numeric text.
	 */
	@Expose
	private String star;
	@Expose
	private String totalviews;
	@Expose
	private String wordtotal;
	/**
	 * praisescount and eggscount use the same keys as AddBookPraiseResponse and
	 * AddBookEggResponse.
	 */
	@Expose
	private String praisescount;
	@Expose
	private String eggscount;
	@Expose
	private String morecount;
	/**
	 * An absent array leaves this null rather than an empty list.
	 */
	@Expose
	private List<StoreBook> relatedbookinfo;
	@Expose
	private BookLastUpdateInfo lastupdateinfo;
	/**
	 * Parsed as a list of AppInfo under the same null rule as relatedbookinfo.
	 */
	@Expose
	private List<AppInfo> otherappinfo;
	
	public String getBookid() {
		return bookid;
	}
	public void setBookid(String bookid) {
		this.bookid = bookid;
	}
	public String getTitle() {
		return title;
	}
	public void setTitle(String title) {
		this.title = title;
	}
	public String getAuthor() {
		return author;
	}
	public void setAuthor(String author) {
		this.author = author;
	}
	public String getDescription() {
		return description;
	}
	public void setDescription(String description) {
		this.description = description;
	}
	public String getImage() {
		return image;
	}
	public void setImage(String image) {
		this.image = image;
	}
	public String getFinishflag() {
		return finishflag;
	}
	public void setFinishflag(String finishflag) {
		this.finishflag = finishflag;
	}
	public String getCategoryname() {
		return categoryname;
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
		return wordtotal;
	}
	public void setWordtotal(String wordtotal) {
		this.wordtotal = wordtotal;
	}
	public String getPraisescount() {
		return praisescount;
	}
	public void setPraisescount(String praisescount) {
		this.praisescount = praisescount;
	}
	public String getEggscount() {
		return eggscount;
	}
	public void setEggscount(String eggscount) {
		this.eggscount = eggscount;
	}
	public String getMorecount() {
		return morecount;
	}
	public void setMorecount(String morecount) {
		this.morecount = morecount;
	}
	public List<StoreBook> getRelatedbookinfo() {
		return relatedbookinfo;
	}
	public void setRelatedbookinfo(List<StoreBook> relatedbookinfo) {
		this.relatedbookinfo = relatedbookinfo;
	}
	public BookLastUpdateInfo getLastupdateinfo() {
		return lastupdateinfo;
	}
	public void setLastupdateinfo(BookLastUpdateInfo lastupdateinfo) {
		this.lastupdateinfo = lastupdateinfo;
	}
	public List<AppInfo> getOtherappinfo() {
		return otherappinfo;
	}
	public void setOtherappinfo(List<AppInfo> otherappinfo) {
		this.otherappinfo = otherappinfo;
	}
}
