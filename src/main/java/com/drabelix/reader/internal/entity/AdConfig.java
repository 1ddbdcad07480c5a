/*
 * Values are exposed through getters only. Nothing here checks that minValue is not above
 * maxValue, or compares a value against the range, so callers do the matching.
 */
package com.drabelix.reader.internal.entity;

/**
 * Ad slot rule from the server: on the given os and position, the partner id applies to a value from minValue to maxValue.
 */
public class AdConfig {
	private String os;
	private String adPosition;
	private int minValue;
	private int maxValue;
	private String partnerId;

	public String getOs() {
		return os;
	}

	public String getAdPosition() {
		return adPosition;
	}

	public int getMinValue() {
		return minValue;
	}

	public int getMaxValue() {
		return maxValue;
	}

	public String getPartnerId() {
		return partnerId;
	}
}
