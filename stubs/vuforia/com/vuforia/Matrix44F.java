// Part of the stand-in for the Vuforia AR engine (not the real SDK): it only lets the project run.
package com.vuforia;

/** A 4x4 matrix of 16 floats, column-major as OpenGL uses them. */
public class Matrix44F {
    private final float[] data = new float[16];

    public Matrix44F() {
    }

    /** A copy of the 16 values. */
    public float[] getData() {
        return data.clone();
    }

    /** Copies the first 16 values of the array. */
    public void setData(float[] data) {
        System.arraycopy(data, 0, this.data, 0, 16);
    }
}
