/*
 * Rotates a progress arc end cap by angle and hides it at zero progress. init reads start_angle,
 * end_angle and start_cap after the base init, because mTransform exists only then. A start cap
 * stays at the start angle. An end cap turns in setProgress, which clamps to [0,1] and
 * interpolates: start 0, end 360 and progress 0.25 give 90.
 */
package com.motorola.loop.models;

import android.content.Context;

import com.motorola.loop.actors.Actor;

public class ProgressEndCapModel extends Model {

    private float mStartAngle;
    private float mEndAngle;
    private float mProgress;
    private boolean mStartCap;

    public ProgressEndCapModel(Actor a) {
        super(a);

        mStartAngle = 0f;
        mEndAngle = 0f;
        mProgress = 0f;
        mStartCap = false;
    }

    @Override
    public void init(Actor.ActorParams.ModelParams o, Context ctx) {
        super.init(o, ctx);

        if (o.args != null) {
            String s = o.args.get("start_angle");
            if (s != null && !s.isEmpty()) {
                mStartAngle = Float.parseFloat(s);
            }
            s = o.args.get("end_angle");
            if (s != null && ! s.isEmpty()) {
                mEndAngle = Float.parseFloat(s);
            }
            s = o.args.get("start_cap");
            mStartCap = "true".equals(s);
            if (mStartCap) {
                mTransform.setRotation(mStartAngle);
            }
        }
    }

    public void setProgress(float p) {
        if (p < 0f) {
            p = 0f;
        }
        if (p > 1f) {
            p = 1f;
        }
        mProgress = p;
        // At zero progress the rotation keeps its last value; draw then skips the model anyway.
        if (! mStartCap && p != 0f) {
            float a = mStartAngle + (mEndAngle - mStartAngle) * mProgress;
            mTransform.setRotation(a);
        }
    }

    @Override
    public void draw(float[] pMatrix) {
        if (mProgress != 0f) {
            super.draw(pMatrix);
        }
    }
}
