package com.motorola.loop;

import android.content.Context;
import android.graphics.Bitmap;

import com.motorola.loop.actors.Actor;
import com.motorola.loop.utils.ConfigEditorUtils;

import java.io.IOException;

/**
 * Watch face whose actors can be edited and whose configuration can be saved.
 */
public class EditableWatchFace extends WatchFace {

    /** Unique tag for watch face related debugging. */
    private final static String TAG = EditableWatchFace.class.getSimpleName();

    private ConfigEditorUtils mConfigEditor;

    public EditableWatchFace(Engine engine, Context context, String folderName) {
        super(engine, context, folderName);
        // Each watch face owns its own editor instance, and getConfigEditor hands it out.
        mConfigEditor = new ConfigEditorUtils();
    }

    @Override
    public ConfigEditorUtils getConfigEditor() {
        return mConfigEditor;
    }

    /**
     * Each actor saves its own XML config. Actors are saved in list order.
     */
    public void saveXMLConfig() {
        for (int i = 0; i < mActors.size(); i++) {
            Actor actor = mActors.get(i);
            actor.saveXMLConfig(mContext);
        }
    }

    public void saveBinaryConfig() {
        try {
            // The existing binary config is removed before parse runs over mActorList, mMetadata
            // and mBgSettings.
            mConfigEditor.removeBinaryConfig(mRootDir, mContext);
            mConfigEditor.parse(mRootDir, mContext, mActorList, mMetadata, mBgSettings);

        } catch ( IOException e) {
            // IOException is only printed and not rethrown, so callers cannot tell whether the
            // save completed.
            e.printStackTrace();
        }
    }

    /**
     * Passes a new texture to all actors; nothing happens if the bitmap is null.
     * @param type texture type
     * @param fileName texture file name
     * @param bitmap the new texture
     */
    public void setWatchFaceTexture(String type, String fileName, Bitmap bitmap) {
        if (bitmap != null) {
            for (int i = 0; i < mActors.size(); i++) {
                Actor actor = mActors.get(i);
                actor.setTexture(type, fileName, bitmap);
            }
        }
    }

    /**
     * Passes a parameter to all actors.
     *
     * @param type parameter type
     * @param name parameter name
     * @param value parameter value
     * @param color parameter color
     * @param visible parameter visibility
     */
    public void setWatchFaceParam(String type, String name, int value, int color, boolean visible) {
        // Every actor receives the parameter, and each actor decides whether the type and name
        // apply to it.
        for (int i = 0; i < mActors.size(); i++) {
            Actor actor = mActors.get(i);
            actor.setParam(type, name, value, color, visible);
        }
    }

    /**
     * The vector form of setWatchFaceParam, sent to every actor in list order.
     */
    public void setWatchFaceParam(String type, String name, float[] vector) {
        for (int i = 0; i < mActors.size(); i++) {
            Actor actor = mActors.get(i);
            actor.setParam(type, name, vector);
        }
    }
}
