/*
 * Draws one text model built from the actor's arguments: a fixed "text" string, or, when
 * "date_format" is given, a time or date string refreshed on clock events. init stores the params
 * and context that createModel reads. It then uses the "date" argument to decide whether the text
 * shows and subscribes to the clock events the format needs. The setParam overloads take
 * config-editor changes aimed at this actor's "type", and saveXMLConfig writes them back when they
 * are marked changed.
 */
package com.motorola.loop.actors;

import android.content.Context;

import com.motorola.loop.WatchFace;
import com.motorola.loop.events.Event;
import com.motorola.loop.events.TimeChangeEvent;
import com.motorola.loop.models.Model;
import com.motorola.loop.models.TextModel;
import com.motorola.loop.utils.ConfigEditorUtils;
import com.motorola.loop.utils.DateUtils;

import java.util.Calendar;

public class TextActor extends ModelActor {
    /**
     * Unit scale applied after init.
     */
    private static final float[] SCALE = {1.0f, 1.0f, 1.0f};
    private Actor.ActorParams mParams;
    /**
     * False only for a "date" actor that DateUtils.showDate rejects; such an actor is drawn only
     * after an editor change enables it.
     */
    protected boolean mShow = true;
    protected Context mContext;
    protected String mDateFormat;
    /**
     * Set by position or enabled edits and cleared after saving. A color edit alone does not set
     * it.
     */
    private boolean mParamChanged;
    /**
     * Descriptor that setParam calls must match to have any effect.
     */
    private String mTypeString;

    public TextActor() {
        super();
        setName("TextActor");
    }

    @Override
    public Actor createActor() {
        return new TextActor();
    }

    @Override
    protected Model createModel() {
        TextModel model = new TextModel(this);
        // A date format takes priority over a plain text argument; with neither, the model gets no
        // text.
        String fontSize = mParams.args.get("font_size");
        if (fontSize != null && !fontSize.isEmpty()) {
            // Float.valueOf throws on a non-numeric size.
            model.setFontSize(Float.valueOf(fontSize));
        }
        String fontString = mParams.args.get("font");
        model.setFontFromString(fontString);
        String textString = mParams.args.get("text");
        mDateFormat = mParams.args.get("date_format");
        if (mDateFormat != null && !mDateFormat.isEmpty()) {
            // Sport and custom faces build a time string; all other faces build a date string.
            String watchFaceDesc = getWatchFace().getDescription().watchface;
            if ("sport".equals(watchFaceDesc) || "custom".equals(watchFaceDesc)) {
                model.setText(DateUtils.createTimeString(mContext, mDateFormat));
            } else {
                model.setText(DateUtils.createDateString(mContext, mDateFormat));
            }
        } else if (textString != null && !textString.isEmpty()) {
            model.setText(textString);
        }
        return model;
    }

    @Override
    public void init(Actor.ActorParams actorParams, Context context, WatchFace watchFace) {
        // createModel reads mParams and mContext, so both are assigned before super.init.
        mParams = actorParams;
        mContext = context;
        super.init(actorParams, context, watchFace);
        setScale(SCALE);

        String dateString = actorParams.args.get("date");
        mTypeString = actorParams.args.get("type");
        if ("true".equals(dateString)) {
            mShow = DateUtils.showDate(actorParams, watchFace.getDescription());
        }
        if (mShow) {
            setSubscriptions();
        }

    }

    /**
     * Subscribes to the coarsest events that still catch each change. A format containing "s"
     * needs seconds and minutes, one with "m" needs minutes and hours, and anything else needs
     * only hours; with no format nothing is subscribed. Example: "HH:mm" gives minute and hour.
     */
    protected void setSubscriptions() {
        WatchFace watchFace = getWatchFace();
        String dateString = mParams.args.get("date_format");

        if (dateString != null && !dateString.isEmpty()) {
            if (dateString.contains("s")) {
                watchFace.subscribe(Event.Type.TIME_CHANGE_SECOND, this);
                watchFace.subscribe(Event.Type.TIME_CHANGE_MINUTE, this);
            } else if (dateString.contains("m")) {
                watchFace.subscribe(Event.Type.TIME_CHANGE_MINUTE, this);
                watchFace.subscribe(Event.Type.TIME_CHANGE_HOUR, this);
            } else {
                watchFace.subscribe(Event.Type.TIME_CHANGE_HOUR, this);
            }
        }
    }

    @Override
    public void update(Event event) {
        switch (event.getType()) {
            case TIME_CHANGE_HOUR:
            case TIME_CHANGE_MINUTE:
            case TIME_CHANGE_SECOND:
                if (mDateFormat != null && !mDateFormat.isEmpty()) {
                    Calendar time = ((TimeChangeEvent) event).getTime();
                    String textString = null;
                    String watchFaceDesc = getWatchFace().getDescription().watchface;
                    // Time strings are built without the event's time; date strings use it.
                    if ("sport".equals(watchFaceDesc) || "custom".equals(watchFaceDesc)) {
                        textString = DateUtils.createTimeString(mContext, mDateFormat);
                    } else {
                        textString = DateUtils.createDateString(mContext, mDateFormat, time, null);
                    }
                    if (mModels != null && !mModels.isEmpty()) {
                        TextModel textModel = (TextModel) mModels.get(0);
                        final String currentString = textModel.getText();
                        // Textures are rebuilt only when the text actually changed, not on every
                        // tick.
                        if (!currentString.equals(textString)) {
                            textModel.setText(textString);
                            textModel.loadTextures(mContext);
                        }
                    }
                }
        }
    }

    @Override
    public void draw(float[] vpMatrix) {
        // A hidden actor is drawn only after an editor change has enabled it.
        if (mShow) { // always show
            super.draw(vpMatrix);
        } else if (mParamChanged && mEnabled) {
            super.draw(vpMatrix);
        }
    }

    @Override
    public void setParam(String descriptor, String key, int id, int intVal, boolean boolVal) {
        // Changes for other descriptors are ignored.
        if (descriptor.equals(mTypeString)) {
            if (key.contentEquals("accent_color1")) {
                mColor.setColor(Color.colorIntToArray(intVal));
                mModels.get(0).setColor(mColor);
                // Subscribes only when the actor is shown or the flag is true.
                if (mShow || boolVal) {
                    setSubscriptions();
                }
            } else if (key.contentEquals("enabled")) {
                mEnabled = boolVal;
                mParamChanged = true;
                // Enabling a hidden actor starts its clock subscriptions.
                if (!mShow && boolVal) {
                    setSubscriptions();
                }
            }
        }

    }

    @Override
    public void setParam(String descriptor, String key, float[] value) {
        if (descriptor.equals(mTypeString)) {
            mParamChanged = true;
            if (key.equals("position")) {
                setPosition(value);
            }
        }
    }

    @Override
    public void saveXMLConfig(Context context) {
        // Nothing is written unless a change is pending. The color is written as hex (0xFFFF0000
        // becomes "ffff0000"), along with enabled and position, under the actor name and type.
        ConfigEditorUtils configEditor = getWatchFace().getConfigEditor();
        if (mParamChanged) {
            final int colorInt = Color.colorArrayToInt(mColor.getColor(false));
            configEditor.updateValueXml(getWatchFace().getRootDir(), context, getName(), null,
                    mTypeString, "accent_color1", Integer.toHexString(colorInt));
            configEditor.updateValueXml(getWatchFace().getRootDir(), context, getName(), null,
                    mTypeString, "enabled", (mEnabled) ? "true" : "false");
            configEditor.updateVectorXml(getWatchFace().getRootDir(), context, getName(), null,
                    mTypeString, "position", mTransform.getPosition());
            mParamChanged = false;
        }
    }
}
