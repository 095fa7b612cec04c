package com.prinetor.proexp.proexpsdk;

import android.app.Activity;
import android.view.WindowManager;

import com.prinetor.proexp.proexpsdk.utils.Tools;
import com.vuforia.CameraDevice;
import com.vuforia.State;
import com.vuforia.Vuforia;

/**
 * Runs the AR engine through the scanner's life cycle: initialisation in the background, the
 * camera and trackers on resume and pause, and the shutdown. Each engine update is handed to the
 * control.
 *
 * Initialisation: the engine init steps and the tracker data load run on a background thread, the
 * tracker init and onInitARDone on the main thread. All public methods are called on the main
 * thread.
 */
public class SampleApplicationSession implements Vuforia.UpdateCallbackInterface {
    private final SampleApplicationControl control;

    /** Held while the engine initialises or loads data and while it shuts down. */
    private final Object shutdownLock = new Object();

    private Activity activity;
    /**
     * Set on the main thread by stopAR and read on the background thread between init steps.
     */
    private volatile boolean cancelled;
    private boolean trackersInited;
    private boolean started;
    private boolean cameraWanted;
    private boolean cameraRunning;
    private int camera = CameraDevice.CAMERA.CAMERA_DEFAULT;
    private int frameFormat;

    public SampleApplicationSession(SampleApplicationControl control) {
        this.control = control;
    }

    /** The camera image format the scanner wants in each frame (a PIXEL_FORMAT value). */
    public void setFrameFormat(int pixelFormat) {
        frameFormat = pixelFormat;
        if (cameraRunning) {
            Vuforia.setFrameFormat(frameFormat, true);
        }
    }

    /**
     * Starts initialising; the result comes to onInitARDone on the main thread. A session can only
     * be initialised once.
     */
    public void initAR(Activity activity, int screenOrientation) {
        // A non-null activity means initAR was already called. The second call is answered through
        // onInitARDone, on the first activity.
        if (this.activity != null) {
            finishInit(new SampleApplicationException(SampleApplicationException.ALREADY_INITIALIZED,
                    "The AR session is already initialized."));
            return;
        }
        this.activity = activity;
        activity.setRequestedOrientation(screenOrientation);
        activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // There is no licence key in this project.
        Vuforia.setInitParameters(activity, Vuforia.GL_20, null);

        Tools.dispatchBackToMain(new Tools.IBFJob() {
            private boolean ok;

            @Override
            public void run() {
                synchronized (shutdownLock) {
                    int progress;
                    // Vuforia.init returns progress up to 100, or a negative value on failure. The
                    // loop stops at completion, at failure, or once stopAR cancels.
                    do {
                        progress = Vuforia.init();
                        ProExpApp.log("AR init progress: %d", progress);
                    } while (!cancelled && progress >= 0 && progress < 100);
                    ok = progress >= 100;
                }
            }

            @Override
            public void done() {
                // After stopAR no result is reported and no further step runs.
                if (cancelled) {
                    return;
                }
                if (!ok) {
                    finishInit(new SampleApplicationException(SampleApplicationException.INITIALIZATION_FAILURE,
                            "The AR engine could not be initialized."));
                } else if (!control.doInitTrackers()) {
                    finishInit(new SampleApplicationException(SampleApplicationException.TRACKERS_INITIALIZATION_FAILURE,
                            "The trackers could not be initialized."));
                } else {
                    // Set only after doInitTrackers succeeds, so stopAR unloads and releases only
                    // trackers that were set up.
                    trackersInited = true;
                    loadTrackersData();
                }
            }
        });
    }

    private void loadTrackersData() {
        Tools.dispatchBackToMain(new Tools.IBFJob() {
            private boolean ok;

            @Override
            public void run() {
                synchronized (shutdownLock) {
                    // If stopAR came while this job waited for the lock, the data is not loaded.
                    ok = !cancelled && control.doLoadTrackersData();
                }
            }

            @Override
            public void done() {
                if (cancelled) {
                    return;
                }
                if (!ok) {
                    finishInit(new SampleApplicationException(SampleApplicationException.LOADING_TRACKERS_FAILURE,
                            "The tracking data could not be loaded."));
                    return;
                }
                // Registered only after the data is loaded, so onVuforiaUpdate never sees a frame
                // before that.
                Vuforia.registerCallback(SampleApplicationSession.this);
                // From here resumeAR restarts the camera.
                started = true;
                finishInit(null);
            }
        });
    }

    private void finishInit(final SampleApplicationException e) {
        if (e != null) {
            ProExpApp.error(e.getString());
        }
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                control.onInitARDone(e);
            }
        });
    }

    /** Opens and starts the camera and the trackers; after a pause, resumeAR starts them again. */
    public void startAR(int camera) throws SampleApplicationException {
        this.camera = camera;
        // Set even when opening fails below, so a later resume tries again.
        cameraWanted = true;
        if (cameraRunning) {
            return;
        }
        CameraDevice device = CameraDevice.getInstance();
        if (!device.init(camera)) {
            throw new SampleApplicationException(SampleApplicationException.CAMERA_INITIALIZATION_FAILURE,
                    "The camera could not be opened.");
        }
        if (!device.selectVideoMode(CameraDevice.MODE.MODE_DEFAULT) || !device.start()) {
            // Released so that a failed start leaves no open camera; cameraRunning stays false.
            device.deinit();
            throw new SampleApplicationException(SampleApplicationException.CAMERA_INITIALIZATION_FAILURE,
                    "The camera could not be started.");
        }
        // 0 means no format was asked for. setFrameFormat called with the camera off takes effect
        // on the next start.
        if (frameFormat > 0) {
            Vuforia.setFrameFormat(frameFormat, true);
        }
        control.doStartTrackers();
        // Set last, so a throw above leaves the camera counted as stopped.
        cameraRunning = true;
    }

    public void resumeAR() throws SampleApplicationException {
        Vuforia.onResume();
        if (started && cameraWanted) {
            startAR(camera);
        }
    }

    public void pauseAR() throws SampleApplicationException {
        // cameraWanted stays true, so resumeAR starts the camera again.
        stopCamera();
        Vuforia.onPause();
    }

    /** Stops everything and releases the engine; the session cannot be used afterwards. */
    public void stopAR() throws SampleApplicationException {
        // Set first, so background jobs stop before this thread waits on the lock.
        cancelled = true;
        cameraWanted = false;
        stopCamera();

        boolean unloaded = true;
        boolean deinited = true;
        synchronized (shutdownLock) {
            if (trackersInited) {
                unloaded = control.doUnloadTrackersData();
                deinited = control.doDeinitTrackers();
                trackersInited = false;
            }
            // Runs even when the trackers were never initialised. Both tracker steps run before
            // any throw, and an unload failure is reported over a release failure.
            Vuforia.deinit();
            started = false;
        }
        if (!unloaded) {
            throw new SampleApplicationException(SampleApplicationException.UNLOADING_TRACKERS_FAILURE,
                    "The tracking data could not be unloaded.");
        }
        if (!deinited) {
            throw new SampleApplicationException(SampleApplicationException.TRACKERS_DEINITIALIZATION_FAILURE,
                    "The trackers could not be released.");
        }
    }

    private void stopCamera() {
        // Makes pauseAR and stopAR safe to call when the camera is already stopped.
        if (!cameraRunning) {
            return;
        }
        control.doStopTrackers();
        CameraDevice device = CameraDevice.getInstance();
        device.stop();
        device.deinit();
        cameraRunning = false;
    }

    /**
     * Nothing to do here: the orientation is fixed by initAR, and the renderer configures the video
     * background again when the surface changes.
     */
    public void onConfigurationChanged() {
    }

    @Override
    public void Vuforia_onUpdate(State state) {
        control.onVuforiaUpdate(state);
    }
}
