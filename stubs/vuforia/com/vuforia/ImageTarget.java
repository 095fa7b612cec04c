// Part of the stand-in for the Vuforia AR engine (not the real SDK): it only lets the project run.
package com.vuforia;

public class ImageTarget extends Trackable {
    private final Vec3F size;

    ImageTarget(String name, Vec3F size) {
        super(name);
        this.size = size;
    }

    /** Width, height and 0, in scene units. */
    public Vec3F getSize() {
        return size;
    }
}
