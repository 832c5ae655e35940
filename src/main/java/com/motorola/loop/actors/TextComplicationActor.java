/*
 * Complication actor that shows a label and a value as two text models over a background. Helpers
 * set each string and move the label between the centre and a spot above it.
 */
package com.motorola.loop.actors;

import android.content.Context;

import com.motorola.loop.WatchFace;
import com.motorola.loop.models.Model;
import com.motorola.loop.models.TextModel;

import java.util.Objects;

public class TextComplicationActor extends ComplicationTouchActor {
    /**
     * Label offset used when the label is not centred: 11 units along the second axis.
     */
    private static final float[] LABEL_POSITION = {0.0f, 11.0f, 0.0f};
    private static final float[] CENTER_POSITION = {0.0f, 0.0f, 0.0f};
    protected Context mContext;

    public TextComplicationActor() {
        super();
        setName("TextComplicationActor");
    }

    @Override
    public Actor createActor() {
        return new TextComplicationActor();
    }

    @Override
    public Model initModel(Actor.ActorParams.ModelParams modelParams, Context context, float alpha) {
        Model model;
        // "bg" goes to the parent. The two text ids get accent-shaded text models that fall back
        // to the actor color, and any other id yields null.
        if (Objects.equals("bg", modelParams.id)) {
            model = super.initModel(modelParams, context, alpha);
        } else if (Objects.equals("text_label", modelParams.id) ||
                Objects.equals("text_value", modelParams.id)) {
            TextModel textModel = new TextModel(this);
            model = textModel;
            modelParams.fragmentShaderFile = "shaders/fp_accent.txt";
            textModel.init(modelParams, context);
            if (!textModel.hasColor()) {
                textModel.setColor(mColor);
            }
            if (mBlend) {
                textModel.setAlpha(alpha);
            }
        } else {
            model = null;
        }
        return model;

    }

    @Override
    public void init(Actor.ActorParams actorParams, Context context, WatchFace watchFace) {
        mContext = context;
        super.init(actorParams, context, watchFace);
    }

    protected void centerLabel(boolean toggle) {
        // true puts the label at the origin and false at LABEL_POSITION; a missing label model is
        // ignored.
        TextModel textLabel = (TextModel) getModel("text_label");
        if (textLabel != null) {
            if (toggle) {
                textLabel.setPosition(CENTER_POSITION);
            } else {
                textLabel.setPosition(LABEL_POSITION);
            }
        }
    }

    protected void setLabel(String label) {
        // Both setters do nothing when their model is absent, and they reload textures after
        // setting the text so the new string is drawn. They use mContext, so init must run first.
        TextModel textLabel = (TextModel) getModel("text_label");
        if (textLabel != null) {
            textLabel.setText(label);
            textLabel.loadTextures(mContext);
        }
    }

    protected void setValue(String value) {
        TextModel textValue = (TextModel) getModel("text_value");
        if (textValue != null) {
            textValue.setText(value);
            textValue.loadTextures(mContext);
        }
    }
}
