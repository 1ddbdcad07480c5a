/*
 * Asks to download a whole book by bookid, under the action downloadbook that SimpleRequest
 * derives from this class name.
 */
package com.drabelix.reader.internal.json.request;

import android.content.Context;

import com.google.gson.annotations.Expose;

/**
 * 下载整本电子书请求
 */
public class DownloadBookRequest extends SimpleRequest {
	
	@Expose
	private String bookid;
	
	public DownloadBookRequest(Context context) {
		super(context);
	}

	public String getBookid() {
		return bookid;
	}

	public void setBookid(String bookid) {
		this.bookid = bookid;
	}

}
