/*
 * Sends only the shared fields, under the derived action srclist.
 */
package com.drabelix.reader.internal.json.request;

import android.content.Context;

/**
 * 获取更新源列表请求
 */
public class SrcListRequest extends SimpleRequest {
	
	public SrcListRequest(Context context) {
		super(context);
	}
}
