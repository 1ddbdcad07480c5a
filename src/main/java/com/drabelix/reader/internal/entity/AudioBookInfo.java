/*
 * Serializable audio book model, built either empty or from a collection entry.
 * AudioList(AudioBookInfo) maps it back to the collection form, so the two conversions mirror each
 * other.
 */
package com.drabelix.reader.internal.entity;

import java.io.Serializable;

/**
 * An audio book: anchor is the reader, chapter the number of chapters.
 */
public class AudioBookInfo implements Serializable {
	private String id;
	/**
	 * Kept apart from id: the collection constructor gives both the same value, and setAudioId
	 * changes only this one.
	 */
	private String audioId;
	private String name;
	private String author;
	private String anchor;
	private String coverUrl;
	private String intro;
	private int chapter;

	private static final long serialVersionUID = 1L;

	/**
	 * Leaves every field null or 0.
	 */
	public AudioBookInfo() {
	}

	/**
	 * The book of a collection entry: audio name, announcer and image become name, anchor and cover.
	 */
	public AudioBookInfo(AudioBookCollectionInfo collection) {
		audioId = collection.getAudioId();
		id = collection.getAudioId();
		name = collection.getAudioName();
		author = collection.getAuthor();
		anchor = collection.getAnnouncer();
		// intro and chapter are not set here, so they stay null and 0 for a book made from a
		// collection entry.
		coverUrl = collection.getImage();
	}

	public String getId() {
		return id;
	}

	public String getAudioId() {
		return audioId;
	}

	public void setAudioId(String audioId) {
		this.audioId = audioId;
	}

	public String getName() {
		return name;
	}

	public String getAuthor() {
		return author;
	}

	public String getAnchor() {
		return anchor;
	}

	public String getCoverUrl() {
		return coverUrl;
	}

	public String getIntro() {
		return intro;
	}

	public int getChapter() {
		return chapter;
	}
}
