/*
 * Both parts are kept as strings, so a caller converts configvalue itself and looks entries up by
 * configname.
 */
package com.drabelix.reader.internal.entity;

/**
 * One name/value pair of the app configuration sent by the server.
 */
public class AppConfiInfo {
	private String configname;
	private String configvalue;

	public String getConfigname() {
		return configname;
	}

	public String getConfigvalue() {
		return configvalue;
	}
}
