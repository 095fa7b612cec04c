/*
 * Callback that reports a marker, whether playback is running, the experience and the player that
 * sent it.
 */
package com.prinetor.proexp.proexpsdk;

public interface ExperiencePlayerCallBack {
    void onExperience(String marker, boolean isPlaying, String experience, ExperiencePlayer player);
}
