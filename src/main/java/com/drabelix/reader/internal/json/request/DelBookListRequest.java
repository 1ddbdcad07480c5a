/*
 * Builds the body that removes books from uid's list; each UserBookListItem names its book through
 * setId, and the list is kept by reference, not copied.
 */
package com.drabelix.reader.internal.json.request;

import android.content.Context;

import com.drabelix.reader.internal.json.entity.UserBookListItem;
import com.google.gson.annotations.Expose;

import java.util.List;

/**
 * 从书单删除 the books named by id.
 */
public class DelBookListRequest extends SimpleRequest {
	@Expose
	private String uid;
	@Expose
	private List<UserBookListItem> bookinfo;

	public DelBookListRequest(Context context) {
		super(context);
	}

	public void setUid(String uid) {
		this.uid = uid;
	}

	public void setBookinfo(List<UserBookListItem> bookinfo) {
		this.bookinfo = bookinfo;
	}
}
