/*
 * Serializable, so chapters can travel in an Intent or Bundle; fields are read through getters
 * only.
 */
package com.drabelix.reader.internal.entity;

import java.io.Serializable;

/**
 * One chapter of an audio book.
 */
public class AudioBookCatalog implements Serializable {
	private String id;
	private String name;
	private String audioUrl;

	/**
	 * Fixed version; changing it makes earlier serialized chapters unreadable.
	 */
	private static final long serialVersionUID = 1L;

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getAudioUrl() {
		return audioUrl;
	}
}
