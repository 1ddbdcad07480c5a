/*
 * Both public methods feed one helper, differing only in the algorithm they name.
 */
package com.zalnonor.common.utils;

import java.security.MessageDigest;

/**
 * Digests of UTF-8 text as lower-case hex.
 */
public class EncryptUtil {

    public static String encryptMD5ToString(String data) {
        return digest("MD5", data);
    }

    public static String encryptSHA1ToString(String data) {
        return digest("SHA-1", data);
    }

    private static String digest(String algorithm, String data) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance(algorithm).digest(data.getBytes("UTF-8")))
                sb.append(String.format("%02x", b & 0xff));
            return sb.toString();
        } catch (Exception e) {
            LogUtil.e(e.getMessage(), e);
            // A failure is logged and returned as an empty string, never as null.
            return "";
        }
    }
}
