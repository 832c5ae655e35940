/*
 * Masks a string so that only its first and last characters stay visible.
 */
package com.motorola.blur.util;

import android.text.TextUtils;

public class StringUtils {
    private static final String TAG = StringUtils.class.getSimpleName();

    public static final char SPACE_CHAR = " ".charAt(0);

    public static String obfuscate(String value) {
        int len = TextUtils.isEmpty(value) ? 0 : value.length();
        if (len != 0) {
            // Values of one to four characters become exactly five asterisks, and longer ones keep
            // their ends, so "abcdef" gives "a*****f"; null or empty input comes back unchanged.
            if (len < 5) {
                value = "*****";
            } else {
                value = value.charAt(0) + "*****" + value.charAt(len - 1);
            }
        }
        return value;
    }
}
