/*
 * A hand actor that initialises as a normal hand, then switches itself off whenever the face
 * description is not analog, so only analog faces draw it.
 */
package com.motorola.loop.actors;

import android.content.Context;

import com.motorola.loop.WatchFace;

public class OptionalHandActor extends HandActor {
    private static final String TAG = OptionalHandActor.class.getSimpleName();

    public OptionalHandActor() {
        setName(TAG);
    }

    @Override
    public Actor createActor() {
        return new OptionalHandActor();
    }

    @Override
    public void init(Actor.ActorParams params, Context context, WatchFace watchFace) {
        super.init(params, context, watchFace);
        if (!watchFace.getDescription().analog) {
            mEnabled = false;
        }
    }
}
