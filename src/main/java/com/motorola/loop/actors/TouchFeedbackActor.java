/*
 * Adds a growing highlight to a circular touch target. A touch down places the highlight at the
 * touch point, clamped to a set distance from the actor's centre, and starts a 300 ms linear
 * animation. The animation moves the highlight back to the centre while scaling it from 25 up to
 * the model's own scale. Touches reach this class through the parent's hit test, while FRAME
 * events are subscribed only during the animation and drive processAnimations. A completed touch
 * runs handleTouch at once if no animation is running, or else when the animation ends. The
 * highlight and bg models are drawn only while the touch is down.
 */
package com.motorola.loop.actors;

import android.content.Context;

import com.motorola.loop.Animation;
import com.motorola.loop.WatchFace;
import com.motorola.loop.events.Event;
import com.motorola.loop.events.TouchEvent;
import com.motorola.loop.models.Model;
import com.motorola.loop.utils.Log;

/**
 * An actor that can be touched and shows feedback on touch
 *
 * Example json usage:
 * {
 *      "actors" :
 *      [
 *          {
 *              "name" : "com.motorola.loop.actors.TouchFeedbackActor",
 *              "params" :
 *              {
 *                  "touch_radius" : "96"
 *              },
 *              "models" :
 *              [
 *                  {
 *                      "name" : "highlight",
 *                      "inst" : "1",
 *                      "type" : "image",
 *                      "params" :
 *                      {
 *                          "image_file" : "big_top_left_triangle.png",
 *                          "width" : "192",
 *                          "height" : "187",
 *                          "scale" : "50",
 *                          "x" : "50",
 *                      }
 *                      "mode" :
 *                      [
 *                          {
 *                              "name" : "analog",
 *                              "params" :
 *                              {
 *                                  "y" : "67",
 *                              }
 *                          },
 *                      ],
 *                  },
 *                  {
 *                      "name" : "bg",
 *                      "inst" : "1",
 *                      "type" : "circle_mask",
 *                      "params" :
 *                      {
 *                          "radius" : "95",
 *                          "width" : "192",
 *                          "height" : "192",
 *                          "color" : "#d3000000",
 *                      }
 *                      "mode" :
 *                      [
 *                          {
 *                              "name" : "analog",
 *                              "params" :
 *                              {
 *                                  "y" : "67",
 *                              }
 *                          },
 *                      ],
 *                  },
 *              ],
 *          },
 *      ],
 * }
 */
public class TouchFeedbackActor extends TouchTargetActor {
    private static final String TAG = TouchFeedbackActor.class.getSimpleName();

    /**
     * Scale the highlight starts from on every touch down; its x value also sets the clamp
     * distance computed in init.
     */
    private static final float[] HIGHLIGHT_START_SIZE = { 25f, 25f, 1f };

    /**
     * Highlight offset from the actor centre at touch down, after clamping; animate interpolates
     * from here to zero.
     */
    private float[] mHighlightStartPos;
    /**
     * Scratch arrays reused on every animation step instead of allocating new ones.
     */
    private float[] mHighlightScale;
    private float[] mHighlightPos;

    private Model mHighlight;
    private Model mHightlightBg;
    /**
     * True from touch down until the animation ends, a touch completes with no animation running,
     * or the touch is cancelled; drawModels shows the highlight and bg only while it is set.
     */
    private boolean mTouchDown = false;
    /**
     * Set when a touch completes so animationFinished knows to run handleTouch; cleared on each
     * touch down.
     */
    private boolean mTouchComplete = false;

    /**
     * Squared clamp radius, compared against squared distances so touchDown needs a square root
     * only when it actually clamps.
     */
    private float mMaxDistance;
    private float[] mScale;

    public TouchFeedbackActor() {
        setName(TAG);
    }

    @Override
    public Actor createActor() {
        return new TouchFeedbackActor();
    }

    @Override
    public void init(ActorParams actorParams, Context context, WatchFace watchFace) {
        super.init(actorParams, context, watchFace);
        mHighlightScale = new float[3];
        mHighlightStartPos = new float[3];
        mHighlightPos = new float[3];
        mHighlight = getModel("highlight");
        mHightlightBg = getModel("bg");
        mScale = mHighlight.getScale();
        // The model's full scale is the animation's end size. With an x scale of 50 the clamp
        // radius is 50 - 25 = 25, stored squared as 625.
        mMaxDistance = mScale[0] - HIGHLIGHT_START_SIZE[0];
        mMaxDistance *= mMaxDistance;
    }

    @Override
    public void update(Event event) {
        super.update(event);

        // Touches are already routed by the parent's update; only FRAME, subscribed while the
        // animation runs, needs handling here.
        switch(event.getType()) {
            case FRAME:
                processAnimations();
                break;
            default:
                break;
        }
    }

    @Override
    public void animate(String name, float value) {
        if (mHighlight != null) {
            // value runs from 0 to 1, so the offset shrinks linearly from the start point to the
            // actor centre; a start of (15, 20) at value 0.5 puts the highlight at (7.5, 10).
            mHighlightPos[0] = mHighlightStartPos[0] - (mHighlightStartPos[0] * value);
            mHighlightPos[1] = mHighlightStartPos[1] - (mHighlightStartPos[1] * value);
            mHighlightPos[2] = 0f;
            mHighlight.setPosition(mHighlightPos);

            // Scale grows from 25 to the full model scale; with a full scale of 50 and value 0.5
            // it is 25 + 25 * 0.5 = 37.5.
            mHighlightScale[0] = HIGHLIGHT_START_SIZE[0] + ((mScale[0] - HIGHLIGHT_START_SIZE[0]) * value);
            mHighlightScale[1] = HIGHLIGHT_START_SIZE[1] + ((mScale[1] - HIGHLIGHT_START_SIZE[1]) * value);
            mHighlightScale[2] = 1f;
            mHighlight.setScale(mHighlightScale);
        } else {
            Log.e(TAG, "animate highlight model == null");
        }
    }

    @Override
    public void animationFinished(String name) {
        // Stop frame updates once the growth ends; the next touch down subscribes again.
        getWatchFace().unsubscribe(Event.Type.FRAME, this);
        mTouchDown = false;

        // A completion that arrived while the animation was still running was deferred to here.
        if (mTouchComplete) {
            handleTouch();
        }
    }

    @Override
    public void touchComplete(TouchEvent event) {
        super.touchComplete(event);

        // With no animation running there is nothing to wait for, so the touch is handled now and
        // the highlight hidden.
        if (!animationRunning()) {
            mTouchDown = false;
            handleTouch();
        }
        // Also set after the immediate call above; touchDown clears it before the next animation
        // starts.
        mTouchComplete = true;
    }

    @Override
    public void touchDown(TouchEvent event) {
        mTouchDown = true;
        mTouchComplete = false;
        float[] pos = mTransform.getPosition();

        // Offset of the touch from the actor position, in the actor's local frame.
        mHighlightStartPos[0] = event.getX() - pos[0];
        mHighlightStartPos[1] = event.getY() - pos[1];

        float startDistance = mHighlightStartPos[0] * mHighlightStartPos[0] + mHighlightStartPos[1] * mHighlightStartPos[1];

        // Clamp to the circle in the same direction. A touch at offset (30, 40) gives 2500 > 625,
        // so ratio = 25 / 50 = 0.5 and the start becomes (15, 20).
        if (startDistance > mMaxDistance) {
            float sqrt = (float) Math.sqrt(startDistance);
            float ratio = (mScale[0] - HIGHLIGHT_START_SIZE[0]) / sqrt;
            mHighlightStartPos[0] *= ratio;
            mHighlightStartPos[1] *= ratio;
        }

        mHighlightStartPos[2] = 0f;
        // A touch down during a running animation does not restart it, but the start offset above
        // is already replaced, so animate continues from the new point.
        if (mHighlight != null && !animationRunning()) {
            mHighlight.setPosition(mHighlightStartPos);
            mHighlight.setScale(HIGHLIGHT_START_SIZE);
            // Animate "pos" linearly from 0 to 1 over 300 ms with no delay; each step's value
            // arrives in animate.
            addAnimation(Animation.Type.ACTOR, Animation.Function.LINEAR, "pos", 300L, 0L, 0f, 1f);
            getWatchFace().subscribe(Event.Type.FRAME, this);
        } else {
            Log.e(TAG, "highlight model == null");
        }
    }

    @Override
    public void touchCancel(TouchEvent event) {
        // Clears the touch so drawModels hides the highlight, stops the growth, and drops the
        // FRAME subscription that touchDown added.
        mTouchDown = false;
        cancelAnimations();
        getWatchFace().unsubscribe(Event.Type.FRAME, this);
    }

    @Override
    public void drawModels(float[] mvpMatrix) {
        int len = mModels.size();
        for (int i = 0; i < len; i++) {
            Model m = mModels.get(i);
            if ((m != mHighlight && m != mHightlightBg) || mTouchDown) { // hide highlight and bg when not touched
                m.draw(mvpMatrix);
            }
        }
    }

    /**
     * This is the function that does the work in touch complete.  This is called at the end of
     * the highlight animation.
     */
    public void handleTouch() {}
}
