package com.prinetor.proexp.proexpsdk.recorder;

import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.opengl.EGL14;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;
import android.opengl.GLES20;
import android.view.Surface;

import com.prinetor.proexp.proexpsdk.MediaInputSurface;
import com.prinetor.proexp.proexpsdk.ProExpApp;

/**
 * H.264 at 4194304 bits per second and 30 fps, with a key frame every 5 seconds. Frames come from
 * the GL thread: what it draws between drawBegin() and drawEnd() goes into the codec's input
 * surface.
 */
public class MediaVideoEncoder extends MediaMuxerWrapper.Encoder {
    private static final String MIME_TYPE = "video/avc";
    private static final int BIT_RATE = 4194304;
    private static final int FRAME_RATE = 30;
    private static final int I_FRAME_INTERVAL = 5;

    private final int mWidth;
    private final int mHeight;
    // Guarded by this: the encoder thread releases them, unless a frame is being drawn, in which
    // case drawEnd does.
    private Surface mSurface;
    private MediaInputSurface mInputSurface;
    private boolean mDrawing;
    private boolean mReleasePending;

    private EGLDisplay mSavedDisplay;
    private EGLSurface mSavedDrawSurface;
    private EGLSurface mSavedReadSurface;
    private EGLContext mSavedContext;

    public MediaVideoEncoder(MediaMuxerWrapper muxer, int width, int height) {
        super(muxer);
        // Encoders want whole 16x16 macroblocks; the scene is scaled into the smaller frame.
        mWidth = width & ~15;
        mHeight = height & ~15;
    }

    @Override
    MediaFormat createFormat() {
        final MediaFormat format = MediaFormat.createVideoFormat(MIME_TYPE, mWidth, mHeight);
        // Frames arrive through the Surface from createInputSurface, not through byte buffers, so
        // the codec takes the surface color format.
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
        format.setInteger(MediaFormat.KEY_BIT_RATE, BIT_RATE);
        format.setInteger(MediaFormat.KEY_FRAME_RATE, FRAME_RATE);
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, I_FRAME_INTERVAL);
        return format;
    }

    @Override
    void onConfigured() {
        synchronized (this) {
            // MediaCodec only allows createInputSurface between configure and start.
            mSurface = mCodec.createInputSurface();
        }
    }

    /**
     * GL thread. Saves the current EGL state and makes the encoder's surface current. The EGL
     * surface is made on the first frame, while the GL view's context is current, so that it
     * shares that context's textures and programs. Does nothing once the stream is ending.
     */
    public void drawBegin() {
        synchronized (this) {
            // Checked under the lock, so release cannot free the surface between this check and
            // the drawing. While mDrawing is true, release leaves the surfaces for drawEnd.
            mDrawing = mSurface != null && !mEndOfInput;
            if (!mDrawing) return;
        }
        // makeCurrent below replaces the GL view's surface and context. drawEnd restores them so
        // that the view's own drawing carries on.
        mSavedDisplay = EGL14.eglGetCurrentDisplay();
        mSavedDrawSurface = EGL14.eglGetCurrentSurface(EGL14.EGL_DRAW);
        mSavedReadSurface = EGL14.eglGetCurrentSurface(EGL14.EGL_READ);
        mSavedContext = EGL14.eglGetCurrentContext();
        try {
            if (mInputSurface == null) mInputSurface = new MediaInputSurface(mSurface);
            mInputSurface.makeCurrent();
            // The frame size can differ from the view's size.
            GLES20.glViewport(0, 0, mWidth, mHeight);
        } catch (RuntimeException e) {
            // No video then: the track ends, and the rest of the app keeps running.
            ProExpApp.error(e);
            restoreState();
            synchronized (this) {
                mDrawing = false;
            }
            // mDrawing is already false, so the drawEnd that follows returns at once.
            endOfInput();
        }
    }

    /**
     * GL thread. Sends the frame, stamped now, and restores the EGL state drawBegin saved.
     */
    public void drawEnd() {
        synchronized (this) {
            // Only mDrawing is read under the lock. The surfaces used below stay in place until
            // mDrawing is cleared, because release defers to this method.
            if (!mDrawing) return;
        }
        // The presentation time is in nanoseconds. System.nanoTime is monotonic, so stamps never
        // go backwards.
        mInputSurface.setPresentationTime(System.nanoTime());
        mInputSurface.swapBuffers();
        // The state is restored before any throw, so that a pending release still happens below.
        final boolean restored = restoreState();
        synchronized (this) {
            mDrawing = false;
            if (mReleasePending) releaseSurface();
        }
        if (!restored) throw new RuntimeException("eglMakeCurrent failed");
    }

    private boolean restoreState() {
        return EGL14.eglMakeCurrent(mSavedDisplay, mSavedDrawSurface, mSavedReadSurface, mSavedContext);
    }

    @Override
    synchronized void endOfInput() {
        // Runs once: drawBegin's failure path and the muxer can both call it.
        if (mEndOfInput) return;
        super.endOfInput();
        try {
            // mCodec is null when the codec was never set up. A codec in the wrong state is logged
            // rather than allowed to stop the shutdown.
            if (mCodec != null) mCodec.signalEndOfInputStream();
        } catch (IllegalStateException e) {
            ProExpApp.error(e);
        }
    }

    @Override
    synchronized void release() {
        super.release();
        // The flag is set first. If a frame is in flight, drawEnd sees the flag and releases the
        // surfaces when it ends.
        mReleasePending = true;
        if (!mDrawing) releaseSurface();
    }

    private void releaseSurface() {
        // Once a frame has made the EGL wrapper, only the wrapper is released. mSurface is
        // released directly only when no frame ever made one.
        if (mInputSurface != null) mInputSurface.release();
        else if (mSurface != null) mSurface.release();
        mInputSurface = null;
        mSurface = null;
        mReleasePending = false;
    }
}
