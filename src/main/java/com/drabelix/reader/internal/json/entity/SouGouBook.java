/*
 * Book record filled from JSON, with every field as text and the field names used as the keys.
 * Only bookname, author, desc and picurl have setters, so these four can be filled in or changed
 * after parsing, while bookid, md, nameMD5 and authorMD5 stay as received. status and type are
 * strings as well, so they are compared with equals rather than as numbers.
 */
package com.drabelix.reader.internal.json.entity;

import com.google.gson.annotations.Expose;

/**
 * A book of a Sogou search or directory: md identifies the source, site, date and chapter its latest update.
 */
public class SouGouBook {
	@Expose
	private String bookid;
	@Expose
	private String md;
	@Expose
	private String bookname;
	@Expose
	private String author;
	@Expose
	private String desc;
	@Expose
	private String picurl;
	@Expose
	private String type;
	@Expose
	private String status;
	/**
	 * Nothing here computes nameMD5 or authorMD5 from bookname or author, so setBookname and
	 * setAuthor leave these fields unchanged.
	 */
	@Expose
	private String nameMD5;
	@Expose
	private String authorMD5;
	@Expose
	private String site;
	@Expose
	private String date;
	@Expose
	private String chapter;

	public String getBookid() {
		return bookid;
	}

	public String getMd() {
		return md;
	}

	public String getBookname() {
		return bookname;
	}

	public void setBookname(String bookname) {
		this.bookname = bookname;
	}

	public String getAuthor() {
		return author;
	}

	public void setAuthor(String author) {
		this.author = author;
	}

	public String getDesc() {
		return desc;
	}

	public void setDesc(String desc) {
		this.desc = desc;
	}

	public String getPicurl() {
		return picurl;
	}

	public void setPicurl(String picurl) {
		this.picurl = picurl;
	}

	public String getType() {
		return type;
	}

	public String getStatus() {
		return status;
	}

	public String getNameMD5() {
		return nameMD5;
	}

	public String getAuthorMD5() {
		return authorMD5;
	}

	public String getSite() {
		return site;
	}

	public String getDate() {
		return date;
	}

	public String getChapter() {
		return chapter;
	}
}
