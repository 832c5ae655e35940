package com.motorola.ccc.util;

import java.util.Locale;

public class StringUtils {

    /** As blur's StringUtils.obfuscate. */
    public static String obfuscate(String value) {
        return com.motorola.blur.util.StringUtils.obfuscate(value);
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
