// Part of the stand-in for the Vuforia AR engine (not the real SDK): it only lets the project run.
package com.vuforia;

/** A 3x4 pose (rotation | translation), row-major. */
public class Matrix34F {
    private final float[] data = new float[12];

    Matrix34F(float[] data) {
        System.arraycopy(data, 0, this.data, 0, 12);
    }

    /** A copy of the 12 values, row-major. */
    public float[] getData() {
        return data.clone();
    }
}
