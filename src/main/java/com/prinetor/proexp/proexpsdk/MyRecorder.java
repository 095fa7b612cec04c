/*
 * Records GL-drawn frames and audio into an MP4 file. prepareEncoder builds a video encoder, an
 * audio recorder and an MPEG-4 muxer. firstTimeSetup then starts the video encoder and runs audio
 * capture on its own thread. Each frame goes through makeCurrent, then swapBuffers, which first
 * drains encoded output into the muxer. stop drains to end of stream and releases everything; a
 * non-null video recorder is what marks recording as active.
 */
package com.prinetor.proexp.proexpsdk;

import android.media.MediaMuxer;
import android.os.Environment;
import android.os.Process;

import java.io.File;

public class MyRecorder {
    private static final String SDCARD = Environment.getExternalStorageDirectory().getPath();
    private MyVideoRecorder mVideoRecorder;
    private MediaMuxer mMediaMuxer = null;
    private MyAudioRecorder mAudioRecorder;
    private AudioThread audioThread;

    public MyRecorder() {
    }

    private String outputFile;

    /**
     * Must run once per recording, since the video recorder doubles as the guard. If any of the
     * three constructors fails, whatever was already built is released before the error is
     * rethrown, with checked exceptions wrapped in RuntimeException.
     */
    public void prepareEncoder(int width, int height) {
        if (mVideoRecorder != null) throw new RuntimeException("prepareEncoder called twice?");

        try {

            mVideoRecorder = new MyVideoRecorder(width, height);
            mAudioRecorder = new MyAudioRecorder();
            mMediaMuxer = new MediaMuxer(getOutputFile(), MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);

        } catch (Exception error) {
            releaseEncoder();
            throw error instanceof RuntimeException ? (RuntimeException) error : new RuntimeException(error);
        }
    }

    /**
     * The path is fixed on the first call and reused after that. The name is the current time in
     * milliseconds plus a fixed suffix, inside a Movies subdirectory named by ProExpInstance.
     */
    public String getOutputFile() {
        if (outputFile == null) {
            File file = new File(Environment.getExternalStorageDirectory() + "/Movies/" + ProExpInstance.getVideoDirName());
            file.mkdir();
            outputFile = new File(file, System.currentTimeMillis() + "exampleapp_video.mp4").getAbsolutePath();
        }
        return outputFile;
    }

    /**
     * Returns true only on the call that starts the encoder, so the caller knows to do one-time GL
     * setup. Later calls, or calls while not recording, return false.
     */
    public boolean firstTimeSetup() {
        if (isRecording() && !mVideoRecorder.started()) {
            try {
                mVideoRecorder.start();
                audioThread = new AudioThread();
                audioThread.start();
                return true;
            } catch (Exception error) {
                releaseEncoder();
                throw (RuntimeException) error;
            }
        }
        return false;
    }

    public boolean isRecording() {
        return mVideoRecorder != null;
    }

    public void makeCurrent() {
        mVideoRecorder.makeCurrent();
    }

    /**
     * Synchronized with stop, so a frame's drain and swap never interleave with teardown.
     */
    public synchronized void swapBuffers() {
        if (!isRecording()) {
            return;
        }
        mVideoRecorder.drainEncoder(mMediaMuxer, false);

        mVideoRecorder.swapBuffers();
    }

    /**
     * Draining with end of stream keeps polling until the encoder emits its last buffer, so every
     * frame reaches the muxer before it is stopped.
     */
    public synchronized void stop() {
        mVideoRecorder.drainEncoder(mMediaMuxer, true);
        releaseEncoder();
    }

    /**
     * Each resource is released and nulled only when present, so a half-finished prepareEncoder
     * can be cleaned up and isRecording turns false afterwards.
     */
    private void releaseEncoder() {
        if (mVideoRecorder != null) {
            mVideoRecorder.release();
            mVideoRecorder = null;
        }

        if (mAudioRecorder != null) {
            mAudioRecorder.release();
            mAudioRecorder = null;
        }

        if (mMediaMuxer != null) {
            // A muxer that never started throws on stop; it is released all the same.
            try {
                mMediaMuxer.stop();
            } finally {
                mMediaMuxer.release();
                mMediaMuxer = null;
            }
        }
    }

    /**
     * Runs audio capture at urgent-audio priority. A failure is reported through ProExpApp.error
     * instead of ending the thread with an uncaught exception.
     */
    private class AudioThread extends Thread {
        @Override
        public void run() {
            Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO);
            try {
                mAudioRecorder.start();
            } catch (Exception ex) {
                ProExpApp.error(ex);
            }

        }
    }
}
