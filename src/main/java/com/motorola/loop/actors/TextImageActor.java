/*
 * Loads a texture for each of its text-image models. The "time_zone" argument chooses the left or
 * right locale from the watch face description, and each load is told whether the face is
 * "dials2".
 */
package com.motorola.loop.actors;

import android.content.Context;

import com.motorola.loop.WatchFace;
import com.motorola.loop.WatchFaceDescription;
import com.motorola.loop.models.Model;
import com.motorola.loop.models.TextImageModel;

import java.util.Objects;

public class TextImageActor extends ModelActor {
    protected boolean mDials2;

    private int mAmbientColorAdjust = 0;
    private float mAmbientColor = 0.0F;

    public TextImageActor() {
        super();
        setName("TextImageActor");
    }

    @Override
    public Actor createActor() {
        return new TextImageActor();
    }

    @Override
    protected Model createModel() {
        // Every model is a TextImageModel, which the cast in initializeTexModel relies on.
        return new TextImageModel(this);
    }

    @Override
    public void init(Actor.ActorParams actorParams, Context context, WatchFace watchFace) {
        super.init(actorParams, context, watchFace);
        // Set before initializeTexModel, which passes it to each loadTexture call.
        mDials2 = Objects.equals("dials2", watchFace.getDescription().watchface);
        initializeTexModel(actorParams, context, watchFace);
    }

    protected void initializeTexModel(Actor.ActorParams actorParams, Context context, WatchFace watchFace) {
        WatchFaceDescription description = watchFace.getDescription();
        String timeZone = actorParams.args.get("time_zone");
        int tz = 0;
        // A missing value or "1" selects the left locale; any other value selects the right one.
        if (timeZone != null) {
            if ("1".equals(timeZone)) {
                tz = 0;
            } else {
                tz = 1;
            }
        }
        for (int i = 0; i < mModels.size(); i++) {
            TextImageModel model = (TextImageModel) mModels.get(i);
            if (tz == 0) {
                model.setLocale(description.left);
            } else {
                model.setLocale(description.right);
            }
            model.loadTexture(context, mDials2);
        }
    }
}
