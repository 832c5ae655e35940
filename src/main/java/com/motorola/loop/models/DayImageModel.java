/*
 * Loads the OpenGL texture for a day index into the inherited texture handle, deleting any earlier
 * texture first; index 0 leaves no texture at all.
 */
package com.motorola.loop.models;

import android.content.Context;
import android.opengl.GLES20;
import android.util.Log;

import com.motorola.loop.utils.Resources;
import com.motorola.loop.utils.TextureHelper;

public class DayImageModel extends TextImageModel {

    private static String TAG = DayImageModel.class.getSimpleName();

    public void loadTexture(Context context, int dayIndex) {
        if (mTexture != 0) {
            GLES20.glDeleteTextures(1, new int[] { mTexture }, 0);
        }
        if (dayIndex == 0) {
            mTexture = 0;
        } else {
            // Day indexes start at 1, so index 1 reads the first entry of sDayArray.
            int resId = Resources.sDayArray[dayIndex - 1];
            Log.i(TAG, "loadTexture: dayIndex:" + dayIndex);
            mTexture = TextureHelper.loadTexture(context, resId);
        }
    }
}
