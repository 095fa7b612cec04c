// Part of the stand-in for the Vuforia AR engine (not the real SDK): it only lets the project run.
package com.vuforia;

public final class PIXEL_FORMAT {
    public static final int RGB565 = 1;

    private PIXEL_FORMAT() {
    }
}
