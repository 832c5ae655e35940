/*
 * Switches the watch face to a configured mode when a touch on this target completes.
 */
package com.motorola.loop.actors;

import android.content.Context;

import com.motorola.loop.WatchFace;
import com.motorola.loop.events.TouchEvent;

public class ModeTouchActor extends TouchTargetActor {
    private static final String TAG = ModeTouchActor.class.getSimpleName();
    /**
     * Mode applied on touch; an absent or empty touch_mode arg keeps default.
     */
    private String mTouchMode = "default";

    public ModeTouchActor() {
        setName(TAG);
    }

    @Override
    public Actor createActor() {
        return new ModeTouchActor();
    }

    @Override
    public void init(ActorParams params, Context context, WatchFace watchFace) {
        super.init(params, context, watchFace);
        String mode = params.args.get("touch_mode");
        if (mode != null && !mode.isEmpty()) {
            mTouchMode = mode;
        }
    }

    @Override
    public void touchComplete(TouchEvent event) {
        super.touchComplete(event);
        // The parent's touch handling runs before the mode switch.
        getWatchFace().setMode(mTouchMode, null);
    }
}
