/*
 * Getter-only; sortNum, score and the user's name and photo address are read as sent, with no
 * ordering logic here.
 */
package com.drabelix.reader.internal.entity;

/**
 * A place in a ranking.
 */
public class RankingList {
	private int sortNum;
	private String userName;
	private String photo;
	private int score;

	public int getSortNum() {
		return sortNum;
	}

	public String getUserName() {
		return userName;
	}

	public String getPhoto() {
		return photo;
	}

	public int getScore() {
		return score;
	}
}
