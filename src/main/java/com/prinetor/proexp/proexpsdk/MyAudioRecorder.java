/*
 * Sets up a mono AAC encoder at 44.1 kHz and 64 kbit/s on construction, and reads 16-bit mono PCM
 * from the camcorder audio source in start. start blocks the calling thread, reading into one
 * reused direct buffer until release clears the volatile mIsCapturing flag. The flag must be
 * cleared from another thread; start then stops and releases its own AudioRecord. release frees
 * the encoder, and frees the AudioRecord itself only when no capture loop was running.
 */
package com.prinetor.proexp.proexpsdk;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.media.MediaRecorder;

import java.io.IOException;
import java.nio.ByteBuffer;

public class MyAudioRecorder {
    private static final String MIME_TYPE = "audio/mp4a-latm";
    public static final int SAMPLES_PER_FRAME = 1024;    // AAC, bytes/frame/channel
    public static final int FRAMES_PER_BUFFER = 25;    // AAC, frame/buffer/sec
    private static final int SAMPLE_RATE = 44100;    // 44.1[KHz]
    private static final int BIT_RATE = 64000;


    private MediaCodec mMediaCodec;
    private AudioRecord audioRecord;
    /**
     * volatile so that a release called on another thread is seen by the loop in start.
     */
    private volatile boolean mIsCapturing;
    int mTrackIndex = -1;
    boolean mMuxerStarted = false;

    public MyAudioRecorder() throws IOException {
        mTrackIndex = -1;
        mMuxerStarted = false;
        final MediaCodecInfo audioCodecInfo = selectAudioCodec(MIME_TYPE);
        // No matching encoder: the constructor returns without creating a codec, leaving
        // mMediaCodec null, which release allows for.
        if (audioCodecInfo == null) {
            ProExpApp.error("Unable to find an appropriate codec for " + MIME_TYPE);
            return;
        }


        // setup MediaCodec for AAC encoding
        final MediaFormat audioFormat = MediaFormat.createAudioFormat(MIME_TYPE, SAMPLE_RATE, 1);


        audioFormat.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
        audioFormat.setInteger(MediaFormat.KEY_CHANNEL_MASK, AudioFormat.CHANNEL_IN_MONO);
        audioFormat.setInteger(MediaFormat.KEY_BIT_RATE, BIT_RATE);
        audioFormat.setInteger(MediaFormat.KEY_CHANNEL_COUNT, 1);

        mMediaCodec = MediaCodec.createEncoderByType(MIME_TYPE);
        mMediaCodec.configure(audioFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        mMediaCodec.start();
    }


    /**
     * Returns the first encoder, in MediaCodecList order, that lists the MIME type (compared
     * case-insensitively), or null if none does.
     */
    private static final MediaCodecInfo selectAudioCodec(final String mimeType) {
        int numCodecs = MediaCodecList.getCodecCount();
        for (int i = 0; i < numCodecs; i++) {
            final MediaCodecInfo codecInfo = MediaCodecList.getCodecInfoAt(i);

            if (!codecInfo.isEncoder()) {
                continue;
            }

            final String[] types = codecInfo.getSupportedTypes();
            for (int j = 0; j < types.length; j++) {
                if (types[j].equalsIgnoreCase(mimeType)) {
                    return codecInfo;
                }
            }
        }
        return null;
    }


    public void start() {
        final int min_buffer_size = AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
        int buffer_size = SAMPLES_PER_FRAME * FRAMES_PER_BUFFER;
        // The buffer is 1024 * 25 = 25600 bytes unless the platform minimum is larger. For a
        // 30000-byte minimum, for example, it becomes (30000/1024 + 1) * 1024 * 2 = 30 * 2048 =
        // 61440.
        if (buffer_size < min_buffer_size)
            buffer_size = ((min_buffer_size / SAMPLES_PER_FRAME) + 1) * SAMPLES_PER_FRAME * 2;


        audioRecord = new AudioRecord(MediaRecorder.AudioSource.CAMCORDER, SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, buffer_size);


        mIsCapturing = true;
        try {
            final ByteBuffer buf = ByteBuffer.allocateDirect(SAMPLES_PER_FRAME);

            int readBytes;

            audioRecord.startRecording();
            try {
                for (; mIsCapturing; ) {
                    // read audio data from the mic
                    buf.clear();
                    // Reads at most 1024 bytes. Zero or a negative error code leaves the buffer as
                    // it is and the loop goes on.
                    readBytes = audioRecord.read(buf, SAMPLES_PER_FRAME);

                    if (readBytes > 0) {
                        // Setting the position and then flipping leaves the buffer readable from 0
                        // to readBytes.
                        buf.position(readBytes);
                        buf.flip();
                    }
                }
            } finally {
                // stop runs when the loop ends or throws, and the outer finally releases the
                // AudioRecord even if startRecording or stop throws.
                audioRecord.stop();
            }
        } finally {
            audioRecord.release();
        }
    }


    /**
     * Ends the capture loop; a start still running on its own thread releases its AudioRecord
     * itself when the loop ends.
     */
    public void release() {
        // The flag is read before it is cleared, because it decides who releases the AudioRecord.
        // A running start releases it in its own finally block.
        boolean capturing = mIsCapturing;
        mIsCapturing = false;

        if (null != mMediaCodec) {
            mMediaCodec.release();
            mMediaCodec = null;
        }

        if (null != audioRecord && !capturing) {
            audioRecord.release();
            audioRecord = null;
        }
    }

}
