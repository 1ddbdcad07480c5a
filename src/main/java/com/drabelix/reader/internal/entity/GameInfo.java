/*
 * Getter-only game entry. url holds a picture address, not the game page, so open login instead,
 * and only when isEnabled returns true.
 */
package com.drabelix.reader.internal.entity;

/**
 * A game: url is its picture, login the page opened when enabled.
 */
public class GameInfo {
	private String name;
	private String description;
	private String url;
	private String login;
	private boolean enabled;

	public String getName() {
		return name;
	}

	public String getDescription() {
		return description;
	}

	public String getUrl() {
		return url;
	}

	public String getLogin() {
		return login;
	}

	public boolean isEnabled() {
		return enabled;
	}
}
