/*
 * Turns the current time into a rotation for one clock hand (hour, minute or second) and keeps it
 * current from watch-face events. init reads the hand's settings from the actor args and chooses
 * between a smooth hand and a centered one that jumps or stutters from mark to mark. It then
 * subscribes to the matching events. update converts each event's time through getAngle,
 * timeToAngle and adjustAngle into an angle, and setRotation offsets that angle by the midnight
 * angle. Stutter moves run as rotation animations driven by FRAME events, which are subscribed
 * only while such an animation is pending. On hour changes the hour hand also switches its model's
 * textures between 12-hour and 24-hour modes.
 */
package com.motorola.loop.actors;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.format.DateFormat;

import com.motorola.loop.Animation;
import com.motorola.loop.WatchFace;
import com.motorola.loop.WatchFaceDescription;
import com.motorola.loop.events.Event;
import com.motorola.loop.events.TimeChangeEvent;
import com.motorola.loop.models.Model;
import com.motorola.loop.utils.ConfigEditorUtils;
import com.motorola.loop.utils.TimeZoneHelper;

import java.util.Calendar;
import java.util.TimeZone;

public class HandActor extends ModelActor {
    /**
     * Any type arg other than hour or minute, including none, leaves this as a second hand.
     */
    protected HandType mType = HandType.SECOND;

    protected float mMidnightAngle = 0;
    /**
     * Angle covered by one full cycle of the hand; the 360-degree angle is scaled by mMaxAngle /
     * 360, so 180 makes the hand cover half a circle per cycle.
     */
    protected float mMaxAngle = 360;
    /**
     * Last angle returned by getAngle; it is also the start value of the next stutter animation.
     */
    protected float mAngle = 0;
    /**
     * Length of each stutter animation in milliseconds; zero makes the hand jump straight to the
     * new angle.
     */
    protected long mSweepDuration = 0;
    /**
     * True for a hand that moves in whole steps (tick or stutter), false for one that also moves
     * by fractions of the next unit.
     */
    private boolean mCentered = false;
    protected boolean mCounterClockwise = false;

    private Context mContext;
    private boolean mLoadedTextures = false;
    private boolean mLoaded24HrTextures = false;

    private boolean mParamChanged;
    private String mTimeZone;
    protected String mTypeString;

    protected enum HandType {
        HOUR,
        MINUTE,
        SECOND
    }

    private float[] mNewScaleVector;

    public HandActor() {
        setName("HandActor");
    }

    @Override
    public Actor createActor() {
        return new HandActor();
    }

    @Override
    public void init(ActorParams params, Context context, WatchFace watchFace) {
        super.init(params, context, watchFace);

        mContext = context;
        // The type string also decides which textures and params setTexture and setParam accept.
        mTypeString = params.args.get("type");
        if ("hour".equals(mTypeString)) {
            mType = HandType.HOUR;
        } else if ("minute".equals(mTypeString)) {
            mType = HandType.MINUTE;
        }
        String angle = params.args.get("midnight_angle");
        if (angle != null) {
            mMidnightAngle = Float.parseFloat(angle);
        }
        String maxAngle = params.args.get("max_angle");
        if (maxAngle != null) {
            mMaxAngle = Float.parseFloat(maxAngle);
        }
        String direction = params.args.get("direction");
        if (direction != null) {
            mCounterClockwise = direction.equals("counter");
        }
        String timeZone = params.args.get("time_zone");
        if (timeZone != null) {
            WatchFaceDescription desc = watchFace.getDescription();
            // Value 1 picks the description's left time zone; any other value picks the right one.
            if ("1".equals(timeZone)) {
                mTimeZone = TimeZoneHelper.getTimeZone(context, desc.left);
            } else {
                mTimeZone = TimeZoneHelper.getTimeZone(context, desc.right);
            }
        }

        // A second hand with sweepSecond set skips this block and stays uncentered, so it sweeps
        // smoothly on FRAME events; tick wins over stutter when both animations are given.
        if (mType != HandType.SECOND || !watchFace.getDescription().sweepSecond) {
            ActorParams.AnimationParams anim = params.animations.get("tick");
            if (anim != null) {
                mSweepDuration = 0;
                mCentered = true;
            } else {
                anim = params.animations.get("stutter");
                if (anim != null) {
                    mSweepDuration = anim.duration;
                    mCentered = true;
                }
            }
        }

        // Must follow the block above, because the subscriptions depend on mCentered.
        setSubscriptions();

        mAngle = getAngle(Calendar.getInstance());
        setRotation(mAngle);
    }

    private void setSubscriptions() {
        WatchFace watchFace = getWatchFace();
        // A smooth hand also needs the next-smaller unit's events so its fraction advances; for
        // example, an uncentered minute hand also hears every second.
        switch (mType) {
            case SECOND:
                if (mCentered) {
                    watchFace.subscribe(Event.Type.TIME_CHANGE_SECOND, this);
                } else {
                    watchFace.subscribe(Event.Type.FRAME, this);
                }
                break;

            case MINUTE:
                watchFace.subscribe(Event.Type.TIME_CHANGE_MINUTE, this);
                if (!mCentered) {
                    watchFace.subscribe(Event.Type.TIME_CHANGE_SECOND, this);
                }
                break;

            case HOUR:
                watchFace.subscribe(Event.Type.TIME_CHANGE_HOUR, this);
                if (!mCentered) {
                    watchFace.subscribe(Event.Type.TIME_CHANGE_MINUTE, this);
                }
                break;
        }
    }

    @Override
    public void setRotation(float angle) {
        // Rotation runs opposite to the angle and is offset by the midnight angle: a midnight
        // angle of 90 and an angle of 30 give a rotation of 60.
        super.setRotation(mMidnightAngle - angle);
    }

    @Override
    public void animationFinished(String animName) {
        // Ambient mode stops per-second and per-frame updates and drops any pending stutter, so
        // the hand moves only on coarser events.
        if (animName.equals("ambient start")) {
            getWatchFace().unsubscribe(Event.Type.TIME_CHANGE_SECOND, this);
            getWatchFace().unsubscribe(Event.Type.FRAME, this);
            cancelAnimations();
        } else if (animName.equals("ambient end")) {
            if (mCentered) {
                getWatchFace().subscribe(Event.Type.TIME_CHANGE_SECOND, this);
                if (!animationRunning() && mCentered) {
                    getWatchFace().unsubscribe(Event.Type.FRAME, this);
                }
            }
        } else if (animName.equals("stutter")) {
            // Once the last stutter ends, nothing needs per-frame processing until the next time
            // change.
            if (!animationRunning()) {
                getWatchFace().unsubscribe(Event.Type.FRAME, this);
            }
        }
    }

    @Override
    public void update(Event event) {
        switch (event.getType()) {
            case TIME_CHANGE_SECOND:
            case TIME_CHANGE_MINUTE:
            case TIME_CHANGE_HOUR:
                Calendar time = ((TimeChangeEvent) event).getTime();
                float angle = getAngle(time);

                // A stutter is animated only outside ambient mode, when the angle actually changes
                // and a duration is set; otherwise the hand jumps.
                if (!mAmbientMode && angle != mAngle && mSweepDuration != 0) {
                    if (!animationRunning()) {
                        // FRAME events drive processAnimations, so this subscription is what makes
                        // the animation run; it is skipped when an animation is already running
                        // and FRAME is therefore already on.
                        getWatchFace().subscribe(Event.Type.FRAME, this);
                    }
                    // Starts from the previous angle, which getAngle may just have lowered by
                    // mMaxAngle at wrap-around, so a move from 354 to 0 runs as -6 to 0 instead of
                    // backwards.
                    addAnimation(Animation.Type.ROTATION, "stutter", mSweepDuration, 0, mAngle, angle);
                    mAngle = angle;
                } else {
                    mAngle = angle;
                    setRotation(mAngle);
                }

                // Only the hour hand on an hour event changes texture mode, so the mode follows
                // the clock format only from the next hour change on.
                if (event.getType() == Event.Type.TIME_CHANGE_HOUR && mType == HandType.HOUR) {
                    if (!DateFormat.is24HourFormat(mContext)) {
                        // Each texture set is loaded at most once, the first time its format is
                        // needed.
                        if (!mLoadedTextures) { //load 12 hr textures if not loaded
                            mLoadedTextures = true;
                            mModels.get(0).loadTextures(getWatchFace().getContext());
                        }
                        mModels.get(0).setTimeMode(Model.TimeMode.TIME_12_HOUR);
                    } else {
                        if (!mLoaded24HrTextures) { //load 24 hr texture if not already loaded
                            mLoaded24HrTextures = true;
                            mModels.get(0).load24HrTextures(getWatchFace().getContext());
                        }
                        // In 24-hour format, hours 12 to 23 use the PM textures and hours 0 to 11
                        // use the AM ones.
                        if (time.get(Calendar.HOUR_OF_DAY) >= 12) {
                            mModels.get(0).setTimeMode(Model.TimeMode.TIME_24_HOUR_PM);
                        } else {
                            mModels.get(0).setTimeMode(Model.TimeMode.TIME_24_HOUR_AM);
                        }
                    }
                }
                break;
            case FRAME:
                processAnimations();
                // A smooth hand recomputes its angle from the wall clock on every frame; a
                // centered hand moves only through animations or time events.
                if (!mCentered) {
                    mAngle = getAngle(System.currentTimeMillis());
                    setRotation(mAngle);
                }
                break;
            default:
                /* do nothing */
                break;
        }
    }

    private float timeToAngleTypeSecond(long time) {
        // convert time in milliseconds to a second-hand angle
        float angle = (time / 1000) % 60 * 6;
        // For 125500 ms, the line above gives 125 % 60 = 5 whole seconds, or 30 degrees, using
        // integer division; an uncentered hand adds 500 * 6 / 1000 = 3, for 33 degrees.
        if (!mCentered) {
            long timeFraction = time % 1000;
            angle += timeFraction * 6.0f / 1000.0f;
        }

        return angle;
    }

    protected float timeToAngle(Calendar time) {
        float angle = 0;
        switch (mType) {
          case SECOND:
            angle = timeToAngleTypeSecond(time.getTimeInMillis());
            break;
      
          case MINUTE:
            // With a time zone set, the passed time is ignored and the current time in that zone
            // is used instead.
            if (mTimeZone != null) {
              TimeZone timeZone = TimeZone.getTimeZone(mTimeZone);
              time = Calendar.getInstance(timeZone);
            }
            angle = time.get(Calendar.MINUTE) * 6;
            // At 20 minutes 30 seconds this gives 120 + 3 = 123 degrees; ambient mode drops the
            // seconds, so the hand sits on the minute mark.
            if (!mCentered && !mAmbientMode) {
              angle += time.get(Calendar.SECOND) * .1f; // add fraction of a minute
            }
            
            break;
      
          case HOUR:
            if (mTimeZone != null) {
              TimeZone timeZone = TimeZone.getTimeZone(mTimeZone);
              time = Calendar.getInstance(timeZone);
            }
            // Calendar.HOUR runs from 0 to 11, so noon and midnight both give 0; at 3:40 an
            // uncentered hand reads 90 + 20 = 110 degrees.
            angle = time.get(Calendar.HOUR) * 30; // 360 / 12
            if (!mCentered) {
              angle += time.get(Calendar.MINUTE) * .5f; // add fraction of an hour
            }
            break;
        }

        // Scales the angle to the hand's range: 110 degrees with mMaxAngle 180 becomes 55.
        return angle * (mMaxAngle / 360);
    }


    /**
     * Used by FRAME updates; only the second hand uses the millisecond time, and the other hands
     * read the current Calendar instead.
     */
    protected float getAngle(long time) {
        float angle;
        if (mType != HandType.SECOND) {
            angle = getAngle(Calendar.getInstance());
        } else {
            angle = timeToAngleTypeSecond(time);
            angle *= mMaxAngle / 360;
            angle = adjustAngle(angle);
        }
        return angle;
    }

    protected float getAngle(Calendar time) {
        float angle = timeToAngle(time);
        angle = adjustAngle(angle);
        return angle;
    }

    protected float adjustAngle(float angle) {
        // A new angle below the last one means the time has wrapped, so the stored last angle is
        // moved down one full range to keep the change going forward.
        if (angle < mAngle) {
            mAngle -= mMaxAngle;
        }
        return mCounterClockwise ? -angle : angle;
    }

    @Override
    public void draw(float[] vpMatrix) {
        // In ambient mode the second hand is hidden unless an animation is still running.
        if (mType != HandType.SECOND || !mAmbientMode || animationRunning()) {
            super.draw(vpMatrix);
        }
    }

    @Override
    public void setTexture(String type, String filename, Bitmap bitmap) {
        // Only textures tagged with this hand's type apply.
        if (mTypeString != null && mTypeString.equals(type)) {
            Model m = mModels.get(0);
            m.setTexture(filename, bitmap);
            int w = bitmap.getWidth();
            int h = bitmap.getHeight();
            setPosition(null);
            setRotationAnchor(null);
            // Scale is half the bitmap size in pixels, using integer division: a 41 by 300 bitmap
            // gives 20, 150, 1. It is kept so saveXMLConfig can write it.
            mNewScaleVector = new float[]{w/2, h/2, 1};
            setScale(mNewScaleVector);
            // Kept so saveTexture can write the bitmap.
            mBitmap = bitmap;
        }
    }

    @Override
    public void setParam(String type, String name, int value, int color, boolean visible) {
        // Only the enabled param for this hand's type is handled; visible becomes mEnabled and is
        // marked for saving.
        if (type.equals(mTypeString) && name.contentEquals("enabled")) {
            mEnabled = visible;
            mParamChanged = true;
        }
    }

    @Override
    public void saveXMLConfig(Context context) {
        ConfigEditorUtils ce = getWatchFace().getConfigEditor();
        // Scale is written only if setTexture ran; enabled is written only if setParam changed it
        // since the last save, and the flag is cleared afterwards.
        if (mNewScaleVector != null) {
            ce.updateVectorXml(getWatchFace().getRootDir(), context, getName(), null,mTypeString, "scale", mNewScaleVector);
        }
        if (mParamChanged) {
            ce.updateValueXml(getWatchFace().getRootDir(), context, getName(), null, mTypeString, "enabled", mEnabled ? "true" : "false");
            mParamChanged = false;
        }
        saveTexture();
    }
}
