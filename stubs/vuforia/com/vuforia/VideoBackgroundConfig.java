// Part of the stand-in for the Vuforia AR engine (not the real SDK): it only lets the project run.
package com.vuforia;

/** Where the camera image is drawn: size in pixels, position offset from the screen centre. */
public class VideoBackgroundConfig {
    private Vec2I position = new Vec2I(0, 0);
    private Vec2I size = new Vec2I(0, 0);

    public VideoBackgroundConfig() {
    }

    /**
     * Ignored in this stub; the real config stores it.
     */
    public void setEnabled(boolean enabled) {
    }

    public void setPosition(Vec2I position) {
        this.position = position;
    }

    public Vec2I getPosition() {
        return position;
    }

    public void setSize(Vec2I size) {
        this.size = size;
    }

    public Vec2I getSize() {
        return size;
    }
}
