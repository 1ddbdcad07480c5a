/*
 * Guesses a file's charset from at most its first 128 bytes. It checks for the UTF-16 byte order
 * marks, then a UTF-8 marker, then validates the bytes against UTF-8 structure. Empty, unreadable,
 * pure-ASCII or undetermined input falls back to GBK.
 */
package com.lanlemex.util;

import android.text.TextUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;

/**
 * 文件编码检测工具
 *
 */
public class FileDetector {

    public static final String ASCII = "US-ASCII";
    public static final String UTF8 = "UTF-8";
    public static final String UTF16 = "UTF-16LE";
    public static final String UTF16BE = "UTF-16BE";
    public static final String GBK = "GBK";

    /**
     * 文件使用的编码
     *
     * @param file - 文件
     * @return - 编码
     */
    public static String detectEncoding(File file) {
        FileInputStream inputStream = null;
        ByteArrayOutputStream baos = null;
        String encoding = null;
        try {
            // Only this prefix is examined. A multi-byte sequence cut off at byte 128 still counts
            // as UTF-8, because the loop simply ends while codeLen is above zero.
            byte[] preLoad = new byte[128];
            int len = -1;
            inputStream = new FileInputStream(file);
            baos = new ByteArrayOutputStream();
            if ((len = inputStream.read(preLoad, 0, preLoad.length)) > 0) {
                baos.write(preLoad, 0, len);
                encoding = detectEncoding(baos.toByteArray());
                // Pure ASCII is reported as GBK, since ASCII bytes read the same under GBK.
                if (TextUtils.isEmpty(encoding) || ASCII.equals(encoding)) {
                    encoding = GBK;
                }
            }
        } catch (Exception e) {
            LogUtil.x(e);
        } finally {
            IOUtil.closeInputStream(inputStream);
            IOUtil.closeOutputStream(baos);
        }
        // An empty file never enters the read branch, so encoding stays null and GBK is returned.
        return TextUtils.isEmpty(encoding) ? GBK : encoding;
    }

    /**
     * 根据BOM或UTF-8字节规则判断编码：<br/>
     * UTF-16LE&lt;-&gt; {0xff}{0xfe}~~~~~~~~~~~~~~~{}<br/>
     * UTF-16BE&lt;-&gt; {0xfe}{0xff}~~~~~~~~~~~~~~~{}<br/>
     * UTF-8&nbsp;&nbsp;&lt;-&gt; {0xef}{0xbb}{0xbf} 或 {0xc0-0xf7}[0x80-0xbf]~~~~~~~~~{}<br/>
     * Ascii &lt;-&gt; {0x00-0x7f} ~~~~{}<br/>
     * 都不符合时返回空字符串
     */
    public static String detectEncoding(byte[] b) {
        String encoding = "";
        int len = b.length;
        if (len >= 2) {
            // The masks test only that bits are set, so 0xFE or 0xFF as the first byte passes the
            // first test. For 0xFF 0xFE, the second byte fails the 0xFF test, and the bytes match
            // the little-endian branch instead.
            if ((b[0] & 0xFE) == 0xFE && // 0xFE is 11111110
                    (b[1] & 0xFF) == 0xFF) { // 0xFF is 11111111
                //UTF-16BE
                return UTF16BE;
            } else if ((b[0] & 0xFF) == 0xFF && (b[1] & 0xFE) == 0xFE) {
                //UTF-16LE
                return UTF16;
            }
        }

        // This matches whenever the three bytes have at least the bits of 0xEF, 0xBB and 0xBF set,
        // which includes those exact values.
        if (len >= 3 && (b[0] & 0xEF) == 0xEF /* 1110 1111 */
                && (b[1] & 0xBB) == 0xBB /* 1011 1011 */
                && (b[2] & 0xBF) == 0xBF /* 1011 1111 */) {
            return UTF8;
        }
        int codeLen = 0; // 当前字符剩余的后续字节数
        boolean isAscii = true;
        // A lead byte of 110xxxxx expects 1 continuation byte, 1110xxxx expects 2, and 11110xxx
        // expects 3. A continuation byte 10xxxxxx with none expected, or a lead of 11111xxx,
        // returns "". For example, 0xE4 0xB8 0xAD sets codeLen to 2, then both following bytes
        // match 10xxxxxx.
        for (int i = 0; i < len; i++) { // 按UTF-8规则逐字节校验
            if (codeLen > 0) {
                if ((b[i] & 0xc0) == 0x80) {
                    codeLen--;
                } else {
                    return "";
                }
            } else if ((b[i] & 0x80) != 0) {
                isAscii = false;
                if ((b[i] & 0xe0) == 0xc0) {
                    codeLen = 1;
                } else if ((b[i] & 0xf0) == 0xe0) {
                    codeLen = 2;
                } else if ((b[i] & 0xf8) == 0xf0) {
                    codeLen = 3;
                } else {
                    return "";
                }
            }
        }
        encoding = isAscii ? ASCII : UTF8;
        return encoding;
    }
}
