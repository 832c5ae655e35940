/*
 * Holds the two permission names as string constants so code can name them without retyping.
 */
package com.motorola.targetnotif;

public final class Manifest {
    public static final class permission {
        public static final String ACCESS_OMNI_DATA = "com.motorola.omni.permission.ACCESS_OMNI_DATA";
        public static final String READ_OMNI_DATA = "com.motorola.omni.permission.READ_OMNI_DATA";
    }
}
