// Part of the stand-in for the Vuforia AR engine (not the real SDK): it only lets the project run.
package com.vuforia;

public abstract class Tracker {
    private boolean started;

    Tracker() {
    }

    public synchronized boolean start() {
        started = true;
        return true;
    }

    public synchronized void stop() {
        started = false;
    }
}
