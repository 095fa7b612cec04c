// Part of the stand-in for the Vuforia AR engine (not the real SDK): it only lets the project run.
package com.vuforia;

/** One rendering frame: the camera frame and the targets tracked in it. */
public class State {
    private final Frame frame;
    private final TrackableResult[] results;

    State(Frame frame, TrackableResult... results) {
        this.frame = frame;
        this.results = results;
    }

    public int getNumTrackableResults() {
        return results.length;
    }

    public TrackableResult getTrackableResult(int index) {
        return results[index];
    }

    public Frame getFrame() {
        return frame;
    }
}
