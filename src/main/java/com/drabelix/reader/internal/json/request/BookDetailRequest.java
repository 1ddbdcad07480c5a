/*
 * Sends bookid under the derived action bookdetail; an unset bookid is left out of the JSON
 * because Gson skips null fields by default.
 */
package com.drabelix.reader.internal.json.request;

import android.content.Context;

import com.google.gson.annotations.Expose;

/**
 * 获取书籍详细信息请求
 */
public class BookDetailRequest extends SimpleRequest {
	
	@Expose
	private String bookid;
	
	public BookDetailRequest(Context context) {
		super(context);
	}

	public String getBookid() {
		return bookid;
	}

	public void setBookid(String bookid) {
		this.bookid = bookid;
	}

}
