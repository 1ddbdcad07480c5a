/*
 * Public-field pairing of a shelf book with its top flag and order index.
 */
package com.drabelix.reader.internal.entity;

public class OrderedShelfBook {
	public ShelfBook shelfBook;
	public boolean isOnTop;
	public int orderIndex;
}
