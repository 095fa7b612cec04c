// Part of the stand-in for the Vuforia AR engine (not the real SDK): it only lets the project run.
package com.vuforia;

/** The camera, as plain state: no device is opened and no image is ever produced. */
public final class CameraDevice {
    public static final class CAMERA {
        public static final int CAMERA_DEFAULT = 0;

        private CAMERA() {
        }
    }

    public static final class FOCUS_MODE {
        public static final int FOCUS_MODE_CONTINUOUSAUTO = 2;

        private FOCUS_MODE() {
        }
    }

    public static final class MODE {
        public static final int MODE_DEFAULT = -1;

        private MODE() {
        }
    }

    private static final int WIDTH = 1280;
    private static final int HEIGHT = 720;
    /** Horizontal field of view, in degrees, from which the focal length follows. */
    private static final double FIELD_OF_VIEW = 60;

    private static final CameraDevice INSTANCE = new CameraDevice();

    private boolean inited;
    private boolean started;
    private boolean torch;

    private CameraDevice() {
    }

    public static CameraDevice getInstance() {
        return INSTANCE;
    }

    public synchronized boolean init(int camera) {
        if (started) {
            return false;
        }
        inited = true;
        return true;
    }

    public synchronized boolean selectVideoMode(int mode) {
        if (!inited) {
            return false;
        }
        return true;
    }

    public synchronized boolean start() {
        if (!inited) {
            return false;
        }
        started = true;
        return true;
    }

    public synchronized boolean stop() {
        if (!started) {
            return false;
        }
        started = false;
        torch = false;
        return true;
    }

    public synchronized boolean deinit() {
        if (!inited) {
            return false;
        }
        stop();
        inited = false;
        return true;
    }

    public synchronized boolean setFocusMode(int mode) {
        if (!inited) {
            return false;
        }
        return true;
    }

    /** Switches the torch; it can only be switched while the camera is started. */
    public synchronized boolean setFlashTorchMode(boolean on) {
        if (!started) {
            return false;
        }
        torch = on;
        return true;
    }

    public VideoMode getVideoMode(int mode) {
        // The mode is ignored: always 1280x720.
        return new VideoMode(WIDTH, HEIGHT);
    }

    public CameraCalibration getCameraCalibration() {
        // Fixed 60° field of view, not a measured lens: 640 / tan(30°) ≈ 1108.5 pixels on both
        // axes.
        float focal = (float) (WIDTH / 2.0 / Math.tan(Math.toRadians(FIELD_OF_VIEW / 2)));
        return new CameraCalibration(WIDTH, HEIGHT, focal, focal, WIDTH / 2f, HEIGHT / 2f);
    }
}
