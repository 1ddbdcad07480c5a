/*
 * Holds a Sogou chapter reply, whose text arrives under content or data, and xmlToPlainText
 * rewrites both lists in place so callers read plain text from the same getters afterwards.
 */
package com.drabelix.reader.internal.json.response;

import android.text.Html;

import com.drabelix.reader.internal.json.entity.SouGouBookContent;
import com.google.gson.annotations.Expose;

import java.util.List;

/**
 * 搜狗章节内容: the text is in content (blocks) or in data (chapters), as the endpoint gives it.
 */
public class SouGouBookContentResponse {
	@Expose
	private List<SouGouBookContent> content;
	@Expose
	private List<Data> data;

	public List<SouGouBookContent> getContent() {
		return content;
	}

	public List<Data> getData() {
		return data;
	}

	/**
	 * Replaces the XML markup of every text by plain text, paragraphs and line breaks kept as new
	 * lines.
	 */
	public void xmlToPlainText() {
		// Either list may be absent, so each is checked before its loop; a reply with neither is
		// left unchanged.
		if (content != null) {
			for (SouGouBookContent block : content) {
				if (block != null && block.getBlock() != null) {
					// Html.fromHtml parses the markup into styled text and toString drops the
					// styling, leaving the words with tags removed and entities such as &amp;
					// turned into their characters.
					block.setBlock(Html.fromHtml(block.getBlock()).toString());
				}
			}
		}
		if (data != null) {
			for (Data item : data) {
				// The private fields of Data and Chapter are reachable here because both are
				// members of this class; they have no setters of their own.
				if (item != null && item.chapter != null && item.chapter.content != null) {
					item.chapter.content = Html.fromHtml(item.chapter.content).toString();
				}
			}
		}
	}

	public static class Data {
		@Expose
		private Chapter chapter;

		public Chapter getChapter() {
			return chapter;
		}
	}

	public static class Chapter {
		@Expose
		private String content;

		public String getContent() {
			return content;
		}
	}
}
