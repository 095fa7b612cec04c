/*
 * Renders the AR video scene each frame, matches tracked image targets to ExperiencePlayer
 * objects, and can record the screen to a video file. onDrawFrame calls draw(DISPLAY), which
 * updates the video textures of active players and then calls mSampleAppRenderer.render(); that
 * leads into renderFrame, which draws every tracked target whose player has finished init(). After
 * the frame, draw plays active players, pauses idle ones, and unloads those that are invalid, over
 * the limit or idle too long. Target names are looked up through
 * hostContext.onGetExperiencePlayer, and the answer comes back through onExperience. While a muxer
 * exists, each displayed frame is drawn a second time into the video encoder.
 */
package com.prinetor.proexp.proexpsdk;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Point;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.util.DisplayMetrics;
import android.view.MotionEvent;

import com.prinetor.proexp.proexpsdk.recorder.MediaAudioEncoder;
import com.prinetor.proexp.proexpsdk.recorder.MediaFormatException;
import com.prinetor.proexp.proexpsdk.recorder.MediaMuxerWrapper;
import com.prinetor.proexp.proexpsdk.recorder.MediaVideoEncoder;
import com.prinetor.proexp.proexpsdk.utils.Interfaces;
import com.prinetor.proexp.proexpsdk.utils.Tools;
import com.vuforia.ImageTarget;
import com.vuforia.Matrix44F;
import com.vuforia.Renderer;
import com.vuforia.State;
import com.vuforia.TrackableResult;
import com.vuforia.Vec2F;
import com.vuforia.Vec3F;
import com.vuforia.Vuforia;

import java.io.File;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

// The renderer class for the VideoPlayback sample. 
public class VideoPlaybackRenderer implements GLSurfaceView.Renderer, SampleAppRendererControl, ExperiencePlayerCallBack, MediaMuxerWrapper.MediaMuxerListener {
    /**
     * Shader that adds a "fade" uniform to the base handles; ChromaShaderInfo and LumaShaderInfo
     * build on it.
     */
    public static class AlphaShaderInfo extends ShaderInfo {
        /**
         * Following the GLES contract, this is -1 when the linked program has no active "fade"
         * uniform.
         */
        final int fadeHandle;

        public AlphaShaderInfo(final Context context, final int vshader, final int fshader) {
            super(context, vshader, fshader);
            fadeHandle = GLES20.glGetUniformLocation(
                shaderID,
                "fade");
            SampleUtils.checkGLError("VideoPlayback AlphaShaderInfo.GetUniformLocation");
        }
    }

    // ---------------------------------------------------------------------------------------------
    // Subclasses
    // ---------------------------------------------------------------------------------------------

    public static class ShaderInfo {
        /**
         * Compiles a program from two raw shader resources and caches its attribute and uniform
         * locations; GL calls need a current context, so instances are built in initRendering on
         * the GL thread.
         */
        public int shaderID;
        public int vertexHandle;
        public int texCoordHandle;
        public int MVPMatrixHandle;
        public int texSamplerOESHandle;

        public ShaderInfo(final Context context, final int vshader, final int fshader) {
            shaderID = SampleUtils
                .createProgramFromShaderSrc(
                    Tools.readRawResource(context, vshader),
                    Tools.readRawResource(context, fshader));
            vertexHandle = GLES20.glGetAttribLocation(shaderID, "vertexPosition");
            texCoordHandle = GLES20.glGetAttribLocation(shaderID, "vertexTexCoord");
            MVPMatrixHandle = GLES20.glGetUniformLocation(shaderID, "modelViewProjectionMatrix");
            texSamplerOESHandle = GLES20.glGetUniformLocation(shaderID, "texSamplerOES");
        }
    }

    /**
     * Chroma-key shader built from vertex_shader and chroma_frag_shader, with extra handles for
     * the key colour, its tolerance and two edge values.
     */
    public static class ChromaShaderInfo extends AlphaShaderInfo {
        public final int chromaColorVecHandle;
        public final int chromaColorToleranceHandle;
        public final int chromaColorEdge0Handle;
        public final int chromaColorEdge1Handle;

        public ChromaShaderInfo(final Context context) {
            super(context, R.raw.vertex_shader, R.raw.chroma_frag_shader);
            chromaColorVecHandle = GLES20.glGetUniformLocation(shaderID, "chromaColor");
            chromaColorToleranceHandle = GLES20.glGetUniformLocation(
                shaderID,
                "chromaColorTolerance");
            chromaColorEdge0Handle = GLES20.glGetUniformLocation(shaderID, "chromaEdge0");
            chromaColorEdge1Handle = GLES20.glGetUniformLocation(shaderID, "chromaEdge1");
            SampleUtils.checkGLError("VideoPlayback ChromaShaderInfo.GetUniformLocation");
        }
    }

    /**
     * Idle limits in seconds; draw multiplies them by 1000 before comparing with
     * player.inactivity, so 5 becomes 5000 ms and 120 becomes 120000 ms.
     */
    private static final int IDLE_INTERVAL_RESET_SECONDS = 5;
    private static final int IDLE_INTERVAL_REMOVE_SECONDS = 120;
    private static final String EXPERIENCE_HISTORY = "VideoPlaybackRenderer.ExperienceHistory";
    private static final String DEBUG_LOG_TAG = "CURRENT_STATUS_LOG";
    /**
     * Target of the current draw pass; draw only advances video data and manages players when this
     * is DISPLAY.
     */
    private DrawTarget mDrawTargetId;
    /**
     * Seconds since the previous renderFrame, capped at 1.0.
     */
    float deltaTime;
    private boolean reloading;
    /**
     * Both are 0 when no timed recording runs; a positive recordEndTime is the deadline that
     * onDrawFrame and renderFrame check.
     */
    private long recordStarTime, recordEndTime;
    /**
     * Wall-clock ms taken on each renderFrame and passed to isActive and inactivity as the
     * reference time.
     */
    private long minActiveDate;
    Matrix44F[] modelViewMatrix;

    /**
     * GL handles and quad buffers shared by all players; initRendering fills them, and keyframe
     * handles stay 0 until then.
     */
    public static class GLRenderInfo{
        public ShaderInfo videoShaderInfo;
        public ShaderInfo chromaVideoShaderInfo;
        public ShaderInfo lumaShaderInfo;
        public int keyframeShaderID = 0;
        public int keyframeVertexHandle = 0;
        public int keyframeTexCoordHandle = 0;
        public int keyframeMVPMatrixHandle = 0;
        public int keyframeTexSampler2DHandle = 0;
        public Buffer quadVertices;
        public Buffer quadTexCoords;
        public Buffer quadIndices;
        public Buffer quadNormals;
    }

    /**
     * Lowercased target names with a request to the host still open, so the same name is not
     * requested twice.
     */
    private List<String> resolveRequests;
    /**
     * Maps a lowercased target name to the earliest time in ms when a failed lookup may be
     * retried.
     */
    private Hashtable<String, Long> errorList;
    /**
     * The quad has 4 vertices and 6 indices, which make two triangles.
     */
    static int NUM_QUAD_VERTEX = 4;
    static int NUM_QUAD_INDEX = 6;
    private VideoTickListner onTickListener;
    SampleInterfaces.ExperienceContext hostContext;
    final GLRenderInfo glRenderInfo;

    /**
     * While false, onDrawFrame returns at once and nothing is drawn or recorded.
     */
    private boolean mIsActive = false;

    private float[] videoQuadAspectRatio, keyframeQuadAspectRatio;

    // Needed to calculate whether a screen tap is inside the target
    private Matrix44F tappingProjectionMatrix = null;

    // This is our renderer associated with our Active Objects (Targets and
    // augmentation)
    private SampleAppRenderer mSampleAppRenderer;
    private float[][] mTexCoordTransformationMatrix = null;

    private SampleApplicationSession vuforiaAppSession;

    /**
     * Private class member reference to the current state of the currently
     * tracked ExperiencePlayers
     */
    private Hashtable<String, ExperiencePlayer> resolvedList;

    /**
     * Players waiting to be added to the resolved list on the next preload.
     * Guarded by preloadListLock.
     */
    private List<ExperiencePlayer> preloadList;
    private final Object preloadListLock = new Object();

    /**
     * Recordings shorter than this many ms are deleted in onMediaMuxerStop.
     */
    private long MIN_RECORD_TIME = 3000;

    private MediaMuxerWrapper mMuxer;
    private MediaVideoEncoder mVideoEncoder;
    private File outputFile;
    private long recordLength;
    /**
     * Retry delays in ms after a failed lookup: 5000 after the first failure and 30000 after any
     * later one.
     */
    private long EXP_TRY_AGAIN_LONG = 30000;
    private long EXP_TRY_AGAIN_SHORT = 5000;
    private int timeout = 1000;

    /**
     * Only resolvedList and the GL info holder are made here; preloadList, errorList and
     * resolveRequests are created when first needed.
     */
    VideoPlaybackRenderer(
        final SampleInterfaces.ExperienceContext hostContext,
        final SampleApplicationSession session) {
        this.hostContext = hostContext;
        vuforiaAppSession = session;
        resolvedList = new Hashtable<String, ExperiencePlayer>();
        glRenderInfo = new GLRenderInfo();
        mSampleAppRenderer = new SampleAppRenderer(
            this,
            this.hostContext.getActivity(),
            0,
            false,
            10,
            5000);
    }

    /**
     * Shaders and buffers are created before Vuforia and SampleAppRenderer get the new surface.
     */
    @Override
    public void onSurfaceCreated(final GL10 gl, final EGLConfig config) {
        initRendering();
        Vuforia.onSurfaceCreated();
        mSampleAppRenderer.onSurfaceCreated();
    }

    /**
     * Queues the players without loading them; renderFrame drains the queue on the next frame with
     * no tracked target.
     */
    public void preload(ExperiencePlayer[] players) {
        preload(players, false);
    }

    /**
     * The lock lets callers append while executePreload drains the list; the same player added
     * twice is queued twice, and the second put under its name replaces the first.
     */
    public void preload(ExperiencePlayer[] players, boolean startNow) {
        synchronized (preloadListLock) {
            if (this.preloadList == null) {
                this.preloadList = new ArrayList<ExperiencePlayer>();
            }
            Collections.addAll(this.preloadList, players);
        }
        if (startNow) {
            executePreload();
        }
    }

    /**
     * Unit square from -1 to 1 in x and y at z=0: 12 values, 3 for each of the 4 vertices.
     */
    private double[] quadVerticesArray = { -1.0f, -1.0f, 0.0f, 1.0f, -1.0f, 0.0f, 1.0f, 1.0f, 0.0f, -1.0f, 1.0f, 0.0f };
    /**
     * One (u,v) pair for each vertex, covering the whole texture.
     */
    private double[] quadTexCoordsArray = { 0.0f, 0.0f, 1.0f, 0.0f, 1.0f, 1.0f, 0.0f, 1.0f };
    /**
     * Every vertex has the normal (0,0,1), facing +z.
     */
    private double[] quadNormalsArray = { 0.0f, 0.0f, 1.0f, 0.0f, 0.0f, 1.0f, 0.0f, 0.0f, 1.0f, 0.0f, 0.0f, 1.0f };
    /**
     * Two triangles, 0-1-2 and 2-3-0, sharing the diagonal from vertex 0 to vertex 2.
     */
    private short[] quadIndicesArray = { 0, 1, 2, 2, 3, 0 };

    @Override
    public void onSurfaceChanged(final GL10 gl, final int width, final int height) {
        Vuforia.onSurfaceChanged(width, height);
        mSampleAppRenderer.onConfigurationChanged(mIsActive);
    }

    // Called for each frame being rendered
    @Override
    public void onDrawFrame(final GL10 gl) {
        // Nothing is drawn while inactive, so no timed recording is stopped or fed either.
        if (!mIsActive) {
            return;
        }

        // The display pass runs first; it updates the video data that the recording pass then
        // draws again.
        draw(DrawTarget.DISPLAY);

        if (this.mMuxer != null) {
            // A positive deadline that has passed ends the recording; otherwise this frame also
            // goes to the encoder.
            if (recordEndTime > 0 && recordEndTime < System.currentTimeMillis()) {
                stopRecording();
            } else {
                // Rendering for the recorder
                drawRecording();
            }
        }
    }

    /**
     * Runs only after the muxer reports prepared; drawBegin and drawEnd bracket the pass, and
     * exceptions from draw are logged so drawEnd still runs.
     */
    private void drawRecording() {
        SampleUtils.checkGLError("Failure in render to recorder");
        if (mMuxer != null && mMuxer.prepared) {
            if (mVideoEncoder != null) {
                mVideoEncoder.drawBegin();
                try {
                    this.draw(DrawTarget.VIDEO);
                } catch (Exception ex) {
                    ProExpApp.error(ex);
                }
                mVideoEncoder.drawEnd();
            }
        }
    }

    enum DrawTarget {

        DISPLAY,
        VIDEO,
        PICTURE
    }

    /**
     * Sets the pass target, advances playing videos for display, lets SampleAppRenderer render the
     * scene, and then, on display passes only, plays, pauses or removes players.
     */
    private void draw(DrawTarget target) {
        mDrawTargetId = target;

        for (final ExperiencePlayer player : resolvedList.values()) {
            // Only the display pass reads new video data, so the recording pass draws the same
            // frame without moving the video on.
            if (player.isActive(minActiveDate) && mDrawTargetId == DrawTarget.DISPLAY) {
                if (player.getStatus() == VideoPlayerHelper.MEDIA_STATE.PLAYING) {
                    try {
                        player.updateVideoData();
                        // Exceptions from one player's update are printed and do not stop the
                        // other players.
                        fireVideoTickListener(player);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                player.updateTextureTransformMatrix();
            }
        }

        mSampleAppRenderer.render();

        if (mDrawTargetId == DrawTarget.DISPLAY) {
            // An explicit iterator is needed so players can be removed during the loop.
            Iterator<ExperiencePlayer> iterator = resolvedList.values().iterator();
            while (iterator.hasNext()) {
                ExperiencePlayer player = iterator.next();
                // Players whose init() has not finished are neither played, paused nor removed.
                if (!player.inited())
                    continue;

                if (player.isActive(minActiveDate)) {
                    player.play();
                } else {
                    player.pause();
                    // Players that are not active are paused first and then checked for removal.
                    RemoveReason removeReason = getRemoveReason(player);
                    if (removeReason != null) {
                        try {
                            ProExpApp.info("OPT1 - Removing player '%s' because: %s. Current %s players",
                                            player.getExperience().getName(),
                                            removeReason,
                                            resolvedList.values().size());
                            // The player is unloaded before its entry is removed; any exception
                            // skips the removal, and the player is checked again on the next
                            // frame.
                            player.unload(true);
                            iterator.remove();
                            ProExpApp.info("OPT1 - Removed player. Now have: %s players", resolvedList.values().size());
                        } catch (Exception ex) {
                        }

                    } else if (player.inactivity(minActiveDate) > IDLE_INTERVAL_RESET_SECONDS * 1000) {
                        // Between 5 s and the removal limit of idle time, the player is re-enabled
                        // and rewindIfEnded is called on every frame.
                        player.setEnabled(true);
                        player.rewindIfEnded();
                    }
                }
            }
        }
    }

    /**
     * Checks run in order: invalid, then more players than ProExpInstance.getMaxTargetsCount(),
     * then idle over 120 s. With a limit of 3 and 5 players, the first two idle players visited
     * get MAX_REACHED; after that the size is 3, which is no longer over the limit.
     */
    private RemoveReason getRemoveReason(ExperiencePlayer player) {
        if (player.invalid)
            return RemoveReason.INVALID;
        if (this.resolvedList.values().size() > ProExpInstance.getMaxTargetsCount())
            return RemoveReason.MAX_REACHED;
        if (player.inactivity(minActiveDate) > IDLE_INTERVAL_REMOVE_SECONDS * 1000)
            return RemoveReason.IDLE_TIMEOUT;
        return null;
    }

    enum RemoveReason {
        MAX_REACHED,
        IDLE_TIMEOUT,
        MEMORY_LOW,
        INVALID
    }

    /**
     * Sets the onTickListener for video listening
     */
    public void setOnTickListener(final VideoTickListner listner) {
        onTickListener = listner;
    }

    /**
     * handle system pause
     */
    public void onPause() {
        // Marking each player invalid makes resolveExpPlayer request it again after resume; the
        // textures shared through ExperiencePlayer are deleted afterwards.
        for (final ExperiencePlayer player : resolvedList.values()) {
            player.onSystemPause();
            player.invalid = true;
        }
        ExperiencePlayer.deleteTextures();
    }

    /**
     * resolvedList is null afterwards; invalidateExperiences checks for this.
     */
    public void onDestroy() {
        for (final ExperiencePlayer player : resolvedList.values()) {
            player.onDestroy();
        }
        resolvedList.clear();
        resolvedList = null;
    }

    /**
     * Host callback for onGetExperiencePlayer. A failure or a null player only sets a retry time,
     * and the name stays in resolveRequests until renderFrame clears that list on a frame with no
     * tracked target.
     */
    @Override
    public void onExperience(
        final String identifier,
        final boolean success,
        final String message,
        final ExperiencePlayer player) {
        if (!success) {
            this.addToErrorList(identifier);
            ProExpApp.error(message);
            return;
        }

        if (player == null) {
            this.addToErrorList(identifier);
            ProExpApp.error("err1- Experience with name was not found: %s", identifier);
            return;
        }

        this.addTrackedExperience(identifier, player);
    }

    /**
     * A name's first failure allows a retry after 5 s. The entry stays until a success, so every
     * later failure waits 30 s.
     */
    private void addToErrorList(final String exp) {
        if (this.errorList == null) {
            this.errorList = new Hashtable<String, Long>();
        }

        if (this.errorList.containsKey(exp)) {
            this.errorList.put(exp, System.currentTimeMillis() + EXP_TRY_AGAIN_LONG);
        } else {
            this.errorList.put(exp, System.currentTimeMillis() + EXP_TRY_AGAIN_SHORT);
        }
    }

    /**
     * Invalid players are fetched again by resolveExpPlayer and removed by getRemoveReason once
     * they are inactive.
     */
    public void invalidateExperiences() {
        if (resolvedList == null)
            return;
        for (final ExperiencePlayer player : resolvedList.values()) {
            player.invalid = true;
        }
    }

    /**
     * Stops the media muxer and records how long the recording lasted.
     */
    public void stopRecording() {

        // With no muxer, only the timing fields are reset and recordLength keeps its last value.
        if (mMuxer == null) {
            recordStarTime = 0;
            recordEndTime = 0;
            return;
        }

        recordEndTime = System.currentTimeMillis();

        if (mMuxer != null) {
            // The muxer is only told to stop if it had started; clearing it makes isRecording
            // false and ends the recording pass in onDrawFrame.
            if (mMuxer.isStarted()) {
                mMuxer.stopRecording();
            }
            mMuxer = null;
        }

        // onMediaMuxerStop compares this length with MIN_RECORD_TIME.
        recordLength = System.currentTimeMillis() - recordStarTime;
        recordStarTime = 0;
        recordEndTime = 0;
    }

    public boolean isRecording() {
        return mMuxer != null;
    }

    /**
     * Starts a timed recording of the real display size. A length of 0 or less returns before any
     * muxer is made. A MediaFormatException stops the recording and reports the error to the host,
     * and any other exception is rethrown unchecked.
     */
    public void startRecording(long lengthInMs) {

        if (mMuxer != null) {
            ProExpApp.warn("MUXER - Already recording");
            return;
        }

        recordStarTime = System.currentTimeMillis();
        recordEndTime = recordStarTime + lengthInMs;

        if (recordEndTime <= System.currentTimeMillis())
            return;

        synchronized (this) {
            try {
                outputFile = Tools.getExternalOutputMediaFile(Tools.ExternalFileType.VIDEO);
                mMuxer = new MediaMuxerWrapper(outputFile);
                mMuxer.setListener(this);
                Point displaySize = new Point();
                this.hostContext.getActivity().getWindowManager().getDefaultDisplay().getRealSize(displaySize);

                // Encoder size is the physical display resolution in pixels, including system
                // decoration areas.
                mVideoEncoder = new MediaVideoEncoder(mMuxer, displaySize.x, displaySize.y);
                new MediaAudioEncoder(mMuxer);
                mMuxer.prepare();
                mMuxer.startRecording();

            } catch (final MediaFormatException ex) {
                stopRecording();
                ProExpApp.error("Media format error: " + ex.getFormat());
                hostContext.onRendererError(this.hostContext.getActivity().getString(R.string.recordingFormatError));
            } catch (final Exception e) {
                throw new RuntimeException(e);
            }
        }
    }

    @Override
    public void onMediaMuxerStart() {

    }

    /**
     * Recordings under 3000 ms are deleted and the players active within the last 100 ms get the
     * too-short message; a 2500 ms recording logs 2500/1000 = 2 secs. Otherwise the file is
     * media-scanned, and those players get its path once the scan finishes.
     */
    @Override
    public void onMediaMuxerStop() {

        if (recordLength < MIN_RECORD_TIME) {
            try {
                File file = new File(outputFile.getAbsolutePath());
                if (file.delete()) {
                    ProExpApp.warn("rec3 - Recording too short: %s secs. Discarded", recordLength / 1000);
                }
            } catch (Exception e) {

            }
            for (ExperiencePlayer player : resolvedList.values()) {
                if (player.isActive(System.currentTimeMillis() - 100))
                    player.notifyRecordingEnded(null, hostContext.getActivity().getString(R.string.recording_too_short));
            }
            return;
        }

        if (outputFile != null)
            Tools.scanMediaFile(hostContext.getActivity(),
                                outputFile.getAbsolutePath(),
                                new Interfaces.IDataJob<String>() {
                                    @Override
                                    public void done(String data) {
                                        for (final ExperiencePlayer player : resolvedList.values()) {
                                            if (player.isActive(System.currentTimeMillis() - 100))
                                                player.notifyRecordingEnded(outputFile.getAbsolutePath(), null);
                                        }
                                    }
                                });

        else {
            for (final ExperiencePlayer player : resolvedList.values()) {
                if (player.isActive(System.currentTimeMillis() - 100))
                    player.notifyRecordingEnded(null, hostContext.getActivity().getString(R.string.unknown_recording_error));
            }
        }
    }

    /**
     * Whole wall-clock second of the last posted tick; it is shared by all players.
     */
    private long lastVideoTick;

    /**
     * Posts at most one tick per wall-clock second, on the UI thread, with position and duration
     * in whole seconds. A position of 800 ms gives 0 and is skipped, and 1500 ms gives 1. Because
     * the second is shared, only the first player ticked in a second reports it.
     */
    private void fireVideoTickListener(final ExperiencePlayer exp) {
        if (onTickListener == null)
            return;

        final long date = new Date().getTime();
        final int current = exp.getCurrentPosition() / 1000;
        if (lastVideoTick != date / 1000 && current > 0) {
            lastVideoTick = date / 1000;
            this.hostContext.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    onTickListener.onVideoTick(exp, current, exp.getCurrentDuration() / 1000);
                }
            });
        }
    }

    /**
     * Activating also sets up the video background, so frames drawn afterwards use the current
     * configuration.
     */
    public void setActive(final boolean active) {
        mIsActive = active;
        if (mIsActive) {
            mSampleAppRenderer.configureVideoBackground();
        }
    }

    // ---------------------------------------------------------------------------------------------
    // Private methods
    // -------------------------------------------------------------------------------------------------------------------------------------------------

    // Creates the shader programs and quad buffers used for rendering.
    @SuppressLint("InlinedApi")
    private void initRendering() {
        // When Vuforia requires alpha, the clear alpha is 0 so the surface is transparent where
        // nothing is drawn.
        GLES20.glClearColor(0.0f, 0.0f, 0.0f, Vuforia.requiresAlpha() ? 0.0f : 1.0f);
        glRenderInfo.videoShaderInfo = new ShaderInfo(hostContext.getActivity(), R.raw.vertex_shader, R.raw.frag_shader);
        glRenderInfo.chromaVideoShaderInfo = new ChromaShaderInfo(hostContext.getActivity());
        glRenderInfo.lumaShaderInfo = new LumaShaderInfo(hostContext.getActivity());
        // Inline keyframe program: transforms the quad by the MVP matrix and samples a plain 2D
        // texture.
        glRenderInfo.keyframeShaderID = SampleUtils.createProgramFromShaderSrc(" \n" + "attribute vec4 vertexPosition; \n"
                                                                                + "attribute vec2 vertexTexCoord; \n"
                                                                                + "varying vec2 texCoord; \n"
                                                                                + "uniform mat4 modelViewProjectionMatrix; \n"
                                                                                + "\n"
                                                                                + "void main() \n" + "{ \n"
                                                                                + "   gl_Position = modelViewProjectionMatrix * vertexPosition; \n"
                                                                                + "   texCoord = vertexTexCoord; \n"
                                                                                + "} \n",
                                                                        " \n" + "\n" + "precision mediump float; \n"
                                                                                + "varying vec2 texCoord; \n"
                                                                                + "uniform sampler2D texSampler2D; \n"
                                                                                + " \n" + "void main() \n"
                                                                                + "{ \n"
                                                                                + "   gl_FragColor = texture2D(texSampler2D, texCoord); \n"
                                                                                + "} \n");

        // Keyframe handles are looked up by the names declared in the inline shader source above.
        glRenderInfo.keyframeVertexHandle = GLES20.glGetAttribLocation(glRenderInfo.keyframeShaderID, "vertexPosition");
        glRenderInfo.keyframeTexCoordHandle = GLES20.glGetAttribLocation(glRenderInfo.keyframeShaderID, "vertexTexCoord");
        glRenderInfo.keyframeMVPMatrixHandle = GLES20.glGetUniformLocation(glRenderInfo.keyframeShaderID, "modelViewProjectionMatrix");
        glRenderInfo.keyframeTexSampler2DHandle = GLES20.glGetUniformLocation(glRenderInfo.keyframeShaderID, "texSampler2D");

        // Quad data is converted into direct buffers once per surface creation.
        glRenderInfo.quadVertices = fillBuffer(quadVerticesArray);
        glRenderInfo.quadTexCoords = fillBuffer(quadTexCoordsArray);
        glRenderInfo.quadIndices = fillBuffer(quadIndicesArray);
        glRenderInfo.quadNormals = fillBuffer(quadNormalsArray);
    }

    /**
     * Writes each value as a 4-byte float, so the 12 quad vertex values take 48 bytes; rewind puts
     * the position back to 0 so GL reads from the start.
     */
    private Buffer fillBuffer(double[] array) {
        // Convert to floats because OpenGL doesnt work on doubles.
        final ByteBuffer bb = ByteBuffer.allocateDirect(4 * array.length); // each
        // float
        // takes
        // 4
        // bytes
        bb.order(ByteOrder.LITTLE_ENDIAN);
        for (final double d : array)
            bb.putFloat((float) d);
        bb.rewind();

        return bb;

    }

    /**
     * Each index takes 2 bytes, so the 6 quad indices take 12 bytes.
     */
    private Buffer fillBuffer(short[] array) {
        final ByteBuffer bb = ByteBuffer.allocateDirect(2 * array.length); // each
        // short
        // takes
        // 2
        // bytes
        bb.order(ByteOrder.LITTLE_ENDIAN);
        for (final short s : array)
            bb.putShort(s);
        bb.rewind();
        return bb;

    }

    /**
     * Same layout as the double version, but without narrowing.
     */
    private Buffer fillBuffer(float[] array) {
        final ByteBuffer bb = ByteBuffer.allocateDirect(4 * array.length); // each
        // float
        // takes
        // 4
        // bytes
        bb.order(ByteOrder.LITTLE_ENDIAN);
        for (final float d : array)
            bb.putFloat(d);
        bb.rewind();
        return bb;
    }

    // / The render function called from SampleAppRendering by using RenderingPrimitives views.
    // / The state is owned by SampleAppRenderer which is controlling it's lifecycle.
    // / State should not be cached outside this method.
    @Override
    @SuppressLint("InlinedApi")
    public void renderFrame(final State state, final float[] projectionMatrix) {
        // Elapsed ms capped at 1000, then divided by 1000: a 33 ms gap gives 0.033. On the first
        // frame lastFrameTime is 0, so the result is 1.0.
        deltaTime = Math.min(1000.0f, (System.currentTimeMillis() - lastFrameTime)) / 1000.0f; // delta
        // time
        // in
        // seconds
        lastFrameTime = System.currentTimeMillis();

        mSampleAppRenderer.renderVideoBackground();
        // Refreshed on every frame, so each isActive check in draw uses the time of the last
        // rendered frame.
        minActiveDate = new Date().getTime();

        GLES20.glEnable(GLES20.GL_DEPTH_TEST);
        GLES20.glEnable(GLES20.GL_CULL_FACE);
        GLES20.glCullFace(GLES20.GL_BACK);

        // Captured once from the first frame and reused for every tap test; later projection
        // changes are not picked up.
        if (tappingProjectionMatrix == null) {
            tappingProjectionMatrix = new Matrix44F();
            tappingProjectionMatrix.setData(projectionMatrix);
        }

        if (state.getNumTrackableResults() > 0) {
            for (int i = 0; i < state.getNumTrackableResults(); i++) {
                final TrackableResult result = state.getTrackableResult(i);
                // Every trackable is cast to ImageTarget, and its name is the lookup key.
                final ImageTarget target = (ImageTarget) result.getTrackable();
                // Null while a lookup is pending, in backoff, or failed; such targets are skipped
                // this frame.
                final ExperiencePlayer exp = resolveExpPlayer(target.getName());

                if (exp == null)
                    continue;

                // Drawing happens only once init() returns DONE; any other state skips the target,
                // and init() is called again on the next frame.
                switch (exp.init()) {
                case DONE:
                    exp.onRender(result, projectionMatrix);
                    if (!exp.tracking)
                        exp.setTracking(true);
                    break;
                default:
                    break;
                }

                SampleUtils.checkGLError("VideoPlayback renderFrame");
            }
        } else {
            // With no target in view, pending requests are dropped so they can be issued again,
            // tracking is cleared, a timed recording stops, and queued preloads run.
            if (this.resolveRequests != null)
                this.resolveRequests.clear();

            if (resolvedList != null) {
                for (final ExperiencePlayer player : resolvedList.values()) {
                    player.setTracking(false);
                }
            }

            if (recordEndTime > 0) {
                stopRecording();
            }

            this.executePreload();
        }

        GLES20.glDisable(GLES20.GL_DEPTH_TEST);
        // Depth testing is turned off again before Vuforia's frame is ended.
        Renderer.getInstance().end();
    }

    /**
     * Loads the preload list
     */
    private void executePreload() {
        // The outer null check avoids taking the lock when nothing is queued; the inner one
        // repeats it under the lock.
        if (this.preloadList != null) {
            synchronized (preloadListLock) {
                if (this.preloadList != null) {
                    for (final ExperiencePlayer exp : this.preloadList) {
                        // Each player is stored under its experience name before preload(), so
                        // later tracking of that name finds it directly.
                        this.addTrackedExperience(exp.getExperience().getName(), exp);
                        exp.preload();
                    }
                    this.preloadList.clear();
                    this.preloadList = null;
                }
            }
        }
    }

    /**
     * Normalises the name (" Poster" becomes "poster") and returns a stored player that is still
     * valid. Otherwise it asks the host, unless a retry time is still in the future or a request
     * is already open, and returns null. Once onExperience stores the player, later frames return
     * it.
     */
    private ExperiencePlayer resolveExpPlayer(String name) {
        final String imageTragetName = name.toLowerCase().trim();
        if (this.errorList == null)
            this.errorList = new Hashtable<String, Long>();

        if (!this.resolvedList.containsKey(imageTragetName) || this.resolvedList.get(imageTragetName).invalid) {
            // A retry is allowed once the stored time is at or before now.
            if (this.errorList == null || !this.errorList.containsKey(imageTragetName) || this.errorList.get(imageTragetName) <= System.currentTimeMillis()) {

                if (this.resolveRequests == null)
                    this.resolveRequests = new ArrayList<String>();
                else if (this.resolveRequests.contains(imageTragetName))
                    return null;

                this.resolveRequests.add(imageTragetName);
                this.hostContext.onGetExperiencePlayer(imageTragetName, this);
            }

        } else {
            return this.resolvedList.get(imageTragetName);
        }

        return null;
    }

    /**
     * Adds ExperiencePlayer reference to the resolvedList private class member.
     * This list should be only accessed from the GL thread.
     * 
     * @param imageTargetName
     *            The name of the ImageTarget that has an ExperiencePlayer
     *            reference to be added to the list
     * @param player
     *            The ExperiencePlayer reference to be added to the list
     * 
     */
    public void addTrackedExperience(final String imageTargetName, final ExperiencePlayer player) {
        // The key is lowercased and trimmed as resolveExpPlayer looks it up. A success also clears
        // the pending request and any retry backoff for that name.
        String trimmedName = imageTargetName.toLowerCase().trim();
        this.resolvedList.put(trimmedName, player);
        if (this.resolveRequests != null)
            this.resolveRequests.remove(trimmedName);
        if (this.errorList != null)
            this.errorList.remove(trimmedName);

    }

    /**
     * Reads rows 0 to y+h-1 from the bottom, w pixels wide from x, each pixel as one packed RGBA
     * int; w=50, y=100, h=200 gives 50*300 = 15000 ints.
     */
    int[] grabPixels(final int x, final int y, final int w, final int h) {

        final int bitmapBuffer[] = new int[w * (y + h)];
        final IntBuffer intBuffer = IntBuffer.wrap(bitmapBuffer);
        intBuffer.position(0);
        GLES20.glReadPixels(x, 0, w, y + h, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, intBuffer);
        return bitmapBuffer;
    }

    /**
     * Luma shader built from vertex_shader and luma_shader, using only the base handles plus
     * "fade".
     */
    public static class LumaShaderInfo extends AlphaShaderInfo {
        public LumaShaderInfo(final Context context) {
            super(context, R.raw.vertex_shader, R.raw.luma_shader);
        }
    }

    /**
     * For each active player, the tap is unprojected with the inverse of the cached projection and
     * intersected with the target plane (z=0, normal +z) in that player's model-view space. The
     * tap hits when the point lies within plus or minus the target's half-dimensions: with dims
     * (0.5, 0.3), the point (0.4, -0.2) is inside.
     */
    private boolean isTapOnScreenInsideTarget(final float x, final float y) {
        final DisplayMetrics metrics = VideoPlaybackRenderer.this.getMetrics();
        for (final ExperiencePlayer player : resolvedList.values()) {
            if (player.isActive(minActiveDate)) {
                final Vec3F intersection = SampleMath.getPointToPlaneIntersection(SampleMath
                    .Matrix44FInverse(tappingProjectionMatrix), player
                    .getModelViewMatrix(), metrics.widthPixels, metrics.heightPixels, new Vec2F(
                    x,
                    y), new Vec3F(0, 0, 0), new Vec3F(0, 0, 1));
                if (intersection.getData()[0] >= -player.getTargetPositiveDims().getData()[0]
                    && intersection.getData()[0] <= player.getTargetPositiveDims().getData()[0]
                    && intersection.getData()[1] >= -player.getTargetPositiveDims().getData()[1]
                    && intersection.getData()[1] <= player.getTargetPositiveDims().getData()[1]) {
                    return true;
                }
            }
        }
        return false;
    }

    DisplayMetrics getMetrics() {
        final DisplayMetrics result = new DisplayMetrics();
        hostContext.getActivity().getWindowManager().getDefaultDisplay().getMetrics(result);
        return result;
    }

    /**
     * A tap on any active target toggles the enabled state of every active player. If the host's
     * onTargetClick returns true for an enabled player, the loop stops, and players after it are
     * left unchanged.
     */
    void handleClickEvent(MotionEvent motionEvent) {
        float x = motionEvent.getX();
        float y = motionEvent.getY();
        if (VideoPlaybackRenderer.this.isTapOnScreenInsideTarget(x, y)) {
            for (final ExperiencePlayer player : resolvedList.values()) {
                if (player.isActive(minActiveDate)) {
                    final boolean enabled = player.isEnabled();
                    // Stop here if the host handled the click on an enabled target
                    if (enabled && hostContext.onTargetClick(player)) {
                        break;
                    }
                    player.setEnabled(!enabled);
                }
            }
        }
    }

    /**
     * Receives playback progress in whole seconds on the UI thread.
     */
    public interface VideoTickListner {
        public abstract void onVideoTick(final ExperiencePlayer player, int currentTime, int totalTime);
    }


    /**
     * 0 until the first renderFrame, which is why the first deltaTime is capped at 1.0.
     */
    private long lastFrameTime;

}
