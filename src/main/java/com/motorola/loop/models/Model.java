/*
 * Holds one drawable mesh for a watch face actor. init loads geometry and materials through the GL
 * helper, resolves texture and shader file names from the params, loads textures, builds the
 * shader program, looks up its attribute and uniform locations, and uploads each vertex attribute
 * into one of four buffer objects. Color, alpha and mode changes rebuild a per-vertex RGBA array
 * from the material's diffuse colors and re-upload buffer slot 3. Each frame, draw binds those
 * buffers and a texture chosen from the display mode and time mode, then draws triangles. init
 * must run before the other methods, since they rely on the mMat, mTransform and mColor it
 * creates.
 */
package com.motorola.loop.models;

import android.content.Context;
import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.opengl.Matrix;
import android.text.format.DateFormat;

import com.motorola.loop.Material;
import com.motorola.loop.WatchFace;
import com.motorola.loop.actors.Actor;
import com.motorola.loop.actors.Color;
import com.motorola.loop.actors.Transform;
import com.motorola.loop.utils.GLHelper;
import com.motorola.loop.utils.Log;
import com.motorola.loop.utils.TextureHelper;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.FloatBuffer;
import java.util.Vector;

public class Model {

    /**
     * AMBIENT makes setMode use the ambient color variants and makes loadShaderVariables prefer
     * the ambient textures that are loaded.
     */
    public enum ModelMode {
        NORMAL, AMBIENT
    }

    /**
     * The 24-hour values select the AM or PM texture at draw time; setTimeMode accepts them only
     * once both 24-hour textures are loaded.
     */
    public enum TimeMode {
        TIME_12_HOUR, TIME_24_HOUR_AM, TIME_24_HOUR_PM
    }

    protected Vector<Material> mMaterials = new Vector<Material>();
    protected float[] mMvpMatrix;
    protected int mMVPMatrixHandle;
    /**
     * GL texture name for ambient mode; 0 means not loaded, and draw then falls back to the other
     * textures.
     */
    private int    mAmbientTexture;
    protected int  mTexture;

    /**
     * Position floats divided by three; it stays 0 without an obj file, so no textures are loaded
     * and glDrawArrays draws nothing.
     */
    protected int        mNumVerts;
    protected int        mProgram;
    protected Material   mMat;

    protected Transform         mTransform;
    protected Color             mColor;

    protected ModelMode mMode = ModelMode.NORMAL;
    private TimeMode mTimeMode = TimeMode.TIME_12_HOUR;
    /**
     * The 24-hour texture names stay 0 until load24HrTextures succeeds, and 0 makes draw skip that
     * variant.
     */
    protected int mTexture24HrAm;
    protected int mTexture24HrPm;
    private int mAmbientTexture24HrAm;
    private int mAmbientTexture24HrPm;

    //VBO buffers per vertex attribute:
    //0 - positionVertices
    //1 - textureVertices
    //2 - normalVertices
    //3 - colorVertices
    protected int[]                 mVboBuffer = new int[4];
    /**
     * Source of the watch face, which supplies the GL and texture helpers and the description used
     * for colors.
     */
    protected Actor mActor;
    protected String mId;

    //vertex buffer object fields
    protected FloatBuffer mVertexBuffer;
    protected int mPositionHandle;
    protected FloatBuffer mColorBuffer;
    protected int mColorHandle;
    protected FloatBuffer mTexCoordBuffer;
    protected int mTexCoordHandle;
    protected FloatBuffer mNormalBuffer;
    protected int mNormalHandle;
    protected int mTextureHandle;

    public Model(Actor a) {
        mActor = a;
    }

    /**
     * Colors change only when the Color declares an ambient variant; otherwise a mode change only
     * affects which texture draw binds. getColor(true) gives the ambient color and getColor(false)
     * the normal one, and ACCENT_BLEND also passes the matching blend color as diffuse color 2.
     * The early return on an unchanged mode skips rebuilding and re-uploading the color buffer.
     */
    public void setMode(ModelMode m) {
        if (m == mMode)
            return;
        mMode = m;
        if (mColor.hasAmbient()) {
            float[] c = mColor.getColor(true);
            if (m == ModelMode.AMBIENT) {
                if (mColor.getMode() == Color.Mode.ACCENT_BLEND)
                    setMatColor(c, mColor.getBlendColor(true));
                else
                    setMatColor(c);
            } else {
                if (mColor.getMode() == Color.Mode.ACCENT_BLEND)
                    setMatColor(mColor.getColor(false), mColor.getBlendColor(false));
                else
                    setMatColor(mColor.getColor(false));
            }
        }
    }

    /**
     * A 24-hour mode is ignored, keeping the previous mode, unless both 24-hour texture names are
     * nonzero; 12-hour is always accepted.
     */
    public void setTimeMode(TimeMode mode) {
        if (mode == TimeMode.TIME_12_HOUR) {
            mTimeMode = mode;
        } else {
            if (mTexture24HrAm != 0 && mTexture24HrPm != 0) {
                mTimeMode = mode;
            }
        }
    }

    public float[] getScale() {
        return mTransform.getScale();
    }

    public void setScale(float[] scale) {
        mTransform.setScale(scale);
    }

    public float[] getPosition() {
        return mTransform.getPosition();
    }

    public void setPosition(float[] position) {
        mTransform.setPosition(position);
    }

    public void setColor(Color c) {
        if (mColor == null) {
            mColor = new Color();
        }
        // init passes mColor itself, so the copy is skipped when c is already this model's Color.
        if (mColor != c) {
            mColor.copy(c);
        }
        float[] c1 = mColor.getColor(false);
        mMat.setDiffuseColor(c1);
        // Diffuse color 2 is replaced only in ACCENT_BLEND mode with a non-null blend color;
        // otherwise it keeps its previous value.
        if (mColor.getMode() == Color.Mode.ACCENT_BLEND) {
            c1 = mColor.getBlendColor(false);
            if (c1 != null) {
                mMat.setDiffuseColor2(c1);
            }
        }
        changeColorBuffer();
        updateVboBuffer(3);
    }

    private void setMatColor(float[] c1) {
        mMat.setDiffuseColor(c1);
        changeColorBuffer();
        updateVboBuffer(3);
    }

    private void setMatColor(float[] c1, float[] c2) {
        mMat.setDiffuseColor(c1);
        mMat.setDiffuseColor2(c2);
        changeColorBuffer();
        updateVboBuffer(3);
    }

    public void setAlpha(float alpha) {
        mMat.setAlpha(alpha);
        changeColorBuffer();
        updateVboBuffer(3);
    }

    /**
     * Fills one RGBA entry per vertex. The two-color path needs the accent flag and exactly 6
     * vertices (24 floats): offsets 4, 12 and 16, which are vertices 1, 3 and 4, get diffuse color
     * 1, and vertices 0, 2 and 5 get color 2. For example, i=0 writes c2 and i=4 writes c. Every
     * other case gives all vertices diffuse color 1.
     */
    protected void changeColorBuffer() {
        float[] c = mMat.getDiffuseColor();
        int length = mNumVerts * 4; // four floats per vertex, RGBA
        float[] cf = new float[length];
        if (mMat.getUseAccentColor2() && length == 24) {
            float[] c2 = mMat.getDiffuseColor2();
            for (int i = 0; i < length; i += 4) {
                if (i == 4 || i == 12 || i == 16) {
                    cf[i] = c[0];
                    cf[i + 1] = c[1];
                    cf[i + 2] = c[2];
                    cf[i + 3] = c[3];
                } else {
                    cf[i] = c2[0];
                    cf[i + 1] = c2[1];
                    cf[i + 2] = c2[2];
                    cf[i + 3] = c2[3];
                }
            }
        } else {
            for (int i = 0; i < length; i += 4) {
                cf[i] = c[0];
                cf[i + 1] =  c[1];
                cf[i + 2] =  c[2];
                cf[i + 3] =  c[3];
            }
        }

        // Only replaces the client-side buffer; callers then call updateVboBuffer(3) to reach the
        // GPU.
        mColorBuffer = GLHelper.assignToFloatBuffer(cf, length);
    }

    /**
     * Expects two floats per vertex and uploads slot 1 at once.
     */
    public void setTexCoordBuffer(Vector<Float> vTexCoord) {
        mTexCoordBuffer = GLHelper.buildBuffer(vTexCoord);
        updateVboBuffer(1);
    }

    /**
     * type indexes mVboBuffer as in the field comment; the byte size is capacity times 4 bytes per
     * float, so 18 position floats upload 72 bytes. Any other type just binds and unbinds.
     * GL_ARRAY_BUFFER is left unbound on return.
     */
    protected void updateVboBuffer(int type) {
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, mVboBuffer[type]);
        if (type == 0) {
            GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER,
                    mVertexBuffer.capacity() * 4,
                    mVertexBuffer, GLES20.GL_STATIC_DRAW);
        } else if (type == 1) {
            GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER,
                    mTexCoordBuffer.capacity() * 4,
                    mTexCoordBuffer, GLES20.GL_STATIC_DRAW);
        } else if (type == 2) {
            GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER,
                    mNormalBuffer.capacity() * 4,
                    mNormalBuffer, GLES20.GL_STATIC_DRAW);
        } else if (type == 3) {
            GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER,
                    mColorBuffer.capacity() * 4,
                    mColorBuffer, GLES20.GL_STATIC_DRAW);
        }
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
    }

    protected GLHelper getGLHelper() {
        return mActor.getWatchFace().getGLHelper();
    }

    protected TextureHelper getTextureHelper() {
        return mActor.getWatchFace().getTextureHelper();
    }

    public String getId() {
        return mId;
    }

    /**
     * The "tx" arg 1 or 2 picks the description's color1 or color2 index, which then selects the
     * "tx<index>" and "ambient_tx<index>" file names under the root dir. For example tx="2" with
     * color2=5 reads "tx5" and sets textureFile to the root dir plus "/" plus that value. Other tx
     * numbers keep the index at -1, so the keys become "tx-1". A non-numeric tx makes parseInt
     * throw NumberFormatException. Missing or empty entries leave the file names as they were.
     */
    protected void setIndexedTexture(Actor.ActorParams.ModelParams params) {
        if (params.args != null) {
            String tx = params.args.get("tx");
            if (tx != null && !tx.isEmpty()) {
                int texNum = Integer.parseInt(tx);
                int defaultTex = -1;
                WatchFace wf = mActor.getWatchFace();
                if (texNum == 1) {
                    defaultTex = wf.getDescription().color1;
                } else if (texNum == 2) {
                    defaultTex = wf.getDescription().color2;
                }
                String texName = params.args.get("tx" + Integer.toString(defaultTex));
                if (texName != null && !texName.isEmpty()) {
                    params.textureFile = wf.getRootDir() + "/" + texName;
                }
                texName = params.args.get("ambient_tx" + Integer.toString(defaultTex));
                if (texName != null && !texName.isEmpty()) {
                    params.ambientFile = wf.getRootDir() + "/" + texName;
                }
            }
        }
    }

    public void init(Actor.ActorParams.ModelParams params, Context ctx) {
        mId = params.id;

        // One buffer name per attribute slot, generated before setColor below uploads into slot 3.
        GLES20.glGenBuffers(4, mVboBuffer, 0);

        GLHelper glh = getGLHelper();
        if (params.objFile != null) {
            GLHelper.ModelBuffers mb = glh.loadModel(params.objFile, params.binFile, ctx);
            mVertexBuffer = mb.vertexBuffer;
            mTexCoordBuffer = mb.texCoordBuffer;
            mNormalBuffer = mb.normalBuffer;
            // The try wraps the whole loop, so a clone failure is logged and no later materials
            // are added.
            try {
                for(Material mat : mb.materials)
                    mMaterials.add((Material)mat.clone());
            } catch(CloneNotSupportedException cse) {
                Log.e("Model", "clone material failed");
            }

            // Three floats per position, e.g. 18 floats give 6 vertices; this must be known before
            // setColor sizes the color buffer.
            mNumVerts = mVertexBuffer.capacity() / 3;
        }

        // Setup default material
        if (mMaterials == null || mMaterials.size() == 0)
            mMat = new Material();
        else
            mMat = mMaterials.get(0);

        // Setup default transform
        mTransform = new Transform();
        mTransform.init(params.transform);

        mColor = new Color();
        mColor.init(params.args, mActor.getWatchFace().getDescription());
        // Only a non-DEFAULT color mode swaps the default fragment shader for the accent shader;
        // other shader names are kept.
        if (! mColor.isDefault()) {
            setColor(mColor);
            if (mColor.getMode() != Color.Mode.DEFAULT) {
                if ("shaders/defaultFragment.txt".equals(params.fragmentShaderFile)) {
                    params.fragmentShaderFile = "shaders/fp_accent.txt";
                }
            }
        }

        // Runs before the texture file checks, so an indexed choice overrides params.textureFile.
        setIndexedTexture(params);

        if (params.textureFile != null && params.textureFile.length() != 0 ) {
            // Sets the filename for the texture
            // Does not actually load the texture.
            mMat.setTextureFile(params.textureFile);
        }

        if (params.ambientFile != null && params.ambientFile.length() != 0 ) {
            mMat.setAmbientFile(params.ambientFile);
        }

        // 24-hour file names are set only in pairs; one without the other is ignored.
        if (params.textureFile24HrAm != null && params.textureFile24HrAm.length() != 0
                && params.textureFile24HrPm != null && params.textureFile24HrPm.length() != 0) {
            mMat.setTextureFile24HrAm(params.textureFile24HrAm);
            mMat.setTextureFile24HrPm(params.textureFile24HrPm);
        }

        if (params.ambientFile24HrAm != null && params.ambientFile24HrAm.length() != 0
                && params.ambientFile24HrPm != null && params.ambientFile24HrPm.length() != 0) {
            mMat.setAmbientTextureFile24HrAm(params.ambientFile24HrAm);
            mMat.setAmbientTextureFile24HrPm(params.ambientFile24HrPm);
        }

        // Textures load only for models with geometry and a texture file, and the default shaders
        // are swapped for textured ones.
        if (mNumVerts != 0) {
            if (mMat.getTextureFile() != null) {
                if (params.vertexShaderFile.equals("shaders/defaultVertex.txt")) {
                    params.vertexShaderFile = "shaders/defaultTexturedVertex.txt";
                }
                if (params.fragmentShaderFile.equals("shaders/defaultFragment.txt")) {
                    params.fragmentShaderFile = "shaders/defaultTexturedFragment.txt";
                }
                // 24-hour textures are used when the system is in 24-hour format and both names
                // are set; loadTextures is then not called, so mTexture stays 0.
                if (DateFormat.is24HourFormat(ctx)
                        && mMat.getTextureFile24HrAm() != null
                        && mMat.getTextureFile24HrPm() != null) {
                    load24HrTextures(ctx);
                } else {
                    loadTextures(ctx);
                }
            }
        }

        // Prepare the state machine for the model's shader.
        mProgram = glh.loadProgram(
                params.vertexShaderFile, params.fragmentShaderFile, ctx);
        GLES20.glUseProgram(mProgram);
        // Setup geometry, color, and surface buffers
        mPositionHandle = GLES20.glGetAttribLocation(mProgram, "aPosition");
        mColorHandle = GLES20.glGetAttribLocation(mProgram, "aColor");
        mMVPMatrixHandle = GLES20.glGetUniformLocation(mProgram, "uMVPMatrix");
        mTexCoordHandle = GLES20.glGetAttribLocation(mProgram, "aTexCoordinate");
        mNormalHandle = GLES20.glGetAttribLocation(mProgram, "aNormal");
        mTextureHandle = GLES20.glGetUniformLocation(mProgram, "uTexture");

        // Each buffer is uploaded only when its element count matches mNumVerts (2 texture, 3
        // normal or 4 color floats per vertex). The color buffer is still null here when the color
        // is default, so slot 3 is left without data.
        if (mVertexBuffer != null)
            updateVboBuffer(0);
        if (mTexCoordBuffer != null && mTexCoordBuffer.capacity() / 2 == mNumVerts)
            updateVboBuffer(1);

        if (mNormalBuffer != null && mNormalBuffer.capacity() / 3 == mNumVerts)
            updateVboBuffer(2);

        if (mColorBuffer!= null && mColorBuffer.capacity() / 4 == mNumVerts)
            updateVboBuffer(3);
    }

    public boolean hasColor() {
        return mColor != null && !mColor.isDefault();
    }

    /**
     * A RuntimeException from the helper is logged. mTexture then keeps its earlier value and the
     * ambient texture is not loaded.
     */
    public void loadTextures(Context ctx) {
        if (mMat.getTextureFile() != null) {
            try {
                mTexture = getTextureHelper().loadTexture(ctx, mMat.getTextureFile());
                if (mMat.getAmbientFile() != null) {
                    mAmbientTexture = getTextureHelper().loadTexture(ctx, mMat.getAmbientFile());
                }
            } catch (RuntimeException e) {
                Log.e("Model", "Runtime Exception " + mMat.getTextureFile() + " " + e.getMessage());
            }
        }
    }

    /**
     * The ambient pair loads only when both names are set. If the PM load throws after the AM
     * load, only the AM name is nonzero, so setTimeMode keeps rejecting the 24-hour modes.
     */
    public void load24HrTextures(Context ctx) {
        if (mMat.getTextureFile24HrAm() != null && mMat.getTextureFile24HrPm() != null) {
            try {
                mTexture24HrAm = getTextureHelper().loadTexture(ctx, mMat.getTextureFile24HrAm());
                mTexture24HrPm = getTextureHelper().loadTexture(ctx, mMat.getTextureFile24HrPm());
                if (mMat.getAmbientTextureFile24HrAm() != null
                        && mMat.getAmbientTextureFile24HrPm() != null) {
                    mAmbientTexture24HrAm = getTextureHelper().loadTexture(ctx,
                            mMat.getAmbientTextureFile24HrAm());
                    mAmbientTexture24HrPm = getTextureHelper().loadTexture(ctx,
                            mMat.getAmbientTextureFile24HrPm());
                }
            } catch (RuntimeException e) {
                Log.e("Model", "Runtime Exception " + mMat.getTextureFile24HrAm() + " "
                        + mMat.getTextureFile24HrPm(), e);
            }
        }
    }

    /**
     * Position and color always come from slots 0 and 3, with stride 0 for packed data and offset
     * 0 into the bound buffer. glVertexAttribPointer records the buffer bound at that moment, so
     * unbinding right after each setup is allowed.
     */
    public void loadShaderVariables(float[] pMatrix) {
        GLES20.glUseProgram(mProgram);

        //Enable and pass buffers into shader using VBO
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, mVboBuffer[0]);
        GLES20.glVertexAttribPointer(mPositionHandle, 3,
                GLES20.GL_FLOAT, false, 0, 0);
        GLES20.glEnableVertexAttribArray(mPositionHandle);
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);

        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, mVboBuffer[3]);
        GLES20.glVertexAttribPointer(mColorHandle, 4,
                GLES20.GL_FLOAT, false, 0, 0);
        GLES20.glEnableVertexAttribArray(mColorHandle);
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);

        // pMatrix is the complete model-view-projection matrix, and draw builds it when needed.
        GLES20.glUniformMatrix4fv(mMVPMatrixHandle, 1, false, pMatrix, 0);

        if (mTexCoordHandle != -1) {
            GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, mVboBuffer[1]);
            GLES20.glVertexAttribPointer(mTexCoordHandle, 2, GLES20.GL_FLOAT,
                    false, 0, 0);
            GLES20.glEnableVertexAttribArray(mTexCoordHandle);
            GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
        }

        if (mNormalHandle != -1) {
            GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, mVboBuffer[2]);
            GLES20.glVertexAttribPointer(mNormalHandle, 3, GLES20.GL_FLOAT,
                    false, 0, 0);
            GLES20.glEnableVertexAttribArray(mNormalHandle);
            GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
        }

        if (mTextureHandle != -1) {
            // Set the active texture unit to texture unit 0.
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0);

            // Bind the texture to this unit.
            if (mMode == ModelMode.AMBIENT && mTimeMode == TimeMode.TIME_24_HOUR_AM && mAmbientTexture24HrAm != 0) {
                GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mAmbientTexture24HrAm);
            } else if (mMode == ModelMode.AMBIENT && mTimeMode == TimeMode.TIME_24_HOUR_PM && mAmbientTexture24HrPm != 0){
                GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mAmbientTexture24HrPm);
            } else if (mMode == ModelMode.AMBIENT && mAmbientTexture != 0) {
                GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mAmbientTexture);
            }else if (mTimeMode == TimeMode.TIME_24_HOUR_AM && mTexture24HrAm != 0) {
                GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mTexture24HrAm);
            } else if (mTimeMode == TimeMode.TIME_24_HOUR_PM && mTexture24HrPm != 0) {
                GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mTexture24HrPm);
            } else {
                GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mTexture);
            }

            // Tell the texture uniform sampler to use this texture in the shader by binding to texture unit 0.
            GLES20.glUniform1i(mTextureHandle, 0);
        }
    }

    /**
     * With a non-default transform the matrix is pMatrix times the transform matrix, so with
     * android.opengl.Matrix column vectors the model transform applies to vertices first.
     * mMvpMatrix is allocated once and reused. The draw is non-indexed, so every three vertices
     * make one triangle.
     */
    public void draw(float[] pMatrix) {
        if (!mTransform.isDefault()) {
            float[] t = mTransform.getTransformMatrix();
            if (mMvpMatrix == null) {
                mMvpMatrix = new float[16];
            }
            Matrix.multiplyMM(mMvpMatrix, 0, pMatrix, 0, t, 0);
            loadShaderVariables(mMvpMatrix);
        } else {
            loadShaderVariables(pMatrix);
        }

        GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, mNumVerts);

        // Disables the position array and any optional arrays that loadShaderVariables enabled.
        GLES20.glDisableVertexAttribArray(mPositionHandle);
        if (mTexCoordHandle != -1) {
            GLES20.glDisableVertexAttribArray(mTexCoordHandle);
        }
        if (mNormalHandle != -1) {
            GLES20.glDisableVertexAttribArray(mNormalHandle);
        }
    }

    /**
     * Releases only the four buffer objects; deleteTexture frees texture names one at a time.
     */
    public void destroy() {
        GLES20.glDeleteBuffers(4, mVboBuffer, 0);
    }

    protected void deleteTexture(int texture) {
        int[] textures = {texture};
        GLES20.glDeleteTextures(1, textures, 0);
    }

    public void setTexture(String filename, Bitmap bitmap) {
        mTexture = getTextureHelper().loadTexture(filename, bitmap);
    }

    /**
     * Clears the helper's cache for the material's texture file before overwriting that file with
     * the bitmap as PNG, a lossless format that ignores the quality value.
     */
    public void saveTexture(Bitmap bitmap) throws IOException {
        String texFileName = mMat.getTextureFile();
        getTextureHelper().clearCachedTextures(texFileName);
        FileOutputStream out = new FileOutputStream(texFileName);
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
    }
}
