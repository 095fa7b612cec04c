package com.prinetor.proexp.proexpsdk;

import com.vuforia.State;

/**
 * Draws the content of one frame, after the camera background.
 */
public interface SampleAppRendererControl {

    /**
     * On the GL thread. The projection is a column-major 4x4 matrix; the state is only valid during
     * the call.
     */
    void renderFrame(State state, float[] projectionMatrix);
}
