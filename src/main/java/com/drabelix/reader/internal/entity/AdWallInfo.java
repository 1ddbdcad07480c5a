/*
 * Pairs a native ad data reference with a click string, so one ad list entry carries both.
 */
package com.drabelix.reader.internal.entity;

import com.qq.e.ads.nativ.NativeADDataRef;

 public class  AdWallInfo {
	 private NativeADDataRef nativeADDataRef;
	 private String click;
	public NativeADDataRef getNativeADDataRef() {
		return nativeADDataRef;
	}
	public void setNativeADDataRef(NativeADDataRef nativeADDataRef) {
		this.nativeADDataRef = nativeADDataRef;
	}
	public String getClick() {
		return click;
	}
	public void setClick(String click) {
		this.click = click;
	}
	/**
	 * The click value starts as "0" rather than null.
	 */
	public AdWallInfo(NativeADDataRef nativeADDataRef){
		this.nativeADDataRef=nativeADDataRef;
		this.click="0";
	}
 }
