/*
 * Builds the body that adds books to uid's book list, each book a UserBookListItem named through
 * setId.
 */
package com.drabelix.reader.internal.json.request;

import android.content.Context;

import com.drabelix.reader.internal.json.entity.UserBookListItem;
import com.google.gson.annotations.Expose;

import java.util.List;

/**
 * 加入书单: adds the books to the user's book list.
 */
public class AddBookListRequest extends SimpleRequest {
	@Expose
	private String uid;
	/**
	 * Stored by reference, not copied, so changes the caller makes to the list before sending
	 * still appear in the body.
	 */
	@Expose
	private List<UserBookListItem> bookinfo;

	public AddBookListRequest(Context context) {
		super(context);
	}

	public void setUid(String uid) {
		this.uid = uid;
	}

	public void setBookinfo(List<UserBookListItem> bookinfo) {
		this.bookinfo = bookinfo;
	}
}
