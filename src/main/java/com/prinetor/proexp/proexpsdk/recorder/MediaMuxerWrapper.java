package com.prinetor.proexp.proexpsdk.recorder;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.media.MediaMuxer;

import com.prinetor.proexp.proexpsdk.ProExpApp;

import java.io.File;
import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * Writes the tracks of its encoders to an MP4 file. Encoders register themselves when they are
 * built; prepare() opens the file and the codecs, startRecording() starts the encoder threads, and
 * the MediaMuxer starts once every encoder has added its track. stopRecording() only asks the
 * encoders to end their streams: the last one to finish stops the muxer and tells the listener,
 * on its own thread.
 */
public class MediaMuxerWrapper {
    public interface MediaMuxerListener {
        void onMediaMuxerStart();

        void onMediaMuxerStop();
    }

    /**
     * Set at the end of a successful prepare(); the GL thread polls it before drawing into the
     * video encoder.
     */
    public volatile boolean prepared;

    private final File mOutput;
    /**
     * Its size is the number of tracks the muxer waits for before starting; encoders add
     * themselves from their constructor, so all must exist before prepare().
     */
    private final List<Encoder> mEncoders = new ArrayList<>();
    private MediaMuxerListener mListener;
    private MediaMuxer mMuxer;
    private int mTracks;
    private int mRunning;
    private boolean mThreadsStarted;
    private boolean mMuxerStarted;
    private volatile boolean mStopRequested;

    public MediaMuxerWrapper(File output) {
        mOutput = output;
    }

    public void setListener(MediaMuxerListener listener) {
        mListener = listener;
    }

    synchronized void addEncoder(Encoder encoder) {
        mEncoders.add(encoder);
    }

    /**
     * Opens the file and prepares every encoder. On failure everything opened so far is released
     * and the empty file deleted before the exception (a MediaFormatException when a codec refused
     * its format) is thrown.
     */
    public void prepare() throws IOException {
        try {
            mMuxer = new MediaMuxer(mOutput.getPath(), MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
            for (Encoder encoder : mEncoders) encoder.prepare();
        } catch (IOException | RuntimeException e) {
            // Encoders never prepared are released too; Encoder.release() returns at once without
            // a codec.
            for (Encoder encoder : mEncoders) encoder.release();
            // The muxer never started here, so releaseMuxer also deletes the empty file.
            releaseMuxer();
            throw e;
        }
        // Set only after everything is open, so startRecording() and the GL thread never see a
        // half-prepared recorder.
        prepared = true;
    }

    public void startRecording() {
        synchronized (this) {
            // Ignored before a successful prepare() and on a second call.
            if (!prepared || mThreadsStarted) return;
            mThreadsStarted = true;
            // Counted before any thread starts, so an encoder that stops at once cannot bring
            // mRunning to 0 while others are still starting.
            mRunning = mEncoders.size();
        }
        for (Encoder encoder : mEncoders) encoder.start();
    }

    /**
     * True from a successful prepare() until stopRecording(), so that a stop arriving before
     * startRecording() still ends the encoders (they stop as soon as they start).
     */
    public boolean isStarted() {
        return prepared && !mStopRequested;
    }

    /**
     * Returns at once: the encoders end their streams on their threads, and onMediaMuxerStop
     * follows when the last one is done.
     */
    public void stopRecording() {
        synchronized (this) {
            if (!prepared || mStopRequested) return;
            mStopRequested = true;
            // Wakes encoder threads blocked in awaitStart(), which then drop their samples and run
            // on to the end of their streams.
            notifyAll();
        }
        for (Encoder encoder : mEncoders) encoder.endOfInput();
    }

    int addTrack(MediaFormat format) {
        final int track;
        final boolean start;
        synchronized (this) {
            // MediaMuxer takes no tracks once started, so it starts only when the last encoder has
            // added its own. Example: with an audio and a video encoder, the second addTrack
            // starts it.
            track = mMuxer.addTrack(format);
            start = ++mTracks == mEncoders.size();
            if (start) {
                mMuxer.start();
                mMuxerStarted = true;
                notifyAll();
            }
        }
        // Called outside the lock, on the encoder thread that added the last track.
        if (start && mListener != null) mListener.onMediaMuxerStart();
        return track;
    }

    /**
     * Blocks an encoder thread until the muxer has started. False when it never will: a stop was
     * asked for, or an encoder ended before adding its track. The samples are then dropped.
     */
    synchronized boolean awaitStart() {
        // The third condition catches an encoder that ended before adding its track: the muxer can
        // then never get all of them.
        while (!mMuxerStarted && !mStopRequested && mRunning == mEncoders.size()) {
            try {
                wait();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                break;
            }
        }
        return mMuxerStarted;
    }

    synchronized void writeSampleData(int track, ByteBuffer data, MediaCodec.BufferInfo info) {
        // Samples before the start are dropped. releaseMuxer runs only after the last encoder
        // thread has stopped, so mMuxer is still set while threads write.
        if (mMuxerStarted) mMuxer.writeSampleData(track, data, info);
    }

    void encoderStopped() {
        synchronized (this) {
            notifyAll();
            // Every waiter in awaitStart() rechecks mRunning; the last encoder to stop releases
            // the muxer and tells the listener, outside the lock.
            if (--mRunning > 0) return;
        }
        releaseMuxer();
        if (mListener != null) mListener.onMediaMuxerStop();
    }

    private synchronized void releaseMuxer() {
        if (mMuxer == null) return;
        try {
            // MediaMuxer.stop throws IllegalStateException in some cases, such as a track that got
            // no samples; it is logged and the muxer is released all the same.
            if (mMuxerStarted) mMuxer.stop();
        } catch (IllegalStateException e) {
            ProExpApp.error(e);
        } finally {
            mMuxer.release();
            mMuxer = null;
        }
        // A muxer that never started has written nothing playable.
        if (!mMuxerStarted && mOutput.delete()) ProExpApp.log("Recorder: empty %s deleted", mOutput);
    }

    /**
     * One track: a codec whose output a thread of its own writes to the muxer until the end of
     * its stream, and then releases.
     */
    abstract static class Encoder implements Runnable {
        private static final long TIMEOUT_US = 10000;
        // After the end of input, a codec silent for this long is given up on.
        private static final long END_TIMEOUT_MS = 2000;

        final MediaMuxerWrapper mMuxer;
        MediaCodec mCodec;
        /**
         * Set by the thread calling stopRecording() and read by the encoder and capture threads.
         */
        volatile boolean mEndOfInput;

        Encoder(MediaMuxerWrapper muxer) {
            mMuxer = muxer;
            muxer.addEncoder(this);
        }

        abstract MediaFormat createFormat();

        /**
         * Between configure and start.
         */
        void onConfigured() {
        }

        void prepare() throws MediaFormatException {
            final MediaFormat format = createFormat();
            try {
                mCodec = MediaCodec.createEncoderByType(format.getString(MediaFormat.KEY_MIME));
                mCodec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
                // Between configure and start is where MediaCodec allows things such as
                // createInputSurface.
                onConfigured();
                mCodec.start();
            } catch (IOException | IllegalArgumentException | IllegalStateException e) {
                // IllegalStateException includes MediaCodec.CodecException.
                throw new MediaFormatException(format, e);
            }
        }

        void start() {
            new Thread(this, getClass().getSimpleName()).start();
        }

        void endOfInput() {
            mEndOfInput = true;
        }

        synchronized void release() {
            // Reached from a failed prepare(), from the end of run() and possibly both; a second
            // call does nothing.
            if (mCodec == null) return;
            try {
                // A codec that was configured but never started rejects stop; it is still
                // released.
                mCodec.stop();
            } catch (IllegalStateException e) {
                // Not started.
            }
            mCodec.release();
            mCodec = null;
        }

        @Override
        public void run() {
            final MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            // -1 until the output format arrives; samples before that are not written.
            int track = -1;
            long lastPts = 0;
            long silentSince = 0;
            try {
                while (true) {
                    final int index = mCodec.dequeueOutputBuffer(info, TIMEOUT_US);
                    if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                        // Reported once before the first output; this call may start the muxer.
                        track = mMuxer.addTrack(mCodec.getOutputFormat());
                    } else if (index >= 0) {
                        // Any output resets the end timeout.
                        silentSince = 0;
                        final ByteBuffer data = mCodec.getOutputBuffer(index);
                        // Codec config data already reached the muxer with the output format.
                        if ((info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0 && info.size > 0 && track >= 0
                            && mMuxer.awaitStart()) {
                            // The muxer needs timestamps that never go back within a track, so a
                            // smaller one is raised to the last.
                            info.presentationTimeUs = Math.max(info.presentationTimeUs, lastPts);
                            lastPts = info.presentationTimeUs;
                            ((Buffer) data).position(info.offset);
                            ((Buffer) data).limit(info.offset + info.size);
                            mMuxer.writeSampleData(track, data, info);
                        }
                        // Every dequeued buffer is returned to the codec, whether written or
                        // dropped.
                        mCodec.releaseOutputBuffer(index, false);
                        if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) break;
                    } else if (mEndOfInput) {
                        // Only polls without output count, and only after the end of input; 0
                        // means not counting. At 10 ms per poll, about 200 empty polls end the
                        // loop.
                        if (silentSince == 0) silentSince = System.currentTimeMillis();
                        else if (System.currentTimeMillis() - silentSince > END_TIMEOUT_MS) break;
                    }
                }
            } catch (RuntimeException e) {
                ProExpApp.error(e);
            } finally {
                // The codec is released before encoderStopped(), which on the last encoder stops
                // the muxer and calls the listener on this thread.
                release();
                mMuxer.encoderStopped();
            }
        }
    }
}
