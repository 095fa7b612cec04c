// Part of the stand-in for the Vuforia AR engine (not the real SDK): it only lets the project run.
package com.vuforia;

public abstract class Tracker {
    Tracker() {
    }

    public boolean start() {
        // Always true in this stub; the real start returns false on failure.
        return true;
    }

    public void stop() {
    }
}
