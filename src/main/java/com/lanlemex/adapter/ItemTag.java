/*
 * Pairs a row position with a block id in public mutable fields.
 */
package com.lanlemex.adapter;

public class ItemTag {
	public int position;
	public int blockId;
	public ItemTag(int position,int blockId) {
		super();
		this.position = position;
		this.blockId = blockId;
	}
	
}
