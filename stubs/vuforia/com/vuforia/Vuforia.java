// Part of the stand-in for the Vuforia AR engine (not the real SDK): it only lets the project run.
package com.vuforia;

import android.app.Activity;
import android.content.Context;


/** Engine life cycle. There is no camera, so nothing is ever updated. */
public final class Vuforia {
    public static final int GL_20 = 1;

    public interface UpdateCallbackInterface {
        void Vuforia_onUpdate(State s);
    }

    private static final int INIT_STEP = 25;

    private static Context context;
    private static int progress;

    private Vuforia() {
    }

    public static synchronized void setInitParameters(Activity activity, int flags, String key) {
        // Flags and key are ignored in this stub; the real SDK uses the license key.
        context = activity.getApplicationContext();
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
        progress = 0;
    }

    public static void onResume() {
    }

    public static void onPause() {
    }

    public static void onSurfaceCreated() {
    }

    public static void onSurfaceChanged(int width, int height) {
    }

    public static boolean setHint(long hint, int value) {
        return true;
    }

    public static boolean setFrameFormat(int format, boolean enabled) {
        return true;
    }

    /** There is no camera, so the callback is never called. */
    public static void registerCallback(UpdateCallbackInterface cb) {
    }

    public static boolean requiresAlpha() {
        return false;
    }

    /** The application Context given to setInitParameters, or null. */
    static synchronized Context getContext() {
        return context;
    }
}
