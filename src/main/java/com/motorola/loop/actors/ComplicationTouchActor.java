/*
 * Gives a touched complication a short push effect. touchDown starts a 240 ms linear "push"
 * animation that scales the actor up and back down while it is subscribed to FRAME events.
 * touchComplete runs handleTouch at once if no animation is playing; otherwise it defers the call
 * until animationFinished. Subclasses supply the real action by overriding handleTouch.
 */
package com.motorola.loop.actors;

import com.motorola.loop.Animation;
import com.motorola.loop.events.Event;
import com.motorola.loop.events.TouchEvent;

public class ComplicationTouchActor extends TouchTargetActor {
    private final static String TAG = ComplicationTouchActor.class.getSimpleName();

    /**
     * The resting scale that the pulse multiplies and that is restored when the animation ends.
     */
    private float[] mScale = {1, 1, 1};
    /**
     * The touchDown event, kept so that a deferred completion can pass it to handleTouch.
     */
    private TouchEvent mEvent = null;
    private boolean mTouchComplete = false;
    /**
     * Reused on every frame so that the animation does not allocate a new array per frame.
     */
    private float[] bigger = new float[3];

    public ComplicationTouchActor() {
        setName(TAG);
    }

    @Override
    public Actor createActor() {
        return new ComplicationTouchActor();
    }

    @Override
    public void animate(String name, float value) {
        // Value runs from 0 to 1, and the scale peaks at 1.1 when value is 0.5. For example, 0.25
        // gives 1.05, and 0.75 gives 1.2 - 0.15 = 1.05.
        float scale = 1 + (value / 5);
        if (value > 0.5) {
            scale = 1.2f - (value / 5);
        }
        bigger[0] = mScale[0] * scale;
        bigger[1] = mScale[1] * scale;
        bigger[2] = mScale[2] * scale;
        setScale(bigger);
    }

    @Override
    public void animationFinished(String name) {
        getWatchFace().unsubscribe(Event.Type.FRAME, this);
        setScale(mScale);
        // A deferred completion is handled with the stored touchDown event, not the completion
        // event.
        if (mTouchComplete) {
            handleTouch(mEvent);
            mTouchComplete = false;
            mEvent = null;
        }
    }

    @Override
    public void update(Event e) {
        super.update(e);
        switch (e.getType()) {
            case FRAME:
                processAnimations();
                break;
        }
    }

    @Override
    public void touchDown(TouchEvent e) {
        // Touches that arrive during a running animation are ignored, so pulses do not overlap.
        if (!animationRunning()) {
            mEvent = e;
            mTouchComplete = false;
            addAnimation(Animation.Type.ACTOR, Animation.Function.LINEAR, "push", 240, 0, 0, 1);
            getWatchFace().subscribe(Event.Type.FRAME, this);
        }
    }

    @Override
    public void touchComplete(TouchEvent e) {
        if (!animationRunning()) {
            handleTouch(e);
        } else {
            mTouchComplete = true;
        }
    }

    public void handleTouch(TouchEvent e) {
    }
}
