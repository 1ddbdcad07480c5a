/*
 * Derives the action from the class name, for example DownloadBookRequest becomes downloadbook,
 * and leaves onPreExecute empty.
 */
package com.drabelix.reader.internal.json.request;

import android.content.Context;

/**
 * 自动生成action属性请求的基类
 */
public class SimpleRequest extends JsonRequest {
	
	public SimpleRequest(Context c) {
		super(c);
	}

	@Override
	public String getAction() {
		String actionName = getClass().getSimpleName();
		return actionName.toLowerCase().replace("request", "");
	}

	@Override
	public void onPreExecute() {
	}
}
