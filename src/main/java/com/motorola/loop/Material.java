/*
 * Holds a model's surface settings as plain fields with getters and setters. Each colour setter
 * builds a new four-slot array and carries the previous alpha across, while setAlpha writes alpha
 * into the existing diffuse arrays in place. The getters hand out the live arrays, so a caller
 * that writes into one changes this material. clone gives a copy whose four colour arrays are
 * separate from this one's.
 */
package com.motorola.loop;

/**
 * Surface description of a model: colours (RGBA, alpha in the last slot), shine and illumination
 * from an .mtl file, and the texture files used in normal, ambient and 24-hour modes.
 */
public class Material implements Cloneable {
    private String mName = "default";
    /**
     * Every colour setter copies index 3 from the array it replaces, so these arrays always keep
     * four slots.
     */
    private float[] mAmbientColor = {0f, 0f, 0f, 1f};
    private float[] mDiffuseColor = {1f, 1f, 1f, 1f};
    private float[] mDiffuseColor2 = {1f, 1f, 1f, 1f};
    private float[] mSpecularColor = {0f, 0f, 0f, 1f};
    /**
     * Only setDiffuseColor2 sets this, and nothing here sets it back to false.
     */
    private boolean mUseAccentColor2 = false;
    private float mShine = 0f;
    private int mIllum = 0;
    private String mTextureFile;
    private String mAmbientFile;
    private String mTextureFile24HrAm;
    private String mTextureFile24HrPm;
    private String mAmbientTextureFile24HrAm;
    private String mAmbientTextureFile24HrPm;

    @Override
    public Object clone() throws CloneNotSupportedException {
        // super.clone copies fields shallowly. The Strings are immutable and can be shared, but
        // the float arrays would be shared too, so each one is cloned below; without that,
        // setAlpha on the copy would also change this material.
        Material m = (Material) super.clone();
        m.mAmbientColor = mAmbientColor.clone();
        m.mDiffuseColor = mDiffuseColor.clone();
        m.mDiffuseColor2 = mDiffuseColor2.clone();
        m.mSpecularColor = mSpecularColor.clone();
        return m;
    }

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        mName = name;
    }

    public float[] getAmbientColor() {
        return mAmbientColor;
    }

    public void setAmbientColor(float r, float g, float b) {
        // Example: with ambient {0,0,0,0.5}, setAmbientColor(1,0,0) gives {1,0,0,0.5}. Alpha is
        // never changed through this method.
        mAmbientColor = new float[] {r, g, b, mAmbientColor[3]};
    }

    public float[] getDiffuseColor() {
        return mDiffuseColor;
    }

    public void setDiffuseColor(float r, float g, float b) {
        mDiffuseColor = new float[] {r, g, b, mDiffuseColor[3]};
    }

    /** Takes RGB or RGBA; with RGB the current alpha is kept. */
    public void setDiffuseColor(float[] c) {
        // c needs at least three entries or the indexing below throws, and entries after the
        // fourth are ignored. Example: c={0.2,0.4,0.6} with current alpha 0.5 gives
        // {0.2,0.4,0.6,0.5}.
        float a = c.length > 3 ? c[3] : mDiffuseColor[3];
        mDiffuseColor = new float[] {c[0], c[1], c[2], a};
    }

    public float[] getDiffuseColor2() {
        return mDiffuseColor2;
    }

    /** A second diffuse colour switches the two-colour vertex layout on. */
    public void setDiffuseColor2(float[] c) {
        float a = c.length > 3 ? c[3] : mDiffuseColor2[3];
        mDiffuseColor2 = new float[] {c[0], c[1], c[2], a};
        // The flag is set on every call, even when the colour passed is the same as the current
        // one.
        mUseAccentColor2 = true;
    }

    public boolean getUseAccentColor2() {
        return mUseAccentColor2;
    }

    /** Alpha applies to both diffuse colours. */
    public void setAlpha(float alpha) {
        // Writes into the current arrays instead of replacing them, so any array already returned
        // by getDiffuseColor or getDiffuseColor2 shows the new alpha too.
        mDiffuseColor[3] = alpha;
        mDiffuseColor2[3] = alpha;
    }

    public float[] getSpecularColor() {
        return mSpecularColor;
    }

    public void setSpecularColor(float r, float g, float b) {
        mSpecularColor = new float[] {r, g, b, mSpecularColor[3]};
    }

    public float getShine() {
        return mShine;
    }

    public void setShine(float shine) {
        mShine = shine;
    }

    public int getIllum() {
        return mIllum;
    }

    public void setIllum(int illum) {
        mIllum = illum;
    }

    public String getTextureFile() {
        return mTextureFile;
    }

    public void setTextureFile(String file) {
        mTextureFile = file;
    }

    public String getAmbientFile() {
        return mAmbientFile;
    }

    public void setAmbientFile(String file) {
        mAmbientFile = file;
    }

    public String getTextureFile24HrAm() {
        return mTextureFile24HrAm;
    }

    public void setTextureFile24HrAm(String file) {
        mTextureFile24HrAm = file;
    }

    public String getTextureFile24HrPm() {
        return mTextureFile24HrPm;
    }

    public void setTextureFile24HrPm(String file) {
        mTextureFile24HrPm = file;
    }

    public String getAmbientTextureFile24HrAm() {
        return mAmbientTextureFile24HrAm;
    }

    public void setAmbientTextureFile24HrAm(String file) {
        mAmbientTextureFile24HrAm = file;
    }

    public String getAmbientTextureFile24HrPm() {
        return mAmbientTextureFile24HrPm;
    }

    public void setAmbientTextureFile24HrPm(String file) {
        mAmbientTextureFile24HrPm = file;
    }
}
