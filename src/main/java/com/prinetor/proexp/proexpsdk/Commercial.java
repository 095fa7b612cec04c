package com.prinetor.proexp.proexpsdk;

import android.content.Context;

/**
 * An ad movie of an experience, played before or between its target's movie. Fields follow the
 * fest JSON; viewCount is runtime state only.
 */
public class Commercial implements Experience.IVideoContainer {
    private int id;
    private String content;
    private Banner banner;
    private Reward reward;
    /**
     * Transient, so it is never read from or written to the JSON; it starts at 0 for each object.
     */
    private transient int viewCount;

    @Override
    public int getId() {
        return id;
    }

    @Override
    public Banner getBanner() {
        return banner;
    }

    @Override
    public Reward getReward() {
        return reward;
    }

    @Override
    public ContainerType getObjectType() {
        return ContainerType.Commercial;
    }

    @Override
    public String getVideo(Context context) {
        // content holds a path; it becomes a full URL on each call.
        return ProExpInstance.toProExpUrl(context, content);
    }

    @Override
    public int getViewCount() {
        return viewCount;
    }

    @Override
    public void addViewCount() {
        viewCount++;
    }
}
