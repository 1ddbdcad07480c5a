/*
 * Ties one audio book to a list of its catalog entries and a last chapter name; the constructor
 * fills both, so a new instance is ready to append to.
 */
package com.drabelix.reader.internal.entity;

import java.util.ArrayList;
import java.util.List;

public class AudioBookDownloadHistory {

	private AudioBookInfo audioBookInfo;
	private List<AudioBookCatalog> downloadList;
	private String lastReadChapterName;
	public AudioBookDownloadHistory(AudioBookInfo audioBookInfo) {
		this.audioBookInfo = audioBookInfo;
		// Starts with an empty name and an empty list, so callers may add to getDownloadList()
		// without a null check until a setter passes null.
		lastReadChapterName = "";
		downloadList = new ArrayList<AudioBookCatalog>();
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

	public List<AudioBookCatalog> getDownloadList() {
		return downloadList;
	}

	public void setDownloadList(List<AudioBookCatalog> downloadList) {
		this.downloadList = downloadList;
	}
}
