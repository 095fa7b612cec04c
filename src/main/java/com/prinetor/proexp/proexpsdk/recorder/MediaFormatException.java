package com.prinetor.proexp.proexpsdk.recorder;

import android.media.MediaFormat;

import java.io.IOException;

/**
 * The encoder for a format could not be created or configured. By the time it is thrown, the
 * muxer has released everything it had opened.
 */
public class MediaFormatException extends IOException {
    /**
     * Kept so the caller can tell which encoder's format was refused.
     */
    private final MediaFormat format;

    public MediaFormatException(MediaFormat format, Throwable cause) {
        super("Codec refused " + format, cause);
        this.format = format;
    }

    public MediaFormat getFormat() {
        return format;
    }
}
