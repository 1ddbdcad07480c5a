/*
 * Holds one page of a user book list: a uid string, UserBookListItem entries under booklist and
 * nextpage.
 */
package com.drabelix.reader.internal.json.response;

import com.google.gson.annotations.Expose;
import com.drabelix.reader.internal.json.entity.UserBookListItem;

import java.util.List;

/**
 * 获得书单信息响应
 */
public class GetBookListResponse extends JsonResponse {
	@Expose
	private String uid;
	@Expose
	private List<UserBookListItem> booklist;
	/**
	 * As in the other list replies, nextpage stays a string and is null when the key is absent.
	 */
	@Expose
	private String nextpage;
	
	public String getUid() {
		return uid;
	}
	public void setUid(String uid) {
		this.uid = uid;
	}
	
	public List<UserBookListItem> getBooklist() {
		return booklist;
	}
	public void setBooklist(List<UserBookListItem> booklist) {
		this.booklist = booklist;
	}
	public String getNextpage() {
		return nextpage;
	}
	public void setNextpage(String nextpage) {
		this.nextpage = nextpage;
	}
	
	
}
