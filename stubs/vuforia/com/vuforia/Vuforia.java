// Part of the stand-in for the Vuforia AR engine (not the real SDK): it only lets the project run.
package com.vuforia;

import android.app.Activity;
import android.content.Context;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/** Engine life cycle. There is no camera, so the update callback is kept but never called. */
public final class Vuforia {
    public static final int GL_20 = 1;

    public interface UpdateCallbackInterface {
        void Vuforia_onUpdate(State s);
    }

    private static final int INIT_STEP = 25;

    private static Context context;
    private static int initFlags;
    private static String licenseKey;
    private static int progress;
    private static boolean paused;
    private static boolean surfaceCreated;
    private static int surfaceWidth;
    private static int surfaceHeight;
    private static final Map<Long, Integer> hints = new HashMap<>();
    private static final Set<Integer> frameFormats = new HashSet<>();
    private static UpdateCallbackInterface callback;

    private Vuforia() {
    }

    public static synchronized void setInitParameters(Activity activity, int flags, String key) {
        context = activity.getApplicationContext();
        initFlags = flags;
        licenseKey = key;
    }

    /** Advances initialisation one step: the progress (up to 100), or -1 without init parameters. */
    public static synchronized int init() {
        if (context == null) {
            return -1;
        }
        progress = Math.min(100, progress + INIT_STEP);
        return progress;
    }

    public static synchronized void deinit() {
        context = null;
        licenseKey = null;
        progress = 0;
        hints.clear();
        frameFormats.clear();
        callback = null;
    }

    public static synchronized void onResume() {
        paused = false;
    }

    public static synchronized void onPause() {
        paused = true;
    }

    public static synchronized void onSurfaceCreated() {
        surfaceCreated = true;
    }

    public static synchronized void onSurfaceChanged(int width, int height) {
        surfaceWidth = width;
        surfaceHeight = height;
    }

    public static synchronized boolean setHint(long hint, int value) {
        hints.put(hint, value);
        return true;
    }

    public static synchronized boolean setFrameFormat(int format, boolean enabled) {
        if (enabled) {
            frameFormats.add(format);
        } else {
            frameFormats.remove(format);
        }
        return true;
    }

    public static synchronized void registerCallback(UpdateCallbackInterface cb) {
        callback = cb;
    }

    public static boolean requiresAlpha() {
        return false;
    }

    /** The application Context given to setInitParameters, or null. */
    static synchronized Context getContext() {
        return context;
    }
}
