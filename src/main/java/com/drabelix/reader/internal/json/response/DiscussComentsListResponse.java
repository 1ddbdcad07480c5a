/*
 * Holds one page of comments as DiscussionInfo entries plus a next page string, the same entry
 * type DiscussContentResponse and GeneralDiscussListResponse use.
 */
package com.drabelix.reader.internal.json.response;

import com.google.gson.annotations.Expose;
import com.drabelix.reader.internal.json.entity.DiscussionInfo;

import java.util.List;

/**
 * 获取讨论评论列表响应
 */
public class DiscussComentsListResponse extends JsonResponse {
	@Expose
	private String nextpage;
	@Expose
	private List<DiscussionInfo> commentslist;
	
	public String getNextpage() {
		return nextpage;
	}
	public void setNextpage(String nextpage) {
		this.nextpage = nextpage;
	}
	public List<DiscussionInfo> getCommentslist() {
		return commentslist;
	}
	public void setCommentslist(List<DiscussionInfo> commentslist) {
		this.commentslist = commentslist;
	}
}
