/*
 * Read-only holder for one banner's image address.
 */
package com.drabelix.reader.internal.entity;

/**
 * Banner entry; its image is loaded from headerUrl.
 */
public class ADInfo {
	private String headerUrl;

	public String getHeaderUrl() {
		return headerUrl;
	}
}
