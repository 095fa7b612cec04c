/*
 * Describes one experience attached to a reward, keyed by its own id together with the reward id.
 * Reward.compileReward fills in the reward id and expiry, then calls compile, which copies the
 * image fields out of the nested target object.
 */
package com.prinetor.proexp.proexpsdk;

import java.util.Date;

public class RewardExperience {

    @DbField.Primary
    private int id;
    @DbField.Primary
    private int rewardId;
    private String name;
    private String preview;
    private String image_target;
    private RewardExperienceTarget target;
    private int viewCount;
    private Date expires;


    public void setId(int id) {
        this.id = id;
    }

    public void setRewardId(int rewardId) {
        this.rewardId = rewardId;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setViewCount(int viewCount) {
        this.viewCount = viewCount;
    }

    public void setExpires(Date expires) {
        this.expires = expires;
    }


    public int getViewCount() {
        return viewCount;
    }

    public Date getExpires() {
        return expires;
    }

    public String getImage_target() {
        return image_target;
    }

    public String getPreview() {
        // A preview path containing the placeholder image counts as no preview, so callers get the
        // target image instead.
        if (preview == null || preview.contains("/missing.png")) {
            return image_target;
        } else {
            return preview;
        }
    }

    public void compile() {
        if (target != null) {
            image_target = target.image_target;
            preview = target.preview;
        } else {
            // Without a target the image is cleared, but any preview set earlier is kept.
            image_target = null;
        }
    }

    public int getRewardId() {
        return rewardId;
    }

    public static class RewardExperienceTarget {
        public String image_target;
        public String preview;
    }
}
