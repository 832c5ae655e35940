/*
 * A complication actor that shows a progress ring with an icon, a value text and an optional
 * label. initModel builds one model per configured id, and init caches the text and icon models
 * and writes a placeholder value. Later setters change the progress, texts, icon and flags. On
 * each draw it first pulls the current short and title text from the complication, then draws each
 * model according to the empty, done and display-text flags.
 */
package com.motorola.loop.actors;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.Icon;
import android.support.wearable.complications.ComplicationText;

import com.motorola.loop.WatchFace;
import com.motorola.loop.models.BitmapModel;
import com.motorola.loop.models.Model;
import com.motorola.loop.models.ProgressRingModel;
import com.motorola.loop.models.TextModel;
import com.motorola.loop.utils.Log;

import java.io.File;

public class ProgressRingComplicationActor extends ComplicationTouchActor {
    private static final String TAG = ProgressRingComplicationActor.class.getSimpleName();

    private TextModel mTextValue;
    private Model mIcon;
    private Model mDoneIcon;

    /**
     * Divisor for setProgress. It defaults to 1 so raw progress passes through unchanged, and
     * setGoal refuses 0.
     */
    private float mGoal = 1f;

    private ComplicationText mShortText;
    private ComplicationText mTitleText;

    /**
     * When set before the models are built, the icon texture is read from the model arguments
     * under this key instead of coming from a runtime Icon.
     */
    private String mIconLabel = null;
    private boolean mDone = false;
    private Icon mCompIcon = null;
    private TextModel mTextLabel = null;

    private boolean mEmpty = false;

    private boolean mDisplayText = true;

    protected Context mContext;
    public ProgressRingComplicationActor() {
        setName(TAG);
    }

    @Override
    public Actor createActor() {
        Log.e(TAG, "ProgressRingComplicationActor created. Should only be superclass");
        return new ProgressRingComplicationActor();
    }

    @Override
    public Model initModel(Actor.ActorParams.ModelParams params, Context context, float alpha) {
        Model model = null;
        String battOffset = params.args.get("battery_steps_y");
        // Every model, whatever its id, first has its transform's y adjusted by the
        // battery_steps_y argument.
        ComplicationActor.adjustY(battOffset, params.transform);
        // Ids matched by no branch return null.
        if ("bg".equals(params.id) || "progress_bg".equals(params.id)|| "icon_done".equals(params.id)) {
            model = super.initModel(params, context, alpha);
        } else if ("icon".equals(params.id)) {
            if (mIconLabel != null) {
                params.textureFile =
                        getWatchFace().getRootDir() + File.separator + params.args.get(mIconLabel);
                model = super.initModel(params, context, alpha);
            } else {
                BitmapModel bitmapModel = new BitmapModel(this);
                bitmapModel.init(params, context);
                model = bitmapModel;
            }
        } else if ("progress_ring".equals(params.id)) {
            ProgressRingModel progressRingModel = new ProgressRingModel(this);
            progressRingModel.setSize(60, 0, 360, 39, 43);
            progressRingModel.init(params, context);
            // Falls back to the actor colour when the model parameters define none.
            if (!progressRingModel.hasColor()) {
                progressRingModel.setColor(mColor);
            }
            model = progressRingModel;
        } else if ("text_value".equals(params.id)) {
            TextModel textModel = new TextModel(this);
            model = textModel;
            // Both text models are forced onto the accent fragment shader, replacing whatever
            // shader file the parameters named.
            params.fragmentShaderFile = "shaders/fp_accent.txt";
            textModel.init(params, context);
            if (!textModel.hasColor()) {
                textModel.setColor(mColor);
            }
            if (mBlend) {
                textModel.setAlpha(alpha);
            }
        } else if ("text_label".equals(params.id)) {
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
        }
        return model;
    }

    @Override
    public void init(Actor.ActorParams params, Context context, WatchFace watchFace) {
        // mContext must be set before setText below, which loads textures with it.
        mContext = context;
        super.init(params, context, watchFace);
        mTextValue = (TextModel) getModel("text_value");
        mIcon = getModel("icon");
        mDoneIcon = getModel("icon_done");

        // "--" is the placeholder shown until a real value or complication text arrives.
        setText("--");
        mTextLabel = (TextModel) getModel("text_label");
    }

    public void setIconLabel(String label) {
        mIconLabel = label;
    }

    @TargetApi(23)
    public void setCompIcon(Icon icon) {
        mCompIcon = icon;
        // The icon is replaced only when the icon model exists and the drawable loads. The cast
        // requires the icon to have been built as a BitmapModel, which happens when mIconLabel was
        // null at model creation.
        if (mIcon != null && mCompIcon != null) {
            Drawable drawable = mCompIcon.loadDrawable(mContext);
            if (drawable != null) {
                ((BitmapModel) mIcon).setBitmap(getBitmap(drawable));
                mIcon.loadTextures(mContext);
            }
        }
    }

    @TargetApi(21)
    private static Bitmap getBitmap(Drawable drawable) {
        Bitmap bitmap = null;
        // Drawables with no intrinsic size fall back to a 1x1 bitmap.
        if (drawable.getIntrinsicWidth() <= 0 || drawable.getIntrinsicHeight() <= 0) {
            bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
        } else {
            bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(),
                    drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        }

        Canvas canvas = new Canvas(bitmap);
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        // The drawable is inset by 8 pixels at top-left and ends at 80% of the bitmap size. For
        // example, a 100x100 bitmap gets bounds (8, 8, 80, 80), a 72-pixel square.
        drawable.setBounds(8, 8, (int) (width * 0.8F), (int) (height * 0.8F));
        drawable.draw(canvas);
        return bitmap;
    }

    public void setGoal(float goal) {
        // A goal of 0 is ignored and the previous goal is kept.
        if (goal != 0) {
            mGoal = goal;
        } else {
            Log.w(TAG, "setGoal to 0");
        }
    }

    public void setProgress(float progress) {
        ProgressRingModel progressRingModel = (ProgressRingModel) getModel("progress_ring");
        if (progressRingModel != null) {
            // Progress is normalised by the goal, e.g. progress 3000 with goal 10000 sends 0.3 to
            // the ring.
            progressRingModel.setProgress(progress / mGoal);
        } else {
            Log.w(TAG, "ringModel == null, call setProgress() after init()");
        }
    }

    public void setText(String text) {
        // Before init the text model is null and the text is dropped with a warning.
        if (mTextValue != null) {
            mTextValue.setText(text);
            mTextValue.loadTextures(mContext);
        } else {
            Log.w(TAG, "textModel == null, call setText() after init()");
        }
    }

    public void setTextLabel(String text) {
        if (mTextLabel != null) {
            mTextLabel.setText(text);
            mTextLabel.loadTextures(mContext);
        } else {
            Log.w(TAG, "textLabel Model == null, call setText() after init()");
        }
    }

    public void setDone(boolean done) {
        mDone = done;
    }

    @Override
    protected void drawModels(float[] mvpMatrix) {
        // In the empty state no model is drawn at all, including the background and ring.
        if(!mEmpty) {
            // The text is re-evaluated every frame so time-dependent complication text stays
            // current; each call reloads the text textures through setText.
            refreshComplicationText();
            for (Model model : mModels) {
                if (model == mDoneIcon) {
                    // In the done state the done icon replaces the icon and the value text, while
                    // the label is still drawn.
                    if (mDone) {
                        model.draw(mvpMatrix);
                    }
                } else if (model == mIcon) {
                    // The icon is drawn only when it has a source, either a runtime Icon or a
                    // label-configured texture.
                    if (!mDone && (mCompIcon != null || mIconLabel != null)) {
                        model.draw(mvpMatrix);
                    }
                } else if (model == mTextValue) {
                    if (!mDone && mDisplayText) {
                        model.draw(mvpMatrix);
                    }
                } else if (model == mTextLabel) {
                    if (mDisplayText) {
                        model.draw(mvpMatrix);
                    }
                } else {
                    // All other models, such as the background and the progress ring, are always
                    // drawn.
                    model.draw(mvpMatrix);
                }
            }
        }
    }

    protected void setDisplayText(boolean displayText) {
        mDisplayText = displayText;
    }

    protected void setEmpty(boolean empty) {
        mEmpty = empty;
    }

    protected void setShortText(ComplicationText text){
        mShortText = text;
    }

    protected void setTitleText(ComplicationText text){
        mTitleText = text;
    }

    private void refreshComplicationText(){
        CharSequence shortTextSeq = null;
        CharSequence titleTextSeq = null;
        // One timestamp serves both texts, so they are evaluated at the same instant.
        long now  =  System.currentTimeMillis();
        if(mShortText != null){
            shortTextSeq = mShortText.getText(mContext, now);
        }
        if(mTitleText != null){
            titleTextSeq = mTitleText.getText(mContext, now);
        }
        // With a title, the title goes to the value text and the short text to the label. With
        // only short text, the short text becomes the value and the label is left unchanged.
        if(titleTextSeq != null) {
            setText(titleTextSeq.toString());
            if(shortTextSeq != null){
                setTextLabel(shortTextSeq.toString());
            }
        } else if(shortTextSeq != null){
            setText(shortTextSeq.toString());
        }
    }
}
