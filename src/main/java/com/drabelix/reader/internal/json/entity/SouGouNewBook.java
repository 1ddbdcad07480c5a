package com.drabelix.reader.internal.json.entity;

/**
 * A Sogou search result after conversion.
 */
public class SouGouNewBook {
}
