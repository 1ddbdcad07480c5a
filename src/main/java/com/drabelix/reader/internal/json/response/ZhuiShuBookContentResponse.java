/*
 * Holds a ZhuiShu chapter reply whose text sits in chapter.body; a missing chapter key leaves
 * getChapter null.
 */
package com.drabelix.reader.internal.json.response;

import com.google.gson.annotations.Expose;

/**
 * 追书章节内容.
 */
public class ZhuiShuBookContentResponse {
	@Expose
	private Chapter chapter;

	public Chapter getChapter() {
		return chapter;
	}

	public static class Chapter {
		@Expose
		private String body;

		public String getBody() {
			return body;
		}
	}
}
