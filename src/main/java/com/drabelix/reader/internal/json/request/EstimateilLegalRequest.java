/*
 * Sends a book name and an integer version code under the action estimateillegal, which
 * SimpleRequest derives by lowercasing the class name and dropping request.
 */
package com.drabelix.reader.internal.json.request;

import android.content.Context;

import com.google.gson.annotations.Expose;

public class EstimateilLegalRequest extends SimpleRequest {
	
	@Expose
	private String bookname;
	
	@Expose
	private Integer versionCode;
	
	public EstimateilLegalRequest(Context context) {
		super(context);
	}

	public String getBookname() {
		return bookname;
	}

	public void setBookname(String bookname) {
		this.bookname = bookname;
	}

	public Integer getVersionCode() {
		return versionCode;
	}

	public void setVersionCode(Integer versionCode) {
		this.versionCode = versionCode;
	}
}
