/*
 * Getter-only update record. appVersion is a string, so comparing it with the installed version is
 * up to the caller; isAppIsForceUpdate returns the appIsForceUpdate flag as sent.
 */
package com.drabelix.reader.internal.entity;

/**
 * Latest app version, its description and download url, and whether the update is forced.
 */
public class AppUpdateInfo {
	private String appVersion;
	private String appDescription;
	private String appDownload;
	private boolean appIsForceUpdate;

	public String getAppVersion() {
		return appVersion;
	}

	public String getAppDescription() {
		return appDescription;
	}

	public String getAppDownload() {
		return appDownload;
	}

	public boolean isAppIsForceUpdate() {
		return appIsForceUpdate;
	}
}
