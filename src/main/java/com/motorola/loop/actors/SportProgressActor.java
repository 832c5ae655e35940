/*
 * Drives a progress ring with start and end caps plus a curved text value, fed either by the
 * clock's seconds or by one body-data metric chosen through the "value" argument. init picks the
 * mode and subscribes to the matching events. update turns each event into a 0..1 fraction for
 * setProgress and a string for setText. In seconds mode a "reset" animation, stepped on FRAME
 * events and routed back through animate, moves the ring at the top of each minute, and
 * animationFinished drops the FRAME subscription when nothing else needs it. A touch opens an app
 * matching the metric, or the stopwatch when no metric is set.
 */
package com.motorola.loop.actors;

import android.content.Context;
import android.content.Intent;

import com.motorola.loop.Animation;
import com.motorola.loop.Constants;
import com.motorola.loop.WatchFace;
import com.motorola.loop.WatchFaceDescription;
import com.motorola.loop.data.complications.BodyComplicationData;
import com.motorola.loop.events.BodyUpdateEvent;
import com.motorola.loop.events.Event;
import com.motorola.loop.events.TimeChangeEvent;
import com.motorola.loop.models.CurvedTextModel;
import com.motorola.loop.models.Model;
import com.motorola.loop.models.ProgressEndCapModel;
import com.motorola.loop.models.ProgressRingModel;
import com.motorola.loop.models.TextModel;
import com.motorola.loop.utils.AppUtil;
import com.motorola.loop.utils.Log;
import com.motorola.loop.utils.Resources;

import java.util.Calendar;
import java.util.Objects;

public class SportProgressActor extends TouchFeedbackActor {
    private static final String TAG = SportProgressActor.class.getSimpleName();
    private TextModel mTextValue;
    /**
     * Denominator for every progress fraction. It starts at 1, becomes 60 in seconds mode, and in
     * body-data mode holds the last nonzero goal.
     */
    private float mGoal = 1;
    /**
     * Stays NONE in seconds mode or when the argument cannot be parsed, which makes a touch open
     * the stopwatch.
     */
    private Constants.Complication mBodyDataType = Constants.Complication.NONE;
    /**
     * True only when the face sweeps its second hand. The FRAME subscription is then kept for
     * good, and FRAME events, not second ticks, move the ring.
     */
    private boolean mSweepSeconds = false;
    private String mUnits;
    private String mDoneStr;
    protected Context mContext;

    public SportProgressActor() {
        super();
        setName(TAG);
    }

    @Override
    public Actor createActor() {
        return new SportProgressActor();
    }

    @Override
    public Model initModel(Actor.ActorParams.ModelParams modelParams, Context context, float alpha) {
        Model model;
        // Each known id gets its own model type and falls back to the actor color when the model
        // params give none; unknown ids go to the parent.
        if (Objects.equals("progress_ring", modelParams.id)) {
            ProgressRingModel progressRingModel = new ProgressRingModel(this);
            model = progressRingModel;
            progressRingModel.init(modelParams, context);
            if (!progressRingModel.hasColor()) {
                progressRingModel.setColor(mColor);
            }
        } else if (Objects.equals("text_value", modelParams.id)) {
            TextModel textModel = new CurvedTextModel(this);
            model = textModel;
            // The text value uses the accent fragment shader, set on the params before init reads
            // them.
            modelParams.fragmentShaderFile = "shaders/fp_accent.txt";
            textModel.init(modelParams, context);
            if (!textModel.hasColor()) {
                textModel.setColor(mColor);
            }
            if (mBlend) {
                textModel.setAlpha(alpha);
            }
        } else if (Objects.equals("progress_start", modelParams.id) ||
                Objects.equals("progress_end", modelParams.id)) {
            ProgressEndCapModel progressCapModel = new ProgressEndCapModel(this);
            model = progressCapModel;
            progressCapModel.init(modelParams, context);
            if (!progressCapModel.hasColor()) {
                progressCapModel.setColor(mColor);
            }
            if (mBlend) {
                progressCapModel.setAlpha(alpha);
            }
        } else {
            model = super.initModel(modelParams, context, alpha);
        }
        return model;
    }

    @Override
    public void init(Actor.ActorParams actorParams, Context context, WatchFace watchFace) {
        mContext = context;
        super.init(actorParams, context, watchFace);
        // Cached for setText. It is null when no text_value model exists, and setText then only
        // logs.
        mTextValue = (TextModel) getModel("text_value");
        String param = actorParams.args.get("value");
        // "SECONDS" selects clock mode; any other value, including null, is treated as a
        // Constants.Complication name.
        if ("SECONDS".equals(param)) {
            watchFace.subscribe(Event.Type.TIME_CHANGE_SECOND, this);
            WatchFaceDescription watchFaceDescription = watchFace.getDescription();
            // Sweep faces also need FRAME events so the ring can move smoothly between second
            // ticks.
            if (watchFaceDescription.sweepSecond) {
                watchFace.subscribe(Event.Type.FRAME, this);
                mSweepSeconds = true;
                mGoal = 60; // 1 minute
            } else {
                mGoal = 60;
            }
        } else {
            try {
                // valueOf throws for null or unknown names. The catch logs it and leaves the type
                // at NONE with no BODY_DATA subscription.
                mBodyDataType = Constants.Complication.valueOf(param);
                if (mBodyDataType == Constants.Complication.HEART_ACTIVITY) {
                    mUnits = " " + context.getString(Resources.minute_short_abbr);
                }
                watchFace.subscribe(Event.Type.BODY_DATA, this);
            } catch (Exception exception) {
                Log.e(TAG, "unknown value for body data type: " + param);
            }
            // Loaded whether or not parsing succeeded; only the heart-activity branch shows it.
            mDoneStr = context.getString(Resources.done);
        }
    }

    @Override
    public void update(Event event) {
        super.update(event);
        // Defaults used when the event carries no data: value 0 and goal 1 give progress 0 and no
        // text.
        int value = 0;
        int goal = 1;
        String display = null;
        switch (event.getType()) {
            case TIME_CHANGE_SECOND:
                Calendar time = ((TimeChangeEvent) event).getTime();
                int second = time.get(Calendar.SECOND);
                String text = String.format(":%02d", second);
                setText(text);
                // Stepped mode only. At second 1 the step is skipped while an animation still
                // runs, so the reset is not overridden. Example: second 30 gives 30 / 60 = 0.5.
                if (!mSweepSeconds && (!animationRunning() || second != 1)) {
                    setProgress(time.get(Calendar.SECOND) / mGoal);
                }
                // At second 0 the ring is not set directly. The "reset" animation moves it, and
                // its values reach setProgress through animate.
                if (second == 0) {
                    // animate jump to zero
                    addAnimation(Animation.Type.ACTOR, Animation.Function.CUBIC_OUT, "reset", 1000,
                            0, 1.0f, 1.0f / 60.0f);
                    if (!mSweepSeconds) {
                        // Stepped mode needs FRAME only for the animation; animationFinished
                        // removes it again.
                        getWatchFace().subscribe(Event.Type.FRAME, this);
                    } // else already subscribed
                }
                break;
            case BODY_DATA:
                BodyUpdateEvent bodyUpdateEvent = (BodyUpdateEvent) event;
                BodyComplicationData data = bodyUpdateEvent.getData();
                if (data != null) {
                    switch (mBodyDataType) {
                        case CALORIES:
                            value = data.getCalories();
                            goal = data.getCaloriesGoal();
                            // Thousands get their comma by hand: 12345 prints "12,345", and %03d
                            // makes 1005 print "1,005".
                            if (value >= 1000) {
                                display = String.format(
                                        "%d,%03d", value / 1000, value % 1000);
                            } else {
                                display = Integer.toString(value);
                            }
                            break;
                        case STEPS:
                            value = data.getSteps();
                            goal = data.getStepsGoal();
                            if (value >= 1000) {
                                display = String.format(
                                        "%d,%03d", value / 1000, value % 1000);
                            } else {
                                display = Integer.toString(value);
                            }
                            break;
                        case HEART_ACTIVITY:
                            value = data.getHealthyMinutes();
                            // -1 means no reading. Goal and text are then left unset, and the
                            // check below clears the ring.
                            if (value != -1) {
                                goal = data.getHealthyMinutesGoal();
                                // Example: with a goal of 30 and 12 minutes done, the text is 18
                                // plus the short minute unit. At or above the goal, the done
                                // string shows instead.
                                if (value < goal) {
                                    int left = goal - value;
                                    display = Integer.toString(left) + mUnits;
                                } else {
                                    display = mDoneStr;
                                }
                            }
                            break;
                    }
                }
                // A -1 from any metric ends here, so a calories or steps value of -1 never shows
                // as text.
                if (value == -1) {
                    display = null;
                    setProgress(0);
                } else {
                    // A goal of 0 keeps the previous mGoal, so the division below never uses 0.
                    // Example: 4500 steps of 10000 gives 0.45.
                    if (goal != 0) {
                        mGoal = goal;
                    }
                    setProgress(value / mGoal);
                }
                setText(display);
                break;
            case FRAME:
                processAnimations();
                // Sweep progress comes from wall-clock milliseconds within the minute, e.g. 30500
                // / 60000 is about 0.51. While "reset" runs and during the first 1000 ms of a
                // minute, this path leaves the ring alone.
                if (!animationRunning("reset") && mSweepSeconds) {
                    long milli = System.currentTimeMillis() % 60000;
                    if (milli > 1000) {
                        setProgress(milli / (mGoal * 1000));
                    }
                }
                break;
        }
    }

    @Override
    public void animate(String name, float progress) {
        // Values for "reset" go straight to the ring; other named animations go to the parent.
        if ("reset".equals(name)) {
            setProgress(progress);
        } else {
            super.animate(name, progress);
        }
    }

    @Override
    public void animationFinished(String name) {
        if ("reset".equals(name)) {
            // In stepped mode FRAME is dropped once the reset ends, unless another animation still
            // needs frames; sweep mode keeps it.
            if (!mSweepSeconds) {
                if (!animationRunning()) {
                    getWatchFace().unsubscribe(Event.Type.FRAME, this);
                } // else leave subscribed
            } // else already subscribed
        } else {
            super.animationFinished(name);
            // After any other animation ends, FRAME stays subscribed while sweeping or while
            // animations remain.
            if (mSweepSeconds || animationRunning()) {
                getWatchFace().subscribe(Event.Type.FRAME, this);
            }
        }
    }

    /**
     * The ring and both caps must move together, so nothing is set unless all three models exist.
     */
    public void setProgress(float progress) {
        ProgressRingModel ringModel = (ProgressRingModel) getModel("progress_ring");
        ProgressEndCapModel startModel = (ProgressEndCapModel) getModel("progress_start");
        ProgressEndCapModel endModel = (ProgressEndCapModel) getModel("progress_end");
        if (ringModel != null && startModel != null && endModel != null) {
            ringModel.setProgress(progress);
            startModel.setProgress(progress);
            endModel.setProgress(progress);
        } else {
            Log.w(TAG, "setProgress() model == null");
        }
    }

    /**
     * Textures are reloaded after each change so the drawn texture matches the new string.
     */
    public void setText(String text) {
        if (mTextValue != null) {
            mTextValue.setText(text);
            mTextValue.loadTextures(mContext);
        } else {
            Log.w(TAG, "textModel == null, call setText() after init()");
        }
    }

    @Override
    public void handleTouch() {
        // Each metric opens its own body activity. NONE covers both seconds mode and unparsed
        // values.
        switch (mBodyDataType) {
            case CALORIES:
                AppUtil.launchBody(mContext, ".CaloriesActivity");
                break;
            case STEPS:
                AppUtil.launchBody(mContext, ".StepsActivity");
                break;
            case HEART_ACTIVITY:
                AppUtil.launchBody(mContext, "com.motorola.omni.HEART_ACTIONS");
                break;
            case NONE:
                Intent intent = new Intent("com.google.android.wearable.action.STOPWATCH");
                // NEW_TASK is required because the activity is started from a context that need
                // not be an Activity.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                mContext.startActivity(intent);
                break;
            default:
                Log.e(TAG, "bad value for mBodyDataType " + mBodyDataType);
        }
    }
}
