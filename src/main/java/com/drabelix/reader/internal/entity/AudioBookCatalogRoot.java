/*
 * Serializable record for one audio book's catalog. It holds the book info, its chapter entries, a
 * chapter value, a last update time and a position, all set and read through plain accessors.
 */
package com.drabelix.reader.internal.entity;

import java.io.Serializable;
import java.util.List;

public class AudioBookCatalogRoot implements Serializable{

	/**
	 * Kept fixed so serialized copies still load after compatible field changes; changing it makes
	 * previously serialized objects fail to deserialize.
	 */
	private static final long serialVersionUID = -4467205623934253786L;
	private String id;
	private AudioBookInfo audioBookInfo;
	private long chapter;
	private long lastUpdateTime;
	/**
	 * Null until setChapters is called, since no constructor fills it.
	 */
	private List<AudioBookCatalog> chapters;
	private int palyPosition;
	
	public String getId() {
		return id;
	}
	public void setId(String id) {
		this.id = id;
	}
	public AudioBookInfo getAudioBookInfo() {
		return audioBookInfo;
	}
	public void setAudioBookInfo(AudioBookInfo audioBookInfo) {
		this.audioBookInfo = audioBookInfo;
	}
	public long getChapter() {
		return chapter;
	}
	public void setChapter(long chapter) {
		this.chapter = chapter;
	}
	public long getLastUpdateTime() {
		return lastUpdateTime;
	}
	public void setLastUpdateTime(long lastUpdateTime) {
		this.lastUpdateTime = lastUpdateTime;
	}
	public List<AudioBookCatalog> getChapters() {
		return chapters;
	}
	public void setChapters(List<AudioBookCatalog> chapters) {
		this.chapters = chapters;
	}
	public int getPalyPosition() {
		return palyPosition;
	}
	public void setPalyPosition(int palyPosition) {
		this.palyPosition = palyPosition;
	}
}
