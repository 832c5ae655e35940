package com.motorola.ccc.util;

import android.text.TextUtils;

import java.util.Locale;

public class StringUtils {

    /**
     * Null or empty comes back unchanged; under 5 chars becomes "*****", otherwise "abcdef"
     * becomes "a*****f".
     */
    public static String obfuscate(String value) {
        int len = TextUtils.isEmpty(value) ? 0 : value.length();
        if (len != 0) {
            if (len < 5) {
                value = "*****";
            } else {
                value = value.charAt(0) + "*****" + value.charAt(len - 1);
            }
        }
        return value;
    }

    public static long parseLong(String value, long defaultValue) {
        if (value != null) {
            try {
                return Long.parseLong(value.trim());
            } catch (NumberFormatException e) {
                // falls through to the default
            }
        }
        return defaultValue;
    }

    public static int parseInt(String value, int defaultValue) {
        if (value != null) {
            try {
                return Integer.parseInt(value.trim());
            } catch (NumberFormatException e) {
                // falls through to the default
            }
        }
        return defaultValue;
    }

    /** "true"/"false" in any case; anything else gives the default. */
    public static boolean parseBoolean(String value, boolean defaultValue) {
        if (value != null) {
            String v = value.trim();
            if ("true".equalsIgnoreCase(v)) {
                return true;
            }
            if ("false".equalsIgnoreCase(v)) {
                return false;
            }
        }
        return defaultValue;
    }

    public static String toLowerCase(String value) {
        return value == null ? null : value.toLowerCase(Locale.US);
    }

    /** Two nulls are equal; a null never equals a non-null. */
    public static boolean equalsIgnoreCase(String a, String b) {
        return a == null ? b == null : a.equalsIgnoreCase(b);
    }
}
