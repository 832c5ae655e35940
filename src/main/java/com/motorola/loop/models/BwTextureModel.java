/*
 * A textured model that switches shader programs by mode. In NORMAL mode it draws with the program
 * loaded by the base init; in any other mode it uses a black or white fragment shader, chosen at
 * construction, over the same default textured vertex shader.
 */
package com.motorola.loop.models;

import android.content.Context;

import com.motorola.loop.actors.Actor;

public class BwTextureModel extends Model {

    private int mActiveProgram;
    private int mAmbientProgram;
    private final boolean mBlack;

    public BwTextureModel(Actor actor, boolean black) {
        super(actor);
        mBlack = black;
    }

    @Override
    public void init(Actor.ActorParams.ModelParams params, Context context) {
        super.init(params, context);
        // The base program is saved here because draw overwrites mProgram on every frame and needs
        // a copy to restore.
        mActiveProgram = mProgram;
        if (mBlack) {
            mAmbientProgram = getGLHelper().loadProgram("shaders/defaultTexturedVertex.txt", "shaders/fp_black.txt", context);
        } else {
            mAmbientProgram = getGLHelper().loadProgram("shaders/defaultTexturedVertex.txt", "shaders/fp_white.txt", context);
        }
    }

    @Override
    public void draw(float[] mvpMatrix) {
        // Any mode other than NORMAL selects the ambient program before the base draw runs.
        if (mMode == ModelMode.NORMAL) {
            mProgram = mActiveProgram;
        } else {
            mProgram = mAmbientProgram;
        }
        super.draw(mvpMatrix);
    }

}
