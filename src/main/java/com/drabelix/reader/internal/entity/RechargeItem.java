/*
 * Getter-only offer; the amounts are doubles, so sums such as recharge + give can carry rounding
 * error; round them before showing.
 */
package com.drabelix.reader.internal.entity;

/**
 * A recharge offer: the money paid and the money given on top.
 */
public class RechargeItem {
	private String id;
	private String name;
	private double recharge;
	private double give;

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public double getRecharge() {
		return recharge;
	}

	public double getGive() {
		return give;
	}
}
