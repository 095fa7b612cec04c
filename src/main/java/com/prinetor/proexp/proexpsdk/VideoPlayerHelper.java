package com.prinetor.proexp.proexpsdk;

import android.media.MediaPlayer;
import android.view.Surface;

/**
 * One movie played by a MediaPlayer, with its state. The movie is a local file or a URL. Its
 * frames go to a Surface when one is given; without one the movie plays without picture.
 *
 * Status changes are reported to the listener on the MediaPlayer's event thread (the main thread
 * unless the helper was made on a thread with its own Looper), never while a lock is held.
 */
public class VideoPlayerHelper implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener,
        MediaPlayer.OnErrorListener, MediaPlayer.OnVideoSizeChangedListener {

    public enum MEDIA_STATE {
        NOT_READY,
        READY,
        PLAYING,
        PAUSED,
        ENDED,
        ERROR
    }

    interface StatusListener {
        void onStatus(VideoPlayerHelper helper, MEDIA_STATE status);
    }

    private final StatusListener listener;
    private final MediaPlayer player = new MediaPlayer();
    private String path;
    private MEDIA_STATE state = MEDIA_STATE.NOT_READY;
    private boolean playWhenReady;
    private boolean released;
    /**
     * Written on the MediaPlayer's event thread and read from others without the lock, hence
     * volatile.
     */
    private volatile int videoWidth;
    private volatile int videoHeight;

    VideoPlayerHelper(StatusListener listener) {
        this.listener = listener;
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        player.setOnVideoSizeChangedListener(this);
    }

    /** Starts preparing the movie; a failure is reported as ERROR. */
    void load(String path, boolean loop, Surface surface, boolean playWhenReady) {
        MEDIA_STATE changed = null;
        // The state changes under the lock but is reported after it is released, so the listener
        // may call back into this helper.
        synchronized (this) {
            this.path = path;
            this.playWhenReady = playWhenReady;
            try {
                player.setDataSource(path);
                player.setLooping(loop);
                if (surface != null) {
                    player.setSurface(surface);
                }
                player.prepareAsync();
            } catch (Exception e) {
                ProExpApp.error("Could not load the movie %s: %s", path, e.getMessage());
                changed = state = MEDIA_STATE.ERROR;
            }
        }
        report(changed);
    }

    String getPath() {
        return path;
    }

    /**
     * A released MediaPlayer must not be touched, so a surface arriving after release is dropped.
     */
    synchronized void setSurface(Surface surface) {
        if (!released) {
            player.setSurface(surface);
        }
    }

    /** Starts or resumes; while the movie is still preparing, it starts once prepared. */
    void play() {
        MEDIA_STATE changed = null;
        synchronized (this) {
            // Before onPrepared only the wish is recorded; onPrepared starts the movie. ENDED and
            // ERROR are left as they are: an ended movie needs rewind() first.
            if (state == MEDIA_STATE.NOT_READY) {
                playWhenReady = true;
            } else if (!released && (state == MEDIA_STATE.READY || state == MEDIA_STATE.PAUSED)) {
                player.start();
                changed = state = MEDIA_STATE.PLAYING;
            }
        }
        report(changed);
    }

    void pause() {
        MEDIA_STATE changed = null;
        synchronized (this) {
            // Cleared even while preparing, so a pause cancels a start that play() left pending.
            playWhenReady = false;
            if (!released && state == MEDIA_STATE.PLAYING) {
                player.pause();
                changed = state = MEDIA_STATE.PAUSED;
            }
        }
        report(changed);
    }

    /** An ended movie goes back to its start, ready to play again. */
    void rewind() {
        MEDIA_STATE changed = null;
        synchronized (this) {
            if (!released && state == MEDIA_STATE.ENDED) {
                // Only an ended movie is rewound; READY lets the next play() start from the
                // beginning.
                player.seekTo(0);
                changed = state = MEDIA_STATE.READY;
            }
        }
        report(changed);
    }

    /** Stops and frees the MediaPlayer; nothing is reported afterwards. */
    synchronized void release() {
        // Safe to call twice; the callbacks below check released and return without reporting.
        if (!released) {
            released = true;
            player.release();
        }
    }

    synchronized MEDIA_STATE getStatus() {
        return state;
    }

    /** The length in ms, or 0 while unknown. */
    synchronized int getLength() {
        // getDuration gives -1 when the length is not known, as for some streams; that is reported
        // as 0.
        return prepared() ? Math.max(0, player.getDuration()) : 0;
    }

    /** The position in ms. */
    synchronized int getCurrentPosition() {
        return prepared() ? player.getCurrentPosition() : 0;
    }

    int getVideoWidth() {
        return videoWidth;
    }

    int getVideoHeight() {
        return videoHeight;
    }

    /**
     * READY, PLAYING, PAUSED or ENDED: the states in which duration and position can be asked for.
     */
    private boolean prepared() {
        return !released && state != MEDIA_STATE.NOT_READY && state != MEDIA_STATE.ERROR;
    }

    private void report(MEDIA_STATE changed) {
        if (changed != null) {
            listener.onStatus(this, changed);
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        boolean playing;
        synchronized (this) {
            if (released) {
                return;
            }
            playing = playWhenReady;
            if (playing) {
                player.start();
            }
            state = playing ? MEDIA_STATE.PLAYING : MEDIA_STATE.READY;
        }
        // READY is always reported, followed by PLAYING when it started at once, so listeners see
        // both steps in order although the state jumps straight to PLAYING.
        report(MEDIA_STATE.READY);
        if (playing) {
            report(MEDIA_STATE.PLAYING);
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        synchronized (this) {
            // Keeps an ERROR from being turned into ENDED.
            if (released || state == MEDIA_STATE.ERROR) {
                return;
            }
            state = MEDIA_STATE.ENDED;
        }
        report(MEDIA_STATE.ENDED);
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        synchronized (this) {
            if (released) {
                return true;
            }
            ProExpApp.error("Movie %s failed: %d/%d", path, what, extra);
            state = MEDIA_STATE.ERROR;
        }
        report(MEDIA_STATE.ERROR);
        // True marks the error as handled, so the MediaPlayer does not follow it with
        // onCompletion.
        return true;
    }

    @Override
    public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
        // May be 0 while the size is unknown.
        videoWidth = width;
        videoHeight = height;
    }
}
