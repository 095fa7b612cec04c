package com.prinetor.proexp.proexpsdk;

import android.app.Activity;
import android.content.res.Configuration;
import android.opengl.GLES20;
import android.util.DisplayMetrics;

import com.vuforia.CameraDevice;
import com.vuforia.Renderer;
import com.vuforia.State;
import com.vuforia.Tool;
import com.vuforia.Vec2I;
import com.vuforia.VideoBackgroundConfig;
import com.vuforia.VideoMode;

/**
 * The frame loop around the content renderer: it fits the camera image to the screen, draws it,
 * and hands each engine State with the camera projection to the control.
 */
public class SampleAppRenderer {
    private final SampleAppRendererControl control;
    private final Activity activity;
    private final float nearPlane;
    private final float farPlane;

    /**
     * Written by updateScreen and read by render on the GL thread, hence volatile.
     */
    private volatile int screenWidth;
    private volatile int screenHeight;
    private volatile boolean portrait;

    /**
     * Only the AR mode without stereo is used, so deviceMode and stereo are not read. The near and
     * far planes are those of the projection handed to renderFrame.
     */
    public SampleAppRenderer(SampleAppRendererControl control, Activity activity, int deviceMode,
                             boolean stereo, float nearPlane, float farPlane) {
        // A far plane at or before the near plane would give an empty depth range, so the
        // constructor rejects it before setting any field.
        if (farPlane <= nearPlane) {
            throw new IllegalArgumentException("The far plane must be farther than the near plane.");
        }
        this.control = control;
        this.activity = activity;
        this.nearPlane = nearPlane;
        this.farPlane = farPlane;
    }

    /** Nothing to create: the engine draws the camera image itself. */
    public void onSurfaceCreated() {
    }

    /**
     * The screen size is refreshed even while AR is off, so render always centres on the current
     * screen.
     */
    public void onConfigurationChanged(boolean isARActive) {
        updateScreen();
        if (isARActive) {
            configureVideoBackground();
        }
    }

    private void updateScreen() {
        DisplayMetrics metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        screenWidth = metrics.widthPixels;
        screenHeight = metrics.heightPixels;
        portrait = activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
    }

    /**
     * Scales the camera image, keeping its aspect, so that it covers the whole screen; what is
     * beyond the screen is cut. In portrait the camera image is turned a quarter, so its width runs
     * along the screen height.
     */
    public void configureVideoBackground() {
        updateScreen();
        VideoMode mode = CameraDevice.getInstance().getVideoMode(CameraDevice.MODE.MODE_DEFAULT);
        // Example in portrait: a 640x480 camera mode counts as a 480x640 image.
        float imageWidth = portrait ? mode.getHeight() : mode.getWidth();
        float imageHeight = portrait ? mode.getWidth() : mode.getHeight();

        // First fit to the screen height, then to the width if that leaves a gap. Landscape
        // 1920x1080 with a 640x480 image: 640*1080/480 = 1440 < 1920, so the size becomes
        // 1920x1440. Portrait 1080x1920 with 480x640: 1440 >= 1080, so 1440x1920. Results are
        // truncated to int.
        int width = (int) (imageWidth * screenHeight / imageHeight);
        int height = screenHeight;
        if (width < screenWidth) {
            width = screenWidth;
            height = (int) (imageHeight * screenWidth / imageWidth);
        }

        VideoBackgroundConfig config = new VideoBackgroundConfig();
        config.setEnabled(true);
        config.setPosition(new Vec2I(0, 0));
        config.setSize(new Vec2I(width, height));
        Renderer.getInstance().setVideoBackgroundConfig(config);
    }

    /**
     * One frame, on the GL thread. The viewport is the video background, centred on the screen. The
     * control ends the engine frame (Renderer.end) itself.
     */
    public void render() {
        // Cleared before Renderer.begin, so the frame starts empty even when no background is
        // drawn.
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
        State state = Renderer.getInstance().begin();

        VideoBackgroundConfig config = Renderer.getInstance().getVideoBackgroundConfig();
        int[] size = config.getSize().getData();
        int[] position = config.getPosition().getData();
        // The position is an offset from the centre. For 1920x1440 on 1920x1080 the viewport is
        // (0, -180), cutting 180 pixels above and below.
        GLES20.glViewport((screenWidth - size[0]) / 2 + position[0], (screenHeight - size[1]) / 2 + position[1],
                size[0], size[1]);

        float[] projection = Tool.getProjectionGL(CameraDevice.getInstance().getCameraCalibration(),
                nearPlane, farPlane).getData();
        if (portrait) {
            // The camera image is shown turned a quarter clockwise: its right runs down the screen
            // and its up runs right. So the clip x is the image's clip y, and the clip y is minus
            // the image's clip x (rows 0 and 1 of the column-major matrix).
            for (int column = 0; column < 4; column++) {
                float x = projection[column * 4];
                projection[column * 4] = projection[column * 4 + 1];
                projection[column * 4 + 1] = -x;
            }
        }
        // The control must call renderVideoBackground first and end the engine frame itself.
        control.renderFrame(state, projection);
    }

    /** Draws the camera image; the first call inside renderFrame. */
    public void renderVideoBackground() {
        Renderer.getInstance().drawVideoBackground();
    }
}
