/*
 * A touch button that shows either the current date or a localised start label, depending on
 * whether the face description shows the date. In date mode the text is rebuilt on each hourly
 * time-change event. Each new text resizes a three-part background, made of a start cap, a
 * stretched middle and an end cap, to the text width. A touch launches one of two fixed
 * activities, chosen by the same date flag.
 */
package com.motorola.loop.actors;

import android.content.Context;

import com.motorola.loop.Constants;
import com.motorola.loop.WatchFace;
import com.motorola.loop.events.Event;
import com.motorola.loop.events.TimeChangeEvent;
import com.motorola.loop.models.Model;
import com.motorola.loop.models.TextModel;
import com.motorola.loop.utils.AppUtil;
import com.motorola.loop.utils.DateUtils;
import com.motorola.loop.utils.Log;
import com.motorola.loop.utils.Resources;

import java.util.Calendar;
import java.util.Locale;

public class SportButtonActor extends TouchFeedbackActor {
    private static final String TAG = SportButtonActor.class.getSimpleName();
    private Context mContext;
    /**
     * True when the description's date setting is SHOW; it selects both the text source and the
     * activity launched on touch.
     */
    private boolean mDate;

    public SportButtonActor() {
        setName(TAG);
    }

    @Override
    public Actor createActor() {
        return new SportButtonActor();
    }

    @Override
    public Model initModel(Actor.ActorParams.ModelParams params, Context context, float alpha) {
        Model model;
        if ("text_value".equals(params.id)) {
            TextModel textModel = new TextModel(this);
            model = textModel;
            params.fragmentShaderFile = "shaders/fp_accent.txt";
            textModel.init(params, context);
            if (!textModel.hasColor()) {
                textModel.setColor(mColor);
            }
            if (mBlend) {
                textModel.setAlpha(alpha);
            }
        } else {
            model = super.initModel(params, context, alpha);
        }
        return model;
    }

    @Override
    public void init(Actor.ActorParams params, Context context, WatchFace watchFace) {
        mContext = context;
        super.init(params, context, watchFace);
        mDate = watchFace.getDescription().date == Constants.Date.SHOW;
        if (mDate) {
            // In date mode init sets no text, so the date appears only once the first hourly
            // time-change event is received.
            watchFace.subscribe(Event.Type.TIME_CHANGE_HOUR, this);
        } else {
            String text = context.getString(Resources.start);
            setText(text);
        }
    }

    @Override
    public void update(Event event) {
        super.update(event);
        switch (event.getType()) {
            case TIME_CHANGE_HOUR:
                Calendar calendar = ((TimeChangeEvent)event).getTime();
                String date = DateUtils.createDateString(mContext, "E d", calendar, null);
                setText(date);
                break;
        }
    }

    private void setText(String text) {
        TextModel textModel = (TextModel) getModel("text_value");
        Model startModel = getModel("button_start");
        Model bgModel = getModel("button_bg");
        Model endModel = getModel("button_end");
        // All four models are required; if any is missing the text is not changed at all.
        if (textModel == null || startModel == null || bgModel == null || endModel == null) {
            Log.e(TAG, "model == null");
            return;
        }

        textModel.setText(text);
        textModel.loadTextures(mContext);
        float[] textScale = textModel.getScale();
        float[] bgScale = bgModel.getScale();
        float[] startScale = startModel.getScale();
        // Only the start label under the US default locale has its x position forced to 1; date
        // text keeps its configured position.
        if (!mDate) {
            Locale locale = Locale.getDefault();
            if (Locale.US.equals(locale)) {
                float[] position = textModel.getPosition();
                position[0] = 1;
                textModel.setPosition(position);
            }
        }
        // Worked example: text x-scale 40 and start-cap x-scale 6 give the middle x-scale 40, the
        // start cap at x = -46 and the end cap at x = 46, so the caps sit just outside the text on
        // both sides.
        bgScale[0] = textScale[0];
        bgModel.setScale(bgScale);
        float[] newPos = {-textScale[0] - startScale[0], 0, 0};
        startModel.setPosition(newPos);
        newPos[0] = -newPos[0];
        endModel.setPosition(newPos);
    }

    @Override
    public void handleTouch() {
        // The launched activity follows the same date flag that chose the displayed text.
        if (mDate) {
            AppUtil.launchActivity(mContext, "com.google.android.wearable.app",
                    "com.google.android.clockwork.home.calendar.AgendaActivity");
        } else {
            AppUtil.launchActivity(mContext, "com.motorola.omni",
                    "com.motorola.omni.fitness.ui.WorkoutSetupActivity");
        }
    }
}
