/*
 * Records one user's history for an audio book: the uid, the book info, a last chapter name and a
 * list of catalog entries, each with a plain getter and setter.
 */
package com.drabelix.reader.internal.entity;

import java.util.ArrayList;
import java.util.List;

public class AudioBookUserHistory {
	private String uid;
	private AudioBookInfo audioBookInfo;
	private String lastReadChapterName;
	private List<AudioBookCatalog>  readlist;
	/**
	 * The name argument is stored as uid; the chapter name and list start empty rather than null,
	 * so appending to getReadlist() works at once.
	 */
	public AudioBookUserHistory(String name,AudioBookInfo audioBookInfo) {
		uid = name;
		this.audioBookInfo = audioBookInfo;
		lastReadChapterName = "";
		readlist = new ArrayList<AudioBookCatalog>();
	}

	public String getUid() {
		return uid;
	}

	public void setUid(String uid) {
		this.uid = uid;
	}

	public AudioBookInfo getAudioBookInfo() {
		return audioBookInfo;
	}

	public void setAudioBookInfo(AudioBookInfo audioBookInfo) {
		this.audioBookInfo = audioBookInfo;
	}

	public String getLastReadChapterName() {
		return lastReadChapterName;
	}

	public void setLastReadChapterName(String lastReadChapterName) {
		this.lastReadChapterName = lastReadChapterName;
	}

	public List<AudioBookCatalog> getReadlist() {
		return readlist;
	}

	public void setReadlist(List<AudioBookCatalog> readlist) {
		this.readlist = readlist;
	}

}
