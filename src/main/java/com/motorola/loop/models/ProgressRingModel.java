/*
 * Builds a flat ring arc as a triangle strip and draws only the fraction of it that the progress
 * value asks for. init reads the size arguments, generates the vertex buffer (and a
 * texture-coordinate buffer when a texture file is given), loads a textured or untextured shader
 * program and looks up its attribute and uniform handles. The geometry is generated only inside
 * init, so setSize or the size arguments must be in place before it. setProgress can change
 * between draws, and draw then renders a prefix of the strip that grows with the progress value.
 */
package com.motorola.loop.models;

import android.content.Context;
import android.opengl.GLES20;
import android.opengl.Matrix;

import com.motorola.loop.Material;
import com.motorola.loop.actors.Actor;
import com.motorola.loop.actors.Color;
import com.motorola.loop.actors.Transform;
import com.motorola.loop.utils.GLHelper;

public class ProgressRingModel extends Model {

    /**
     * Angles are held in radians; the defaults span a full circle.
     */
    private float mStartAngle = 0;
    private float mEndAngle = (float) Math.PI * 2f;
    private float mInnerEdge, mOuterEdge;
    /**
     * Kept in the range 0 to 1 by setProgress.
     */
    private float mProgress = 0f; //0-1
    /**
     * Each segment adds one inner/outer vertex pair, so the strip has (segments + 1) * 2 vertices.
     */
    private int mSegments;
    private boolean mLinearTexture = false;

    public ProgressRingModel(Actor actor) {
        super(actor);
    }

    /**
     * Angles are given in degrees and stored in radians; the vertices are not rebuilt here.
     */
    public void setSize(int segments, float startAngle, float endAngle, float inner, float outer) {
        mSegments = segments;
        mStartAngle = (float) Math.toRadians(startAngle);
        mEndAngle = (float) Math.toRadians(endAngle);
        mInnerEdge = inner;
        mOuterEdge = outer;
    }

    public void setProgress(float progress){
        // Clamps the value, so -0.2 becomes 0 and 1.5 becomes 1.
        mProgress = progress < 0 ? 0: progress;
        mProgress = mProgress > 1 ? 1: mProgress;
    }

    @Override
    protected void changeColorBuffer() {
        // Writes one RGBA entry per vertex, all set to the material's diffuse colour, so mNumVerts
        // must already have been set by generateArcVertices.
        float[] d = mMat.getDiffuseColor();
        int len = mNumVerts * 4;
        float[] ta = new float[len];
        for (int i = 0; i < len; i += 4) {
            ta[i + 0] = d[0];
            ta[i + 1] = d[1];
            ta[i + 2] = d[2];
            ta[i + 3] = d[3];
        }
        mColorBuffer = GLHelper.assignToFloatBuffer(ta, len);
    }

    /**
     * A key that is missing or empty keeps the current value. Unparsable numbers throw
     * NumberFormatException. Any texture_type other than "linear", including an absent one,
     * selects radial mapping.
     */
    private void parseSize(Actor.ActorParams.ModelParams mp) {
        if (mp.args != null) {
            String t;
            t = mp.args.get("segments");
            if (t != null && !t.isEmpty()) {
                mSegments = Integer.parseInt(t);
            }
            t = mp.args.get("start_angle");
            if (t != null && !t.isEmpty()) {
                mStartAngle = (float) Math.toRadians(Float.parseFloat(t));
            }
            t = mp.args.get("end_angle");
            if (t != null && !t.isEmpty()) {
                mEndAngle = (float) Math.toRadians(Float.parseFloat(t));
            }
            t = mp.args.get("inner_edge");
            if (t != null && !t.isEmpty()) {
                mInnerEdge = Float.parseFloat(t);
            }
            t = mp.args.get("outer_edge");
            if (t != null && !t.isEmpty()) {
                mOuterEdge = Float.parseFloat(t);
            }

            t = mp.args.get("texture_type");
            mLinearTexture = "linear".equals(t);
        }
    }

    @Override
    public void init(Actor.ActorParams.ModelParams mp, Context context) {
        mId = mp.id;

        // Must run before generateArcVertices, which reads the parsed segments, angles and edges.
        parseSize(mp);

        this.mMat = new Material();

        setIndexedTexture(mp);

        // A non-empty texture file selects the textured geometry and shader; otherwise no
        // texture-coordinate buffer is built.
        if (mp.textureFile != null && !mp.textureFile.isEmpty()) {

            generateArcVertices(true);
            mProgram = getGLHelper().loadProgram("shaders/defaultTexturedVertex.txt", "shaders/defaultTexturedFragment.txt", context);

            mMat.setTextureFile(mp.textureFile);
            if (mp.ambientFile != null && !mp.ambientFile.isEmpty()) mMat.setAmbientFile(mp.ambientFile);

            loadTextures(context);
        } else {
            generateArcVertices(false);
            mProgram = getGLHelper().loadProgram("shaders/vp_accentNoTexture.txt", "shaders/fp_DiffractionNoTexture.txt", context);
        }

        mTransform = new Transform();
        mTransform.init(mp.transform);

        mColor = new Color();
        mColor.init(mp.args, this.mActor.getWatchFace().getDescription());
        // A colour from the arguments replaces the material colour only when it differs from the
        // default.
        if (!mColor.isDefault()) {
            this.setColor(mColor);
        }

        GLES20.glUseProgram(mProgram);
        // A handle is -1 when the shader lacks that name; draw checks this for the
        // texture-coordinate and normal attributes.
        mPositionHandle = GLES20.glGetAttribLocation(mProgram, "aPosition");
        mColorHandle = GLES20.glGetAttribLocation(mProgram, "aColor");
        mMVPMatrixHandle = GLES20.glGetUniformLocation(mProgram, "uMVPMatrix");
        mTexCoordHandle = GLES20.glGetAttribLocation(mProgram, "aTexCoordinate");
        mNormalHandle = GLES20.glGetAttribLocation(mProgram, "aNormal");
        mTextureHandle = GLES20.glGetUniformLocation(mProgram, "uTexture");
    }

    /**
     * Vertices alternate inner, outer for each angle. x = sin and y = cos, so angle 0 points along
     * +y. For example, 4 segments from 0 to 90 degrees give 30 floats, which is 10 vertices.
     */
    private void generateArcVertices(boolean textured) {
        double angle = mStartAngle;
        float data[] = new float[3 * (mSegments + 1) * 2];
        float textureData[] = null;
        float radiusFactor = 0;
        if (textured) {
            textureData = new float[2 * (mSegments + 1) * 2]; // inner s,t, outer s,t
            // Scales the inner texture coordinates so the texture maps as a disc whose edge lies
            // at the outer radius. With inner 0.8 and outer 1 at 90 degrees, inner (s,t) is (0.9,
            // 0.5) and outer is (1.0, 0.5).
            radiusFactor = mInnerEdge / mOuterEdge;
        }

        for (int i = 0; i < mSegments + 1; i++) {
            double sin = Math.sin(angle), cos = Math.cos(angle);
            data[i * 6 + 0] = (float) (sin * mInnerEdge);
            data[i * 6 + 1] = (float) (cos * mInnerEdge);
            data[i * 6 + 2] = 0;
            data[i * 6 + 3] = (float) (sin * mOuterEdge);
            data[i * 6 + 4] = (float) (cos * mOuterEdge);
            data[i * 6 + 5] = 0;

            if (textured) {
                // Linear mode samples a single column of the texture, with t = 0 at the inner edge
                // and t = 1 at the outer edge, at every angle.
                if (mLinearTexture) {
                    textureData[i * 4 + 0] = 0; // Left S Coordinates
                    textureData[i * 4 + 1] = 0; // Left T Coordinates

                    textureData[i * 4 + 2] = 0; // Right S Coordinates
                    textureData[i * 4 + 3] = 1; // Right T Coordinates
                } else {
                    textureData[i * 4 + 0] = 0.5f + (float) (sin / 2.0) * radiusFactor; // Left S Coordinates
                    textureData[i * 4 + 1] = 0.5f + (float) (cos / 2.0) * radiusFactor; // Left T Coordinates

                    textureData[i * 4 + 2] = (float) (0.5 + (sin / 2.0)); // Right S Coordinates
                    textureData[i * 4 + 3] = (float) (0.5 + (cos / 2.0)); // Right T Coordinates
                }
            }

            // Computes the next angle from the start plus a fraction of the span rather than
            // adding a step each time, so the last pair lands on the end angle.
            angle = mStartAngle + ((1.0 + i) / mSegments) * (mEndAngle - mStartAngle);
        }

        mVertexBuffer = GLHelper.assignToFloatBuffer(data, data.length);
        mNumVerts = data.length / 3;

        // In this class, slot 0 holds positions and slot 1 holds texture coordinates.
        GLES20.glGenBuffers(4, mVboBuffer, 0);
        updateVboBuffer(0);

        if (textured) {
            mTexCoordBuffer = GLHelper.assignToFloatBuffer(textureData, textureData.length);
            updateVboBuffer(1);
        }
    }

    @Override
    public void draw(float[] mtx) {
        // At zero progress nothing is drawn, not even the four-vertex minimum.
        if(mProgress == 0) return;
        if (mTransform.isDefault() == false) {
            float[] m = mTransform.getTransformMatrix();
            if (mMvpMatrix == null) mMvpMatrix = new float[16];
            // Applies the model's own transform after the caller's matrix.
            Matrix.multiplyMM(mMvpMatrix, 0, mtx, 0, m, 0);
            loadShaderVariables(mMvpMatrix);
        } else {
            loadShaderVariables(mtx);
        }
        // With 10 segments (22 vertices), progress 0.25 gives 5, which is rounded up to 6. Because
        // mNumVerts is always even, rounding an odd count up never exceeds it, and the count stays
        // on a complete inner/outer pair. The minimum of 4 vertices draws one full segment.
        int renderedVerts = (int) (mProgress * mNumVerts);
        if(renderedVerts%2 ==1) renderedVerts++;
        renderedVerts = renderedVerts<4 ? 4 : renderedVerts;
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, renderedVerts);

        // Turns off the attribute arrays after drawing; the texture-coordinate and normal arrays
        // are skipped when their handle is -1.
        GLES20.glDisableVertexAttribArray(mPositionHandle);
        if (mTexCoordHandle != -1) GLES20.glDisableVertexAttribArray(mTexCoordHandle);
        if (mNormalHandle != -1) GLES20.glDisableVertexAttribArray(mNormalHandle);
    }
}
