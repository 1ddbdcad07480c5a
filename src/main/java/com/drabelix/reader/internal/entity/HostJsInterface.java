/*
 * Bridge whose @JavascriptInterface methods let page script in a WebView pass a string to native
 * code. Each method forwards that string to the Callback along with a label equal to its own
 * method name.
 */
package com.drabelix.reader.internal.entity;

import android.webkit.JavascriptInterface;
import android.webkit.WebView;

public class HostJsInterface {


	public static interface Callback {

		public void onCallback(String lable, String obj);

	}

	Callback callback;

	WebView webView;

	public HostJsInterface(WebView webView, Callback callback) {
		this.webView = webView;
		this.callback = callback;
	}

	@JavascriptInterface
	public void search_book_name(String obj) {
		// Calls are dropped silently when no callback was given.
		if (callback != null)
			callback.onCallback("search_book_name", obj);
	}

	@JavascriptInterface
	public void search_book_name_reg(String obj) {

		if (callback != null)
			callback.onCallback("search_book_name_reg", obj);
	}

	@JavascriptInterface
	public void js_callback_innerhtml(String obj) {
		if (callback != null)
			callback.onCallback("js_callback_innerhtml", obj);
	}

}
