/*
 * Builds a request with no fields of its own, so everything it sends comes from SimpleRequest.
 */
package com.drabelix.reader.internal.json.request;

import android.content.Context;

/**
 * 安装信息: sent once when no token is stored; its reply carries the token.
 */
public class InstalledInfoRequest extends SimpleRequest {
	public InstalledInfoRequest(Context context) {
		super(context);
	}
}
