/*
 * Renders a string by rasterising it into a texture at runtime. init marks the texture as created
 * programmatically before running the base init, then applies the font size, font and maximum
 * width arguments. loadTextures deletes any previous texture, rasterises mText with the current
 * font settings and sets the transform scale from the size the helper reports. Nothing is drawn
 * until a texture exists, and destroy releases it.
 */
package com.motorola.loop.models;

import android.content.Context;
import android.opengl.GLES20;

import com.motorola.loop.actors.Actor;
import com.motorola.loop.utils.Log;
import com.motorola.loop.utils.Resources;

public class TextModel extends Model {
    private static String TAG = "TextModel";
    protected CharSequence mText;
    /**
     * Filled in by the texture helper with the rendered size, then halved in x and y.
     */
    protected float[] mScale = new float[3];
    protected float mFontSize = 10.0f;
    protected int mWeight = 0;
    protected String mTypeface = "sans-serif";
    /**
     * Passed unchanged to the texture helper; it stays -1 unless the max_width argument is given.
     */
    protected int mMaxWidth = -1;

    public TextModel(Actor actor) {
        super(actor);
    }

    @Override
    public void loadTextures(Context context) {
        // Frees the previous texture first, so reloading with new text does not leave GL textures
        // behind.
        if (mTexture != 0) {
            int[] textures = new int[1];
            textures[0] = mTexture;
            GLES20.glDeleteTextures(1, textures, 0);
            mTexture = 0;
        }

        if (mText == null || mText.length() == 0) { // no text, no texture
            mTexture = 0;
        } else {
            try {
                float[] whiteBg = {1.0f, 1.0f, 1.0f};
                mTexture = getTextureHelper().loadTexture(context, mText, whiteBg, mFontSize, mTypeface, mWeight, mMaxWidth, mScale);
                // Halves only x and y; z keeps whatever value the helper wrote.
                mScale[0] = mScale[0] / 2;
                mScale[1] = mScale[1] / 2;
                mTransform.setScale(mScale);
            } catch (RuntimeException e) {
                Log.e(TAG, "runtime exception", e);
                mTexture = 0;
            }
        }
    }

    @Override
    public void init(Actor.ActorParams.ModelParams mp, Context context) {
        mp.textureFile = Resources.TextureCreatedProgrammatically;
        super.init(mp, context);

        // These arguments are read after the base init, so they take effect on the next
        // loadTextures call.
        if (mp.args != null) {
            String t;
            t = mp.args.get("font_size");
            if (t != null && !t.isEmpty())
                this.setFontSize(Float.valueOf(t).floatValue());
            t = mp.args.get("font");
            this.setFontFromString(t);

            t = mp.args.get("max_width");
            if (t != null && !t.isEmpty())
                this.mMaxWidth = Integer.parseInt(t);
        }
    }

    /**
     * "roboto_bold" sets only the weight and leaves the typeface as it is. None of the branches
     * resets the weight. A null font is ignored, and an unknown one only logs a warning.
     */
    public void setFontFromString(String font) {
        if (font != null) {
            if ("roboto_bold".equals(font))
                setFontWeight(1);
            else if ("roboto_medium".equals(font))
                setTypeface("sans-serif-medium");
            else if ("roboto_light".equals(font))
                setTypeface("sans-serif-light");
            else if ("roboto_black".equals(font))
                setTypeface("sans-serif-black");
            else if ("roboto_regular".equals(font))
                setTypeface("sans-serif");
            else
                Log.w(TAG, "unknown font: "+font);
        }
    }

    public void setText(CharSequence text) {
        mText = text;
    }

    public String getText() {
        return mText != null ? mText.toString() : null;
    }

    public void setFontSize(float size) {
        mFontSize = size;
    }

    public void setFontWeight(int weight) {
        mWeight = weight;
    }

    public void setTypeface(String path) {
        mTypeface = path;
    }

    @Override
    public void draw(float[] mtx) {
        if (mTexture != 0) {
            super.draw(mtx);
        }
    }

    @Override
    public void destroy() {
        // Frees the text texture before the base cleanup runs.
        if (mTexture != 0) {
            deleteTexture(mTexture);
        }
        super.destroy();
    }
}
