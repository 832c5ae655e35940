/*
 * Feeds a diffraction shader. Besides the base model's attributes it supplies a per-vertex
 * tangent, a model-view matrix, attenuation, surface roughness, grating spacing, eye position and
 * light position. init loads the base model and then computes the tangents once from its vertex
 * buffer, so the vertices must stay unchanged afterwards. The setters only store values, and
 * loadShaderVariables uploads them on every call, skipping any uniform or attribute the shader
 * lacks.
 */
package com.motorola.loop.models;

import android.content.Context;
import android.opengl.GLES20;

import com.motorola.loop.actors.Actor;
import com.motorola.loop.utils.GLHelper;
import com.motorola.loop.utils.Log;
import com.motorola.loop.utils.MatrixUtils;

import java.nio.FloatBuffer;
import java.util.Vector;

public class DiffractionModel extends Model {
    private static String TAG = "DiffractionModel";

    /**
     * Reference point the tangents are computed around; calculateTangents resets it to the origin.
     */
    private float[] center = new float[3];

    private float[] mMVMatrix = new float[16];
    private float[] mModelLight = { 0, 1, 0 }; //Default to the top of the screen

    // Handles to shader data
    private FloatBuffer mTangentBuffer;
    private int mMVMatrixHandle;
    private int mTangentHandle;
    private int mAttenuationHandle;
    private int mSurfaceRoughnessHandle;
    private int mEyeHandle;
    private int mLightHandle;
    private int mGratingSpacingHandle;

    // Diffraction model variables
    private float mAttenuation;
    private float mSurfaceRoughness;
    private float mGratingSpacing;


    public DiffractionModel(Actor a) {
        super(a);
    }

    /**
     * Copies the first 16 values, so later changes to the caller's array do not reach this model;
     * mv needs at least 16 entries.
     */
    public void setMVMatrix(float[] mv) {
        for (int i=0; i<16; i++)
            mMVMatrix[i] = mv[i];
    }

    public void setModelLight(float[] l) {
        for (int i=0; i<3; i++)
            mModelLight[i] = l[i];
    }

    /**
     * Each vertex's tangent is its normalized direction from the origin crossed with the +z normal
     * through MatrixUtils.cross. The buffer is read as consecutive triangles of 9 floats, and the
     * result keeps the 3-floats-per-vertex layout so it lines up with the positions.
     */
    public void calculateTangents() {
        // We are running this assuming the model's vertex buffer remains unchanged
        if (mNumVerts == 0){
            Log.d(TAG, "No vertices");
            return;
        }

        // Perpendicular vector
        float[] tan = new float[3];
        float[] test = new float[3];
        float[] normal = new float[3];

        Vector<Float> vTanPointer = new Vector<Float>();

        // Center at the origin
        center[0] = center[1] = center[2] = 0.0f;

        // Tangents of the current triangle
        float[] tan_tri = new float[9];

        // Normal pointing along z
        normal[0] = normal[1] = 0.0f;
        normal[2] = 1.0f;

        final int triPnts = 9;

        for (int i=0; i<mNumVerts * 3; i+=triPnts) {
            int zeroCenterTan = -1;
            for (int j=i; j<i+triPnts; j+=3) {
                test[0] = mVertexBuffer.get(j)  -center[0];
                test[1] = mVertexBuffer.get(j+1)-center[1];
                test[2] = mVertexBuffer.get(j+2)-center[2];
                // A vertex within 0.0001 of the origin on every axis has no direction, so it gets
                // a zero tangent that is repaired below.
                if ((Math.abs(test[0]) < 0.0001f) && (Math.abs(test[1]) < 0.0001f) && (Math.abs(test[2]) < 0.0001f)) {
                    zeroCenterTan = j-i;
                    tan[0] = tan[1] = tan[2] = 0.0f;
                } else {
                    MatrixUtils.normalize(test);
                    MatrixUtils.cross(test, normal, tan);
                }
                for (int k=0; k<3; k++) {
                    tan_tri[j-i+k] = tan[k];
                }
            }
            if (zeroCenterTan != -1) {
                // Fix approximation (just average the surrounding values)
                for (int j=0; j<3; j++) {
                    // Averages the tangents of the triangle's other two vertices: offset 0 uses
                    // offsets 3 and 6, and offset 6 wraps through modulo 9 to use 0 and 3.
                    tan_tri[zeroCenterTan+j] = (tan_tri[(zeroCenterTan+j+3)%9] + tan_tri[(zeroCenterTan+j+6)%9])/2.0f;
                }
            }
            for (int j=0; j<9; j++) {
                vTanPointer.add(tan_tri[j]);
            }
        }
        mTangentBuffer = GLHelper.buildBuffer(vTanPointer);
    }

    public void setAttenuation(float a) {
        mAttenuation = a;
    }

    public void setSurfaceRoughness(float r) {
        mSurfaceRoughness = r;
    }

    public void setGratingSpacing(float g) {
        mGratingSpacing = g;
    }

    @Override
    public void init(Actor.ActorParams.ModelParams m, Context context) { 
        super.init(m, context);
        calculateTangents();
    }

    @Override
    public void loadShaderVariables(float[] VPMatrix) {
        super.loadShaderVariables(VPMatrix);

        // Locations are looked up on every call; -1 means the shader does not declare that
        // variable, and the upload is skipped.
        mMVMatrixHandle = GLES20.glGetUniformLocation(mProgram, "uMVMatrix");
        if (mMVMatrixHandle != -1)
            GLES20.glUniformMatrix4fv(mMVMatrixHandle, 1, false, mMVMatrix, 0);

        mTangentHandle = GLES20.glGetAttribLocation(mProgram, "aTangent");
        if (mTangentHandle != -1) {
            // Tangents are passed straight from the client-side FloatBuffer, not from a VBO.
            GLES20.glVertexAttribPointer(mTangentHandle, 3, GLES20.GL_FLOAT, false, 0, mTangentBuffer);
            GLES20.glEnableVertexAttribArray(mTangentHandle);
        }

        mAttenuationHandle = GLES20.glGetUniformLocation(mProgram, "uAttenuation");
        if (mAttenuationHandle != -1)
            GLES20.glUniform1f(mAttenuationHandle, mAttenuation);

        mSurfaceRoughnessHandle = GLES20.glGetUniformLocation(mProgram, "uSurfaceRoughness");
        if (mSurfaceRoughnessHandle != -1)
            GLES20.glUniform1f(mSurfaceRoughnessHandle, mSurfaceRoughness);

        mGratingSpacingHandle = GLES20.glGetUniformLocation(mProgram, "uGratingSpacing");
        if (mGratingSpacingHandle != -1)
            GLES20.glUniform1f(mGratingSpacingHandle, mGratingSpacing);

        mEyeHandle = GLES20.glGetUniformLocation(mProgram, "uEyePosition");
        // The eye position is the static value shared through GLHelper, while the light position
        // is this model's own mModelLight.
        if (mEyeHandle != -1)
            GLES20.glUniform3fv(mEyeHandle, 1, GLHelper.mEyePos, 0);

        mLightHandle = GLES20.glGetUniformLocation(mProgram, "uLightPosition");
        if (mLightHandle != -1)
            GLES20.glUniform3fv(mLightHandle, 1, mModelLight, 0);
    }
}
