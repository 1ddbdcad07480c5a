/*
 * Parses the chapterarray key into a list of ChapterInfo in the order the reply gives; a missing
 * key leaves it null.
 */
package com.drabelix.reader.internal.json.response;

import com.google.gson.annotations.Expose;
import com.drabelix.reader.internal.json.entity.ChapterInfo;

import java.util.List;

/**
 * 下载批量章节信息响应
 */
public class DownloadMultiChapterResponse extends JsonResponse {
	@Expose
	private List<ChapterInfo> chapterarray;

	public List<ChapterInfo> getChapterarray() {
		return chapterarray;
	}

	public void setChapterarray(List<ChapterInfo> chapterarray) {
		this.chapterarray = chapterarray;
	}
}
