/*
 * A full-face textured layer that can take a black-and-white ambient model, hide itself, or switch
 * to a "date off" texture when the date is not shown. Its colours, enabled flag and position can
 * be edited at run time through setParam. saveXMLConfig then writes those edits back to the face's
 * XML config, but only when something has changed.
 */
package com.motorola.loop.actors;

import android.content.Context;
import android.graphics.Bitmap;

import com.motorola.loop.WatchFace;
import com.motorola.loop.models.BwTextureModel;
import com.motorola.loop.models.Model;
import com.motorola.loop.utils.ConfigEditorUtils;
import com.motorola.loop.utils.DateUtils;

import java.io.File;

public class BackgroundActor extends ModelActor {

    // Flag to mark that parameters were changed and need to be saved
    private boolean mParamChanged;
    /**
     * The "type" arg; setTexture and setParam ignore every call whose type does not match it.
     */
    private String mTypeString;
    private boolean mBwFilter = false;
    private boolean mShow = true;

    public BackgroundActor() {
        super();
        setName("BackgroundActor");
    }

    @Override
    public Actor createActor() {
        return new BackgroundActor();
    }

    /**
     * A BwTextureModel is used when the "ambient_bw_filter" arg is "true"; otherwise the parent's
     * default model is used.
     */
    @Override
    protected Model createModel() {
        return mBwFilter ? new BwTextureModel(this, true) : super.createModel();
    }

    @Override
    public void init(ActorParams actorParams, Context context, WatchFace watchFace) {
        // These args are read ahead of super.init, so the filter flag is already set for
        // createModel.
        String bwFilterValue = actorParams.args.get("ambient_bw_filter");
        mBwFilter = ("true".equals(bwFilterValue));

        String dateBgValue = actorParams.args.get("date_bg");
        // The date check runs only when "date_bg" is "true"; otherwise mShow stays true and the
        // actor always draws.
        if ("true".equals(dateBgValue)) {
            mShow = DateUtils.showDate(actorParams, watchFace.getDescription());
        }

        // When the date is hidden but a "date_off_texture" exists, the actor still draws, with
        // that texture in place of the normal one. Paths are rewritten before super.init reads
        // them.
        if (!mShow) {
            String offTextureValue = actorParams.args.get("date_off_texture");

            if (offTextureValue != null && !offTextureValue.isEmpty()) {
                mShow = true;
                actorParams.models[0].textureFile = watchFace.getRootDir() + File.separator +
                        offTextureValue;

                String offAmbientTextureValue = actorParams.args.get("date_off_ambient_texture");

                if (offAmbientTextureValue != null && !offAmbientTextureValue.isEmpty()) {
                    actorParams.models[0].ambientFile = watchFace.getRootDir() + File.separator +
                            offAmbientTextureValue;
                }
            }
        }

        super.init(actorParams, context, watchFace);
        // Set after super.init so the parent's setup cannot reset it.
        mBlend = true;
        mTypeString = actorParams.args.get("type");
    }

    @Override
    public void draw(float[] mvpMatrix) {
        if (mShow) {
            super.draw(mvpMatrix);
        }
    }

    @Override
    public void setTexture(String type, String filename, Bitmap bitmap) {
        // Replaces only the first model's texture and keeps the bitmap so saveTexture can write it
        // later.
        if (type.equals(mTypeString)) {
            mModels.get(0).setTexture(filename, bitmap);
            mBitmap = bitmap;
        }
    }


    @Override
    public void setParam(String type, String param, int argb, int argb2, boolean enabled) {
        if (type.equals(mTypeString)) {
            if (param.contentEquals("accent_color1")) {
                mAccentColor1 = argb2;
                mColor.setColor(Color.colorIntToArray(mAccentColor1));
                mModels.get(0).setColor(mColor);
                mParamChanged = true;
            } else if (param.contentEquals("ambient_color1")) {
                mAmbientColor1 = argb2;
                float[] accentColor = mColor.getColor(false);
                float[] color = Color.colorIntToArray(mAmbientColor1);
                mColor.setColor(accentColor, color);
                mParamChanged = true;
            } else if (param.contentEquals("enabled")) {
                mEnabled = enabled;
                mParamChanged = true;
            }
        }
    }

    @Override
    public void setParam(String type, String name, float[] params) {
        if (type.equals(mTypeString)) {
            if (name.equals("position")) {
                setPosition(params);
                mParamChanged = true;
            }
        }
    }

    @Override
    public void saveXMLConfig(Context context) {
        // The texture is saved on every call; the four XML values are written only after a
        // setParam change.
        saveTexture();
        ConfigEditorUtils configEditor = getWatchFace().getConfigEditor();

        if (mParamChanged) {
            configEditor.updateVectorXml(getWatchFace().getRootDir(), context, getName(), null, mTypeString, "position", mTransform.getPosition());
            // Colours are written as unpadded hex, so 0x0000FF00 is stored as "ff00".
            configEditor.updateValueXml(getWatchFace().getRootDir(), context, getName(), null, mTypeString, "accent_color1", Integer.toHexString(mAccentColor1));
            configEditor.updateValueXml(getWatchFace().getRootDir(), context, getName(), null, mTypeString, "ambient_color1", Integer.toHexString(mAmbientColor1));
            configEditor.updateValueXml(getWatchFace().getRootDir(), context, getName(), null, mTypeString, "enabled", mEnabled ? "true" : "false");
            mParamChanged = false;
        }
    }
}
