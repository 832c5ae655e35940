/*
 * Renders text bent along a circular arc. init reads the start and sweep angles, the circle centre
 * and diameter, the alignment and the texture size from the model args. loadTextures draws the
 * string into a texture through the texture helper and scales the model to match. Until
 * texture_size is set to a non-zero value, loadTextures leaves mTexture at 0.
 */
package com.motorola.loop.models;

import android.content.Context;
import android.graphics.Paint;
import android.opengl.GLES20;

import com.motorola.loop.actors.Actor;
import com.motorola.loop.utils.Log;

public class CurvedTextModel extends TextModel {

    private float mStartAngle = 0;
    private float mSweepAngle = 0;
    private float mCircleX = 0;
    private float mCircleY = 0;
    private float mCircleDiameter = 0;
    private int mTextureSize = 0;
    private Paint.Align mTextAlign = Paint.Align.LEFT;

    public CurvedTextModel(Actor a){
        super(a);
    }

    @Override
    public void loadTextures(Context context){
        // Deletes any previous texture first, so reloading replaces it instead of leaving the old
        // GL texture allocated.
        if (mTexture != 0) {
            int[] textures = new int[1];
            textures[0] = mTexture;
            GLES20.glDeleteTextures(1, textures, 0);
            mTexture = 0;
        }
        // Empty text or a zero texture size leaves the model with no texture.
        if (mText == null || mText.length() == 0 || mTextureSize == 0){
            mTexture = 0;
            return;
        }
        try {
            float[] color = {1,1,1};
            mTexture = getTextureHelper().loadCurvedTextTexture(context, mText.toString(), color, mFontSize, mTypeface,
                                                                mWeight, mStartAngle, mSweepAngle, mCircleX, mCircleY,
                                                                mCircleDiameter, mTextureSize, mTextAlign);
            // x and y scale are half the texture size, e.g. 512 gives 256, while z stays 1.
            mScale[0] = mTextureSize / 2.0f;
            mScale[1] = mScale[0];
            mScale[2] = 1.0f;
            mTransform.setScale(mScale);
        } catch (RuntimeException e) {
            Log.e("CurvedTextModel", "runtime exception", e);
            mTexture = 0;
        }
    }

    @Override
    public void init(Actor.ActorParams.ModelParams m, Context context) {
        super.init(m, context);
        String angle = m.args.get("start_angle");
        // Blank or missing args keep the default of 0; a malformed number throws
        // NumberFormatException from parseFloat.
        if (angle != null && !angle.isEmpty()) {
            mStartAngle = Float.parseFloat(angle);
        }
        angle = m.args.get("sweep_angle");
        if (angle != null && !angle.isEmpty()) {
            mSweepAngle = Float.parseFloat(angle);
        }
        angle = m.args.get("circle_x");
        if (angle != null && !angle.isEmpty()) {
            mCircleX = Float.parseFloat(angle);
        }
        angle = m.args.get("circle_y");
        if (angle != null && !angle.isEmpty()) {
            mCircleY = Float.parseFloat(angle);
        }
        angle = m.args.get("circle_diameter");
        if (angle != null && !angle.isEmpty()) {
            mCircleDiameter = Float.parseFloat(angle);
        }
        angle = m.args.get("text_align");
        // Only the exact value "right" changes the alignment; anything else keeps LEFT.
        if (angle != null && "right".equals(angle)) {
            mTextAlign = Paint.Align.RIGHT;
        }
        angle = m.args.get("texture_size");
        if (angle != null && !angle.isEmpty()) {
            mTextureSize = Integer.parseInt(angle);
        }
    }
}
