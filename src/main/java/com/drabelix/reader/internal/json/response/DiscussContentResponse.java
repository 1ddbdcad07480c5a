/*
 * Holds one discussion as a single DiscussionInfo object under the key discusscontent, the same
 * type used for list entries.
 */
package com.drabelix.reader.internal.json.response;

import com.google.gson.annotations.Expose;
import com.drabelix.reader.internal.json.entity.DiscussionInfo;

/**
 * 获取讨论内容响应
 */
public class DiscussContentResponse extends JsonResponse {
	@Expose
	private DiscussionInfo discusscontent;

	public DiscussionInfo getDiscusscontent() {
		return discusscontent;
	}

	public void setDiscusscontent(DiscussionInfo discusscontent) {
		this.discusscontent = discusscontent;
	}

}
