/*
 * Wraps an H.264 encoder that takes its frames from a surface. The constructor configures it,
 * start creates the input surface and starts the codec, and frames are drawn through makeCurrent
 * and swapBuffers. drainEncoder moves encoded output into a caller-owned muxer, starting that
 * muxer itself once the codec reports its output format. The track index and started flag kept
 * here tie that muxer to this encoder.
 */
package com.prinetor.proexp.proexpsdk;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.util.Log;

import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;

public class MyVideoRecorder {
    private static final String VIDEO_MIME = "video/avc";
    /**
     * IFI, FPS and BPS feed the key-frame interval, frame rate and bit rate set in the
     * constructor. BPS is 4194304, that is 4 x 1024 x 1024 bits per second.
     */
    private static final int IFI = 5;
    private static final int FPS = 30;
    private static final int BPS = 4194304;
    private MediaCodec mMediaCodec = null;
    private boolean mMuxerStarted = false;
    /**
     * Running total of encoded bytes written, used only in the slow-write log.
     */
    private int mTotalSize = 0;

    private MediaCodec.BufferInfo mBufferInfo = null;

    private int mTrackIndex = -1;

    private MediaInputSurface mInputSurface = null;


    /**
     * COLOR_FormatSurface makes the codec take frames from the input surface created in start
     * instead of from input buffers. configure has to run before that surface is created.
     */
    public MyVideoRecorder(int width, int height) throws IOException {

        mBufferInfo = new MediaCodec.BufferInfo();
        final MediaFormat format = MediaFormat.createVideoFormat(VIDEO_MIME, width, height);
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
        format.setInteger(MediaFormat.KEY_BIT_RATE, BPS);
        format.setInteger(MediaFormat.KEY_FRAME_RATE, FPS);
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, IFI);
        mMediaCodec = MediaCodec.createEncoderByType(VIDEO_MIME);
        mMediaCodec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
    }

    /**
     * The input surface exists only after start, so its presence marks the codec as running.
     */
    public boolean started() {
        return mInputSurface != null;
    }

    public void start() {
        mInputSurface = new MediaInputSurface(mMediaCodec.createInputSurface());
        mMediaCodec.start();
    }


    /**
     * Each part is released at most once and then nulled, so a second call does nothing.
     */
    public void release() {
        if (mMediaCodec != null) {
            mMediaCodec.stop();
            mMediaCodec.release();
            mMediaCodec = null;
        }
        if (mInputSurface != null) {
            mInputSurface.release();
            mInputSurface = null;
        }
    }

    /**
     * With endOfStream false, the loop returns as soon as no output is ready, so a frame never
     * waits on the encoder. With it true, end of input is signalled first and the loop keeps
     * polling with zero timeout until a buffer flagged end of stream comes out.
     */
    void drainEncoder(MediaMuxer mMediaMuxer, boolean endOfStream) {
        if (endOfStream) {
            mMediaCodec.signalEndOfInputStream();
        }

        ByteBuffer[] encoderOutputBuffers = mMediaCodec.getOutputBuffers();
        long t = 0;
        while (true) {
            int encoderStatus = mMediaCodec.dequeueOutputBuffer(mBufferInfo, 0);
            if (encoderStatus == MediaCodec.INFO_TRY_AGAIN_LATER) {
                if (!endOfStream) break;
            } else if (encoderStatus == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                encoderOutputBuffers = mMediaCodec.getOutputBuffers();
            } else if (encoderStatus == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                // The first format change adds the single track and starts the muxer. A second one
                // would need a new track on a muxer that has already started, so it throws.
                if (mMuxerStarted) throw new RuntimeException("format changed twice");
                mTrackIndex = mMediaMuxer.addTrack(mMediaCodec.getOutputFormat());
                mMediaMuxer.start();
                mMuxerStarted = true;
            } else {
                ByteBuffer encodedData = encoderOutputBuffers[encoderStatus];
                if (encodedData == null) throw new RuntimeException("encoderOutputBuffer " + encoderStatus + " was null");
                // Codec-config data is already carried by the output format given to addTrack, so
                // its size is zeroed and it is not written as a sample.
                if ((mBufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) mBufferInfo.size = 0;

                if (mBufferInfo.size != 0) {
                    if (!mMuxerStarted) throw new RuntimeException("muxer hasn't started");
                    ((Buffer) encodedData).position(mBufferInfo.offset);
                    ((Buffer) encodedData).limit(mBufferInfo.offset + mBufferInfo.size);
                    t = System.currentTimeMillis();
                    mMediaMuxer.writeSampleData(mTrackIndex, encodedData, mBufferInfo);
                    mTotalSize += mBufferInfo.size;
                    long dt = System.currentTimeMillis() - t;
                    // slow muxer writes are logged
                    if (dt > 50) {
                        Log.e("DEBUG", String.format("XXX: dt=%d, size=%.2f", dt, (mTotalSize / 1024.f / 1024.f)));
                    }
                }
                // Every dequeued buffer goes back to the codec, including empty and config ones,
                // or the encoder would run out of output buffers.
                mMediaCodec.releaseOutputBuffer(encoderStatus, false);
                if ((mBufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) break;

            }
        }
    }

    public void makeCurrent() {
        mInputSurface.makeCurrent();
    }

    public void swapBuffers() {
        // Each frame is stamped with the current System.nanoTime before the swap submits it, so
        // timestamps follow real time, not the nominal 30 fps.
        mInputSurface.setPresentationTime(System.nanoTime());
        mInputSurface.swapBuffers();
    }
}
