/*
 * Getter-only; the amounts are doubles and finishTime is a long, the same money pair as
 * RechargeItem's recharge and give.
 */
package com.drabelix.reader.internal.entity;

/**
 * A finished recharge.
 */
public class RechargeListItem {
	private double rechargeMoney;
	private double giveMoney;
	private long finishTime;

	public double getRechargeMoney() {
		return rechargeMoney;
	}

	public double getGiveMoney() {
		return giveMoney;
	}

	public long getFinishTime() {
		return finishTime;
	}
}
