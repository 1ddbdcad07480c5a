/*
 * Read-only video record with no setters or constructor arguments, so only reflective code, such
 * as a JSON parser, can fill its fields.
 */
package com.drabelix.reader.internal.entity;

/**
 * A video of the community page.
 */
public class VideoInfo {
	private String id;
	private String title;
	private String videoUrl;
	private int views;

	public String getId() {
		return id;
	}

	public String getTitle() {
		return title;
	}

	public String getVideoUrl() {
		return videoUrl;
	}

	public int getViews() {
		return views;
	}
}
