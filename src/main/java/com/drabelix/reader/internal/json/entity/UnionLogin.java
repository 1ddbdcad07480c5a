package com.drabelix.reader.internal.json.entity;

/**
 * The third-party account of a union sign-up.
 */
public class UnionLogin {
}
