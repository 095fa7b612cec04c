package com.prinetor.proexp.proexpsdk;

import android.app.Activity;
import android.graphics.Bitmap;

/**
 * The callback interfaces between the scanner, the renderer and the experience players.
 */
public interface SampleInterfaces {

    /** A menu command; -1 means back. */
    interface SampleAppMenuInterface {
        boolean menuProcess(int command);
    }

    /** The host of the renderer (the scanner). */
    interface ExperienceContext {
        Activity getActivity();

        /** Asks for the player of a tracked target; the name is lowercased and trimmed. */
        void onGetExperiencePlayer(String imageTargetName, ExperiencePlayerCallBack callBack);

        /** A tap on a playing target; true when the host handled it. */
        boolean onTargetClick(ExperiencePlayer player);

        void onRendererError(String errorString);

        /** A status change of the player's current movie, on the main thread. */
        void onVideoStatus(ExperiencePlayer player, VideoPlayerHelper.MEDIA_STATE status);
    }

    /** Events of one player. All of them are delivered on the main thread. */
    interface ExperienceListener {
        void onExperiencePlayStart(ExperiencePlayer player);

        void onExperiencePlayEnd(ExperiencePlayer player);

        /**
         * Unlike the other events, this one carries the finished animation and not the player.
         */
        void onExperienceAnimDone(ExperienceAnimation animation);

        void onExperienceTrackStart(ExperiencePlayer player);

        void onExperienceTrackEnd(ExperiencePlayer player);

        void onExperienceMediaCreated(Bitmap bitmap);

        void onExperienceMediaSaved(String path);

        /** A movie that failed to load (its name or URL), or why a picture or recording failed. */
        void onExperienceMediaFail(String reasonOrMediaName);
    }

    /**
     * The animation whose end onExperienceAnimDone reports, FADEIN or FADEOUT.
     */
    enum ExperienceAnimation {
        FADEIN,
        FADEOUT
    }
}
