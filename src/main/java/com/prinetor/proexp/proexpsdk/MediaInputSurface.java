package com.prinetor.proexp.proexpsdk;

import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLExt;
import android.opengl.EGLSurface;
import android.view.Surface;

/**
 * An EGL window surface over an encoder's input Surface. It is built on the GL thread, and its
 * context shares textures and programs with the context current there, so the scene can be drawn
 * a second time into the encoder.
 */
public class MediaInputSurface {
    /**
     * The EGL_ANDROID_recordable attribute, which EGL14 has no constant for.
     */
    private static final int EGL_RECORDABLE_ANDROID = 0x3142;

    private final EGLDisplay mDisplay;
    private EGLContext mContext = EGL14.EGL_NO_CONTEXT;
    private EGLSurface mEglSurface = EGL14.EGL_NO_SURFACE;
    private Surface mSurface;

    public MediaInputSurface(Surface surface) {
        if (surface == null) throw new NullPointerException("surface");
        // Kept before any EGL call so that a failed construction still releases it.
        mSurface = surface;
        mDisplay = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
        try {
            // Already initialized by the GL view; initializing again is harmless.
            final int[] version = new int[2];
            if (!EGL14.eglInitialize(mDisplay, version, 0, version, 1)) throw new RuntimeException("eglInitialize failed");

            // Depth, because the scene is drawn with the depth test on.
            final int[] attributes = {EGL14.EGL_RED_SIZE, 8, EGL14.EGL_GREEN_SIZE, 8, EGL14.EGL_BLUE_SIZE, 8,
                                      EGL14.EGL_DEPTH_SIZE, 16, EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
                                      EGL_RECORDABLE_ANDROID, 1, EGL14.EGL_NONE};
            final EGLConfig[] configs = new EGLConfig[1];
            final int[] count = new int[1];
            // A successful call can still match no config, so count is checked too.
            if (!EGL14.eglChooseConfig(mDisplay, attributes, 0, configs, 0, 1, count, 0) || count[0] == 0)
                throw new RuntimeException("No recordable EGL config");

            // The share context is whatever is current on the calling thread. Called off the GL
            // thread, it is EGL_NO_CONTEXT and nothing is shared.
            mContext = EGL14.eglCreateContext(mDisplay, configs[0], EGL14.eglGetCurrentContext(),
                                             new int[]{EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE}, 0);
            SampleUtils.checkEglError("eglCreateContext");
            mEglSurface = EGL14.eglCreateWindowSurface(mDisplay, configs[0], surface, new int[]{EGL14.EGL_NONE}, 0);
            SampleUtils.checkEglError("eglCreateWindowSurface");
        } catch (RuntimeException e) {
            // release skips handles still at their NO_ values, and it also releases the Surface
            // passed in.
            release();
            throw e;
        }
    }

    public void makeCurrent() {
        if (!EGL14.eglMakeCurrent(mDisplay, mEglSurface, mEglSurface, mContext)) throw new RuntimeException("eglMakeCurrent failed");
    }

    public boolean swapBuffers() {
        return EGL14.eglSwapBuffers(mDisplay, mEglSurface);
    }

    public void setPresentationTime(long nsecs) {
        // In nanoseconds. It stamps the frame of the next swapBuffers, so it is called before
        // that.
        EGLExt.eglPresentationTimeANDROID(mDisplay, mEglSurface, nsecs);
    }

    /**
     * Must not be current on any thread. The mDisplay is not terminated: the GL view still uses it.
     */
    public void release() {
        if (mEglSurface != EGL14.EGL_NO_SURFACE) EGL14.eglDestroySurface(mDisplay, mEglSurface);
        if (mContext != EGL14.EGL_NO_CONTEXT) EGL14.eglDestroyContext(mDisplay, mContext);
        mEglSurface = EGL14.EGL_NO_SURFACE;
        mContext = EGL14.EGL_NO_CONTEXT;
        if (mSurface != null) mSurface.release();
        mSurface = null;
    }
}
