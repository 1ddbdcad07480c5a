/*
 * Getter-only; score is a float, so it can hold fractions such as 8.5.
 */
package com.drabelix.reader.internal.entity;

/**
 * A book's score out of 10.
 */
public class BookScore {
	private float score;

	public float getScore() {
		return score;
	}
}
