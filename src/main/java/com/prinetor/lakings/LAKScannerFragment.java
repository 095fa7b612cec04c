/*
 * Extends the base scanner so that a tracked image target only becomes a playing experience after
 * a Data Matrix barcode beside it is read and matched. When the base class asks for a player, the
 * target name is stored as the pending request. Each Vuforia update then projects that target onto
 * the screen, tints the detector overlay as aiming feedback and hands the camera image to a
 * background job. The job crops around a point on the target, decodes barcodes, matches the text
 * to an experience number and registers that player with the renderer, clearing the request. While
 * one job is pending, new frames are dropped.
 */
package com.prinetor.lakings;

import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.util.DisplayMetrics;
import android.util.SparseArray;
import android.widget.ImageView;
import android.widget.Toast;

import com.google.android.gms.vision.barcode.Barcode;
import com.google.android.gms.vision.barcode.BarcodeDetector;
import com.prinetor.proexp.proexpsdk.Experience;
import com.prinetor.proexp.proexpsdk.ExperiencePlayer;
import com.prinetor.proexp.proexpsdk.ExperiencePlayerCallBack;
import com.prinetor.proexp.proexpsdk.ScannerFragment;
import com.prinetor.proexp.proexpsdk.utils.Tools;
import com.vuforia.CameraCalibration;
import com.vuforia.CameraDevice;
import com.vuforia.Frame;
import com.vuforia.Image;
import com.vuforia.ImageTarget;
import com.vuforia.PIXEL_FORMAT;
import com.vuforia.Renderer;
import com.vuforia.State;
import com.vuforia.Tool;
import com.vuforia.TrackableResult;
import com.vuforia.Vec2F;
import com.vuforia.Vec3F;
import com.vuforia.VideoBackgroundConfig;
import com.vuforia.VideoMode;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Random;

public class LAKScannerFragment extends ScannerFragment {
    private ImageView imgDetector;

    /**
     * Wall-clock ms when the requested target was first seen; 0 means no timing is running. It is
     * reset when tracking is lost and after the first barcode read.
     */
    private long startDetect;
    /**
     * Ms from startDetect to the first barcode read; it is only written while 0, so later reads
     * keep the first value until tracking is lost.
     */
    private long timeItTook;

    /**
     * True from dispatch until the background job's finally block, so at most one barcode job is
     * queued or running.
     */
    private boolean processingFrame;
    /**
     * Pixel area of the detector view, measured on first tint; 0 means not yet measured.
     */
    private int detectorSize;
    /**
     * Earliest ms for the next tint update, giving at most one every 500 ms; a positive value also
     * tells the no-target branch that a tint may need clearing.
     */
    private long nextColorHintTime;

    /**
     * Target name the base class asked a player for; while non-null, frames of that target are
     * scanned for a barcode.
     */
    private String requestedExperienceName;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The frame image is chosen by this format and copied into an RGB_565 bitmap, so both must
        // stay 2 bytes per pixel.
        setFrameFormat(PIXEL_FORMAT.RGB565);
    }

    @Override
    public void onStart() {
        super.onStart();

        // setDetectorTint uses this view, so it must be found before tracking updates arrive.
        imgDetector = (ImageView) rootView.findViewById(R.id.detector);
    }

    @Override
    protected void processVuforiaUpdate(State state) {
        if (state.getNumTrackableResults() > 0) {
            if (requestedExperienceName != null) {
                if (startDetect == 0) {
                    startDetect = new Date().getTime();
                }

                // Every result is checked, but only the one whose name equals the request gets
                // tint and scanning.
                for (int i = 0; i < state.getNumTrackableResults(); i++) {
                    TrackableResult result = state.getTrackableResult(i);
                    ImageTarget imageTarget = (ImageTarget) result.getTrackable();

                    if (imageTarget.getName().equals(requestedExperienceName)) {
                        // Both points are screen fractions: target is the target's centre, and
                        // middle lies 0.537 half-heights toward its -y edge, which is where the
                        // barcode is searched.
                        float[] target = getMarkerPoint(result, 0, 0, true).getData();
                        float[] middle = getMarkerPoint(result, 0, -0.537f, true).getData();

                        if (nextColorHintTime < System.currentTimeMillis()) {
                            nextColorHintTime = System.currentTimeMillis() + 500;

                            float[] topLeft = getMarkerPoint(result, -1, 1, false).getData();
                            float[] bottomRight = getMarkerPoint(result, 1, -1, false).getData();

                            // Corner-to-corner span in screen pixels; its sign depends on
                            // orientation, which is why setDetectorTint takes the absolute
                            // product.
                            float[] size = new float[]{topLeft[0] - bottomRight[0], topLeft[1] - bottomRight[1]};

                            setDetectorTint(target, middle, size);
                        }

                        try {
                            Frame frame = state.getFrame();
                            int imageType = getFrameFormat();

                            // A frame can hold images in several formats; only the first one
                            // matching the requested format is processed.
                            for (int j = 0; j < frame.getNumImages(); j++) {
                                Image image = frame.getImage(j);

                                if (image.getFormat() == imageType) {
                                    processFrame(middle, image.getPixels(), image.getWidth(), image.getHeight());

                                    break;
                                }
                            }
                        }
                        catch (Exception e) {
                            // Errors are logged and swallowed so one bad frame does not stop later
                            // updates.
                            LAKingsApp.log("LAK1 - process frame error: %s", e.getMessage());
                            LAKingsApp.error(e);
                        }
                    }
                }
            }
        }
        else {
            // Losing every target resets timing so the next detection is measured from scratch.
            startDetect = 0;
            timeItTook = 0;

            // Clears the tint once per loss rather than on every empty update.
            if (nextColorHintTime > 0) {
                nextColorHintTime = 0;
                setDetectorTint(null, null, null);
            }
        }
    }

    @Override
    public void onExperienceTrackEnd(ExperiencePlayer experiencePlayer) {
        super.onExperienceTrackEnd(experiencePlayer);

        // Clearing the request stops scanning until the base class asks for a player again.
        requestedExperienceName = null;
        setDetectorTint(null, null, null);

        getRenderer().invalidateExperiences();
    }

    // Tints the detector overlay by how far the marker is from the centre, how skewed it is and how its size
    // compares with the detector view.
    private void setDetectorTint(float[] position, float[] middle, float[] size) {
        int red = 0;
        int green = 0;
        int blue = 0;

        // Callers pass all nulls to remove the tint.
        if (position == null || middle == null || size == null) {
            imgDetector.setColorFilter(null);

            return;
        }

        // Read lazily because the view has no size before layout; if it is still 0, it is read
        // again on the next call.
        if (detectorSize == 0) {
            detectorSize = imgDetector.getWidth() * imgDetector.getHeight();
        }

        float cutFactor = 100;

        float areaPercent = Math.abs(size[0] * size[1]) * 100 / detectorSize;
        // sizePart is how far areaPercent lies from 100, clamped to 0..100: 80 gives 20, 130 gives
        // 30, and 200 or more gives 100.
        float sizePart = Math.max(0f, cutFactor - Math.min(cutFactor, Math.max(0f, areaPercent > cutFactor
                ? cutFactor - (areaPercent - cutFactor)
                : areaPercent)));

        // Largest offset of the centre from screen middle on either axis, as a percent of half the
        // screen: (0.6, 0.4) gives 20, and an edge gives 100.
        double pPart = Math.min(cutFactor, Math.max(
                Math.abs(position[0] - 0.5f) / 0.5,
                Math.abs(position[1] - 0.5f) / 0.5) * 100);
        // Horizontal over vertical distance between centre and middle, times 100, capped at 100;
        // it grows as the target turns, e.g. 0.01 over 0.1 gives 10.
        double hPart = Math.min(cutFactor,
                (Math.abs(position[0] - middle[0]) * 100.0) / Math.abs(position[1] - middle[1]));

        // Sum of three 0..100 parts; lower means better aimed.
        double level = pPart + hPart + sizePart;

        if (level < 50) {
            // Below 50 the tint is green, its brightness picked at random from 100 to 254 on each
            // update; from 50 it is yellow, with blue 100 from 75, and red from 100.
            green = new Random().nextInt(155) + 100;
            blue = 0;
        }
        else if (level < 100) {
            red = 255;
            green = 255;
            blue = level < 75 ? 0 : 100;
        }
        else {
            red = 255;
        }

        imgDetector.setColorFilter(Color.rgb(Math.min(255, red), Math.min(255, green), blue));
    }

    /**
     * Read once from the default display and kept for the fragment's life.
     */
    private Point screenSize = null;

    public Point getScreenSize() {
        if (screenSize == null) {
            DisplayMetrics metrics = new DisplayMetrics();
            getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);

            screenSize = new Point(metrics.widthPixels, metrics.heightPixels);
        }

        return screenSize;
    }

    private void processFrame(final float[] markerPosition, final ByteBuffer buffer,
                              final int width, final int height) {
        if (requestedExperienceName == null) {
            return;
        }

        if (processingFrame) {
            return;
        }

        // Set on the calling thread before dispatch and cleared in finally, so even a failing job
        // frees the next frame.
        processingFrame = true;
        Tools.dispatchToBack(new Tools.IBJob() {
            @Override
            public void run() {
                try {
                    processFrameAsync(markerPosition, buffer, width, height);
                }
                finally {
                    processingFrame = false;
                }
            }
        });
    }


    private BarcodeDetector barcodeDetector;

    private void processFrameAsync(float[] markerPosition, ByteBuffer buffer, int width, int height) {
        // This method is reached through dispatchToBack; detection must not block the UI thread.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            throw new RuntimeException("Don't call this method on the main UI thread");
        }

        Bitmap bitmap;

        if (barcodeDetector == null) {
            // Built on first use, reading only Data Matrix codes, and released in onDestroy.
            barcodeDetector = new BarcodeDetector.Builder(getActivity())
                    .setBarcodeFormats(Barcode.DATA_MATRIX)
                    .build();
        }

        // The frame is skipped with the request kept, so later frames try again.
        if (!barcodeDetector.isOperational()) {
            LAKingsApp.error("LAKP - Barcode Not operational");
            return;
        }

        bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
        bitmap.copyPixelsFromBuffer(buffer);

        Point size = getScreenSize();

        boolean screenPortrait = size.y > size.x;
        boolean imagePortrait = bitmap.getHeight() > bitmap.getWidth();

        // Marker fractions are in screen orientation, so a landscape camera image on a portrait
        // screen is turned 90 degrees first, e.g. 1280x720 becomes 720x1280.
        if (screenPortrait != imagePortrait) {
            Matrix matrix = new Matrix();
            matrix.setRotate(90);
            bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        }

        float x = markerPosition[0];
        float y = markerPosition[1];
        // Crops a square of half the shorter side centred on the marker, clamped at the top-left
        // and trimmed at the bottom-right: 720x1280 and (0.5, 0.6) give wh=360, left=180, top=588,
        // w=h=360.
        int wh = Math.min(bitmap.getWidth(), bitmap.getHeight()) / 2;

        int left = (int) Math.max(0, x * bitmap.getWidth() - (float) (wh / 2));
        int top = (int) Math.max(0, y * bitmap.getHeight() - (float) (wh / 2));

        int w = Math.min(wh, bitmap.getWidth() - left);
        int h = Math.min(wh, bitmap.getHeight() - top);

        // The crop is copied into a mutable ARGB_8888 bitmap, after which the full bitmap is
        // recycled.
        Bitmap cropped = Bitmap.createBitmap(bitmap, left, top, w, h).copy(Bitmap.Config.ARGB_8888, true);
        bitmap.recycle();

        com.google.android.gms.vision.Frame frame = new com.google.android.gms.vision.Frame.Builder()
                .setBitmap(cropped)
                .build();

        SparseArray<Barcode> barcodes = barcodeDetector.detect(frame);

        if (barcodes.size() > 0) {
            LAKingsApp.log("LAK1 - found barcode: %s", barcodes.valueAt(0).rawValue);

            // Only the first read after a detection start is timed.
            if (startDetect > 0 && timeItTook == 0) {
                timeItTook = new Date().getTime() - startDetect;
                startDetect = 0;
            }

            // The first barcode takes the request, so the loop ends after it.
            for (int i = 0; i < barcodes.size() && requestedExperienceName != null; i++) {
                addExperienceByBarcode(barcodes.valueAt(i));
            }

            // The overlay is a view, so it is refreshed on the main thread.
            Tools.dispatchToMain(new Runnable() {
                @Override
                public void run() {
                    updateOverlayUI(true);
                }
            });

            requestedExperienceName = null;
        }

        cropped.recycle();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // The detector exists only if a frame job ever ran.
        if (barcodeDetector != null) {
            barcodeDetector.release();
        }
    }

    /**
     * Cache built once by getExperiences, including alternate-target duplicates.
     */
    private Experience[] coas;

    private void addExperienceByBarcode(Barcode barcode) {
        // Takes the request and clears it; only the first barcode in a frame can be attached.
        String experienceName = requestedExperienceName;
        requestedExperienceName = null;

        // Searches the extended list so a barcode can match a duplicate too; the first entry whose
        // trimmed number equals the trimmed code wins, and every entry is cast to COA.
        Experience[] coas = getExperiences();
        COA coa = null;
        String code = barcode.rawValue.trim();

        for (int i = 0; i < coas.length && coa == null; i++) {
            if (code.equals(((COA) coas[i]).getNumber().trim())) {
                coa = (COA) coas[i];

                break;
            }
        }

        // With no match the request is already cleared, so scanning stops until the base class
        // asks again.
        if (coa == null) {
            LAKingsApp.warn("LAK1 - Experience not found: %s", experienceName);

            return;
        }

        coa.setActive(true);

        // The player is registered under the requested target name, not the matched entry's own
        // target.
        getRenderer().addTrackedExperience(experienceName, createExperiencePlayer(coa));
    }

    @Override
    public Experience[] getExperiences() {
        // Built once: every base experience is kept, and each with an alt_target gains a duplicate
        // aimed at it, so three items with one alt target give four.
        if (coas == null) {
            List<Experience> result = new ArrayList<Experience>();
            Experience[] items = super.getExperiences();

            for (Experience experience : items) {
                COA coa = (COA) experience;

                result.add(coa);

                if (coa.alt_target != null) {
                    COA dup = coa.duplicate();

                    dup.setTarget(dup.alt_target);

                    result.add(dup);
                }
            }

            coas = result.toArray(new Experience[0]);
        }

        return coas;
    }

    /**
     * text is a String.format pattern; the toast is posted to the root view's thread.
     */
    void setText(final String text, final Object... args) {
        rootView.post(new Runnable() {
            public void run() {
                Toast.makeText(getActivity(), String.format(text, args), Toast.LENGTH_LONG).show();
            }
        });
    }

    @Override
    public void onGetExperiencePlayer(String targetName, ExperiencePlayerCallBack callBack) {
        // No player is returned here; storing the name starts barcode scanning, and the player is
        // added later through the renderer.
        requestedExperienceName = targetName;

        Tools.dispatchToMain(new Runnable() {
            public void run() {
                updateOverlayUI(true);
            }
        });
    }

    Vec2F[][] getMarkerPoints(TrackableResult result, boolean asScreenFraction) {
        // Row i runs x from -1 to 1 and column j runs y from 1 to -1, so [0][0] is the top-left
        // corner, [1][1] the centre and [2][2] the bottom-right.
        Vec2F[][] arr = new Vec2F[3][3];
        int x = -1;

        for (int i = 0; i < 3; i++) {
            int y = 1;

            for (int j = 0; j < 3; j++) {
                arr[i][j] = getMarkerPoint(result, x, y, asScreenFraction);
                y--;
            }

            x++;
        }

        return arr;
    }

    private Vec2F getMarkerPoint(TrackableResult result, float xsign, float ysign, boolean asScreenFraction) {
        CameraDevice cameraDevice = CameraDevice.getInstance();
        CameraCalibration cameraCalibration = cameraDevice.getCameraCalibration();
        ImageTarget imageTarget = (ImageTarget) result.getTrackable();
        float[] size = imageTarget.getSize().getData();
        // Half-size scaling makes signs of ±1 reach the target's edges and 0 its centre; z=0 keeps
        // the point on the target plane.
        float[] scale = new float[]{size[0] / 2, size[1] / 2};

        // Projects through camera calibration and pose into camera image pixels.
        Vec2F p = Tool.projectPoint(cameraCalibration, result.getPose(), new Vec3F(scale[0] * xsign, scale[1] * ysign, 0));

        return cameraPointToScreenPoint(p, asScreenFraction);
    }

    /**
     * Maps a point in camera image coordinates onto the screen.
     *
     * @param cameraPoint point in camera image coordinates.
     * @param asScreenFraction when true, the result is divided by the screen size.
     * @return 2-component vector: {x, y} - the value.
     */
    public Vec2F cameraPointToScreenPoint(Vec2F cameraPoint, boolean asScreenFraction) {
        VideoMode videoMode = CameraDevice.getInstance().getVideoMode(CameraDevice.MODE.MODE_DEFAULT);
        VideoBackgroundConfig videoBackgroundConfig = Renderer.getInstance().getVideoBackgroundConfig();
        Point screenSize = getScreenSize();

        // The video background is centred on the screen and then shifted by its position, added
        // for x and subtracted for y; a 1200-wide background on a 1080-wide screen gives
        // leftOffset -60.
        int leftOffset = (screenSize.x - videoBackgroundConfig.getSize().getData()[0]) / 2
                + videoBackgroundConfig.getPosition().getData()[0];
        int topOffset = (screenSize.y - videoBackgroundConfig.getSize().getData()[1]) / 2
                - videoBackgroundConfig.getPosition().getData()[1];

        Vec2F mTrackablePos;

        // In portrait the camera image lies sideways: camera y, counted back from the image
        // height, becomes screen x, and camera x becomes screen y. For a 1280x720 video on a
        // 1080x1920 background, (640, 360) maps to (540, 960), the centre.
        if (getActivity().getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
            int x = videoMode.getHeight() - (int) cameraPoint.getData()[1];
            int y = (int) cameraPoint.getData()[0];

            mTrackablePos = new Vec2F(leftOffset + (float) (x * videoBackgroundConfig.getSize().getData()[0])
                    / (float) videoMode.getHeight(),
                    topOffset + (float) (y * videoBackgroundConfig.getSize().getData()[1])
                            / (float) videoMode.getWidth());
        }
        else {
            mTrackablePos = new Vec2F(leftOffset + cameraPoint.getData()[0]
                    * videoBackgroundConfig.getSize().getData()[0] / (float) videoMode.getWidth(),
                    topOffset + cameraPoint.getData()[1]
                            * videoBackgroundConfig.getSize().getData()[1]
                            / (float) videoMode.getHeight());
        }

        // Divides by the cached screen size, so on-screen points fall in 0..1.
        if (asScreenFraction) {
            return new Vec2F(mTrackablePos.getData()[0] / screenSize.x, mTrackablePos.getData()[1] / screenSize.y);
        }

        return new Vec2F(mTrackablePos.getData()[0], mTrackablePos.getData()[1]);
    }
}
