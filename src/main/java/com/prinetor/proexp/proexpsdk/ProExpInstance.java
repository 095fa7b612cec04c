/*
 * Loads the fest manifest, stores its rewards and keeps it as shared static state that other
 * screens read. init and getFest both go through loadFest, which fetches the JSON at festUrl,
 * upserts the rewards in the background, then sets currentFest and a new festVersion on the main
 * thread. getFest also downloads the scanner's data set files. The reward methods build
 * RewardsQuery conditions over ProExpDataContext and reschedule the expiry reminder after unlocks.
 * Settings the app sets through the setters live in static fields, while user choices live in one
 * SharedPreferences file under the ProExpInstance_ keys.
 */
package com.prinetor.proexp.proexpsdk;

import android.Manifest;
import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.Patterns;
import android.util.SparseBooleanArray;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.google.gson.Gson;
import com.prinetor.proexp.proexpsdk.utils.Interfaces;
import com.prinetor.proexp.proexpsdk.utils.NetClient;
import com.prinetor.proexp.proexpsdk.utils.Response;
import com.prinetor.proexp.proexpsdk.utils.Tools;
import com.vuforia.CameraDevice;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

/**
 * The SDK's static facade: settings and preferences, the current fest (manifest) with its data set
 * files, the rewards kept in ProExpDataContext, notifications and reports. Every callback is
 * delivered on the main thread; database work runs in the background.
 */
public final class ProExpInstance {
    /**
     * Intent extra key for a reward id, put by sendRewardsNotification and
     * startSingleRewardActivity for the single reward screen.
     */
    public static final String REWARD_ID = "ProExpInstance_RewardId";

    /**
     * Name of the one private SharedPreferences file that getPrefs opens; every key below is
     * stored in it.
     */
    private static final String PREFS = "ProExpInstance";
    private static final String DEVICE_ID = "ProExpInstance_deviceId";
    private static final String DATA_SET_VERSION = "ProExpInstance_dataSetVersion";
    /**
     * False until setPrefDone(true); the default VerifyDemos reads it to decide whether
     * registration is still needed.
     */
    private static final String PREF_DONE = "ProExpInstance_prefDone";
    private static final String NOTIFICATIONS = "ProExpInstance_notifications";
    private static final String REWARDS_NOTIFICATIONS = "ProExpInstance_rewardsNotifications";
    private static final String NEXT_VERSION_CHECK = "ProExpInstance_nextVersionCheck";
    /**
     * Holds the points as a comma-separated list of experience ids, such as "5,7,5", appended by
     * addRewardPoints.
     */
    private static final String REWARD_POINTS = "ProExpInstance_rewardPoints";
    private static final String DEMO_AGE = "ProExpInstance_demoAge";
    private static final String DEMO_GENDER = "ProExpInstance_demoGender";
    private static final String DEMO_GROUP = "ProExpInstance_demoGroup";
    private static final String DEMO_EMAIL = "ProExpInstance_demoEmail";
    private static final String DEMO_NAME = "ProExpInstance_demoName";
    private static final String DEMO_ZIP = "ProExpInstance_demoZip";
    /**
     * File names that downloadDataSet writes into the app's files through
     * Tools.writeBytesToFileExec.
     */
    private static final String XML_FILE = "fest.xml";
    private static final String DAT_FILE = "fest.dat";
    private static final String NOTIFICATION_CHANNEL = "ProExpInstance_rewards";
    /**
     * Every rewards notification is posted under this one id, so a new one replaces the one before
     * and clearRewardsNotification removes whichever is showing.
     */
    private static final int REWARDS_NOTIFICATION_ID = 1040;
    /**
     * 15 * 60 = 900 seconds, handed out by getRedeemSeconds.
     */
    private static final long REDEEM_SECONDS = 15 * 60;
    /**
     * 24 * 60 = 1440 minutes; scheduleExpiryAlert sets the reminder alarm this long, one day,
     * before a ready reward expires.
     */
    private static final long REWARD_REMIND_MINUTES = 24 * 60;
    /**
     * Width of the SOONEXPIRE window, counted from the moment Filter.args runs.
     */
    private static final int SOON_EXPIRE_DAYS = 3;
    /**
     * A reward the server gives no expiry keeps this many years, so the NOT NULL expires column
     * always holds a date.
     */
    private static final int NO_EXPIRY_YEARS = 100;

    /**
     * Local state of a reward that a new copy from the server must not overwrite.
     */
    private static final String[] REWARD_LOCAL_FIELDS = new String[]{"unlocked", "claimed", "alerted",
            "viewed", "lost", "viewCount", "redeem_date", "expires", "expiryReminderDate",
            "unlockSessionId", "experienceViewCount", "addDate", "nextNotifyDate"};

    /**
     * Must be set before loadFest can fetch anything; while it is null, loading ends with the
     * "mustRegister" error.
     */
    private static String festUrl;
    /**
     * Class that NetClient parses the manifest JSON into, so an app can set a subclass of Fest.
     */
    private static Class<? extends Fest> festClass = Fest.class;
    /**
     * currentFest and festVersion together act as the cache: loadFest reuses the fest only while
     * it is set and the version is not 0.
     */
    private static Fest currentFest;
    private static long festVersion;
    private static String termsURL;
    private static VerifyDemos verifyDemos;
    private static SparseBooleanArray visibleFields;
    private static Class<?> settingsActivity = SettingsActivity.class;
    private static Class<?> registerActivity = RegisterActivity.class;
    private static Class<?> singleRewardActivity = SingleRewardActivity.class;
    /**
     * Unlike the other screen classes it has no default, so it must be set before the rewards
     * screen or a multi-reward notification is opened.
     */
    private static Class<?> rewardsActivity;
    private static int dialogLayout = R.layout.proexp_dialog_layout;
    private static int iconId;
    private static int drawablePlay;
    private static int drawableLoading;
    private static int drawableError;
    private static boolean animateLoading;
    private static int maxTargetsCount = 1;
    /**
     * Only stored and read back through the accessors below.
     */
    private static int oldNavX;
    private static int oldNavY;
    private static boolean rewardAtStart;
    private static int newRewardNotificationPriority;
    /**
     * Last torch state that the camera accepted; setFlash leaves it alone when the camera refuses
     * the change.
     */
    private static boolean flash;

    private ProExpInstance() {
    }

    /**
     * Each filter has an id so it can be looked up from an int, a string resource for its label,
     * and a SQL condition whose ? placeholders args fills in the same order.
     */
    public enum Filter {
        READY(1, R.string.filter_ready, "unlocked=1 AND lost=0 AND expires>?"),
        INCOMPLETE(2, R.string.filter_incomplete, "unlocked=0 AND lost=0 AND experienceCount>0 AND expires>?"),
        /**
         * Two placeholders, so args gives two values here; the other filters take only the current
         * time.
         */
        SOONEXPIRE(3, R.string.filter_soon_expire, "unlocked=1 AND lost=0 AND expires>? AND expires<?");

        public final int id;
        public final int resId;
        private final String sql;

        Filter(int id, int resId, String sql) {
            this.id = id;
            this.resId = resId;
            this.sql = sql;
        }

        /**
         * The values the placeholders of sql take now.
         */
        private Object[] args() {
            // Read at each call, so a query always compares expiries with the time it runs, not
            // the time the filter was built.
            long now = new Date().getTime();
            if (this == SOONEXPIRE) {
                // With now = 1,000,000 ms this gives 1,000,000 and 1,000,000 + 3 × 86,400,000 =
                // 260,200,000, which selects rewards that expire within the next three days.
                return new Object[]{now, now + SOON_EXPIRE_DAYS * DateUtils.DAY_IN_MILLIS};
            }
            return new Object[]{now};
        }

        /**
         * Linear search over the constants; an unknown id gives null, which the caller must
         * handle.
         */
        public static Filter get(int id) {
            for (Filter filter : values()) {
                if (filter.id == id) return filter;
            }
            return null;
        }
    }

    public enum FestEvent {
        Started, Finished, Unlocked, Viewed
    }

    /**
     * sendReport sends the container type's name, the event name and id.
     */
    public static class FestReport {
        private final Experience.IVideoContainer.ContainerType type;
        private final FestEvent event;
        private final int id;
        private final Object item;

        public FestReport(Experience.IVideoContainer.ContainerType type, FestEvent event, int id, Object item) {
            this.type = type;
            this.event = event;
            this.id = id;
            this.item = item;
        }
    }

    /**
     * toString gives the name, so a list adapter shows it directly; the object is also stored as
     * JSON by setDemo.
     */
    public static class Demo {
        public int id;
        public String name;

        public Demo(int id, String name) {
            this.id = id;
            this.name = name;
        }

        @Override
        public String toString() {
            return name;
        }
    }

    /**
     * A rewards query: the filter's condition, then the caller's SQL, with the arguments in the
     * same order, ordered by expiry.
     */
    public static class RewardsQuery {
        /**
         * May be null, and then only the caller's SQL limits the query.
         */
        private Filter filter;
        private String sql;
        /**
         * Starts empty so a query without setSql adds no values.
         */
        private Object[] args = new Object[0];

        public RewardsQuery() {
        }

        public RewardsQuery(Filter filter) {
            this.filter = filter;
        }

        public RewardsQuery setFilter(Filter filter) {
            this.filter = filter;
            return this;
        }

        /**
         * Replaces the arguments too; where must hold exactly one ? for each value in args, in
         * order.
         */
        public RewardsQuery setSql(String where, Object... args) {
            this.sql = where;
            this.args = args;
            return this;
        }

        /**
         * Changes only the values and keeps the current where text.
         */
        public RewardsQuery setArgs(Object... args) {
            this.args = args;
            return this;
        }

        /**
         * Queries the database synchronously, so callers run it inside background jobs; list fills
         * dc.rewards and the rows are then read back from it as an array.
         */
        private Reward[] list(ProExpDataContext dc) {
            List<String> where = new ArrayList<>();
            List<Object> values = new ArrayList<>();
            if (filter != null) {
                where.add(filter.sql);
                Collections.addAll(values, filter.args());
            }
            // A null or empty caller SQL adds neither a condition nor its arguments.
            if (sql != null && sql.length() > 0) {
                where.add("(" + sql + ")");
                Collections.addAll(values, args);
            }
            // Soonest expiry first; scheduleExpiryAlert relies on this when it takes the first
            // row.
            dc.rewards.select(TextUtils.join(" AND ", where), values.toArray())
                    .order("expires").list();
            return dc.rewards.toArray(new Reward[0]);
        }
    }

    /**
     * True while the user still has to register; an app may extend it with its own checks.
     */
    public static class VerifyDemos {
        /**
         * Returns true, meaning registration is still needed, until the PREF_DONE preference has
         * been set to true.
         */
        public boolean verify(Context context) {
            return !getBoolPref(context, PREF_DONE, false);
        }
    }

    /**
     * Adds a hook that init calls between a successful load and onDone.
     */
    public static abstract class InitCallBack implements Interfaces.ICallBack {
        /**
         * Called before onDone on success, once the current fest is set.
         */
        public void onManifest() {
        }
    }

    // ---------------------------------------------------------------- fest

    /**
     * Loads the fest when there is none or its version was reset to 0, and saves its rewards. On
     * success onManifest comes first, then onDone. With location authorized, the location updates
     * start too.
     */
    public static void init(final Context context, final InitCallBack callBack) {
        // Location updates start only when fine location has already been granted; this method
        // never asks for the permission.
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            startLocationUpdates(context);
        }
        // Errors pass straight to onDone without onManifest.
        loadFest(context, new Interfaces.ICallBack() {
            @Override
            public void onDone(Response response) {
                if (response.ok()) {
                    // Runs after loadFest has set currentFest, so onManifest can read it.
                    callBack.onManifest();
                }
                callBack.onDone(response);
            }
        });
    }

    /**
     * Gives the current fest after making sure its data set files (fest.xml, fest.dat) are in the
     * app's files.
     */
    public static void getFest(final Context context, final Interfaces.ICallBack callBack) {
        loadFest(context, new Interfaces.ICallBack() {
            @Override
            public void onDone(final Response response) {
                if (!response.ok()) {
                    callBack.onDone(response);
                    return;
                }
                final Fest fest = (Fest) response.getData();
                // An array so the background run can replace the response that done later
                // delivers; it starts as the loaded fest so done still has an answer when no
                // download is needed.
                final Response[] result = new Response[]{response};
                Tools.dispatchBackToMain(new Tools.IBFJob() {
                    @Override
                    public void run() {
                        // Downloads the files only when either flag is unset; the flags are set on
                        // the Fest object only after both files are written.
                        if (!fest.xmlFileDownloaded || !fest.datFileDownloaded) {
                            result[0] = downloadDataSet(context, fest);
                        }
                    }

                    @Override
                    public void done() {
                        // On a failed download result[0] holds the error, so the caller gets an
                        // error even though the manifest itself loaded.
                        if (!isDestroyed(context)) callBack.onDone(result[0]);
                    }
                });
            }
        });
    }

    /**
     * As NetClient does, an answer for a screen that is gone is dropped.
     */
    private static boolean isDestroyed(Context context) {
        // A plain Context that is not an Activity never counts as destroyed.
        return context instanceof Activity && ((Activity) context).isDestroyed();
    }

    private static void loadFest(final Context context, final Interfaces.ICallBack callBack) {
        // Cached path: answers synchronously with the current fest, without the destroyed-screen
        // check that the network path makes.
        if (currentFest != null && festVersion != 0) {
            callBack.onDone(Response.getOkData(currentFest));
            return;
        }
        // Runs the app's VerifyDemos before the second check; its boolean result is not used here,
        // only whether festUrl is set afterwards.
        if (festUrl == null) {
            getVerifyDemos().verify(context);
        }
        // Still no url, so there is no manifest to fetch and the caller is told registration is
        // needed.
        if (festUrl == null) {
            callBack.onDone(Response.CreateError("mustRegister"));
            return;
        }
        // The request and the database work use the application context so they don't hold the
        // screen; the original context is kept only for the isDestroyed check.
        final Context appContext = context.getApplicationContext();
        // The response data is parsed as festClass, which is why it can be cast to Fest below.
        new NetClient(appContext, NetClient.ResponseProcessor.JSON).Get(festUrl, new Interfaces.ICallBack() {
            @Override
            public void onDone(final Response response) {
                if (!response.ok()) {
                    callBack.onDone(response);
                    return;
                }
                final Fest fest = (Fest) response.getData();
                Tools.dispatchBackToMain(new Tools.IBFJob() {
                    @Override
                    public void run() {
                        // The rewards are upserted before the fest becomes current, so any code
                        // that sees currentFest can find its rewards stored.
                        saveRewards(appContext, fest);
                    }

                    @Override
                    public void done() {
                        // Assigned in done, on the main thread, which is where the cache check in
                        // loadFest reads it.
                        currentFest = fest;
                        // Keeps the version rising and non-zero: from 0 it becomes the current
                        // time in ms, and if the clock reads less than the old version the old
                        // value plus 1 is used.
                        festVersion = Math.max(festVersion + 1, new Date().getTime());
                        // Newly saved rewards may change which ready reward expires first, so the
                        // reminder is computed again.
                        scheduleExpiryAlert(appContext);
                        // The cache is updated even when the screen is gone; only the callback is
                        // skipped.
                        if (!isDestroyed(context)) callBack.onDone(Response.getOkData(fest));
                    }
                });
            }
        }, festClass);
    }

    /**
     * Writes fest.dat before fest.xml, because fest.xml being there is what the scanner looks for.
     */
    private static Response downloadDataSet(Context context, Fest fest) {
        // Both files are fetched before either is written, so a failed download leaves the files
        // on disk untouched.
        NetClient client = new NetClient(context, NetClient.ResponseProcessor.BYTES);
        Response dat = client.Open(NetClient.Method.GET, toProExpUrl(context, fest.getDat()), null, null, null);
        if (!dat.ok()) return Response.CreateError(dat.getMessage());
        Response xml = client.Open(NetClient.Method.GET, toProExpUrl(context, fest.getXml()), null, null, null);
        if (!xml.ok()) return Response.CreateError(xml.getMessage());

        byte[] datBytes = (byte[]) dat.getData();
        byte[] xmlBytes = (byte[]) xml.getData();
        // fest.dat is written first and fest.xml only if that write succeeded, so a failed dat
        // write never leaves a new fest.xml next to an old fest.dat.
        Response written = Tools.writeBytesToFileExec(context, DAT_FILE, datBytes);
        if (written.ok()) written = Tools.writeBytesToFileExec(context, XML_FILE, xmlBytes);
        if (!written.ok()) return written;

        fest.datFileDownloaded = true;
        fest.xmlFileDownloaded = true;
        // The stored version is a SHA-512 over the xml text followed by the hash of the dat bytes,
        // so it changes when either file changes; it is stored only after both writes succeed.
        getPrefs(context).edit().putString(DATA_SET_VERSION,
                Tools.toSHA512(new String(xmlBytes) + Arrays.hashCode(datBytes))).apply();
        return Response.getOkData(fest);
    }

    private static void saveRewards(Context context, Fest fest) {
        ProExpDataContext dc = new ProExpDataContext(context);
        // Experiences without a reward are skipped; each reward is linked to its experience before
        // it is stored.
        for (Experience experience : fest.getExperiences()) {
            Reward reward = experience.getReward();
            if (reward == null) continue;
            reward.setExperienceId(experience.getId());
            reward.compileReward();
            if (reward.getExpires() == null) {
                // 100 × 365 = 36,500 days from now, with leap days not counted.
                reward.setExpires(Tools.getFutureDate(Tools.FuturePeriod.DAY, NO_EXPIRY_YEARS * 365L));
            }
            dc.rewards.add(reward);
            Collections.addAll(dc.rewardExps, reward.getExperiences());
        }
        // Existing rows keep their local columns (unlock, redeem, view state), so loading the fest
        // again refreshes only what the server sends.
        dc.rewards.save(DbContext.SaveMode.UPSERT_EXCLUDE_FIELDS, REWARD_LOCAL_FIELDS);
        // Per-experience view counts are local too and are not overwritten by a new copy.
        dc.rewardExps.save(DbContext.SaveMode.UPSERT_EXCLUDE_FIELDS, new String[]{"viewCount"});
        // Set only after both saves returned, so a save that throws leaves it false.
        fest.rewardsSaved = true;
    }

    public static Fest currentFest() {
        return currentFest;
    }

    public static long getFestVersion() {
        return festVersion;
    }

    /**
     * 0 makes the next init or getFest load the fest from the server again.
     */
    public static void setFestVersion(long version) {
        // loadFest sets it again from the clock on the next successful load.
        festVersion = version;
    }

    public static void setFestUrl(String url) {
        festUrl = url;
    }

    public static void setFestClass(Class<? extends Fest> cls) {
        festClass = cls;
    }

    /**
     * Identifies the fest.xml/fest.dat pair on disk; empty before the first download.
     */
    public static String getDataSetVersion(Context context) {
        // The empty string default is what callers see before downloadDataSet has stored a
        // version.
        return getPrefs(context).getString(DATA_SET_VERSION, "");
    }

    /**
     * When the app was last installed or updated, in ms; 0 if the package manager can't find this
     * package.
     */
    public static long getLastUpdate(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).lastUpdateTime;
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }

    /**
     * Runs on a background thread: downloads the url once into the cache and gives the local file.
     * A cached file older than maxAgeDays is downloaded again; 0 keeps it for good.
     */
    public static Interfaces.IResult<File> downloadCacheFile(Context context, String url, int maxAgeDays,
                                                             Interfaces.IProgress progress) {
        // The cache file is named from the url alone, and its age comes from the file's last
        // modified time.
        File file = new File(context.getCacheDir(), Tools.getFileNameFromUrl(url));
        // Example with maxAgeDays = 7: a file written 8 days ago is older than the cutoff of now
        // minus 7 days, so it is downloaded again.
        if (file.exists() && (maxAgeDays == 0
                || file.lastModified() > Tools.getFutureTime(Tools.FuturePeriod.DAY, -maxAgeDays))) {
            return new Interfaces.IResult<>(file);
        }
        NetClient client = new NetClient(context, NetClient.ResponseProcessor.BYTES);
        client.setOnProgress(progress);
        Response response = client.Open(NetClient.Method.GET, toProExpUrl(context, url), null, null, null);
        // A failed download returns the message and leaves any existing file as it was.
        if (!response.ok()) return new Interfaces.IResult<>(response.getMessage());
        try {
            // The whole body is held in memory and written in one call; an IOException is returned
            // as the result's message.
            FileOutputStream out = new FileOutputStream(file);
            out.write((byte[]) response.getData());
            out.close();
        } catch (IOException e) {
            return new Interfaces.IResult<>(e.getMessage());
        }
        return new Interfaces.IResult<>(file);
    }

    // ---------------------------------------------------------------- rewards

    public static void fetchRewards(Context context, Filter filter, String search, Interfaces.ICallBack callBack) {
        RewardsQuery query = new RewardsQuery(filter);
        // A blank or whitespace-only search adds no condition; otherwise " pizza " becomes
        // "%pizza%" and is matched against name or description.
        if (search != null && search.trim().length() > 0) {
            String like = "%" + search.trim() + "%";
            query.setSql("name LIKE ? OR description LIKE ?", like, like);
        }
        fetchRewards(context, query, callBack);
    }

    public static void fetchRewards(final Context context, final RewardsQuery query, final Interfaces.ICallBack callBack) {
        final Response[] result = new Response[1];
        Tools.dispatchBackToMain(new Tools.IBFJob() {
            @Override
            public void run() {
                try {
                    // A database error becomes an error response instead of escaping the
                    // background job.
                    result[0] = Response.getOkData(query.list(new ProExpDataContext(context)));
                } catch (RuntimeException e) {
                    result[0] = Response.CreateError(e.getMessage());
                }
            }

            @Override
            public void done() {
                callBack.onDone(result[0]);
            }
        });
    }

    /**
     * Gives the stored reward with its experiences, or null data when there is none.
     */
    public static void fetchSingleReward(final Context context, final int rewardId, final Interfaces.ICallBack callBack) {
        final Response[] result = new Response[1];
        Tools.dispatchBackToMain(new Tools.IBFJob() {
            @Override
            public void run() {
                try {
                    ProExpDataContext dc = new ProExpDataContext(context);
                    // first gives null when no row matches; the experiences are loaded only for a
                    // reward that exists.
                    Reward reward = dc.rewards.select("id=?", rewardId).first();
                    if (reward != null) {
                        dc.rewardExps.select("rewardId=?", rewardId).list();
                        reward.setExperiences(dc.rewardExps.toArray(new RewardExperience[0]));
                    }
                    // A missing reward still gives an ok response, with null data.
                    result[0] = Response.getOkData(reward);
                } catch (RuntimeException e) {
                    result[0] = Response.CreateError(e.getMessage());
                }
            }

            @Override
            public void done() {
                callBack.onDone(result[0]);
            }
        });
    }

    /**
     * Unlocks the locked rewards of an experience once they are viewed enough: unlock_count views
     * (at least one) of the experience, or every experience of a scavenger hunt. A reward that
     * qualifies after it expired is given back as lost. Every reward looked at is stamped with the
     * unlock session.
     */
    public static void unlockRewards(final Context context, final int experienceId, final long unlockSessionId,
                                     final Reward.OnRewardUnlock callBack) {
        final Reward.UnlockResult[] result = new Reward.UnlockResult[1];
        Tools.dispatchBackToMain(new Tools.IBFJob() {
            @Override
            public void run() {
                try {
                    ProExpDataContext dc = new ProExpDataContext(context);
                    // Locked, not lost rewards tied to the experience, either as their own
                    // experienceId or through a rewardExps row whose id is the experience id.
                    dc.rewards.select("unlocked=0 AND lost=0 AND (experienceId=? OR id IN "
                            + "(SELECT rewardId FROM rewardExps WHERE id=?))", experienceId, experienceId).list();
                    List<Reward> unlocked = new ArrayList<>();
                    List<Reward> losts = new ArrayList<>();
                    for (Reward reward : dc.rewards) {
                        // Every selected reward gets the session id, whether or not it unlocks,
                        // and the save below writes it for all of them.
                        reward.setUnlockSessionId(unlockSessionId);
                        // A hunt needs every one of its experiences viewed; otherwise the view
                        // count must reach unlock_count, with 0 treated as 1. For example,
                        // unlock_count 3 with 2 views stays locked.
                        boolean viewed = reward.getExperienceCount() > 0
                                ? reward.getExperienceViewCount() >= reward.getExperienceCount()
                                : reward.getViewCount() >= Math.max(1, reward.getUnlock_count());
                        if (!viewed) continue;
                        // An expired reward is only reported as lost here; its lost flag is saved
                        // by markLostRewards.
                        if (reward.isExpired()) {
                            losts.add(reward);
                        } else {
                            reward.setUnlocked(true);
                            // Sets the expiry that starts at unlock; expires is one of the columns
                            // saved below.
                            reward.compileRewardExpiry();
                            unlocked.add(reward);
                        }
                    }
                    // Only these three columns are written, so counts and other local state in the
                    // rows stay as stored.
                    dc.rewards.save(DbContext.SaveMode.UPSERT_INCLUDE_FIELDS,
                            new String[]{"unlocked", "expires", "unlockSessionId"});
                    result[0] = new Reward.UnlockResult(null, unlocked.toArray(new Reward[0]),
                            losts.toArray(new Reward[0]));
                } catch (RuntimeException e) {
                    result[0] = new Reward.UnlockResult(e.getMessage());
                }
            }

            @Override
            public void done() {
                // The reminder is scheduled again only when the result is ok and its rewards array
                // is not empty.
                if (result[0].ok() && result[0].rewards.length > 0) {
                    scheduleExpiryAlert(context);
                }
                callBack.onResult(result[0]);
            }
        });
    }

    public static void markLostRewards(Context context, Reward[] rewards, Interfaces.ICallBack callBack) {
        ProExpDataContext dc = new ProExpDataContext(context);
        for (Reward reward : rewards) {
            // The caller's Reward objects are changed too, so they show lost without a reload.
            reward.setLost(true);
            dc.rewards.add(reward);
        }
        // Saves only the lost column, in the background, and passes the save's response to the
        // callback.
        dc.rewards.saveAsync(DbContext.SaveMode.UPSERT_INCLUDE_FIELDS, new String[]{"lost"}, callBack);
    }

    public static void redeemReward(Context context, Reward reward, final Runnable callBack) {
        // doRedeem sets the reward's redeem date and expiry, which are the two columns saved next.
        reward.doRedeem();
        ProExpDataContext dc = new ProExpDataContext(context);
        dc.rewards.add(reward);
        dc.rewards.saveAsync(DbContext.SaveMode.UPSERT_INCLUDE_FIELDS, new String[]{"redeem_date", "expires"},
                new Interfaces.ICallBack() {
                    @Override
                    public void onDone(Response response) {
                        // The callback runs whatever the save's response is.
                        callBack.run();
                    }
                });
    }

    /**
     * One point for each finished experience view.
     */
    public static void addRewardPoints(Context context, int experienceId) {
        String points = getPrefs(context).getString(REWARD_POINTS, "");
        // Example: with nothing stored, id 5 gives "5"; then id 7 gives "5,7".
        getPrefs(context).edit().putString(REWARD_POINTS,
                points.length() == 0 ? String.valueOf(experienceId) : points + "," + experienceId).apply();
    }

    /**
     * The experience ids of the points, each id once when distinct is set.
     */
    public static Integer[] getRewardPoints(Context context, boolean distinct) {
        String points = getPrefs(context).getString(REWARD_POINTS, "");
        List<Integer> ids = new ArrayList<>();
        if (points.length() > 0) {
            // Each stored id is parsed back into an Integer; nothing stored gives an empty array.
            for (String id : points.split(",")) ids.add(Integer.valueOf(id));
        }
        // LinkedHashSet drops repeats and keeps the order first seen: "5,7,5" gives [5, 7], or [5,
        // 7, 5] without distinct.
        return (distinct ? new LinkedHashSet<>(ids) : ids).toArray(new Integer[0]);
    }

    public static String getRewardStatusText(Context context, Reward reward) {
        // The order of the checks decides the text: a redeemed reward reads as redeemed even after
        // its expiry, and an expired one as expired even when unlocked.
        if (reward.redeemed()) return context.getString(R.string.reward_status_redeemed);
        if (reward.isExpired()) return context.getString(R.string.reward_status_expired);
        if (reward.isUnlocked()) return context.getString(R.string.reward_status_ready);
        if (reward.getExperienceCount() > 0) {
            return context.getString(R.string.reward_status_progress, reward.getExperienceViewCount(),
                    reward.getExperienceCount());
        }
        return context.getString(R.string.reward_status_locked);
    }

    public static String getRewardTitleText(Context context, Reward reward) {
        return context.getString(reward.isUnlocked() ? R.string.reward_unlocked_title : R.string.reward_locked_title);
    }

    /**
     * Days and hours while more than a day is left, then a running h:mm:ss countdown.
     */
    public static String getRewardExpireText(Context context, Reward reward) {
        if (reward.isExpired()) return context.getString(R.string.reward_expired);
        // Remaining ms; isExpired is checked first, so a value that is not positive should not
        // reach the countdown here.
        long left = reward.getExpires().getTime() - new Date().getTime();
        // Example: 2 days 5 h 30 min left gives "2d 5h", since integer division drops the minutes;
        // 90 minutes left gives formatElapsedTime(5400), "1:30:00".
        String time = left >= DateUtils.DAY_IN_MILLIS
                ? String.format(Locale.US, "%dd %dh", left / DateUtils.DAY_IN_MILLIS,
                (left % DateUtils.DAY_IN_MILLIS) / DateUtils.HOUR_IN_MILLIS)
                : DateUtils.formatElapsedTime(left / 1000);
        return context.getString(R.string.reward_expires_in, time);
    }

    public static long getRedeemSeconds() {
        return REDEEM_SECONDS;
    }

    public static long getRewardRemindMinutes() {
        return REWARD_REMIND_MINUTES;
    }

    public static int getNotifyDistance(Context context) {
        // The context is not used; every call gives the location service's default distance.
        return ProExpLocationService.DEFAULT_NOT_DISTANCE;
    }

    /**
     * One notification for all the rewards, opening the reward itself when there is one, else the
     * rewards screen.
     */
    public static void sendRewardsNotification(Context context, int titleResId, Reward[] rewards) {
        // Nothing is posted when either notification setting is off or the array is empty; both
        // settings default to on.
        if (!isNotifications(context) || !isRewardsNotifications(context) || rewards.length == 0) return;

        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // On Android 8 and later a notification needs a channel; creating a channel that already
        // exists leaves it unchanged.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(new NotificationChannel(NOTIFICATION_CHANNEL,
                    context.getString(R.string.notification_channel), NotificationManager.IMPORTANCE_DEFAULT));
        }

        Intent intent;
        // Only a single reward opens its own screen with its id; more than one open the rewards
        // list.
        if (rewards.length == 1) {
            intent = new Intent(context, getSingleRewardActivity()).putExtra(REWARD_ID, rewards[0].getId());
        } else {
            intent = new Intent(context, rewardsActivity);
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        // The small icon falls back to the app's icon when setIconId was never called; request
        // code 0 and FLAG_UPDATE_CURRENT make each notification reuse one PendingIntent and
        // replace its extras.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, NOTIFICATION_CHANNEL)
                .setSmallIcon(iconId != 0 ? iconId : context.getApplicationInfo().icon)
                .setContentTitle(context.getString(titleResId))
                .setContentText(rewards.length == 1 ? rewards[0].getName()
                        : context.getString(R.string.rewards_notification_count, rewards.length))
                .setPriority(newRewardNotificationPriority)
                .setAutoCancel(true)
                .setContentIntent(PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT));
        manager.notify(REWARDS_NOTIFICATION_ID, builder.build());
    }

    public static void clearRewardsNotification(Context context) {
        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(REWARDS_NOTIFICATION_ID);
    }

    /**
     * Sets the alarm for the reminder of the ready reward that expires first and has had none.
     */
    public static void scheduleExpiryAlert(final Context context) {
        Tools.dispatchToBack(new Tools.IBJob() {
            @Override
            public void run() {
                // Ready rewards that never had a reminder, soonest expiry first, so rewards[0] is
                // the one to remind about.
                Reward[] rewards = new RewardsQuery(Filter.READY).setSql("expiryReminderDate IS NULL")
                        .list(new ProExpDataContext(context));
                if (rewards.length == 0) return;
                // Example: a reward that expires in 30 hours gives 30 h − 24 h = 6 hours of delay.
                long delay = rewards[0].getExpires().getTime() - getRewardRemindMinutes() * 60 * 1000
                        - new Date().getTime();
                // A reminder time already past is clamped to 0, so the alarm fires right away.
                Tools.scheduleAlarmReceiver(context, RewardExpirySchedulerReceiver.class, Math.max(0, delay));
            }
        });
    }

    public static void startLocationUpdates(Context context) {
        context.startService(new Intent(context, ProExpLocationService.class));
    }

    public static void startRewardsActivity(Context context) {
        context.startActivity(new Intent(context, rewardsActivity));
    }

    public static void startSingleRewardActivity(Context context, int rewardId) {
        context.startActivity(new Intent(context, getSingleRewardActivity()).putExtra(REWARD_ID, rewardId));
    }

    public static int getNewRewardNotificationPriority() {
        return newRewardNotificationPriority;
    }

    public static void setNewRewardNotificationPriority(int priority) {
        newRewardNotificationPriority = priority;
    }

    public static boolean isRewardAtStart() {
        return rewardAtStart;
    }

    public static void setRewardAtStart(boolean value) {
        rewardAtStart = value;
    }

    // ---------------------------------------------------------------- reports, identity, urls

    /**
     * Posts the report without waiting for the answer; a null context (a screen already gone)
     * sends nothing.
     */
    public static void sendReport(Context context, FestReport report) {
        // A screen that is already gone passes null, so this check comes before any use of the
        // context.
        if (context == null) return;
        Bundle dto = new Bundle();
        dto.putString("token", getAppToken(context));
        dto.putString("device_identification", getUniqueDeviceId(context));
        dto.putString("type", report.type.getName());
        dto.putString("event", report.event.name());
        dto.putInt("object_id", report.id);
        // No callback is passed, so the answer and any error are not seen here.
        new NetClient(context.getApplicationContext()).Post(toProExpUrl(context, context.getString(R.string.report_url)),
                dto, null);
    }

    /**
     * An id made once and kept, so the server can tie an owner to this device.
     */
    public static synchronized String getUniqueDeviceId(Context context) {
        // synchronized so two first calls can't make two different ids; apply updates the
        // in-memory preferences at once, so the next read finds the id.
        String id = getPrefs(context).getString(DEVICE_ID, null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            getPrefs(context).edit().putString(DEVICE_ID, id).apply();
        }
        return id;
    }

    public static String getAppToken(Context context) {
        return context.getString(R.string.app_token);
    }

    /**
     * A path on the server becomes an absolute url; absolute urls and null stay as they are.
     */
    public static String toProExpUrl(Context context, String url) {
        // Example: "api/x" and "/api/x" both become the server url followed by "/api/x".
        if (url == null || Tools.isUrl(url)) return url;
        return context.getString(R.string.server_url) + (url.startsWith("/") ? "" : "/") + url;
    }

    public static String getTermsURL(Context context) {
        // A url set through setTermsURL takes the place of the string resource.
        return termsURL != null ? termsURL : context.getString(R.string.terms_url);
    }

    public static void setTermsURL(String url) {
        termsURL = url;
    }

    // ---------------------------------------------------------------- registration and preferences

    public static VerifyDemos getVerifyDemos() {
        // Created lazily, so an app's VerifyDemos set before first use takes the place of the
        // default.
        if (verifyDemos == null) verifyDemos = new VerifyDemos();
        return verifyDemos;
    }

    public static void setVerifyDemos(VerifyDemos verify) {
        verifyDemos = verify;
    }

    /**
     * Runs on a background thread: the demographic choices of a kind (ages, genders, groups).
     */
    public static Response getDemos(Context context, String kind) {
        // The kind fills the placeholder of the demographics url, and the app token is added as a
        // query parameter; the JSON is parsed as a Demo array.
        String url = toProExpUrl(context, String.format(Locale.US, context.getString(R.string.demographics_url), kind));
        return new NetClient(context, NetClient.ResponseProcessor.JSON).Open(NetClient.Method.GET,
                Tools.appendQuery(url, "token=" + getAppToken(context)), null, null, Demo[].class);
    }

    public static Demo getDemoAge(Context context) {
        return getDemo(context, DEMO_AGE);
    }

    public static Demo getDemoGender(Context context) {
        return getDemo(context, DEMO_GENDER);
    }

    public static Demo getDemoGroup(Context context) {
        return getDemo(context, DEMO_GROUP);
    }

    public static void setDemoAge(Context context, Demo demo) {
        setDemo(context, DEMO_AGE, demo);
    }

    public static void setDemoGender(Context context, Demo demo) {
        setDemo(context, DEMO_GENDER, demo);
    }

    public static void setDemoGroup(Context context, Demo demo) {
        setDemo(context, DEMO_GROUP, demo);
    }

    private static Demo getDemo(Context context, String key) {
        // Gson gives null for a null string, so an unset choice reads as null.
        return new Gson().fromJson(getStringPref(context, key), Demo.class);
    }

    private static void setDemo(Context context, String key, Demo demo) {
        // Stored as JSON text and read back by getDemo with the same key.
        getPrefs(context).edit().putString(key, new Gson().toJson(demo)).apply();
    }

    public static String getDemoEmail(Context context) {
        return getStringPref(context, DEMO_EMAIL);
    }

    public static String getDemoName(Context context) {
        return getStringPref(context, DEMO_NAME);
    }

    public static String getDemoZip(Context context) {
        return getStringPref(context, DEMO_ZIP);
    }

    public static void setDemoEmail(Context context, String value) {
        getPrefs(context).edit().putString(DEMO_EMAIL, value).apply();
    }

    public static void setDemoName(Context context, String value) {
        getPrefs(context).edit().putString(DEMO_NAME, value).apply();
    }

    public static void setDemoZip(Context context, String value) {
        getPrefs(context).edit().putString(DEMO_ZIP, value).apply();
    }

    public static void setPrefDone(Context context, boolean done) {
        setBoolPref(context, PREF_DONE, done);
    }

    public static SharedPreferences getPrefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public static boolean getBoolPref(Context context, String key, boolean defaultValue) {
        return getPrefs(context).getBoolean(key, defaultValue);
    }

    public static void setBoolPref(Context context, String key, boolean value) {
        getPrefs(context).edit().putBoolean(key, value).apply();
    }

    /**
     * Null when the preference was never set.
     */
    public static String getStringPref(Context context, String key) {
        return getPrefs(context).getString(key, null);
    }

    public static long getNextVersionCheckDate(Context context) {
        return getPrefs(context).getLong(NEXT_VERSION_CHECK, 0);
    }

    public static void setNextVersionCheckDate(Context context, long date) {
        getPrefs(context).edit().putLong(NEXT_VERSION_CHECK, date).apply();
    }

    public static boolean isNotifications(Context context) {
        // On by default, like the rewards setting, until the user turns it off.
        return getBoolPref(context, NOTIFICATIONS, true);
    }

    public static void setNotifications(Context context, boolean on) {
        setBoolPref(context, NOTIFICATIONS, on);
    }

    public static boolean isRewardsNotifications(Context context) {
        return getBoolPref(context, REWARDS_NOTIFICATIONS, true);
    }

    public static void setRewardsNotifications(Context context, boolean on) {
        setBoolPref(context, REWARDS_NOTIFICATIONS, on);
    }

    // ---------------------------------------------------------------- screens

    public static Class<?> getSettingsActivity() {
        return settingsActivity;
    }

    public static void setSettingsActivity(Class<?> cls) {
        settingsActivity = cls;
    }

    public static Class<?> getRegisterActivity() {
        return registerActivity;
    }

    public static void setRegisterActivity(Class<?> cls) {
        registerActivity = cls;
    }

    public static Class<?> getSingleRewardActivity() {
        return singleRewardActivity;
    }

    public static void setSingleRewardActivity(Class<?> cls) {
        singleRewardActivity = cls;
    }

    public static void setRewardsActivity(Class<?> cls) {
        rewardsActivity = cls;
    }

    public static Class<?> getContestActivity() {
        return ContestActivity.class;
    }

    public static Class<?> getIdleActivity() {
        return IdleActivity.class;
    }

    public static Class<?> getMediaDisplayActivity() {
        return MediaDisplayActivity.class;
    }

    public static Class<?> getExperiencePreviewActivity() {
        return ExperienceActivity.class;
    }

    // ---------------------------------------------------------------- interface settings

    /**
     * Views (by id) an app shows or hides; an id not in it keeps the caller's default.
     */
    public static SparseBooleanArray getVisibleFields() {
        // Created on first use and shared, so changes made through the returned array are what
        // callers see later.
        if (visibleFields == null) visibleFields = new SparseBooleanArray();
        return visibleFields;
    }

    public static int getDialogLayout() {
        return dialogLayout;
    }

    public static void setDialogLayout(int layout) {
        dialogLayout = layout;
    }

    public static void setIconId(int id) {
        iconId = id;
    }

    public static int getDrawablePlay() {
        return drawablePlay;
    }

    public static void setDrawablePlay(int id) {
        drawablePlay = id;
    }

    public static int getDrawableLoading() {
        return drawableLoading;
    }

    public static void setDrawableLoading(int id) {
        drawableLoading = id;
    }

    public static int getDrawableError() {
        return drawableError;
    }

    public static void setDrawableError(int id) {
        drawableError = id;
    }

    public static boolean isAnimateLoading() {
        return animateLoading;
    }

    public static void setAnimateLoading(boolean animate) {
        animateLoading = animate;
    }

    public static int getMaxTargetsCount() {
        return maxTargetsCount;
    }

    public static void setMaxTargetsCount(int count) {
        maxTargetsCount = count;
    }

    public static String getVideoDirName() {
        return "ProExpVideos";
    }

    public static int getOldNavX() {
        return oldNavX;
    }

    public static int getOldNavY() {
        return oldNavY;
    }

    public static void setOldNavX(int x) {
        oldNavX = x;
    }

    public static void setOldNavY(int y) {
        oldNavY = y;
    }

    // ---------------------------------------------------------------- small helpers

    public static boolean isEmpty(String text) {
        return text == null || text.length() == 0;
    }

    public static boolean isValidEmail(String email) {
        return email != null && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    public static void hideKeyboard(View view) {
        InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    public static void showKeyboard(View view) {
        view.requestFocus();
        InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
    }

    /**
     * Turns the camera torch over and gives its new state.
     */
    public static boolean toggleFlash(Context context) {
        // Returns the state after the attempt, so if the camera refuses the change the old state
        // comes back.
        setFlash(context, !flash);
        return flash;
    }

    public static void setFlash(Context context, boolean on) {
        // The field changes only when the camera accepts the new torch mode.
        flash = CameraDevice.getInstance().setFlashTorchMode(on) ? on : flash;
    }
}
