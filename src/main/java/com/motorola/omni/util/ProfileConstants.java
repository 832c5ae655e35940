/*
 * Holds a fixed, ordered array of three gender label strings.
 */
package com.motorola.omni.util;

public class ProfileConstants {
    public static final String[] GENDER_DISPLAY_VALUES = new String[] {"Male", "Female", "Other/Decline"};
}
