/*
 * Holds book update information parsed by Gson as a list of BookUpdateInfo, on top of
 * JsonResponse; the getter returns that list itself, null when the key is absent.
 */
package com.drabelix.reader.internal.json.response;

import com.google.gson.annotations.Expose;
import com.drabelix.reader.internal.json.entity.BookUpdateInfo;

import java.util.List;

/** 书籍更新. */
public class UpdateBooksResponse extends JsonResponse {
	/** 书籍更新信息. */
	@Expose
	private List<BookUpdateInfo> booksupdateinfo;

	public List<BookUpdateInfo> getBooksupdateinfo() {
		return booksupdateinfo;
	}

	public void setBooksupdateinfo(List<BookUpdateInfo> booksupdateinfo) {
		this.booksupdateinfo = booksupdateinfo;
	}

}
