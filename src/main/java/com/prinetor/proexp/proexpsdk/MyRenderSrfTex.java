/*
 * Redirects GL drawing into the recorder's encoder surface for one frame. START saves the caller's
 * current EGL display, surfaces and context, then makes the recorder's surface current. END
 * submits the frame to the recorder and puts the saved state back. START and END must be paired
 * around the drawing; DRAW does nothing here.
 */
package com.prinetor.proexp.proexpsdk;

import android.opengl.EGL14;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;
import android.opengl.GLES20;

public class MyRenderSrfTex  {

    private final int mFboTexW;
    private final int mFboTexH;
    private MyRecorder mRecorder;
    public MyRenderSrfTex(int fboTexW, int fboTexH, MyRecorder recorder) {
        mFboTexW = fboTexW;
        mFboTexH = fboTexH;
        mRecorder = recorder;
    }

    public enum DrawType {START, DRAW, END}

    private EGLDisplay mSavedEglDisplay = null;
    private EGLSurface mSavedEglDrawSurface = null;
    private EGLSurface mSavedEglReadSurface = null;
    private EGLContext mSavedEglContext = null;

    /**
     * The viewport is set to the FBO texture size only on the first frame, when firstTimeSetup has
     * just started the encoder. texId is not read.
     */
    public void draw(DrawType what, int texId) {
        if (what == DrawType.START) {
            saveRenderState();
            SampleUtils.checkGLError("draw_S");
            if (mRecorder.firstTimeSetup()) {
                mRecorder.makeCurrent();
                GLES20.glViewport(0, 0, mFboTexW, mFboTexH);
            } else {
                mRecorder.makeCurrent();
            }
        } else if (what == DrawType.END) {
            mRecorder.swapBuffers();
            SampleUtils.checkGLError("draw_E");
            restoreRenderState();
        }
    }

    private void saveRenderState() {
        mSavedEglDisplay = EGL14.eglGetCurrentDisplay();
        mSavedEglDrawSurface = EGL14.eglGetCurrentSurface(EGL14.EGL_DRAW);
        mSavedEglReadSurface = EGL14.eglGetCurrentSurface(EGL14.EGL_READ);
        mSavedEglContext = EGL14.eglGetCurrentContext();
    }

    /**
     * Throws if the saved state cannot be made current again, since further drawing would
     * otherwise land on the encoder surface.
     */
    private void restoreRenderState() {
        if (!EGL14.eglMakeCurrent(mSavedEglDisplay, mSavedEglDrawSurface, mSavedEglReadSurface, mSavedEglContext)) {
            throw new RuntimeException("eglMakeCurrent failed");
        }
    }


}
