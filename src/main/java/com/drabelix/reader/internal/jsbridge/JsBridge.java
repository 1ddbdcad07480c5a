/*
 * Gives page JavaScript a set of click handlers, each marked @JavascriptInterface so a WebView can
 * expose them, and forwards every one to a single matching ActionCallback method. No handler does
 * work of its own, and with a null callback every call does nothing.
 */
package com.drabelix.reader.internal.jsbridge;

import android.webkit.JavascriptInterface;

public class JsBridge {
	/**
	 * Set once in the constructor and may be null. WebView runs bridge methods on its own
	 * background thread, so implementations must move any UI work to the main thread.
	 */
	private ActionCallback callback;
	
	public JsBridge(ActionCallback callback) {
		this.callback = callback;
	}
	
	@JavascriptInterface
	public void shareClick(){
		if(callback != null){
			callback.onShare();
		}
	}
	
	@JavascriptInterface
	public void removeAdCLick(String bookId, String status){
		if (callback != null) {
			// Both strings are passed through unchanged and in the same order as the two arguments
			// of onRemoveAd.
			callback.onRemoveAd(bookId, status);
		}
	}
	
	@JavascriptInterface
	public void invitingFriendsClick(){
		if (callback != null) {
			callback.onInviteFriends();
		}
	}
	
	@JavascriptInterface
	public void singClick(){
		if (callback != null) {
			callback.onSign();
		}
	}
	
	@JavascriptInterface
	public void adWallClick(){
		if (callback != null) {
			callback.onAdWall();
		}
	}
	
	@JavascriptInterface
	public void readClick(){
		if (callback != null) {
			callback.onRead();
		}
	}
	
	@JavascriptInterface
	public void rechargeClick(){
		if (callback != null) {
			callback.onRecharge();
		}
	}
	
	@JavascriptInterface
	public void taskWallClick(){
		if (callback != null) {
			callback.onTaskWall();
		}
	}
	
	@JavascriptInterface
	public void bindMobileClick(){
		if (callback != null) {
			callback.onBindMobile();
		}
	}
	

	public interface ActionCallback{
		public void onShare();
		public void onRemoveAd(String appId, String status);
		public void onInviteFriends();
		public void onSign();
		public void onAdWall();
		public void onRead();
		public void onRecharge();
		public void onTaskWall();
		public void onBindMobile();
	}
	
}
