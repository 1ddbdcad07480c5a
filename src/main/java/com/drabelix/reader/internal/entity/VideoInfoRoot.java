/*
 * Wraps the video list under the key list; getList returns the held list itself, null if never
 * filled.
 */
package com.drabelix.reader.internal.entity;

import java.util.List;

/**
 * A page of videos.
 */
public class VideoInfoRoot {
	private List<VideoInfo> list;

	public List<VideoInfo> getList() {
		return list;
	}
}
