// Part of the stand-in for the Vuforia AR engine (not the real SDK): it only lets the project run.
package com.vuforia;

public class Vec2I {
    private final int[] data;

    public Vec2I(int x, int y) {
        data = new int[] {x, y};
    }

    /** A copy of {x, y}. */
    public int[] getData() {
        return data.clone();
    }
}
