// Part of the stand-in for the Vuforia AR engine (not the real SDK): it only lets the project run.
package com.vuforia;

/** Pinhole intrinsics of the camera image, in pixels. */
public class CameraCalibration {
    final int width;
    final int height;
    final float focalX;
    final float focalY;
    final float centerX;
    final float centerY;

    CameraCalibration(int width, int height, float focalX, float focalY, float centerX, float centerY) {
        this.width = width;
        this.height = height;
        this.focalX = focalX;
        this.focalY = focalY;
        this.centerX = centerX;
        this.centerY = centerY;
    }
}
