/*
 * Getter only; nothing here compares endTime with the clock.
 */
package com.drabelix.reader.internal.entity;

/**
 * Ad-free period; endTime is the time it ends, in milliseconds.
 */
public class AddTime {
	private long endTime;

	public long getEndTime() {
		return endTime;
	}
}
