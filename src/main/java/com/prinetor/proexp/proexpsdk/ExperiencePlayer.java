package com.prinetor.proexp.proexpsdk;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.opengl.Matrix;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.Surface;

import com.prinetor.proexp.proexpsdk.utils.Interfaces;
import com.prinetor.proexp.proexpsdk.utils.Tools;
import com.vuforia.ImageTarget;
import com.vuforia.Matrix44F;
import com.vuforia.Tool;
import com.vuforia.TrackableResult;
import com.vuforia.Vec3F;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Plays an experience's movies (its target, and commercials before or after it) one after the
 * other on its tracked image target.
 *
 * Each movie is played by its own VideoPlayerHelper. Its frames go to a SurfaceTexture over a GL
 * texture, made by init() on the GL thread; until then the movie plays without picture, so
 * play() works without GL. Status changes go to the host (onVideoStatus), and play start and end,
 * tracking, fades and pictures go to the listeners, all on the main thread.
 *
 * Threads: init, onRender, play, pause, unload and the video data calls run on the GL thread;
 * reload, setAnimationType, takePicture, onSystemPause and onDestroy on the main thread.
 */
public class ExperiencePlayer implements VideoPlayerHelper.StatusListener {

    /**
     * The result of init().
     */
    public enum InitResult {
        /** The experience is not active: nothing is played or drawn. */
        INACTIVE,
        /**
         * The texture exists and the current movie is loaded or loading.
         */
        DONE
    }

    /** Play, loading and error icons, shared by all players; keyed by drawable id. */
    private static final Map<Integer, Texture> ICONS = new HashMap<>();

    /**
     * The quad's four corners as (u, v) pairs; updateTextureTransformMatrix maps each one through
     * the frame's transform.
     */
    private static final float[] QUAD_TEX_COORDS = {0, 0, 1, 0, 1, 1, 0, 1};
    /**
     * The icon's half-size as a share of the movie's smaller half-side; a movie of 100 by 60 gives
     * half-sides 50 and 30, so an icon 2 × 9 = 18 across.
     */
    private static final float ICON_SIZE = 0.3f;

    private final VideoPlaybackRenderer renderer;
    private final Experience experience;
    private final Context context;
    private final Set<SampleInterfaces.ExperienceListener> listeners = new CopyOnWriteArraySet<>();
    /**
     * Lets inactivity() count from creation for a player that is never drawn.
     */
    private final long createdAt = System.currentTimeMillis();

    /**
     * Read in onVideoStatus, so the next movie starts by itself only while the target is in view.
     */
    volatile boolean tracking;
    volatile boolean invalid;

    // Playback, guarded by this.
    private int movieIndex;
    private volatile VideoPlayerHelper video;
    /**
     * Set on the first PLAYING of a run, so onExperiencePlayStart fires once across all its
     * movies; rewindIfEnded clears it.
     */
    private boolean playStarted;
    /**
     * False while the user has paused the movie; play() then keeps it paused on every frame.
     */
    private volatile boolean enabled = true;

    // Video picture; the texture is made and drawn on the GL thread.
    private volatile int textureId;
    private volatile SurfaceTexture surfaceTexture;
    private Surface surface;
    /**
     * Set on the SurfaceTexture's callback thread and consumed on the GL thread by
     * updateVideoData.
     */
    private volatile boolean frameAvailable;
    /**
     * True once the texture holds a frame; until then no movie is drawn, so an empty texture never
     * shows.
     */
    private volatile boolean hasFrame;
    private final float[] textureMatrix = new float[16];
    /**
     * Direct buffers in native order, so GL can read them: 8 floats × 4 bytes = 32 bytes each.
     */
    private final FloatBuffer videoTexCoords = ByteBuffer.allocateDirect(QUAD_TEX_COORDS.length * 4)
            .order(ByteOrder.nativeOrder()).asFloatBuffer();
    private final FloatBuffer iconTexCoords = ByteBuffer.allocateDirect(QUAD_TEX_COORDS.length * 4)
            .order(ByteOrder.nativeOrder()).asFloatBuffer();

    private volatile boolean inited;
    private volatile long lastRender;
    /**
     * Replaced whole, never changed in place, so a reader on another thread always sees a complete
     * pose.
     */
    private volatile Matrix44F modelViewMatrix = new Matrix44F();
    private volatile Vec3F positiveDims = new Vec3F(0, 0, 0);

    private volatile SampleInterfaces.ExperienceAnimation animation;
    private volatile long animationStart;
    private volatile long animationDuration;

    private volatile boolean pictureRequested;

    /** No GL here: it may run on any thread. */
    public ExperiencePlayer(VideoPlaybackRenderer renderer, Experience experience) {
        this.renderer = renderer;
        this.experience = experience;
        Activity activity = renderer.hostContext.getActivity();
        // The application context, so the player does not hold the activity; with no activity it
        // is null and no icon is drawn.
        this.context = activity == null ? null : activity.getApplicationContext();
        // Rewound after put, so GL reads from the first corner.
        videoTexCoords.put(QUAD_TEX_COORDS).position(0);
        iconTexCoords.put(QUAD_TEX_COORDS).position(0);
    }

    /** Drops the shared icons (main thread, without GL); they are loaded again when next drawn. */
    public static synchronized void deleteTextures() {
        for (Texture texture : ICONS.values()) {
            if (texture != null) {
                texture.delete();
            }
        }
        // Emptied so the next draw loads and uploads each icon again.
        ICONS.clear();
    }

    public void addExperienceListener(SampleInterfaces.ExperienceListener listener) {
        listeners.add(listener);
    }

    public Experience getExperience() {
        return experience;
    }

    /** The movie being played: the target or a commercial. */
    public synchronized Experience.IVideoContainer getMovie() {
        List<Experience.IVideoContainer> movies = experience.getMovies();
        // movieIndex stays within the list: loadMovie sets it only for an index that exists, and
        // reload only from indexOf.
        return movies == null || movies.isEmpty() ? null : movies.get(movieIndex);
    }

    /** Whether the current movie is the experience's last one. */
    public synchronized boolean last() {
        List<Experience.IVideoContainer> movies = experience.getMovies();
        // Also true with no list, and with an empty list, where size() - 1 is -1.
        return movies == null || movieIndex >= movies.size() - 1;
    }

    public VideoPlayerHelper.MEDIA_STATE getStatus() {
        VideoPlayerHelper v = video;
        // NOT_READY whenever no movie is loaded.
        return v == null ? VideoPlayerHelper.MEDIA_STATE.NOT_READY : v.getStatus();
    }

    /** In ms. */
    public int getCurrentPosition() {
        VideoPlayerHelper v = video;
        return v == null ? 0 : v.getCurrentPosition();
    }

    /** In ms; 0 while unknown. */
    public int getCurrentDuration() {
        VideoPlayerHelper v = video;
        return v == null ? 0 : v.getLength();
    }

    // ---------------------------------------------------------------------------------------------
    // Playback
    // ---------------------------------------------------------------------------------------------

    /**
     * GL thread, every frame while tracked: makes the video texture and loads the current movie
     * when they are missing (first call, after reload or after a pause).
     */
    public InitResult init() {
        // Set before the active check, so an inactive experience still counts as inited and is
        // paused and dropped.
        inited = true;
        if (!experience.isActive()) {
            return InitResult.INACTIVE;
        }
        // textureId is 0 on the first call and after unload or onSystemPause cleared it.
        if (textureId == 0) {
            createTexture();
        }
        // createTexture takes the lock itself; loading needs it because reload and status changes
        // run on the main thread.
        synchronized (this) {
            ensureLoaded();
        }
        return InitResult.DONE;
    }

    /** GL thread: prepares the first movie before its target is seen. */
    public void preload() {
        init();
    }

    /**
     * Whether init() or preload() has run, so that the renderer plays, pauses and drops this player
     * (also when its experience is inactive or its texture went with a pause).
     */
    public boolean inited() {
        return inited;
    }

    /** Called every frame for a player in view; it does nothing while the user has paused it. */
    public synchronized void play() {
        if (!experience.isActive()) {
            return;
        }
        // The movie may load here before init; it plays without picture until createTexture hands
        // it a surface.
        ensureLoaded();
        if (video == null) {
            return;
        }
        // Applied on every frame, so a movie the user paused stays paused even when in view.
        if (enabled) {
            video.play();
        } else {
            video.pause();
        }
    }

    /** Called every frame for a player out of view. */
    public synchronized void pause() {
        if (video != null) {
            video.pause();
        }
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isEnabled() {
        return enabled;
    }

    /** After the last movie has ended: back to the first movie, ready to play again. */
    public synchronized void rewindIfEnded() {
        if (video == null || video.getStatus() != VideoPlayerHelper.MEDIA_STATE.ENDED) {
            return;
        }
        // Cleared so the next PLAYING reports onExperiencePlayStart again.
        playStarted = false;
        // The first movie only rewinds; from any later one movie 0 is loaded again, not playing.
        if (movieIndex == 0) {
            video.rewind();
        } else {
            loadMovie(0, false);
        }
    }

    /**
     * Main thread, after the target's content index changed: drops the current movie; the target,
     * with its new content, is loaded by the next init() or play().
     */
    public synchronized void reload() {
        // With video null, the next init() or play() loads the movie at movieIndex.
        releaseVideo();
        List<Experience.IVideoContainer> movies = experience.getMovies();
        // If the target is not among the movies, movieIndex stays as it was.
        if (movies != null && movies.contains(experience.getTarget())) {
            movieIndex = movies.indexOf(experience.getTarget());
        }
        // The old content's frame is not drawn until the new movie delivers one.
        hasFrame = false;
    }

    /** Holds the lock. */
    private void ensureLoaded() {
        if (video == null) {
            loadMovie(movieIndex, false);
        }
    }

    /** Holds the lock. The last movie loops when the target asks for it. */
    private void loadMovie(int index, boolean playWhenReady) {
        // Released first, so a status still coming from the old helper no longer matches video and
        // is dropped.
        releaseVideo();
        List<Experience.IVideoContainer> movies = experience.getMovies();
        // An index past the end leaves no movie loaded and movieIndex unchanged.
        if (movies == null || index >= movies.size()) {
            return;
        }
        movieIndex = index;
        // Only the last movie can loop, so commercials before it always end and hand on.
        boolean loop = index == movies.size() - 1 && experience.getTarget().isLoop();
        video = new VideoPlayerHelper(this);
        // surface is null before init(); createTexture passes it to this helper later.
        video.load(movies.get(index).getVideo(context), loop, surface, playWhenReady);
    }

    /** Holds the lock. */
    private void releaseVideo() {
        if (video != null) {
            video.release();
            video = null;
        }
    }

    @Override
    public void onStatus(final VideoPlayerHelper helper, final VideoPlayerHelper.MEDIA_STATE status) {
        // Status comes on the player's thread; it is handled on the main thread.
        Tools.dispatchToMain(new Runnable() {
            @Override
            public void run() {
                onVideoStatus(helper, status);
            }
        });
    }

    /**
     * Main thread. The host hears of the status while getMovie() is still the movie it concerns;
     * after an ended movie the next one is loaded, or the experience ends with the last one.
     */
    private void onVideoStatus(VideoPlayerHelper helper, VideoPlayerHelper.MEDIA_STATE status) {
        boolean start = false;
        synchronized (this) {
            // A status from a helper already released (by reload, loadMovie or a pause) is
            // ignored.
            if (helper != video) {
                return;
            }
            if (status == VideoPlayerHelper.MEDIA_STATE.PLAYING && !playStarted) {
                playStarted = true;
                start = true;
            }
        }
        // The host and listeners are called outside the lock, so they may call back into the
        // player.
        renderer.hostContext.onVideoStatus(this, status);
        for (SampleInterfaces.ExperienceListener l : listeners) {
            if (start) {
                l.onExperiencePlayStart(this);
            }
            if (status == VideoPlayerHelper.MEDIA_STATE.ERROR) {
                l.onExperienceMediaFail(helper.getPath());
            }
        }
        if (status != VideoPlayerHelper.MEDIA_STATE.ENDED) {
            return;
        }
        // Checked again, because the host or a listener may have changed the movie meanwhile.
        synchronized (this) {
            if (helper != video) {
                return;
            }
            if (!last()) {
                // The next movie starts at once only if the target is in view and not paused;
                // otherwise it waits for play().
                loadMovie(movieIndex + 1, tracking && enabled);
                return;
            }
        }
        for (SampleInterfaces.ExperienceListener l : listeners) {
            l.onExperiencePlayEnd(this);
        }
    }

    /** Listeners hear only of changes; called every frame while nothing is tracked. */
    public void setTracking(final boolean tracking) {
        if (this.tracking == tracking) {
            return;
        }
        this.tracking = tracking;
        // Each task carries its own value, so listeners hear every change in order even if
        // tracking flips again before it runs.
        Tools.dispatchToMain(new Runnable() {
            @Override
            public void run() {
                for (SampleInterfaces.ExperienceListener l : listeners) {
                    if (tracking) {
                        l.onExperienceTrackStart(ExperiencePlayer.this);
                    } else {
                        l.onExperienceTrackEnd(ExperiencePlayer.this);
                    }
                }
            }
        });
    }

    /** Whether it was drawn at or after the given time (ms). */
    public boolean isActive(long since) {
        return lastRender >= since;
    }

    /** Ms since it was last drawn, or since it was made if it never was. */
    public long inactivity(long now) {
        // Created at 1000 and never drawn, at 5000 this gives 4000.
        return now - Math.max(createdAt, lastRender);
    }

    // ---------------------------------------------------------------------------------------------
    // Release
    // ---------------------------------------------------------------------------------------------

    /**
     * GL thread, when the renderer drops the player. With deleteTexture, the video texture is
     * deleted too (it belongs to the current context).
     */
    public synchronized void unload(boolean deleteTexture) {
        // The movie is released before the surface it draws into.
        releaseVideo();
        releaseSurface();
        // Without deleteTexture the id is only forgotten, as when the context that owned it is
        // already gone.
        if (deleteTexture && textureId != 0) {
            GLES20.glDeleteTextures(1, new int[]{textureId}, 0);
        }
        // 0 makes the next init() create a new texture.
        textureId = 0;
    }

    /**
     * Main thread, before the GL context is lost: releases the movie and the surface. The texture
     * goes with the context.
     */
    public synchronized void onSystemPause() {
        releaseVideo();
        releaseSurface();
        // Not deleted: the id belongs to the context being lost.
        textureId = 0;
    }

    public void onDestroy() {
        onSystemPause();
    }

    /** Holds the lock. */
    private void releaseSurface() {
        if (surface != null) {
            surface.release();
            surface = null;
        }
        if (surfaceTexture != null) {
            surfaceTexture.release();
            surfaceTexture = null;
        }
        // Cleared so onRender draws nothing from the released texture.
        hasFrame = false;
        frameAvailable = false;
    }

    // ---------------------------------------------------------------------------------------------
    // GL
    // ---------------------------------------------------------------------------------------------

    /** GL thread: the external texture the movies are drawn into. */
    private void createTexture() {
        int[] ids = new int[1];
        GLES20.glGenTextures(1, ids, 0);
        // Movie frames need an external OES texture, which allows only these filters and
        // clamp-to-edge wrapping.
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, ids[0]);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, 0);

        // Texture, surface and current movie change together, so a movie loaded earlier gets the
        // surface here and a later one in loadMovie.
        synchronized (this) {
            textureId = ids[0];
            surfaceTexture = new SurfaceTexture(textureId);
            surfaceTexture.setOnFrameAvailableListener(new SurfaceTexture.OnFrameAvailableListener() {
                @Override
                public void onFrameAvailable(SurfaceTexture st) {
                    // This callback runs off the GL thread, so it only raises a flag;
                    // updateTexImage must run on the GL thread.
                    frameAvailable = true;
                }
            });
            surface = new Surface(surfaceTexture);
            if (video != null) {
                video.setSurface(surface);
            }
        }
    }

    /** GL thread, while playing: takes the newest movie frame into the texture. */
    public void updateVideoData() {
        SurfaceTexture st = surfaceTexture;
        if (st != null && frameAvailable) {
            // Cleared before the update, so a frame that arrives during it raises the flag again
            // and is not missed.
            frameAvailable = false;
            st.updateTexImage();
            hasFrame = true;
        }
    }

    /** GL thread: applies the movie frame's transform to the quad's texture coordinates. */
    public void updateTextureTransformMatrix() {
        SurfaceTexture st = surfaceTexture;
        if (st == null || !hasFrame) {
            return;
        }
        // The transform can change with each frame, so the corners are mapped again each time.
        st.getTransformMatrix(textureMatrix);
        float[] in = new float[4];
        float[] out = new float[4];
        // Each corner goes through as (u, v, 0, 1); a transform that flips vertically turns (0, 0)
        // into (0, 1).
        for (int i = 0; i < 4; i++) {
            in[0] = QUAD_TEX_COORDS[i * 2];
            in[1] = QUAD_TEX_COORDS[i * 2 + 1];
            in[2] = 0;
            in[3] = 1;
            Matrix.multiplyMV(out, 0, textureMatrix, 0, in, 0);
            videoTexCoords.put(i * 2, out[0]);
            videoTexCoords.put(i * 2 + 1, out[1]);
        }
    }

    /** The target's pose, as last drawn. */
    public Matrix44F getModelViewMatrix() {
        return modelViewMatrix;
    }

    /** Half the width and height of the drawn movie, in target units. */
    public Vec3F getTargetPositiveDims() {
        return positiveDims;
    }

    /**
     * GL thread: draws the movie on the target, and an icon over it while it is loading, paused or
     * failed. The movie keeps its aspect, fitted to the target's width (or height, with scale axis
     * "y"), then scaled, turned and moved as the target and experience say.
     */
    public void onRender(TrackableResult result, float[] projectionMatrix) {
        // Feeds isActive and inactivity, and sets the loading spinner's angle.
        lastRender = System.currentTimeMillis();
        Matrix44F pose = Tool.convertPose2GLMatrix(result.getPose());
        modelViewMatrix = pose;

        Target target = experience.getTarget();
        float[] size = ((ImageTarget) result.getTrackable()).getSize().getData();
        float halfWidth = size[0] / 2;
        float halfHeight = size[1] / 2;
        VideoPlayerHelper v = video;
        // While the movie size is unknown, the quad keeps the target's own shape.
        if (v != null && v.getVideoWidth() > 0 && v.getVideoHeight() > 0) {
            // Height over width: 1920 by 1080 gives 0.5625, so a target 200 wide gives half-sides
            // 100 and 56.25.
            float aspect = v.getVideoHeight() / (float) v.getVideoWidth();
            if ("y".equalsIgnoreCase(target.getScale_axis())) {
                // Keeps the target's height: a half-height of 50 gives a half-width of 50 / 0.5625
                // ≈ 88.9.
                halfWidth = halfHeight / aspect;
            } else {
                halfHeight = halfWidth * aspect;
            }
        }
        // Zero or a negative value counts as 1.
        float scale = target.scale_value > 0 ? target.scale_value : 1;
        halfWidth *= scale;
        halfHeight *= scale;
        // A new object, not changed in place, because readers on other threads share it.
        positiveDims = new Vec3F(halfWidth, halfHeight, 0);

        float[] modelView = new float[16];
        // Translated, then turned by experience.rotation degrees about z, so the quad turns about
        // its own centre before it is moved.
        Matrix.translateM(modelView, 0, pose.getData(), 0, target.translation_x, target.translation_y,
                target.translation_z);
        Matrix.rotateM(modelView, 0, experience.rotation, 0, 0, 1);
        float[] mvp = new float[16];
        Matrix.multiplyMM(mvp, 0, projectionMatrix, 0, modelView, 0);

        // No culling, so the quad shows from either side; blending serves the fade and the icons'
        // transparency; both are restored below.
        GLES20.glDisable(GLES20.GL_CULL_FACE);
        GLES20.glEnable(GLES20.GL_BLEND);
        VideoPlayerHelper.MEDIA_STATE status = getStatus();
        // Nothing is drawn until a frame is in the texture.
        if (hasFrame && textureId != 0) {
            float[] videoMvp = new float[16];
            Matrix.scaleM(videoMvp, 0, mvp, 0, halfWidth, halfHeight, 1);
            drawVideo(videoMvp, fade());
        }
        int icon = iconFor(status);
        if (icon != 0) {
            // 0.3 of the smaller half-side: half-sides 100 and 56.25 give an icon half of 16.875.
            float half = Math.min(halfWidth, halfHeight) * ICON_SIZE;
            float[] iconMvp = mvp.clone();
            if (icon == ProExpInstance.getDrawableLoading() && ProExpInstance.isAnimateLoading()) {
                // 0.36° per ms is one full turn per 1000 ms.
                Matrix.rotateM(iconMvp, 0, -(lastRender % 1000) * 0.36f, 0, 0, 1);
            }
            Matrix.scaleM(iconMvp, 0, half, half, 1);
            drawIcon(icon, iconMvp);
        }
        GLES20.glDisable(GLES20.GL_BLEND);
        GLES20.glEnable(GLES20.GL_CULL_FACE);

        // Cleared before the capture, so a request made meanwhile is served on a later frame.
        if (pictureRequested) {
            pictureRequested = false;
            capturePicture();
        }
    }

    /** The drawable id of the icon to show, or 0 for none. */
    private int iconFor(VideoPlayerHelper.MEDIA_STATE status) {
        switch (status) {
            case PLAYING:
                // While the user has paused it, a movie still playing shows the play icon.
                return enabled ? 0 : ProExpInstance.getDrawablePlay();
            case PAUSED:
            case ENDED:
                return ProExpInstance.getDrawablePlay();
            case ERROR:
                return ProExpInstance.getDrawableError();
            default:
                // Any other status shows the loading icon.
                return ProExpInstance.getDrawableLoading();
        }
    }

    /** The opacity of the movie in the current fade, 0 to 1. */
    private float fade() {
        SampleInterfaces.ExperienceAnimation a = animation;
        if (a == null) {
            return 1;
        }
        // A duration of zero or less jumps to the end; before the start t is negative and clamps
        // to 0. 500 ms long and 250 ms in gives 0.5.
        float t = animationDuration <= 0 ? 1
                : (System.currentTimeMillis() - animationStart) / (float) animationDuration;
        t = Math.max(0, Math.min(1, t));
        // FADEIN rises from 0 to 1; any other animation falls from 1 to 0.
        return a == SampleInterfaces.ExperienceAnimation.FADEIN ? t : 1 - t;
    }

    /**
     * With the chroma or luma shader, the fade is a shader uniform; the plain shader has none, so
     * there it is the blend's constant alpha.
     */
    private void drawVideo(float[] mvp, float fade) {
        Target target = experience.getTarget();
        VideoPlaybackRenderer.GLRenderInfo info = renderer.glRenderInfo;
        // Chroma wins when both chroma and luma are on.
        VideoPlaybackRenderer.ShaderInfo shader = target.isChroma_active() ? info.chromaVideoShaderInfo
                : target.isLuma_active() ? info.lumaShaderInfo : info.videoShaderInfo;
        // With no shader for this kind of movie, nothing is drawn.
        if (shader == null) {
            return;
        }
        GLES20.glUseProgram(shader.shaderID);
        if (shader instanceof VideoPlaybackRenderer.AlphaShaderInfo) {
            GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
            GLES20.glUniform1f(((VideoPlaybackRenderer.AlphaShaderInfo) shader).fadeHandle, fade);
        } else {
            // The constant alpha is the fade: at 0.25 the movie counts for a quarter and what lies
            // behind for three quarters.
            GLES20.glBlendColor(0, 0, 0, fade);
            GLES20.glBlendFunc(GLES20.GL_CONSTANT_ALPHA, GLES20.GL_ONE_MINUS_CONSTANT_ALPHA);
        }
        if (shader instanceof VideoPlaybackRenderer.ChromaShaderInfo) {
            // The shader takes the colour in 0-255 and the tolerance in percent.
            VideoPlaybackRenderer.ChromaShaderInfo chroma = (VideoPlaybackRenderer.ChromaShaderInfo) shader;
            GLES20.glUniform3f(chroma.chromaColorVecHandle, target.getChroma_r(), target.getChroma_g(),
                    target.getChroma_b());
            GLES20.glUniform1f(chroma.chromaColorToleranceHandle, target.getChroma_tolerance());
            GLES20.glUniform1f(chroma.chromaColorEdge0Handle, target.getChroma_edge0());
            GLES20.glUniform1f(chroma.chromaColorEdge1Handle, target.getChroma_edge1());
        }
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textureId);
        // Sampler 0 matches the unit made active above.
        GLES20.glUniform1i(shader.texSamplerOESHandle, 0);
        drawQuad(shader.vertexHandle, shader.texCoordHandle, shader.MVPMatrixHandle, videoTexCoords, mvp);
        // Unbound so later drawing does not use the movie texture.
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, 0);
    }

    /** Drawn over the movie, without depth test. */
    private void drawIcon(int drawableId, float[] mvp) {
        VideoPlaybackRenderer.GLRenderInfo info = renderer.glRenderInfo;
        int texture = iconTexture(context, drawableId);
        // No icon, no context or no keyframe shader: nothing is drawn.
        if (texture == 0 || info.keyframeShaderID == 0) {
            return;
        }
        // Depth test is off so the movie quad cannot hide the icon; it is turned on again
        // afterwards, whatever it was before.
        GLES20.glDisable(GLES20.GL_DEPTH_TEST);
        GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
        GLES20.glUseProgram(info.keyframeShaderID);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture);
        GLES20.glUniform1i(info.keyframeTexSampler2DHandle, 0);
        drawQuad(info.keyframeVertexHandle, info.keyframeTexCoordHandle, info.keyframeMVPMatrixHandle,
                iconTexCoords, mvp);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
        GLES20.glEnable(GLES20.GL_DEPTH_TEST);
    }

    /**
     * The attribute arrays are disabled after drawing, so later drawing does not read these
     * pointers.
     */
    private void drawQuad(int vertexHandle, int texCoordHandle, int mvpHandle, FloatBuffer texCoords, float[] mvp) {
        VideoPlaybackRenderer.GLRenderInfo info = renderer.glRenderInfo;
        GLES20.glVertexAttribPointer(vertexHandle, 3, GLES20.GL_FLOAT, false, 0, info.quadVertices);
        GLES20.glVertexAttribPointer(texCoordHandle, 2, GLES20.GL_FLOAT, false, 0, texCoords);
        GLES20.glEnableVertexAttribArray(vertexHandle);
        GLES20.glEnableVertexAttribArray(texCoordHandle);
        GLES20.glUniformMatrix4fv(mvpHandle, 1, false, mvp, 0);
        GLES20.glDrawElements(GLES20.GL_TRIANGLES, VideoPlaybackRenderer.NUM_QUAD_INDEX, GLES20.GL_UNSIGNED_SHORT,
                info.quadIndices);
        GLES20.glDisableVertexAttribArray(vertexHandle);
        GLES20.glDisableVertexAttribArray(texCoordHandle);
    }

    /** GL thread: the icon's texture, loaded and uploaded on first use; 0 if there is none. */
    private static synchronized int iconTexture(Context context, int drawableId) {
        // With no context no icon is ever loaded.
        if (drawableId == 0 || context == null) {
            return 0;
        }
        if (!ICONS.containsKey(drawableId)) {
            Texture texture = Texture.loadTextureFromResource(context, drawableId);
            if (texture != null) {
                // mTextureID receives the new GL name; the bitmap data is uploaded as mWidth ×
                // mHeight RGBA bytes.
                GLES20.glGenTextures(1, texture.mTextureID, 0);
                GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture.mTextureID[0]);
                GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
                GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
                GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, texture.mWidth, texture.mHeight, 0,
                        GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, texture.mData);
                GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
            }
            // A drawable that fails to load is remembered as null, so it is not decoded every frame.
            ICONS.put(drawableId, texture);
        }
        Texture texture = ICONS.get(drawableId);
        return texture == null ? 0 : texture.mTextureID[0];
    }

    // ---------------------------------------------------------------------------------------------
    // Fades, pictures and recordings
    // ---------------------------------------------------------------------------------------------

    /**
     * Main thread: fades the movie in or out over durationMs, after delayMs. The listeners hear
     * onExperienceAnimDone when it is over, whether or not the target is in view.
     */
    public void setAnimationType(final SampleInterfaces.ExperienceAnimation type, long durationMs, long delayMs) {
        // The start lies delayMs ahead; fade() clamps to 0 until then, so a fade-in stays hidden
        // and a fade-out fully shown during the delay.
        animationStart = System.currentTimeMillis() + delayMs;
        animationDuration = durationMs;
        // Set last: a reader that sees the new type through the volatile write also sees its start
        // and duration.
        animation = type;
        // Timed, not tied to drawing, so it fires with the target out of view; a new fade does not
        // cancel an earlier one's callback.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                for (SampleInterfaces.ExperienceListener l : listeners) {
                    l.onExperienceAnimDone(type);
                }
            }
        }, delayMs + durationMs);
    }

    /** Main thread: the picture is grabbed after the next time the target is drawn. */
    public void takePicture() {
        // Read on the GL thread in onRender; if the target is not drawn again, no picture is
        // taken.
        pictureRequested = true;
    }

    /**
     * GL thread: reads the screen into a bitmap (GL rows run bottom-up in RGBA), hands it to the
     * listeners, and saves it as a JPEG in the background.
     */
    private void capturePicture() {
        DisplayMetrics metrics = renderer.getMetrics();
        int width = metrics.widthPixels;
        int height = metrics.heightPixels;
        // The whole screen, from GL's origin at the bottom-left.
        int[] rgba = renderer.grabPixels(0, 0, width, height);
        int[] argb = new int[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                // Row y of the bitmap is GL row height - 1 - y, which turns the picture upright.
                int p = rgba[(height - 1 - y) * width + x];
                // Swaps the lowest and third bytes and keeps the other two: 0xFF0000FF becomes
                // 0xFFFF0000. The mask after >> discards the sign bits.
                argb[y * width + x] = (p & 0xff00ff00) | ((p << 16) & 0x00ff0000) | ((p >> 16) & 0xff);
            }
        }
        final Bitmap bitmap = Bitmap.createBitmap(argb, width, height, Bitmap.Config.ARGB_8888);
        // The same bitmap goes to the listeners and to the saver.
        Tools.dispatchToMain(new Runnable() {
            @Override
            public void run() {
                for (SampleInterfaces.ExperienceListener l : listeners) {
                    l.onExperienceMediaCreated(bitmap);
                }
            }
        });
        // Compressing and writing happen off both the GL and the main thread.
        Tools.dispatchToBack(new Tools.IBJob() {
            @Override
            public void run() {
                savePicture(bitmap);
            }
        });
    }

    private void savePicture(Bitmap bitmap) {
        try {
            File file = Tools.getExternalOutputMediaFile(Tools.ExternalFileType.JPEG);
            FileOutputStream out = new FileOutputStream(file);
            try {
                // JPEG quality 90 of 100.
                bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
            } finally {
                // Closed even when compress throws.
                out.close();
            }
            // Listeners hear of the save only once the scan reports the path.
            Tools.scanMediaFile(context, file.getAbsolutePath(), new Interfaces.IDataJob<String>() {
                @Override
                public void done(String path) {
                    notifyRecordingEnded(path, null);
                }
            });
        } catch (Exception e) {
            ProExpApp.error(e);
            // Any failure in writing or scanning is reported to the listeners with the exception's
            // message.
            notifyRecordingEnded(null, e.getMessage());
        }
    }

    /** Any thread: a saved picture or recording (path), or why it failed (error). */
    public void notifyRecordingEnded(final String path, final String error) {
        Tools.dispatchToMain(new Runnable() {
            @Override
            public void run() {
                for (SampleInterfaces.ExperienceListener l : listeners) {
                    // A null path means failure.
                    if (path != null) {
                        l.onExperienceMediaSaved(path);
                    } else {
                        l.onExperienceMediaFail(error);
                    }
                }
            }
        });
    }

    public boolean isRecording() {
        return renderer.isRecording();
    }

    public void startRecording(long maxLengthMs) {
        renderer.startRecording(maxLengthMs);
    }

    public void stopRecording() {
        renderer.stopRecording();
    }
}
