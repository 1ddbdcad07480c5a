/*
 * Holds one chapter's text as a single String, next to the fields of JsonResponse.
 */
package com.drabelix.reader.internal.json.response;

import com.google.gson.annotations.Expose;

/**
 * 一章的正文.
 */
public class DownloadChapterResponse extends JsonResponse {
	@Expose
	private String text;

	public String getText() {
		return text;
	}
}
