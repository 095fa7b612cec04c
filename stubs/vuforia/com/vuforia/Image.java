// Part of the stand-in for the Vuforia AR engine (not the real SDK): it only lets the project run.
package com.vuforia;

import java.nio.ByteBuffer;

public class Image {
    private final int format;
    private final int width;
    private final int height;
    private final ByteBuffer pixels;

    Image(int format, int width, int height, ByteBuffer pixels) {
        this.format = format;
        this.width = width;
        this.height = height;
        this.pixels = pixels;
    }

    /** One of the PIXEL_FORMAT values. */
    public int getFormat() {
        return format;
    }

    public ByteBuffer getPixels() {
        return pixels;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }
}
