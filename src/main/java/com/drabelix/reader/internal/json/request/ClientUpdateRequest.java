/*
 * Builds the update check; both values are plain Strings stored as given, so the caller supplies
 * the version name and the model text itself.
 */
package com.drabelix.reader.internal.json.request;

import android.content.Context;

import com.google.gson.annotations.Expose;

/**
 * 检查新版本: vid is the installed version name, model the phone model.
 */
public class ClientUpdateRequest extends SimpleRequest {
	@Expose
	private String vid;
	@Expose
	private String model;

	public ClientUpdateRequest(Context context) {
		super(context);
	}

	public void setVid(String vid) {
		this.vid = vid;
	}

	public void setModel(String model) {
		this.model = model;
	}
}
