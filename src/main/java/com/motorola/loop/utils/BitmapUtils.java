/*
 * Decodes a whole encoded image byte array into a Bitmap; null input gives null, and BitmapFactory
 * returns null for undecodable bytes.
 */
package com.motorola.loop.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

public class BitmapUtils {
    private static final String TAG = BitmapUtils.class.getSimpleName();

    public static Bitmap bitmapFromByteArray(byte[] encodedImage) {
        return encodedImage == null ? null : BitmapFactory.decodeByteArray(encodedImage, 0, encodedImage.length);
    }
}
