/*
 * Sends only the shared request fields, under the action categorylist derived from the class name.
 */
package com.drabelix.reader.internal.json.request;

import android.content.Context;

/**
 * 获取分类列表请求
 */
public class CategoryListRequest extends SimpleRequest {
	
	public CategoryListRequest(Context context) {
		super(context);
	}

}
