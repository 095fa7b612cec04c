// Part of the stand-in for the Vuforia AR engine (not the real SDK): it only lets the project run.
package com.vuforia;

public class Vec4F {
    private final float[] data;

    public Vec4F(float x, float y, float z, float w) {
        data = new float[] {x, y, z, w};
    }

    /** A copy of {x, y, z, w}. */
    public float[] getData() {
        return data.clone();
    }
}
