/*
 * Draws the watch face's numerals through a numerals model built from the description's numerals
 * value.
 */
package com.motorola.loop.actors;

import android.content.Context;

import com.motorola.loop.WatchFace;
import com.motorola.loop.WatchFaceDescription;
import com.motorola.loop.models.Model;
import com.motorola.loop.models.NumeralsModel;

public class NumeralsActor extends ModelActor {
    private String mNumerals;

    public NumeralsActor() {
        setName("NumeralsActor");
    }

    @Override
    public Actor createActor() {
        return new NumeralsActor();
    }

    @Override
    protected Model createModel() {
        return new NumeralsModel(this, mNumerals);
    }

    @Override
    public void init(ActorParams params, Context context, WatchFace watchFace) {
        WatchFaceDescription desc = watchFace.getDescription();
        // Must be set before super.init, because init builds the models through createModel, which
        // passes mNumerals to each NumeralsModel.
        mNumerals = desc.numerals;
        super.init(params, context, watchFace);
    }

}
