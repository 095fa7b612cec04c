package com.prinetor.proexp.proexpsdk;

import android.content.Context;
import android.graphics.PixelFormat;
import android.opengl.GLSurfaceView;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLDisplay;

/**
 * The GL view of the scanner: an OpenGL ES 2.0 surface over which the camera image and the
 * experiences are drawn.
 */
public class SampleApplicationGLView extends GLSurfaceView {

    public SampleApplicationGLView(Context context) {
        super(context);
    }

    /** Call before setRenderer. */
    public void init(boolean translucent, int depth, int stencil) {
        if (translucent) {
            getHolder().setFormat(PixelFormat.TRANSLUCENT);
        }
        // GLSurfaceView throws if the version or the config chooser is set after setRenderer.
        setEGLContextClientVersion(2);
        setEGLConfigChooser(new ConfigChooser(translucent, depth, stencil));
    }

    /**
     * Chooses an ES 2.0 config with exactly RGBA 8888 (translucent) or RGB 565, and at least the
     * given depth and stencil. A recordable config is preferred, so that the same GL content can be
     * drawn into a video encoder's surface.
     */
    private static class ConfigChooser implements GLSurfaceView.EGLConfigChooser {
        /**
         * EGL10 has no constant for the ES 2.0 renderable bit; this is its EGL 1.4 value.
         */
        private static final int EGL_OPENGL_ES2_BIT = 4;
        /**
         * The EGL_ANDROID_recordable attribute, which EGL10 does not define.
         */
        private static final int EGL_RECORDABLE_ANDROID = 0x3142;

        private final int[] rgba;
        private final int depth;
        private final int stencil;

        ConfigChooser(boolean translucent, int depth, int stencil) {
            // Opaque asks for alpha 0, so the exact match below rejects any config with alpha
            // bits.
            rgba = translucent ? new int[]{8, 8, 8, 8} : new int[]{5, 6, 5, 0};
            this.depth = depth;
            this.stencil = stencil;
        }

        @Override
        public EGLConfig chooseConfig(EGL10 egl, EGLDisplay display) {
            // The recordable search comes first; without such a config a plain one is used, and
            // with neither the chooser throws.
            EGLConfig config = choose(egl, display, true);
            if (config == null) {
                config = choose(egl, display, false);
            }
            if (config == null) {
                throw new IllegalArgumentException("No EGL config for OpenGL ES 2.0 was found.");
            }
            return config;
        }

        private EGLConfig choose(EGL10 egl, EGLDisplay display, boolean recordable) {
            int[] attribs = {
                    EGL10.EGL_RED_SIZE, rgba[0],
                    EGL10.EGL_GREEN_SIZE, rgba[1],
                    EGL10.EGL_BLUE_SIZE, rgba[2],
                    EGL10.EGL_ALPHA_SIZE, rgba[3],
                    EGL10.EGL_DEPTH_SIZE, depth,
                    EGL10.EGL_STENCIL_SIZE, stencil,
                    EGL10.EGL_RENDERABLE_TYPE, EGL_OPENGL_ES2_BIT,
                    // Without recordable, the list ends here.
                    recordable ? EGL_RECORDABLE_ANDROID : EGL10.EGL_NONE, 1,
                    EGL10.EGL_NONE
            };
            int[] count = new int[1];
            // The first call only counts the matches; with none, the config array is never made.
            if (!egl.eglChooseConfig(display, attribs, null, 0, count) || count[0] <= 0) {
                return null;
            }
            EGLConfig[] configs = new EGLConfig[count[0]];
            if (!egl.eglChooseConfig(display, attribs, configs, configs.length, count)) {
                return null;
            }
            // eglChooseConfig also returns configs with more colour bits; keep an exact match.
            for (EGLConfig config : configs) {
                // Example: a request for 565 skips an 8888 config that eglChooseConfig listed
                // first. If no config matches exactly, null is returned.
                if (attrib(egl, display, config, EGL10.EGL_RED_SIZE) == rgba[0]
                        && attrib(egl, display, config, EGL10.EGL_GREEN_SIZE) == rgba[1]
                        && attrib(egl, display, config, EGL10.EGL_BLUE_SIZE) == rgba[2]
                        && attrib(egl, display, config, EGL10.EGL_ALPHA_SIZE) == rgba[3]) {
                    return config;
                }
            }
            return null;
        }

        private static int attrib(EGL10 egl, EGLDisplay display, EGLConfig config, int attribute) {
            int[] value = new int[1];
            // A failed query reads as 0, which can only match an alpha of 0.
            return egl.eglGetConfigAttrib(display, config, attribute, value) ? value[0] : 0;
        }
    }
}
