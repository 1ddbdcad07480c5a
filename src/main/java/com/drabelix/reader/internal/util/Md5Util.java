/*
 * Hashes a string's UTF-8 bytes with MD5 and returns the 16-byte digest as 32 lowercase hex chars.
 */
package com.drabelix.reader.internal.util;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Md5Util {

    public static String md5(String key) {
        MessageDigest digest;
        StringBuilder sb =null;
        try {
            digest = MessageDigest.getInstance("MD5");
            byte[] result = digest.digest(key.getBytes("UTF-8"));
            sb = new StringBuilder(result.length * 2);
            for(byte b : result) {
                // toHexString drops leading zeros, so a byte below 0x10 gets a "0" first; e.g.
                // 0x0A becomes "0a" and not "a".
                if((b & 0xFF) < 0x10)
                    sb.append("0");
                sb.append(Integer.toHexString(b & 0xFF));
            }
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        // Returns null only when MD5 or UTF-8 is unavailable; a null key throws.
        return sb==null?null:sb.toString();
    }
}
