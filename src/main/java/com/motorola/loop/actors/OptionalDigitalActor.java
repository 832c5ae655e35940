/*
 * A text actor that is kept only on non-analog faces. After base initialisation it disables itself
 * when the face description is analog; otherwise it sets up its subscriptions once and marks
 * itself shown.
 */
package com.motorola.loop.actors;

import android.content.Context;

import com.motorola.loop.WatchFace;

public class OptionalDigitalActor extends TextActor {
    private static final String TAG = OptionalDigitalActor.class.getSimpleName();

    public OptionalDigitalActor() {
        setName(TAG);
    }

    @Override
    public Actor createActor() {
        return new OptionalDigitalActor();
    }

    @Override
    public void init(Actor.ActorParams params, Context context, WatchFace watchFace) {
        super.init(params, context, watchFace);
        if (watchFace.getDescription().analog) {
            mEnabled = false;
        } else {
            // Subscriptions are made only while mShow is still false, so a repeated init does not
            // subscribe again.
            if (!mShow) {
                setSubscriptions();
                mShow = true;
            }
        }
    }
}
