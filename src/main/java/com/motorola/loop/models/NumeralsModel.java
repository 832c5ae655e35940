/*
 * Model variant that only changes the texture choice: built with "roman", init swaps textureFile
 * for textureFileNumerals before the base setup loads textures.
 */
package com.motorola.loop.models;

import android.content.Context;

import com.motorola.loop.actors.Actor;

public class NumeralsModel extends Model {

    boolean mRoman = false;

    public NumeralsModel(Actor a, String sNum) {
        super(a);
        mRoman = "roman".equals(sNum);
    }

    @Override
    public void init(Actor.ActorParams.ModelParams o, Context ctx) {
        // Load the appropriate texture
        if (mRoman) {
            o.textureFile = o.textureFileNumerals;
        }
        super.init(o, ctx);
    }
}
