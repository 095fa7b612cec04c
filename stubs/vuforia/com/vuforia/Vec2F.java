// Part of the stand-in for the Vuforia AR engine (not the real SDK): it only lets the project run.
package com.vuforia;

public class Vec2F {
    private final float[] data;

    public Vec2F(float x, float y) {
        data = new float[] {x, y};
    }

    /** A copy of {x, y}. */
    public float[] getData() {
        return data.clone();
    }
}
