/*
 * Getter-only record. AudioBookInfo(AudioBookCollectionInfo) copies it into the book model,
 * turning audioName, announcer and image into name, anchor and coverUrl, and uses audioId for both
 * ids.
 */
package com.drabelix.reader.internal.entity;

/**
 * An audio book in the user's collection, with the fields AudioList sends.
 */
public class AudioBookCollectionInfo {
	private String audioId;
	private String audioName;
	private String author;
	private String announcer;
	private String image;

	public String getAudioId() {
		return audioId;
	}

	public String getAudioName() {
		return audioName;
	}

	public String getAuthor() {
		return author;
	}

	public String getAnnouncer() {
		return announcer;
	}

	public String getImage() {
		return image;
	}
}
