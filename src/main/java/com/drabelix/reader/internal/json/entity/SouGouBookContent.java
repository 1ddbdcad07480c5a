/*
 * A single mutable text holder; block is null until it is parsed or set.
 */
package com.drabelix.reader.internal.json.entity;

import com.google.gson.annotations.Expose;

/**
 * A block of Sogou chapter text.
 */
public class SouGouBookContent {
	@Expose
	private String block;

	public String getBlock() {
		return block;
	}

	public void setBlock(String block) {
		this.block = block;
	}
}
