/*
 * Getter-only joke model with three nested getter-only types for the author, the small image size
 * and the vote count. Field names keep their underscores, as in low_loc and comments_count.
 */
package com.drabelix.reader.internal.entity;

import java.util.List;

/**
 * A joke: text, or an image (format "image") at low_loc and high_loc.
 */
public class JokeRoot {
	private String content;
	/**
	 * Compare with "image" to choose between showing content and loading low_loc or high_loc.
	 */
	private String format;
	private long created_at;
	private String low_loc;
	private String high_loc;
	private ImageSize image_size;
	private User user;
	private Votes votes;
	private int comments_count;

	public String getContent() {
		return content;
	}

	public String getFormat() {
		return format;
	}

	public long getCreated_at() {
		return created_at;
	}

	public String getLow_loc() {
		return low_loc;
	}

	public String getHigh_loc() {
		return high_loc;
	}

	public ImageSize getImage_size() {
		return image_size;
	}

	public User getUser() {
		return user;
	}

	public Votes getVotes() {
		return votes;
	}

	public int getComments_count() {
		return comments_count;
	}

	/**
	 * Also used by JokeComments for comment authors.
	 */
	public static class User {
		private String login;
		private String thumb;

		public String getLogin() {
			return login;
		}

		public String getThumb() {
			return thumb;
		}
	}

	/**
	 * s holds the width and the height of the small image.
	 */
	public static class ImageSize {
		/**
		 * Index 0 is the width and index 1 the height, e.g. [300, 200]; check the list size before
		 * indexing.
		 */
		private List<Integer> s;

		public List<Integer> getS() {
			return s;
		}
	}

	public static class Votes {
		private int up;

		public int getUp() {
			return up;
		}
	}
}
