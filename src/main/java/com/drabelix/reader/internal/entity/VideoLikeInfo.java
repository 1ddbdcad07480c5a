/*
 * Read-only pair of counts that stay zero when nothing fills them.
 */
package com.drabelix.reader.internal.entity;

/**
 * The like and dislike counts of a video.
 */
public class VideoLikeInfo {
	private int likeCount;
	private int dislikeCount;

	public int getLikeCount() {
		return likeCount;
	}

	public int getDislikeCount() {
		return dislikeCount;
	}
}
