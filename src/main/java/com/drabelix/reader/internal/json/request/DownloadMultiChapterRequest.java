/*
 * Requests several chapters of one book under the derived action downloadmultichapter, sending
 * bookid and a list of chapter ids.
 */
package com.drabelix.reader.internal.json.request;

import android.content.Context;

import com.google.gson.annotations.Expose;

import java.util.ArrayList;
import java.util.List;

/**
 * 批量下载章节请求
 */
public class DownloadMultiChapterRequest extends SimpleRequest {
	
	@Expose
	private String bookid;
	
	@Expose
	private List<String> chapterids;
	
	public DownloadMultiChapterRequest(Context context) {
		super(context);
	}

	public String getBookid() {
		return bookid;
	}

	public void setBookid(String bookid) {
		this.bookid = bookid;
	}

	public List<String> getChapterids() {
		return chapterids;
	}

	public void setChapterids(List<String> chapterids) {
		this.chapterids = chapterids;
	}
	
	/**
	 * Creates the list on first use, so ids can be added without setChapterids; if neither is
	 * called the list stays null and is left out of the JSON.
	 */
	public void addChapterid(String chapterid){
		if (chapterids == null)
			chapterids = new ArrayList<String>();
		chapterids.add(chapterid);
	}

}
