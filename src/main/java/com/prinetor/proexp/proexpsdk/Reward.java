/*
 * Holds one reward as received from the server, plus local state such as unlock, redeem and
 * notification times. Expiry is derived lazily: isExpired, getExperiences and doRedeem trigger
 * compileReward or compileRewardExpiry, which combine the server timestamp with the unlock and
 * redeem rules. compileReward also passes the reward's id and expiry down to each
 * RewardExperience. The content, redeem and notify checks all read that derived expiry, so their
 * answers change as time passes even when no field is set.
 */
package com.prinetor.proexp.proexpsdk;

import android.content.Context;
import android.location.Location;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class Reward {
    private static final float DEFAULT_NOTIFY_RADIUS_METERS = 100;

    private int id;
    private String name;
    private int unlock_count;
    private String expires_at;
    private Integer expires_in;
    private String content;
    private String description;
    private String preview;
    private double latitude;
    private double longitude;
    private int single_use;
    private int experienceCount;
    /**
     * Millisecond time of redemption; zero means not redeemed, and the expiry and redeem checks
     * branch on that.
     */
    transient long redeem_date;

    @DbField.Required
    private transient Date expires;
    private transient boolean claimed;
    private transient boolean alerted;
    private transient boolean viewed;
    private transient boolean alpha;
    private transient boolean unlocked;
    private transient boolean lost;
    private transient int viewCount;
    private transient Date expiryReminderDate;
    private transient long unlockSessionId;
    private transient int experienceId;
    private transient int experienceViewCount;
    private transient Location location;

    @DbField.Required
    private transient Date addDate = new Date();

    /**
     * Starts at construction time, so a new reward is due for location alerts at once.
     */
    private transient Date nextNotifyDate = new Date();

    @DbField.Ignore
    private RewardExperience[] experiences;

    public Reward() {}

    public String getDescription() {
        return description;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public int getUnlock_count() {
        return unlock_count;
    }

    public boolean isSingleUse() {
        return single_use > 0;
    }

    public String getContent() {
        // With no preview, the full content is always shown. Otherwise content appears only for an
        // unlocked, unexpired reward, except a single-use one not yet redeemed, which keeps
        // showing the preview until doRedeem.
        if (preview == null || preview.length() == 0) return content;
        if (isUnlocked() && !isExpired()) {
            if (isSingleUse() && !redeemed()) return preview;
            return content;
        }
        return preview;
    }

    public String getExpires_at() {
        return expires_at;
    }

    public Integer getExpires_in() {
        return expires_in;
    }

    public boolean isViewed() {
        // A claimed reward counts as viewed whatever the viewed flag says.
        if (claimed) return true;
        return viewed;
    }

    public void setViewed(boolean viewed) {
        this.viewed = viewed;
    }

    public boolean isExpired() {
        // Expiry is computed on first use; if it is still null afterwards, as with no server date
        // and no unlock window, the reward counts as expired.
        if (expires == null) compileReward();
        return expires == null || expires.getTime() < (new Date()).getTime();
    }

    public Date getExpires() {
        return expires;
    }

    public boolean isClaimed() {
        return claimed;
    }

    public boolean isAlerted() {
        return alerted;
    }

    public Date getAddDate() {
        return addDate;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setExpiryReminderDate(Date expiryReminderDate) {
        this.expiryReminderDate = expiryReminderDate;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setUnlock_count(int unlock_count) {
        this.unlock_count = unlock_count;
    }

    public void setExpires_at(String expires_at) {
        this.expires_at = expires_at;
    }

    public void setExpires_in(Integer expires_in) {
        this.expires_in = expires_in;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public void setExpires(Date expires) {
        this.expires = expires;
    }

    public void setClaimed(boolean claimed) {
        this.claimed = claimed;
    }

    public void setAlerted(boolean alerted) {
        this.alerted = alerted;
    }

    public boolean isUnlocked() {
        return unlocked;
    }

    public void addViewCount() {
        viewCount++;
    }

    int getViewCount() {
        return viewCount;
    }

    public void setExperiences(RewardExperience[] experiences) {
        this.experiences = experiences;
    }

    void compileReward() {
        compileReward(true);
    }

    void compileReward(boolean force) {
        // When force is true the reward recompiles every time; getExperiences passes false, so it
        // compiles only while no expiry has been derived yet.
        if (expires == null || force) {
            compileRewardExpiry();

            // A missing array becomes empty, so experienceCount ends up zero and the loop has
            // nothing to process.
            if (experiences == null) experiences = new RewardExperience[0];
            for (RewardExperience rex : experiences) {
                rex.setRewardId(getId());
                rex.setExpires(getExpires());
                rex.compile();
            }
            experienceCount = experiences.length;
        }
    }

    /**
     * Effective expiry is the earliest of three times: the server timestamp, unlock time plus
     * expires_in minutes, and for single use, redeem time plus the redeem window. For example,
     * expires_in=30 gives now+1800000 ms if that is earlier. Once redeemed, only the redeem window
     * can bring the expiry nearer, so the unlock time's bound is kept.
     */
    public void compileRewardExpiry() {
        if (expires_at != null && redeem_date == 0) {
            // The server's time is UTC. A parse failure leaves the previous expires value.
            SimpleDateFormat f1 = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
            f1.setTimeZone(TimeZone.getTimeZone("UTC"));
            try {
                expires = f1.parse(expires_at);
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }

        if (unlocked) {
            if (expires_in != null && expires_in > 0 && redeem_date == 0) {
                Date dateFromExpire = new Date((new Date()).getTime() +
                        (expires_in * 60L * 1000));
                if (expires == null || expires.getTime() > dateFromExpire.getTime()) {
                    expires = dateFromExpire;
                }
            }

            // getRedeemSeconds is scaled by 1000 to milliseconds; for example 600 puts the expiry
            // ten minutes after redeem_date if that is earlier than the current expiry.
            if (isSingleUse() && redeem_date > 0) {
                Date redeemInterval = new Date(redeem_date +
                        ProExpInstance.getRedeemSeconds() * 1000);
                if (expires == null || expires.getTime() > redeemInterval.getTime()) {
                    expires = redeemInterval;
                }
            }
        }
    }

    void doRedeem() {
        // The redemption time is stamped before recompiling, so the redeem window branch applies
        // and the server date is no longer re-parsed.
        redeem_date = new Date().getTime();
        compileRewardExpiry();
    }

    public void setViewCount(int viewCount) {
        this.viewCount = viewCount;
    }

    public void setUnlocked(boolean unlocked) {
        this.unlocked = unlocked;
    }

    public void setAddDate(Date addDate) {
        this.addDate = addDate;
    }

    public Location getLocation() {
        // Built once and cached; a coordinate of exactly zero on either axis is treated as having
        // no location, and then the method returns null.
        if (location == null && latitude != 0 && longitude != 0) {
            location = new Location("RewardLocation");
            location.setLatitude(latitude);
            location.setLongitude(longitude);
        }
        return location;
    }

    public float getDistance(Location location) {
        // -1 marks a reward with no location; doNotify treats any negative distance as not nearby.
        if (getLocation() == null) return -1;
        return getLocation().distanceTo(location);
    }

    public boolean doNotify(Context context, Location location) {
        float distance = getDistance(location);
        // The checks stop at the first one that fails: too far or no location, then not yet due,
        // then unlocked or expired.
        if (distance < 0 || distance > ProExpInstance.getNotifyDistance(context)) return false;
        if (new Date().getTime() < nextNotifyDate.getTime()) return false;
        return !unlocked && !isExpired();
    }

    public void setExperienceId(int experienceId) {
        this.experienceId = experienceId;
    }

    public int getExperienceId() {
        return experienceId;
    }

    public void setNextNotifyDate(Date nextNotifyDate) {
        this.nextNotifyDate = nextNotifyDate;
    }

    public int getExperienceCount() {
        return experienceCount;
    }

    public int getExperienceViewCount() {
        return experienceViewCount;
    }

    public void setExperienceViewCount(int experienceViewCount) {
        this.experienceViewCount = experienceViewCount;
    }

    public RewardExperience[] getExperiences() {
        compileReward(false);
        return experiences;
    }

    public boolean redeemable() {
        // A reward can be redeemed once: it must be single use, unlocked and unexpired, with no
        // redeem time recorded yet.
        return isSingleUse() && isUnlocked() && !isExpired() && redeem_date == 0;
    }

    public boolean redeemed() {
        // Reports redeemed only while the redeem window is still open; after expiry it returns
        // false even though a redeem time is set.
        return !isExpired() && redeem_date > 0;
    }

    public void setUnlockSessionId(long unlockSessionId) {
        this.unlockSessionId = unlockSessionId;
    }

    public void setLost(boolean lost) {
        this.lost = lost;
    }

    /**
     * Outcome of an unlock attempt: error stays null on success, and rewards and losts start as
     * empty arrays.
     */
    public static class UnlockResult {
        public Reward[] rewards;
        public String error;
        public Reward[] losts;

        public UnlockResult(String error) {
            this(error, new Reward[0]);
            this.error = error;
        }

        public UnlockResult(Reward[] rewards) {
            this(null, rewards);
        }

        public UnlockResult() {
            this(null, new Reward[0]);
        }

        public UnlockResult(String error, Reward[] rewards) {
            this.rewards = new Reward[0];
            this.losts = new Reward[0];
            this.error = error;
            this.rewards = rewards;
        }

        public UnlockResult(String error, Reward[] rewards, Reward[] losts) {
            this(error, rewards);
            this.losts = losts;
        }

        /**
         * Success depends only on there being no error message, not on how many rewards came back.
         */
        public boolean ok() {
            return error == null;
        }
    }

    public interface OnRewardUnlock {
        void onResult(UnlockResult result);
    }
}
