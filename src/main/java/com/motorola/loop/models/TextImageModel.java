/*
 * Draws a text image texture chosen by locale. The inherited texture loading is turned off, so a
 * texture is created only when loadTexture is called after setLocale. Drawing is skipped while
 * there is no texture.
 */
package com.motorola.loop.models;

import android.content.Context;

import com.motorola.loop.actors.Actor;
import com.motorola.loop.utils.Log;

/**
 * Model drawing a text texture loaded for a locale.
 */
public class TextImageModel extends Model {
    private static String TAG = "TextImageModel";
    protected String mLocale = null;

    public TextImageModel(Actor actor) {
        super(actor);
    }

    public void setLocale(String locale) {
        mLocale = locale;
    }

    @Override
    public void loadTextures(Context context) {
        // noop.
    }

    @Override
    public void init(Actor.ActorParams.ModelParams mp, Context context) {
        // Forces the textured vertex shader and swaps only the default fragment shader for its
        // textured form, leaving any other fragment shader in place.
        mp.vertexShaderFile = "shaders/defaultTexturedVertex.txt";
        if ("shaders/defaultFragment.txt".equals(mp.fragmentShaderFile))
            mp.fragmentShaderFile = "shaders/defaultTexturedFragment.txt";
        super.init(mp, context);
    }

    public void loadTexture(Context context, boolean isWhite) {
        // A null locale or a load failure leaves mTexture at 0, which draw treats as nothing to
        // draw.
        if (mLocale == null)
            mTexture = 0;
        else {
            try {
                mTexture = getTextureHelper().loadTextTexture(context, mLocale, isWhite);
            } catch (RuntimeException e) {
                Log.e(TAG, "runtime exception", e);
                mTexture = 0;
            }
        }
    }

    @Override
    public void draw(float[] mtx) {
        if (mTexture != 0) {
            super.draw(mtx);
        }
    }
}
