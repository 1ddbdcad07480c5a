/*
 * Getter-only comment record; user reuses JokeRoot.User, so commenters and joke authors share one
 * type with login and thumb.
 */
package com.drabelix.reader.internal.entity;

/**
 * A comment on a joke.
 */
public class JokeComments {
	private String content;
	private long created_at;
	private int floor;
	private JokeRoot.User user;

	public String getContent() {
		return content;
	}

	public long getCreated_at() {
		return created_at;
	}

	public int getFloor() {
		return floor;
	}

	public JokeRoot.User getUser() {
		return user;
	}
}
