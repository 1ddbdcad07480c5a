package com.drabelix.reader.internal.json.entity;

/**
 * Another app of the maker, listed with a book's details.
 */
public class AppInfo {
}
