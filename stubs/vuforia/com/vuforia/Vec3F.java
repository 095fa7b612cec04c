// Part of the stand-in for the Vuforia AR engine (not the real SDK): it only lets the project run.
package com.vuforia;

public class Vec3F {
    private final float[] data;

    public Vec3F(float x, float y, float z) {
        data = new float[] {x, y, z};
    }

    /** A copy of {x, y, z}. */
    public float[] getData() {
        return data.clone();
    }
}
