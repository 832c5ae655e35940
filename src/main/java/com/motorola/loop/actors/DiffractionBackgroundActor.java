/*
 * Draws a background whose diffraction shading follows device orientation. init switches default
 * or missing shaders to the diffraction pair, reads three tuning arguments and passes them to
 * every DiffractionModel. Orientation events update a smoothed light direction in mTotLight that
 * all models share. Each draw first gives the models the current model-view matrix. Subscriptions
 * made in init are removed in destroy.
 */
package com.motorola.loop.actors;

import android.content.Context;
import android.opengl.GLES20;
import android.opengl.Matrix;

import com.motorola.loop.WatchFace;
import com.motorola.loop.events.Event;
import com.motorola.loop.events.SensorChangeEvent;
import com.motorola.loop.models.DiffractionModel;
import com.motorola.loop.models.Model;
import com.motorola.loop.utils.GLHelper;
import com.motorola.loop.utils.MatrixUtils;

public class DiffractionBackgroundActor extends BackgroundActor {
    private float mAttenuation = 0.8f;
    private float mRoughness = 5.0f;
    private float mGratingSpacing = 2400.0f;

    /**
     * Smoothed light direction, starting at zero. Only x and y are kept; z and w are zeroed after
     * every update.
     */
    float[] mTotLight = new float[4];

    public DiffractionBackgroundActor() {
        setName("DiffractionBackgroundActor");
    }

    @Override
    public Actor createActor() { return new DiffractionBackgroundActor(); }

    @Override
    protected Model createModel() { return new DiffractionModel(this); }

    @Override
    public void init(ActorParams params, Context context, WatchFace watchface) {
        // Override shaders
        for (int i = 0; i < params.numModels; i++) {
            if (params.models[i].vertexShaderFile == null ||
                params.models[i].vertexShaderFile.equals("shaders/defaultVertex.txt"))
                params.models[i].vertexShaderFile = "shaders/vp_Diffraction.txt";
            if (params.models[i].fragmentShaderFile == null ||
                params.models[i].fragmentShaderFile.equals("shaders/defaultFragment.txt"))
                params.models[i].fragmentShaderFile = "shaders/fp_Diffraction.txt";
        }

        super.init(params, context, watchface);

        watchface.subscribe(Event.Type.ORIENTATION, this);
        watchface.subscribe(Event.Type.FRAME, this);

        // Each argument overrides its field default. A value that is not a number makes
        // Float.parseFloat throw.
        String str = params.args.get("diffraction_attenuation");
        if (str != null)
            mAttenuation = Float.parseFloat(str);
        str = params.args.get("surface_roughness");
        if (str != null)
            mRoughness = Float.parseFloat(str);
        str = params.args.get("grating_spacing");
        if (str != null)
            mGratingSpacing = Float.parseFloat(str);

        for (int i = 0; i < params.numModels; i++) {
            // The cast depends on createModel, which returns DiffractionModel.
            DiffractionModel dm = (DiffractionModel)mModels.get(i);
            dm.setAttenuation(mAttenuation);
            dm.setSurfaceRoughness(mRoughness);
            dm.setGratingSpacing(mGratingSpacing);
        }
    }

    @Override
    public void destroy() {
        super.destroy();
        getWatchFace().unsubscribe(Event.Type.ORIENTATION, this);
        getWatchFace().unsubscribe(Event.Type.FRAME, this);
    }

    @Override
    public void update(Event event) {
        super.update(event);
        // Only ORIENTATION is handled here; FRAME and other events reach only super.update.
        switch (event.getType()) {
            case ORIENTATION:
                SensorChangeEvent orientation = (SensorChangeEvent)event;
                float light[] = new float[4];
                float lightNew[] = new float[4];
                light[0] = light[1] = 0;
                light[2] = light[3] = 1;

                // Rotates the vector (0,0,1,1) by the device rotation matrix, then keeps only its
                // x,y part and normalises it.
                Matrix.multiplyMV(lightNew, 0, orientation.getRotationMatrix(), 0, light, 0);
                for (int i = 0; i < 4; i++)
                    light[i] = lightNew[i];

                light[2] = light[3] = 0;
                MatrixUtils.normalize(light);

                // Apply low-pass filter
                for (int i = 0; i < 4; i++) {
                    // Low-pass filter that keeps 75% of the old value. Example: old x = 1 and new
                    // x = 0 give 0.75 before the vector is normalised again.
                    mTotLight[i] = mTotLight[i] * .75f + light[i] * .25f;
                }
                mTotLight[2] = mTotLight[3] = 0;
                MatrixUtils.normalize(mTotLight);

                for (int i = 0; i < mModels.size(); i++) {
                    DiffractionModel dm = (DiffractionModel)mModels.get(i);
                    dm.setModelLight(mTotLight);
                }

                break;
        }
    }

    @Override
    protected void enableBlending() {
        // Blending is enabled only when mBlend is set, and then uses standard source-alpha
        // blending.
        if (mBlend) {
            GLES20.glEnable(GLES20.GL_BLEND);
            GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA,
                    GLES20.GL_ONE_MINUS_SRC_ALPHA);
        }
    }

    @Override
    public void draw(float[] PVMatrix) {
        float[] MVMatrix = new float[16];
        float[] TransformationMatrix = mTransform.getTransformMatrix();
        // The model-view matrix is view × this actor's transform. It is pushed to every model
        // before super.draw, so the models get this frame's matrix.
        Matrix.multiplyMM(MVMatrix, 0, GLHelper.mViewMatrix, 0, TransformationMatrix, 0);

        for (int i = 0; i < mModels.size(); i++) {
            DiffractionModel dm = (DiffractionModel)mModels.get(i);
            dm.setMVMatrix(MVMatrix);
        }

        super.draw(PVMatrix);
    }
}
