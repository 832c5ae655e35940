/*
 * Base actor that draws a list of models through one transform and keeps a list of running
 * animations. init reads the common args (blend alpha, color, enabled, ambient hiding, modes) and
 * builds each model through initModel and createModel, which subclasses override. Only after that
 * does it create the transform, so the transform setters work only after init. draw multiplies the
 * view-projection matrix by the transform and draws every model when the actor is enabled, allowed
 * in the current mode and not hidden in ambient mode. Subclasses add animations and call
 * processAnimations to advance them, and engine state changes pass ambient or normal mode down to
 * every model.
 */
package com.motorola.loop.actors;

import android.content.Context;
import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.opengl.Matrix;
import android.os.Bundle;

import com.motorola.loop.Animation;
import com.motorola.loop.Engine;
import com.motorola.loop.WatchFace;
import com.motorola.loop.events.Event;
import com.motorola.loop.models.Model;

import java.io.IOException;
import java.util.ArrayList;

public class ModelActor extends Actor {
    /**
     * Pending animations, processed in insertion order and removed once they finish.
     */
    protected ArrayList<Animation> mAnimations = new ArrayList<>();
    protected ArrayList<Model> mModels = new ArrayList<>();
    protected com.motorola.loop.actors.Transform mTransform;
    /**
     * Reused on every draw instead of allocating a new matrix.
     */
    protected float[] mvpMatrix = new float[16];
    protected boolean mBlend = false;
    protected boolean mLoadedAmbientTextures = false;
    /**
     * Set by stateChange; subclasses read it to change angles and visibility.
     */
    protected boolean mAmbientMode = false;
    protected Color mColor;

    protected boolean mEnabled = true;
    protected boolean mAmbientHide = false;

    protected Bitmap mBitmap;

    /**
     * Modes in which the actor draws; an entry of all matches any mode.
     */
    private String[] mModes = {"default"};
    /**
     * Stays true until the first modeChange decides otherwise.
     */
    private boolean mModeEnabled = true;

    protected int mAccentColor1, mAmbientColor1;

    public ModelActor() {
        setName("ModelActor");
    }

    public Actor createActor() {
        return new ModelActor();
    }

    protected Model createModel() {
        return new Model(this);
    }

    /**
     * Called from init once per model, after mColor is set, which this method needs.
     */
    protected Model initModel(ActorParams.ModelParams params, Context context, float blendAlpha) {
        Model modelInternal = createModel();

        // colored actors using the default fragment shader switch to the accent shader
        if (mColor.getMode() != Color.Mode.DEFAULT && "shaders/defaultFragment.txt".equals(params.fragmentShaderFile)) {
            params.fragmentShaderFile = "shaders/fp_accent.txt";
        }

        modelInternal.init(params, context);
        // A model's own color wins over the actor color.
        if (!modelInternal.hasColor()) {
            modelInternal.setColor(mColor);
        }
        if (mBlend) {
            float alpha = blendAlpha;
            // A model-level blend_alpha overrides the actor's value; it applies only when blending
            // is enabled on the actor.
            if (params.args != null) {
                String v = params.args.get("blend_alpha");
                if (v != null && !v.isEmpty()) {
                    alpha = Float.parseFloat(v);
                }
            }
            modelInternal.setAlpha(alpha);
        }
        return modelInternal;
    }

    /**
     * Rotation about z; needs init to have run, because mTransform is created there.
     */
    public void setRotation(float rotZ) {
        mTransform.setRotation(rotZ);
    }

    public void setRotation(float angle, float[] rotDir) {
        mTransform.setRotation(angle, rotDir);
    }

    public void setRotationAnchor(float[] pos) {
        mTransform.setRotationAnchor(pos);
    }

    public void setScale(float [] scaleVector) {
        mTransform.setScale(scaleVector);
    }

    public void setPosition(float[] posVector) {
        mTransform.setPosition(posVector);
    }

    public float[] getPosition() {
        return mTransform.getPosition();
    }

    public void setAlpha(float alpha) {
        final int size = mModels.size();
        for (int i=0; i<size; i++) {
            Model model = mModels.get(i);
            model.setAlpha(alpha);
        }
    }

    public void animate(String event, float value) {
    }

    public void animationFinished(String name) {
    }

    public void addAnimation(Animation.Type type, String name, long duration, long start, 
      float startVal, float endVal) {
        Animation anim = new Animation(name, this, type, Animation.Function.LINEAR,
          duration, start, startVal, endVal);
        mAnimations.add(anim);
    }

    public void addAnimation(Animation.Type type, Animation.Function do_func, String name,
      long duration, long start, float startVal, float endVal) {
        Animation anim = new Animation(name, this, type, do_func, duration, start, startVal, endVal);
        mAnimations.add(anim);
    }

    private Animation findAnimation(String name) {
        for (Animation a : mAnimations) {
            if (name.equals(a.getName())) {
                return a;
            }
        }
        return null;
    }

    public void cancelAnimations() {
        mAnimations.clear();
    }

    /**
     * The index advances only when nothing was removed, so removing an animation does not skip the
     * next one. Each animation is removed before finish is called, so anything finish triggers
     * sees animationRunning without it. The size is read on every loop, so animations added
     * meanwhile are processed in the same pass.
     */
    public void processAnimations() {
        for (int i=0; i<mAnimations.size();) {
            Animation anim = mAnimations.get(i);
            boolean animFinished = anim.process();
            if (animFinished) {
                mAnimations.remove(i);
                anim.finish();
            } else {
                ++i;
            }
        }
    }

    public boolean animationRunning() {
        return mAnimations.size() != 0;
    }

    public boolean animationRunning(String name) {
        return findAnimation(name) != null;
    }

    @Override
    public void init(ActorParams params, Context context, WatchFace watchFace) {
        super.init(params, context, watchFace);

        // Any non-empty blend_alpha turns blending on for the actor and becomes the default alpha
        // for its models; without it, alpha stays 1 and blending stays off.
        String alpha = params.args.get("blend_alpha");
        float blendAlpha = 1;
        if (alpha != null && !alpha.isEmpty()) {
            blendAlpha = Float.parseFloat(alpha);
            mBlend = true;
        }
        mColor = new Color(params.transform.color);
        mColor.init(params.args, watchFace.getDescription());


        String enabled = params.args.get("enabled");
        if ("false".equals(enabled)) {
            mEnabled = false;
        }

        String ambientHide = params.args.get("ambient_hide");
        if ("true".equals(ambientHide)) {
            mAmbientHide = true;
        }

        String cond = params.args.get("mode");
        if (cond != null && !cond.isEmpty()) {
            // Comma-separated list such as default,ambient; entries are compared exactly, with no
            // trimming of spaces.
            mModes = cond.split(",");
        }

        // Models that initModel returns as null are skipped, so mModels can hold fewer entries
        // than numModels.
        for (int i=0; i<params.numModels; i++) {
            Model model = initModel(params.models[i], context, blendAlpha);
            if (model != null) {
                mModels.add(model);
            }
        }

        // Created after the models, so the transform does not exist yet while they are built.
        mTransform = new com.motorola.loop.actors.Transform();
        mTransform.init(params.transform);
    }

    protected Model getModel(String id) {
        for (Model m : mModels) {
            if (id.equals(m.getId())) {
                return m;
            }
        }
        return null;
    }

    public boolean modeEnabled() {
        return mModeEnabled;
    }
    
    @Override
    public void modeChange(String newMode, Bundle params) {
        mModeEnabled = testModeEnabled(newMode);
    }

    /**
     * Enabled when any listed mode is all or equals the new mode; with the default list, only
     * default enables it.
     */
    private boolean testModeEnabled(String newMode) {
        boolean enabled = false;
        for (String s : mModes) {
            if ("all".equals(s) || s.equals(newMode)) {
                enabled = true;
                break;
            }
        }
        return enabled;
    }

    protected void enableBlending() {
        if (mBlend) {
            GLES20.glEnable(GLES20.GL_BLEND);
            // Source colors are added unscaled and the destination is scaled by one minus the
            // source alpha, which suits colors already multiplied by their alpha.
            GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA);
        }
    }

    @Override
    public void draw(float[] vpMatrix) {
        // All three must hold: the actor is enabled, it is not hidden by ambient_hide in ambient
        // mode, and it is allowed in the current mode.
        if (mEnabled && (!mAmbientHide || !mAmbientMode) && mModeEnabled) {
            float[] trMatrix = mTransform.getTransformMatrix();
            // The model-view-projection matrix is vpMatrix times the transform, so the transform
            // applies to vertices first.
            Matrix.multiplyMM(mvpMatrix, 0, vpMatrix, 0, trMatrix, 0);
            enableBlending();
            drawModels(mvpMatrix);
            // Blending is switched off again so it does not carry over into later draws.
            if (mBlend) {
                GLES20.glDisable(GLES20.GL_BLEND);
            }
        }
    }

    protected void drawModels(float[] mvpMatrix) {
        for (int i=0; i<mModels.size(); i++) {
            Model model = mModels.get(i);
            model.draw(mvpMatrix);
        }
    }

    @Override
    public void stateChange(Engine.State newState) {
        // Only the ambient and normal states change anything; other states leave the flags and
        // models as they are.
        switch (newState) {
            case AMBIENT_MODE:
                mAmbientMode = true;
                final int onSize = mModels.size();
                for (int i=0; i<onSize; i++) {
                    Model model = mModels.get(i);
                    model.setMode(Model.ModelMode.AMBIENT);
                }
                break;
            case NORMAL_MODE:
                mAmbientMode = false;
                final int offSize = mModels.size();
                for (int i=0; i<offSize; i++) {
                    Model model = mModels.get(i);
                    model.setMode(Model.ModelMode.NORMAL);
                }
                break;
            default:
                // ignore
        }
    }

    @Override
    public void destroy() {
        super.destroy();
        // Drops every subscription this actor made before destroying its models.
        getWatchFace().unsubscribe(Event.Type.ALL, this);
        clearModels();
    }

    protected void clearModels() {
        final int size = mModels.size();
        for (int i=0; i<size; i++) {
            Model model = mModels.get(i);
            model.destroy();
        }
        mModels.clear();
    }

    /**
     * Saves the bitmap kept by a subclass into the first model; with no bitmap nothing happens,
     * and a write error is only printed.
     */
    public void saveTexture() {
        if (mBitmap != null) {
            try {
                mModels.get(0).saveTexture(mBitmap);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
