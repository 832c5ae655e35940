/*
 * Draws up to eleven minute marks counting down to the next calendar event starting within eleven
 * minutes. Calendar updates store the sorted start times, and each minute tick recomputes how many
 * marks are due. Each mark uses a transform prebuilt in init, 6 degrees apart, with a ball every
 * fifth mark and a tick otherwise.
 */
package com.motorola.loop.actors;

import android.content.Context;
import android.opengl.GLES20;
import android.opengl.Matrix;

import com.motorola.loop.WatchFace;
import com.motorola.loop.events.CalendarUpdateEvent;
import com.motorola.loop.events.Event;
import com.motorola.loop.models.Model;

import java.util.Arrays;

public class CalendarCountdownActor extends ModelActor {
    /**
     * One transform per possible mark, matching the eleven-minute limit in checkStart.
     */
    private float[][] mTransforms = new float[11][];
    private static float[] TICK_SCALE = new float[]{6, 8.5f, 0};
    private static float[] BALL_SCALE = new float[]{4, 4.5f, 0};
    private long[] mStartTimes;
    private int mMinutesRemaining = 0;
    float mFirstTickAlpha = 1.0f;

    public CalendarCountdownActor() {
        super();
        setName("CalendarCountdownActor");
    }

    @Override
    public Actor createActor() {
        return new CalendarCountdownActor();
    }

    @Override
    public void init(Actor.ActorParams actorParams, Context context, WatchFace watchFace) {
        super.init(actorParams, context, watchFace);
        watchFace.subscribe(Event.Type.TIME_CHANGE_MINUTE, this);
        watchFace.subscribe(Event.Type.CALENDAR_UPDATE, this);

        // Reuses the actor's own transform as scratch space: it sets scale and rotation, then
        // copies the matrix out. The actor's transform ends at the last mark's values.
        for (int ii = 0; ii < mTransforms.length; ++ii) {
            if (ii % 5 != 0) {
                setScale(TICK_SCALE);
            } else {
                setScale(BALL_SCALE);
            }
            setRotation(360.0f * (float) ii / 60.0f);
            float[] transformMatrix = mTransform.getTransformMatrix();
            mTransforms[ii] = Arrays.copyOf(transformMatrix, transformMatrix.length);

        }
    }

    /**
     * The alpha is kept for the last drawn mark only, not passed to the base class.
     */
    @Override
    public void setAlpha(float alpha) {
        mFirstTickAlpha = alpha;
    }

    @Override
    public void update(Event event) {
        Event.Type type = event.getType();

        switch (type) {
            case TIME_CHANGE_MINUTE:
                checkStart();
                break;

            case CALENDAR_UPDATE:
                CalendarUpdateEvent calUpdate = (CalendarUpdateEvent) event;
                int count = calUpdate.getItemCount();

                // Sorted ascending, so checkStart's first later start is the nearest one.
                mStartTimes = new long[count];

                for (int i = 0; i < count; i++) {
                    mStartTimes[i] = calUpdate.getItem(i).begin;
                }

                Arrays.sort(mStartTimes);

                checkStart();
                break;
        }
    }

    /**
     * Counts marks by rounding up whole minutes: 4.5 minutes (270000 ms) gives 270000 / 60000 + 1
     * = 5. Anything at or beyond 11 minutes, or no later event, leaves 0.
     */
    private void checkStart() {
        mMinutesRemaining = 0;

        if (mStartTimes == null) {
            return;
        }

        long now = System.currentTimeMillis();
        long next = -1;

        for (int i = 0; i < mStartTimes.length; i++) {
            if (mStartTimes[i] > now) {
                next = mStartTimes[i];
                break;
            }
        }

        if (next != -1) {
            long delta = next - now;
            final int eleMin = 11 * 60 * 1000;

            if (delta < eleMin) {
                final int ms_per_min = 60 * 1000;
                mMinutesRemaining = ((int) delta) / ms_per_min + 1;
            }
        }
    }

    @Override
    public void draw(float[] viewMatrix) {
        if(!mEnabled || (mAmbientMode && mAmbientHide)) {
            return;
        }

        // Model 0 is the ball and model 1 the tick, so the config must list them in that order.
        Model tickModel = mModels.get(1);
        Model ballModel = mModels.get(0);

        enableBlending();

        for (int i = 0; i < mMinutesRemaining; i++) {
            float alpha = 1.0f;

            // The mark furthest round, i.e. the newest, takes the alpha set through setAlpha.
            if (i == mMinutesRemaining - 1) {
                alpha = mFirstTickAlpha;
            }

            if (i % 5 != 0) {
                Matrix.multiplyMM(mvpMatrix, 0, viewMatrix, 0, mTransforms[i], 0);

                tickModel.setAlpha(alpha);
                tickModel.draw(mvpMatrix);
            } else {
                Matrix.multiplyMM(mvpMatrix, 0, viewMatrix, 0, mTransforms[i], 0);

                ballModel.setAlpha(alpha);
                ballModel.draw(mvpMatrix);
            }
        }

        if (mBlend) {
            GLES20.glDisable(GLES20.GL_BLEND);
        }
    }
}
