package com.motorola.loop.utils;

/**
 * Small vector helpers for the lighting and tangent computations.
 */
public class MatrixUtils {

    /** Scales the vector in place to unit length; a zero vector is left as it is. */
    public static void normalize(float[] v) {
        float sum = 0f;
        for (float f : v) {
            sum += f * f;
        }
        if (sum > 0f) {
            float len = (float) Math.sqrt(sum);
            for (int i = 0; i < v.length; i++) {
                v[i] /= len;
            }
        }
    }

    /** out = a x b, using the first three components. */
    public static void cross(float[] a, float[] b, float[] out) {
        float x = a[1] * b[2] - a[2] * b[1];
        float y = a[2] * b[0] - a[0] * b[2];
        float z = a[0] * b[1] - a[1] * b[0];
        out[0] = x;
        out[1] = y;
        out[2] = z;
    }
}
