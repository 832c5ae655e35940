/*
 * Draws a black box over the peek rectangle in ambient mode, with a white line along its upper
 * edge. Peek location events give the rectangle in screen pixels; update converts it to face units
 * centred on the face and stores the position, the scale and a separate top-line transform. draw
 * then renders the same first model twice, once black with the actor transform and once white with
 * the line transform.
 */
package com.motorola.loop.actors;

import android.content.Context;
import android.graphics.Rect;
import android.opengl.GLES20;
import android.opengl.Matrix;

import com.motorola.loop.WatchFace;
import com.motorola.loop.events.Event;
import com.motorola.loop.events.PeekLocationEvent;

public class PeekBackgroundActor extends ModelActor {
    private static final float[] WHITE = {1.0f, 1.0f, 1.0f};
    private static final float[] BLACK = {0.0f, 0.0f, 0.0f};
    private int mFaceSize;
    private int mScreenSize;

    private boolean mShowing = false;
    private float[] mTopLineTransform = new float[16];
    private float[] mTopLineMvpMatrix = new float[16];
    private float[] position = new float[]{0, 0, 0};
    private float[] scale = new float[]{0, 0, 0};

    public PeekBackgroundActor() {
        setName("PeekBackgroundActor");
    }

    @Override
    public Actor createActor() {
        return new PeekBackgroundActor();
    }

    @Override
    public void init(Actor.ActorParams params, Context context, WatchFace watchFace) {
        super.init(params, context, watchFace);
        watchFace.subscribe(Event.Type.PEEK_LOCATION, this);
        mFaceSize = watchFace.getFaceSize();
        mScreenSize = watchFace.getGLHelper().getScreenSize();
    }

    /**
     * Moves the strip centre to y = top - 0.5, then scales x by half the face size and y by 0.5,
     * so the line spans the face width and hangs just below top.
     */
    private void setTopLineTransform(float top) {
        Matrix.setIdentityM(mTopLineTransform, 0);
        Matrix.translateM(mTopLineTransform, 0,  0f, top - 0.5f, 0f);
        Matrix.scaleM(mTopLineTransform, 0, mFaceSize / 2.0f, 0.5f, 0);
    }

    @Override
    public void update(Event event) {
        switch (event.getType()) {
            case PEEK_LOCATION:
                Rect location = ((PeekLocationEvent) event).getLocation();
                // A rectangle with zero height hides the box rather than updating it.
                if (location.top - location.bottom != 0) {
                    // Worked example: face 320, screen 360 gives ratio 0.889. The rect left 0,
                    // right 360, top 200, bottom 360 gives scale (160, 71.1) and position x = 0 -
                    // 160 + 160 = 0. Position y is 160 - 177.8 - 71.1 - 1 = -89.9, since screen y
                    // grows downward while face y grows upward.
                    float ratio = mFaceSize / (float) mScreenSize;
                    float centerPosition = mFaceSize / 2.0f;
                    scale[0] = ((location.right - location.left) * ratio) / 2.0f;
                    scale[1] = ((location.bottom - location.top) * ratio) / 2.0f;
                    position[0] = (location.left * ratio) - centerPosition + scale[0];
                    position[1] = centerPosition - (location.top * ratio) - scale[1] - 1.0f; // -1 so that bottom and top line slightly shift outside of screen.
                    setTopLineTransform(centerPosition - (location.top * ratio));

                    setPosition(position);
                    setScale(scale);
                    mShowing = true;
                } else {
                    mShowing = false;
                }

                break;
        }
    }

    @Override
    public void draw(float[] mvpMatrix) {
        // Nothing is drawn outside ambient mode or while no peek rectangle is showing.
        if (mShowing && mAmbientMode) {
            // The shared model colour is switched to white for the line each frame, so black must
            // be set again before the box is drawn.
            mColor.setColor(BLACK);
            mModels.get(0).setColor(mColor);
            super.draw(mvpMatrix);
            Matrix.multiplyMM(mTopLineMvpMatrix, 0, mvpMatrix, 0, mTopLineTransform, 0);
            enableBlending();
            mColor.setColor(WHITE);
            mModels.get(0).setColor(mColor);
            mModels.get(0).draw(mTopLineMvpMatrix);
            if (mBlend) {
                GLES20.glDisable(GLES20.GL_BLEND);
            }
        }
    }
}
