/*
 * Holds the chapter server's content reply, a single String with no ret or msg around it.
 */
package com.drabelix.reader.internal.json.response;

import com.google.gson.annotations.Expose;

/**
 * 章节服务器的回复: data is the request that fetches the chapter text.
 */
public class TheServerBookContentResponse {
	@Expose
	private String data;

	public String getData() {
		return data;
	}
}
