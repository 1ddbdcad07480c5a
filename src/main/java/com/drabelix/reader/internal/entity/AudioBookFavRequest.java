/*
 * Setters only, no getters: a caller fills action, the account fields and the list of AudioList
 * entries, each built from an AudioBookInfo.
 */
package com.drabelix.reader.internal.entity;

import java.util.List;

/**
 * Body of an audio collection sync: action "add" or "del" for the audio books in audioList.
 */
public class AudioBookFavRequest {
	private String action;
	private String pid;
	private String mobiletype;
	private String token;
	private String uid;
	/**
	 * The list is stored by reference, not copied, so later changes to the caller's list show in
	 * this body.
	 */
	private List<AudioList> audioList;

	public void setAction(String action) {
		this.action = action;
	}

	public void setPid(String pid) {
		this.pid = pid;
	}

	public void setMobiletype(String mobiletype) {
		this.mobiletype = mobiletype;
	}

	public void setToken(String token) {
		this.token = token;
	}

	public void setUid(String uid) {
		this.uid = uid;
	}

	public void setAudioList(List<AudioList> audioList) {
		this.audioList = audioList;
	}
}
