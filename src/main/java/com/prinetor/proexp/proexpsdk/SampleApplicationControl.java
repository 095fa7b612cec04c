package com.prinetor.proexp.proexpsdk;

import com.vuforia.State;

/**
 * What the AR session asks of the scanner while it starts, runs and stops.
 */
public interface SampleApplicationControl {

    /** On the main thread, once the engine is initialised. */
    boolean doInitTrackers();

    /** On a background thread. */
    boolean doLoadTrackersData();

    /**
     * Called on every camera start, also after each resume; the result is not read.
     */
    boolean doStartTrackers();

    boolean doStopTrackers();

    /**
     * Called with doDeinitTrackers only from stopAR, only after doInitTrackers succeeded, and
     * under the shutdown lock.
     */
    boolean doUnloadTrackersData();

    boolean doDeinitTrackers();

    /** On the main thread; null when initialisation succeeded. */
    void onInitARDone(SampleApplicationException e);

    /** On the engine's update thread, once per camera frame. */
    void onVuforiaUpdate(State state);
}
