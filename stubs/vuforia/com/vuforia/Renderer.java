// Part of the stand-in for the Vuforia AR engine (not the real SDK): it only lets the project run.
package com.vuforia;

/** Frame begin/end and the video background; without a camera there is nothing to draw. */
public final class Renderer {
    private static final Renderer INSTANCE = new Renderer();

    private VideoBackgroundConfig config = new VideoBackgroundConfig();

    private Renderer() {
    }

    public static Renderer getInstance() {
        return INSTANCE;
    }

    /** A State with no camera images and no trackable results. */
    public synchronized State begin() {
        return new State(new Frame());
    }

    public void end() {
    }

    public void drawVideoBackground() {
    }

    public synchronized void setVideoBackgroundConfig(VideoBackgroundConfig config) {
        this.config = config;
    }

    public synchronized VideoBackgroundConfig getVideoBackgroundConfig() {
        return config;
    }
}
