/*
 * Turns TOUCH events into touchDown, touchCancel and touchComplete calls for touches inside a
 * circle of touch_radius around the actor's position, so that subclasses can override them. The
 * radius is read once in init, which also subscribes to TOUCH. Events are ignored while the
 * actor's mode is disabled.
 */
package com.motorola.loop.actors;

import android.content.Context;

import com.motorola.loop.WatchFace;
import com.motorola.loop.events.Event;
import com.motorola.loop.events.TouchEvent;
import com.motorola.loop.utils.Log;

/**
 * An actor that considers itself a touch target.  It will delegate touch events to touch
 * complete, touch down, and touch canceled.
 *
 * Example json usage:
 * {
 *      "actors" :
 *      [
 *          {
 *              "name" : "com.motorola.loop.actors.TouchTargetActor",
 *              "params" :
 *              {
 *                  "touch_radius" : "96",
 *              },
 *              "models" :
 *              [ ],
 *          },
 *      ],
 * }
 */
public class TouchTargetActor extends ModelActor {
    private static final String TAG = TouchTargetActor.class.getSimpleName();

    /**
     * Hit radius; it is 0 when touch_radius is missing or empty, which makes the strict less-than
     * test in update reject every touch.
     */
    private float mRadius;

    public TouchTargetActor() {
        setName(TAG);
    }

    @Override
    public Actor createActor() {
        return new TouchTargetActor();
    }

    @Override
    public void init(ActorParams actorParams, Context context, WatchFace watchFace) {
        super.init(actorParams, context, watchFace);
        String tmpRad = actorParams.args.get("touch_radius");
        if (tmpRad != null && !tmpRad.isEmpty()) {
            // Float.parseFloat throws NumberFormatException on a non-numeric value.
            mRadius = Float.parseFloat(tmpRad);
        } else {
            mRadius = 0f;
        }
        watchFace.subscribe(Event.Type.TOUCH, this);
    }

    @Override
    public void update(Event event) {
        if (!modeEnabled()) {
            return;
        }

        switch (event.getType()) {
            case TOUCH:
                float[] pos = getPosition();
                float dx = ((TouchEvent) event).getX() - pos[0];
                float dy = ((TouchEvent) event).getY() - pos[1];
                // Squared distances avoid a square root. With radius 96, a touch at offset (60,
                // 70) gives 3600 + 4900 = 8500 < 9216 and is handled.
                float touchDist = dx * dx + dy * dy;
                if (touchDist < mRadius * mRadius) {
                    // touch types: 0 = down, 1 = cancel, 2 = complete
                    int touchType = ((TouchEvent) event).getTouchType();
                    // Types other than 0, 1 and 2 are dropped even when inside the circle.
                    if (touchType == 2) {
                        touchComplete((TouchEvent) event);
                    } else if (touchType == 0) {
                        touchDown((TouchEvent) event);
                    } else if (touchType == 1) {
                        touchCancel((TouchEvent) event);
                    }
                }
                break;
            default:
                break;
        }
    }

    public void touchComplete(TouchEvent event) {
        Log.i(TAG, "touch event " + event.getX() + "," + event.getY());
    }
    public void touchDown(TouchEvent event) {}
    public void touchCancel(TouchEvent event) {}
}
