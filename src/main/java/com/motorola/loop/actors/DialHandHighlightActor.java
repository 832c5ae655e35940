/*
 * Rebuilds a hand highlight's texture coordinates so the texture turns against the hand's angle.
 * Both setRotation overloads end in the two-argument form, which picks the hour or minute table,
 * builds a six-vertex strip, rotates it about the texture centre and gives it to the first model.
 */
package com.motorola.loop.actors;

import android.content.Context;
import android.graphics.Matrix;

import com.motorola.loop.WatchFace;

import java.util.Vector;

public class DialHandHighlightActor extends HandActor {
    private static final float[] MINUTE_DIMENSIONS = { 50, 32, 37, 204 };
    private static final float[] HOUR_DIMENSIONS = { 72, 50, 47, 298 };
    private float mTexRotation;

    public DialHandHighlightActor() {
        setName("DialHandHighlightActor");
    }

    @Override
    public Actor createActor() { return new DialHandHighlightActor(); }

    @Override
    public void init(ActorParams params, Context context, WatchFace watchface) {
        super.init(params, context, watchface);
        // NaN never compares equal, so the first setRotation after init always rebuilds the
        // coordinates.
        mTexRotation = Float.NaN;
    }

    @Override
    public void setRotation(float degrees) {
        setRotation(degrees, null);
    }

    @Override
    public void setRotation(float degrees, float[] transform) {
        float radians = mMidnightAngle - degrees;

        if (radians == mTexRotation)
            return;

        mTexRotation = radians;

        // Hour example {72,50,47,298}: yOff = 47/298 ≈ 0.158, x0/x1 = 0.5 ∓ 50/596 ≈ 0.416/0.584,
        // x2/x3 = 0.5 ∓ 72/596 ≈ 0.379/0.621.
        float dimensions[] = (mType == HandType.HOUR) ? HOUR_DIMENSIONS : MINUTE_DIMENSIONS;

        float yOff = dimensions[2] / dimensions[3];
        float x0 = 0.5f - (dimensions[1] / (2.0f * dimensions[3]));
        float x1 = 0.5f + (dimensions[1] / (2.0f * dimensions[3]));
        float x2 = 0.5f - (dimensions[0] / (2.0f * dimensions[3]));
        float x3 = 0.5f + (dimensions[0] / (2.0f * dimensions[3]));
        float[] texCoords = {
            x0, yOff,
                x2, 0,
                x1, yOff,
                x2, 0,
                x3, 0,
                x1, yOff
                };

        // The three steps shift the coordinates so (0.5, 0.5) is the origin, rotate them, then
        // shift them back, which turns them about the texture centre.
        Matrix tm = new Matrix();
        tm.setTranslate(-0.5f, -0.5f);
        tm.mapPoints(texCoords);

        tm.setRotate(-radians);
        tm.mapPoints(texCoords);

        tm.setTranslate(0.5f, 0.5f);
        tm.mapPoints(texCoords);

        Vector<Float> textureVertices = new Vector<Float>();
        for (int i=0; i < texCoords.length; i++)
            textureVertices.add(texCoords[i]);

        mModels.get(0).setTexCoordBuffer(textureVertices);
    }

}
