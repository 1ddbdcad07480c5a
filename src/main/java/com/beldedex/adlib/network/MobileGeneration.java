/*
 * Enum of mobile network generations, each with the int code returned by getCode.
 */
package com.beldedex.adlib.network;

// 移动网络的代数，代码即代数，未知为 0
public enum MobileGeneration {
	UNKNOWN(0), THIRD_GENERATION(3), FOUR_GENERATION(4);

	private final int code;

	MobileGeneration(int code) {
		this.code = code;
	}

	public int getCode() {
		return code;
	}
}
