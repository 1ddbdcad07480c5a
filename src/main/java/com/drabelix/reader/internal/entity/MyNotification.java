/*
 * Getter-only push message; type and id are both strings, so the screen to open is chosen by
 * string comparison.
 */
package com.drabelix.reader.internal.entity;

/**
 * A pushed message; type tells the screen it opens, id the thread it names.
 */
public class MyNotification {
	private String id;
	private String type;
	private String title;
	private String content;

	public String getId() {
		return id;
	}

	public String getType() {
		return type;
	}

	public String getTitle() {
		return title;
	}

	public String getContent() {
		return content;
	}
}
