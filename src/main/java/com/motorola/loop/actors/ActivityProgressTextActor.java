/*
 * Shows the left complication's current body value as an icon plus a text model, centred together
 * as one row, and opens a related screen on touch. init reads the complication from the watch face
 * description and subscribes to BODY_DATA for steps, calories or heart activity. It then seeds the
 * text with a placeholder and lays out the pair. update rebuilds the text from each body event and
 * centres both models again, since the text width can change.
 */
package com.motorola.loop.actors;

import android.content.Context;

import com.motorola.loop.Constants;
import com.motorola.loop.WatchFace;
import com.motorola.loop.data.complications.BodyComplicationData;
import com.motorola.loop.events.BodyUpdateEvent;
import com.motorola.loop.events.Event;
import com.motorola.loop.models.Model;
import com.motorola.loop.models.TextModel;
import com.motorola.loop.utils.AppUtil;
import com.motorola.loop.utils.Log;
import com.motorola.loop.utils.Resources;

import java.io.File;

public class ActivityProgressTextActor extends TouchFeedbackActor {
    private static final String TAG = ActivityProgressTextActor.class.getSimpleName();

    /**
     * Complication taken from the description; read by initModel, update and handleTouch.
     */
    private Constants.Complication mComp;
    /**
     * Full icon width, taken as twice its x scale; 0 when there is no icon model.
     */
    private float mIconWidth;
    private Context mContext;
    /**
     * Minute abbreviation added after the remaining heart minutes; set only for heart activity.
     */
    private String mUnits;
    private String mDone;

    public ActivityProgressTextActor() {
        super();
        setName(TAG);
    }

    @Override
    public Actor createActor() {
        return new ActivityProgressTextActor();
    }

    @Override
    public Model initModel(Actor.ActorParams.ModelParams params, Context context, float alpha) {
        // The icon texture is a per-complication file name from the model args, resolved against
        // the watch face root directory.
        Model m;
        if ("icon".equals(params.id)) {
            String iconName = null;
            switch (mComp) {
                case HEART_ACTIVITY:
                    iconName = params.args.get("heart_icon");
                    break;
                case STEPS:
                    iconName = params.args.get("steps_icon");
                    break;
                case CALORIES:
                    iconName = params.args.get("calories_icon");
                    break;
            }
            params.textureFile = getWatchFace().getRootDir() + File.separator + iconName;
            m = super.initModel(params, context, alpha);
        } else if("text_value".equals(params.id)) {
            TextModel t = new TextModel(this);
            m = t;
            params.fragmentShaderFile = "shaders/fp_accent.txt";
            t.init(params, context);
            if (!t.hasColor()) {
                t.setColor(mColor);
            }
            if (mBlend) {
                t.setAlpha(alpha);
            }
        } else {
            m = super.initModel(params, context, alpha);
        }

        return m;
    }

    @Override
    public void init(Actor.ActorParams params, Context context, WatchFace watchFace) {
        // mComp is set before super.init so it is ready if the base init builds models, since the
        // icon branch of initModel switches on it.
        mContext = context;
        mComp = watchFace.getDescription().leftComplication;

        super.init(params, context, watchFace);

        switch (mComp) {
            case HEART_ACTIVITY:
                mUnits = context.getString(Resources.minute_abbr);
                watchFace.subscribe(Event.Type.BODY_DATA, this);
                break;
            case STEPS:
                watchFace.subscribe(Event.Type.BODY_DATA, this);
            break;
            case CALORIES:
                watchFace.subscribe(Event.Type.BODY_DATA, this);
                break;
            default:
                mEnabled = false;
        }
        mDone = context.getString(Resources.done);

        // do placeholder for models so we can load font for text model early
        TextModel m = (TextModel)getModel("text_value");
        if (m != null) {
            m.setText("--");
            m.loadTextures(context);
        }

        // setModelPositions needs the icon width before it can centre the row; without an icon,
        // the layout is skipped.
        Model icon = getModel("icon");
        if (icon != null) {
            float[] scale = icon.getScale();
            mIconWidth = scale[0]*2.0f;

            setModelPositions();
        } else {
            Log.e(TAG, "icon == null");
            mIconWidth = 0;
        }
    }

    /**
     * Centres icon and text as one row around x = 0, icon on the left. Example: icon width 20 and
     * text width 60 give a total of 80, an icon centre of -30 and a text centre of 10, so they
     * span -40..-20 and -20..40.
     */
    protected void setModelPositions() {
        Model t = getModel("text_value");
        Model i = getModel("icon");
        if (t != null && i != null) {
            float[] scale = t.getScale();
            float tWidth = scale[0]*2.0f;
            float totalLen = tWidth + mIconWidth;
            float iPos = -totalLen / 2.0f + mIconWidth / 2.0f;
            float tPos = totalLen / 2.0f - tWidth / 2.0f;

            float[] pos = new float[]{iPos, 0, 0};
            i.setPosition(pos);
            pos[0] = tPos;
            t.setPosition(pos);
        } else {
            Log.e(TAG, "model == null");
        }
    }

    @Override
    public void update(Event event) {
        super.update(event);
        int currentProgress = 0;
        // showText stays null for a complication with no case, and the text is then left
        // unchanged.
        String showText = null;
        if (event.getType() == Event.Type.BODY_DATA) {
            BodyUpdateEvent bue = (BodyUpdateEvent)event;
            BodyComplicationData d = bue.getData();

            if (d != null) {
                switch (mComp) {
                    case STEPS:
                        currentProgress = d.getSteps();
                        // Thousands get a comma and three padded digits, e.g. 12345 gives "12,345"
                        // and 1005 gives "1,005".
                        if(currentProgress >= 1000) {
                            showText = String.format("%d,%03d", currentProgress / 1000, currentProgress % 1000);
                        } else {
                            showText = Integer.toString(currentProgress);
                        }
                        break;
                    case CALORIES:
                        currentProgress = d.getCalories();
                        showText = Integer.toString(currentProgress);
                        break;
                    case HEART_ACTIVITY:
                        currentProgress = d.getHealthyMinutes();
                        // -1 marks missing minutes. Otherwise it shows the minutes left, e.g. goal
                        // 30 with 12 done gives "18" plus the units, or the done string once the
                        // goal is met.
                        if(currentProgress != -1) {
                            int goal = d.getHealthyMinutesGoal();
                            if (currentProgress < goal) {
                                int left = goal - currentProgress;
                                showText = Integer.toString(left) + mUnits;
                            } else {
                                showText = mDone;
                            }
                        }
                        break;
                    default:
                        break;
                }
            }

            // A value of -1 from any complication shows the "--" placeholder.
            if (currentProgress == -1) {
                showText = "--";
            }

            TextModel mod = (TextModel)getModel("text_value");
            if (mod != null && showText != null) {
                // New text needs its textures reloaded and the row centred again, since its width
                // may change.
                mod.setText(showText);
                mod.loadTextures(mContext);

                setModelPositions();
            } else {
                Log.e(TAG, "model == null");
            }
        }
    }

    @Override
    public void handleTouch() {
        switch (mComp) {
            case STEPS:
                AppUtil.launchBody(mContext, ".StepsActivity");
                break;
            case CALORIES:
                AppUtil.launchBody(mContext, ".CaloriesActivity");
                break;
            case HEART_ACTIVITY:
                AppUtil.launchBody(mContext, "com.motorola.omni.HEART_ACTIONS");
                break;
            default:
                break;
        }
    }
}
