/*
 * Built from an AudioBookInfo: name, anchor and coverUrl go to audioName, announcer and image, and
 * only audioId is taken, never id.
 */
package com.drabelix.reader.internal.entity;

/**
 * One audio book of a collection sync, in the form the collection list returns it (AudioBookCollectionInfo).
 */
public class AudioList {
	private String audioId;
	private String audioName;
	private String author;
	private String announcer;
	private String image;

	public AudioList(AudioBookInfo info) {
		audioId = info.getAudioId();
		audioName = info.getName();
		author = info.getAuthor();
		announcer = info.getAnchor();
		image = info.getCoverUrl();
	}
}
