/*
 * Holds one page of book reviews: a next page value, a total kept as a string and the list of
 * BookReviewInfo entries.
 */
package com.drabelix.reader.internal.json.response;

import com.google.gson.annotations.Expose;
import com.drabelix.reader.internal.json.entity.BookReviewInfo;

import java.util.List;

public class BookReviewListResponse extends JsonResponse {
	@Expose
	private String nextpage;
	/**
	 * The field name, spelling included, is the JSON key, so changing it would stop the total from
	 * being read.
	 */
	@Expose
	private String bookreviewtotoal;
	@Expose
	private List<BookReviewInfo> bookreviewlistinfo;
	
	public String getNextpage() {
		return nextpage;
	}
	public void setNextpage(String nextpage) {
		this.nextpage = nextpage;
	}
	public String getBookreviewtotoal() {
		return bookreviewtotoal;
	}
	public void setBookreviewtotoal(String bookreviewtotoal) {
		this.bookreviewtotoal = bookreviewtotoal;
	}
	public List<BookReviewInfo> getBookreviewlistinfo() {
		return bookreviewlistinfo;
	}
	public void setBookreviewlistinfo(List<BookReviewInfo> bookreviewlistinfo) {
		this.bookreviewlistinfo = bookreviewlistinfo;
	}
}
