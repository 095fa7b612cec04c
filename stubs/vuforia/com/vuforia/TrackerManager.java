// Part of the stand-in for the Vuforia AR engine (not the real SDK): it only lets the project run.
package com.vuforia;

import java.util.HashMap;
import java.util.Map;

public final class TrackerManager {
    private static final TrackerManager INSTANCE = new TrackerManager();

    private final Map<Type, Tracker> trackers = new HashMap<>();

    private TrackerManager() {
    }

    public static TrackerManager getInstance() {
        return INSTANCE;
    }

    /** Creates the tracker of this type; null if one already exists or the type is unknown. */
    public synchronized Tracker initTracker(Type type) {
        // Other tracker types give null in this stub; the real SDK creates them.
        if (type != ObjectTracker.getClassType() || trackers.containsKey(type)) {
            return null;
        }
        Tracker tracker = new ObjectTracker();
        trackers.put(type, tracker);
        return tracker;
    }

    public synchronized Tracker getTracker(Type type) {
        return trackers.get(type);
    }

    public synchronized boolean deinitTracker(Type type) {
        Tracker tracker = trackers.remove(type);
        if (tracker == null) {
            return false;
        }
        tracker.stop();
        return true;
    }
}
