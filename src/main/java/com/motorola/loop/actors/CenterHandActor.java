/*
 * Drives a watch hand from time-change events and snaps its rotation straight to the computed
 * angle on each tick. When the angle lands exactly on its reset point, it plays a 600 ms cubic-out
 * "reset" rotation from the previous angle instead. The reset point is zero for a second hand and
 * minus half the maximum angle for other hands, and it never applies in ambient mode. The actor
 * subscribes to FRAME events only while a reset is playing, so processAnimations can advance it,
 * and it unsubscribes once the reset finishes with nothing else running.
 */
package com.motorola.loop.actors;

import com.motorola.loop.Animation;
import com.motorola.loop.events.Event;
import com.motorola.loop.events.TimeChangeEvent;

import java.util.Calendar;

public class CenterHandActor extends HandActor {
    public CenterHandActor() {
        setName("CenterHandActor");
    }

    @Override
    public Actor createActor() {
        return new CenterHandActor();
    }

    @Override
    public void animationFinished(String name) {
        super.animationFinished(name);
        // Unsubscribes only when no other animation is still running, so a shared FRAME
        // subscription is not cut short.
        if (name.equals("reset") && !animationRunning()) {
            getWatchFace().unsubscribe(Event.Type.FRAME, this);
        }
    }

    /**
     * Uses exact float equality, so only an angle exactly equal to the reset value triggers the
     * animation; in ambient mode the hand always moves directly.
     */
    private boolean resetNeeded(float angle) {
        boolean needed;
        if (mAmbientMode) {
            needed = false;
        } else if (mType == HandActor.HandType.SECOND) {
            needed = (angle == 0.0);
        } else {
            // For a non-counterclockwise hand, adjustAngle turns a raw angle of exactly
            // mMaxAngle/2 into this value.
            needed = (angle == -mMaxAngle / 2.0f);
        }
        return needed;
    }

    @Override
    public void update(Event e) {
        switch (e.getType()) {
            case TIME_CHANGE_SECOND:
            case TIME_CHANGE_MINUTE:
                float angle;
                Calendar time = ((TimeChangeEvent) e).getTime();
                angle = getAngle(time);

                if (resetNeeded(angle)) {
                    // A reset that is already playing is not restarted, so repeated ticks do not
                    // stack animations. mAngle is still updated so that the next reset starts from
                    // the latest angle.
                    if (!animationRunning()) {
                        getWatchFace().subscribe(Event.Type.FRAME, this);
                        // Rotates from the previous mAngle to the new angle; the FRAME
                        // subscription above is what lets this animation advance.
                        addAnimation(Animation.Type.ROTATION, Animation.Function.CUBIC_OUT, "reset", 600, 0, mAngle, angle);
                    }
                    mAngle = angle;
                } else {
                    mAngle = angle;
                    setRotation(mAngle);
                }
                break;
            case FRAME:
                // While the reset plays, frame-time angles are ignored so the animation alone
                // controls the rotation; otherwise the angle is recomputed from the current
                // wall-clock time.
                if (!animationRunning("reset")) {
                    angle = getAngle(System.currentTimeMillis());

                    if (resetNeeded(angle)) {
                        addAnimation(Animation.Type.ROTATION, Animation.Function.CUBIC_OUT, "reset", 600, 0, mAngle, angle);
                        mAngle = angle;
                    } else {
                        mAngle = angle;
                        setRotation(mAngle);
                    }
                }
                // Runs on every FRAME event, whether or not a new angle was applied, so running
                // animations keep progressing.
                processAnimations();
        }
    }

    @Override
    protected float adjustAngle(float angle) {
        // move up by maxAngle/2 for all hands except second
        if (mType != HandType.SECOND) {
            // Wraps the upper half of the sweep into negatives. With mMaxAngle 60, a raw 45
            // becomes -15 and 30 becomes -30, so results fall in [-30, 30).
            if (angle >= mMaxAngle/2.0f) {
                angle -= mMaxAngle;
            }
        }
        // The mirroring happens after wrapping, so a counterclockwise hand's range is flipped as a
        // whole.
        angle = mCounterClockwise ? -angle : angle;
        return angle;
    }
}
