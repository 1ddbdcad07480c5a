/*
 * Reports whether a string contains any char in a set of ranges treated as emoji, by scanning the
 * UTF-16 chars one at a time.
 */
package com.drabelix.reader.internal.util;

public class EmojiUtil {

    /**
     * 检测是否有emjoi表情
     */
    public static boolean containsEmoji(String source) {
        int len = source.length();
        for (int i = 0; i < len; i++) {
            char codePoint = source.charAt(i);
            // A high surrogate is combined with the next char into a code point; e.g. 0xD83D then
            // 0xDE00 gives 0xF400 + 0x200 + 0x10000 = 0x1F600, which is inside the checked range.
            // A lone high surrogate at the end is skipped.
            if (codePoint >= 0xD800 && codePoint <= 0xDBFF) {
                // high surrogate: combine with the next char and check the supplementary emoji range
                if (source.length() > 1 && i < source.length() - 1) {
                    int supplementary = (codePoint - 0xD800) * 0x400 + (source.charAt(i + 1) - 0xDC00) + 0x10000;
                    if (supplementary >= 0x1D000 && supplementary <= 0x1F77F) {
                        return true;
                    }
                }
            } else if ((codePoint >= 0x2100 && codePoint <= 0x27FF && codePoint != 0x263B)
                    || (codePoint >= 0x2B05 && codePoint <= 0x2B07) || (codePoint >= 0x2934 && codePoint <= 0x2935)
                    || (codePoint >= 0x3297 && codePoint <= 0x3299) || codePoint == 0xA9 || codePoint == 0xAE
                    || codePoint == 0x303D || codePoint == 0x3030 || codePoint == 0x2B55 || codePoint == 0x2B1C
                    || codePoint == 0x2B1B || codePoint == 0x2B50 || codePoint == 0x231A
                    || (source.length() > 1 && i < source.length() - 1 && source.charAt(i + 1) == 0x20E3)) {
                return true;
            }
        }
        return false;
    }

}
