package com.drabelix.reader.internal.json.entity;

/**
 * A ranking list of the book store.
 */
public class BookRank {
}
