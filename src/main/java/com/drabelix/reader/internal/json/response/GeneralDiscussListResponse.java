/*
 * Holds a page of discussions as DiscussionInfo entries plus nextpage as a string; Gson maps both
 * by field name, so renaming either changes the key it reads.
 */
package com.drabelix.reader.internal.json.response;

import com.google.gson.annotations.Expose;
import com.drabelix.reader.internal.json.entity.DiscussionInfo;

import java.util.List;

/**
 * 讨论列表响应
 */
public class GeneralDiscussListResponse extends JsonResponse {
	@Expose
	private List<DiscussionInfo> discusslist;
	@Expose
	private String nextpage;
	
	public List<DiscussionInfo> getDiscusslist() {
		return discusslist;
	}
	public void setDiscusslist(List<DiscussionInfo> discusslist) {
		this.discusslist = discusslist;
	}
	public String getNextpage() {
		return nextpage;
	}
	public void setNextpage(String nextpage) {
		this.nextpage = nextpage;
	}
	
	
}
