/*
 * Holds an actor's position, scale, rotation and rotation anchor, and builds a 4x4 OpenGL model
 * matrix from them on demand. Each setter copies the first three values and marks the matrix
 * stale. getTransformMatrix rebuilds the matrix only when it is stale, so several setter calls
 * cost a single rebuild.
 */
package com.motorola.loop.actors;

import android.opengl.Matrix;

import java.util.Arrays;

public class Transform {
    private static String TAG = Transform.class.getSimpleName();

    private float mRotationAngle = 0f;
    private float[] mRotationAnchor;
    private float[] mRotationAxis = { 0f, 0f, 1f };
    private float[] mScale;
    private float[] mPosition;

    /**
     * Returned directly by getTransformMatrix, so callers share this array and see it change on
     * the next rebuild.
     */
    private float[] mTransformMatrix;
    private boolean mDefault = true;
    /**
     * Set by every setter. isDefault stays true only until a setter runs, because a rebuild clears
     * mDefault permanently.
     */
    private boolean mRecalc = false;

    public Transform() {
        mTransformMatrix = new float[16];
        Matrix.setIdentityM(mTransformMatrix, 0);
    }

    public void init(Actor.ActorParams.Transform transform) {
        // An axis with no angle, anchor, position or scale is ignored, and a null transform keeps
        // all defaults.
        if (transform != null && (transform.position != null || transform.scale != null
                || (transform.rotationAngle != 0f) || transform.rotationAnchor != null)) {
            setPosition(transform.position);
            setScale(transform.scale);
            setRotation(transform.rotationAngle, transform.rotationAxis);
            setRotationAnchor(transform.rotationAnchor);
        }
    }

    public boolean isDefault() {
        return mDefault && !mRecalc;
    }

    public float[] getTransformMatrix() {
        if (mRecalc) {
            recalculateTransform();
        }
        return mTransformMatrix;
    }

    private void recalculateTransform() {
        mDefault = false;
        Matrix.setIdentityM(mTransformMatrix, 0);
        // Android's Matrix calls post-multiply, so the result is T(position + anchor) * R *
        // T(-anchor) * S. A vertex is scaled, rotated about the anchor, then moved by position;
        // with anchor (10, 0, 0) and a 90 degree z rotation, the point (10, 0, 0) stays fixed.
        if (mPosition != null || mRotationAnchor != null) {
            float trans[] = { 0f, 0f, 0f };
            for (int i = 0; i < 3; i++) {
                if (mPosition != null) {
                    trans[i] += mPosition[i];
                }
                if (mRotationAnchor != null) {
                    trans[i] += mRotationAnchor[i];
                }
            }
            Matrix.translateM(mTransformMatrix, 0, trans[0], trans[1], trans[2]);
        }

        if (mRotationAngle != 0f) {
            Matrix.rotateM(mTransformMatrix, 0, mRotationAngle, mRotationAxis[0], mRotationAxis[1], mRotationAxis[2]);
        }
        if (mRotationAnchor != null) {
            Matrix.translateM(mTransformMatrix, 0, -mRotationAnchor[0], -mRotationAnchor[1], -mRotationAnchor[2]);
        }

        if (mScale != null) {
            Matrix.scaleM(mTransformMatrix, 0, mScale[0], mScale[1], mScale[2]);
        }
        mRecalc = false;
    }

    public void setRotation(float angle) {
        setRotation(angle, mRotationAxis);
    }

    public void setRotation(float angle, float[] axis) {
        mRotationAngle = angle;
        // At angle 0 the axis is left as it was; a non-zero angle needs at least three values in
        // axis.
        if (mRotationAngle != 0) {
            if (mRotationAxis == null) {
                mRotationAxis = Arrays.copyOf(axis, 3);
            } else {
                System.arraycopy(axis, 0, mRotationAxis, 0, 3);
            }
        }
        mRecalc = true;
    }

    public void setRotationAnchor(float[] anchor) {
        if (anchor != null) {
            if (mRotationAnchor == null) {
                mRotationAnchor = Arrays.copyOf(anchor, 3);
            } else {
                System.arraycopy(anchor, 0, mRotationAnchor, 0, 3);
            }
        } else {
            // Removing the anchor makes rotation happen about the origin.
            mRotationAnchor = null;
        }
        mRecalc = true;
    }

    public void setScale(float[] scale) {
        if (scale != null) {
            if (mScale == null) {
                mScale = Arrays.copyOf(scale, 3);
            } else {
                System.arraycopy(scale, 0, mScale, 0, 3);
            }
        } else {
            mScale = null;
        }
        mRecalc = true;
    }

    public float[] getScale() {
        // Returns a copy, or unit scale when none is set, so callers cannot change the stored
        // value.
        return mScale != null ? Arrays.copyOf(mScale, 3) : new float[] { 1f, 1f, 1f };
    }

    public void setPosition(float[] position) {
        if (position != null) {
            if (mPosition == null) {
                mPosition = Arrays.copyOf(position, 3);
            } else {
                System.arraycopy(position, 0, mPosition, 0, 3);
            }
        } else {
            mPosition = null;
        }
        mRecalc = true;
    }

    public float[] getPosition() {
        // Returns a copy, or the origin when no position is set.
        return mPosition != null ? Arrays.copyOf(mPosition, 3) : new float[] { 0f, 0f, 0f };
    }
}
