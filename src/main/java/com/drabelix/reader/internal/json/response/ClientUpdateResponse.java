/*
 * Holds the update check's answer; besides ret and msg from JsonResponse it gives a description
 * and a download link, all read-only Strings.
 */
package com.drabelix.reader.internal.json.response;

import com.google.gson.annotations.Expose;

/**
 * 新版本: vid is the latest version name.
 */
public class ClientUpdateResponse extends JsonResponse {
	@Expose
	private String vid;
	@Expose
	private String description;
	@Expose
	private String downloadurl;

	public String getVid() {
		return vid;
	}

	public String getDescription() {
		return description;
	}

	public String getDownloadurl() {
		return downloadurl;
	}
}
