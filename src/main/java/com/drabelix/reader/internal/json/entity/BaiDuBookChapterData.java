/*
 * Holds one chapter body and converts it from HTML in place.
 */
package com.drabelix.reader.internal.json.entity;

import android.text.Html;

import com.google.gson.annotations.Expose;

/**
 * A Baidu chapter; content arrives as HTML.
 */
public class BaiDuBookChapterData {
	@Expose
	private String content;

	public String getContent() {
		return content;
	}

	/**
	 * Replaces the HTML content by its text, paragraphs and line breaks kept as new lines.
	 */
	public String contentToPlainText() {
		// Null content is returned as it is. The field is overwritten, so getContent afterwards
		// returns text, and a second call parses that text as HTML again.
		if (content != null) {
			content = Html.fromHtml(content).toString();
		}
		return content;
	}
}
