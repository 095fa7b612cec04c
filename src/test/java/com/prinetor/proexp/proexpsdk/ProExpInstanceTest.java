/*
 * Exercises the ProExpInstance SDK calls without the app's UI. A test points the SDK at the server
 * for one owner, then drives the init, fetch, unlock, redeem and alert calls. Results are checked
 * against the local rewards database and Robolectric's shadows. Each SDK call answers through a
 * callback, so each helper stores the callback's value in a one-element array or a list and blocks
 * in waitFor until it is set. Rewards are seeded through db() or built with Gson as the server
 * sends them, and expiry times are computed from System.currentTimeMillis().
 */
package com.prinetor.proexp.proexpsdk;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;

import com.google.gson.Gson;
import com.prinetor.lakings.COAFest;
import com.prinetor.proexp.proexpsdk.utils.Response;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The SDK facade on its own, against the backend stand-in: the fest, the rewards and their
 * reminders.
 */
@Config(application = Application.class)
public class ProExpInstanceTest extends ServerTest {
    /**
     * One day in milliseconds, 86,400,000, used as an expiry offset.
     */
    private static final long DAY = 24 * 60 * 60 * 1000L;

    private void useOwner(String owner) {
        // Fills the manifest URL template with the device id, app token, owner and "1" under
        // Locale.US so no number is localized, and sets COAFest as the class to load the fest as.
        ProExpInstance.setFestUrl(String.format(Locale.US, app.getString(R.string.manifest_url),
                ProExpInstance.getUniqueDeviceId(app), ProExpInstance.getAppToken(app), owner, "1"));
        ProExpInstance.setFestClass(COAFest.class);
    }

    private Response init() {
        // Keeps callback calls in order: a successful init calls onManifest and then onDone, and a
        // failed one calls only onDone.
        final List<Object> calls = new ArrayList<>();
        ProExpInstance.init(app, new ProExpInstance.InitCallBack() {
            @Override
            public void onManifest() {
                calls.add("manifest");
            }

            @Override
            public void onDone(Response response) {
                calls.add(response);
            }
        });
        // The wait ends once the last entry is a Response, meaning onDone has run. Two calls are
        // then expected on success (manifest, done) and one on failure.
        waitFor(() -> calls.size() > 0 && calls.get(calls.size() - 1) instanceof Response);
        Response response = (Response) calls.get(calls.size() - 1);
        assertEquals(response.ok() ? 2 : 1, calls.size());
        return response;
    }

    private Response getFest() {
        final Response[] result = new Response[1];
        ProExpInstance.getFest(app, response -> result[0] = response);
        waitFor(() -> result[0] != null);
        return result[0];
    }

    /**
     * filter and search are passed through unchanged, and search may be "" or null; the result is
     * the Reward array held in the response's data.
     */
    private Reward[] fetch(ProExpInstance.Filter filter, String search) {
        final Response[] result = new Response[1];
        ProExpInstance.fetchRewards(app, filter, search, response -> result[0] = response);
        waitFor(() -> result[0] != null);
        return (Reward[]) result[0].getData();
    }

    /**
     * The tests pass a new session number on each call.
     */
    private Reward.UnlockResult unlock(int experienceId, long session) {
        final Reward.UnlockResult[] result = new Reward.UnlockResult[1];
        ProExpInstance.unlockRewards(app, experienceId, session, r -> result[0] = r);
        waitFor(() -> result[0] != null);
        return result[0];
    }

    private Reward stored(int id) {
        final Response[] result = new Response[1];
        ProExpInstance.fetchSingleReward(app, id, response -> result[0] = response);
        waitFor(() -> result[0] != null);
        assertTrue(result[0].ok());
        return (Reward) result[0].getData();
    }

    /**
     * expiresIn is milliseconds from now; a negative value, such as -DAY, gives a reward that has
     * already expired.
     */
    private static Reward reward(int id, String name, boolean unlocked, long expiresIn) {
        Reward reward = new Reward();
        reward.setId(id);
        reward.setName(name);
        reward.setUnlocked(unlocked);
        reward.setExpires(new Date(System.currentTimeMillis() + expiresIn));
        return reward;
    }

    private void save(Reward... rewards) {
        // All rewards are added to one data context, and save runs once at the end.
        ProExpDataContext dc = db();
        for (Reward reward : rewards) dc.rewards.add(reward);
        dc.rewards.save();
    }

    private static int[] ids(Reward[] rewards) {
        int[] ids = new int[rewards.length];
        for (int i = 0; i < rewards.length; i++) ids[i] = rewards[i].getId();
        return ids;
    }

    @Test
    public void festLoadsWithItsDataSetAndReloadsAfterVersionReset() throws Exception {
        useOwner("owner-1-c4e8a2");
        TimeZone zone = TimeZone.getDefault();
        // init runs under New York time, so a local-time parse of the server's UTC expiry would
        // fail the check below; the finally block restores the zone for the other tests.
        TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
        try {
            assertTrue(init().ok());
        } finally {
            TimeZone.setDefault(zone);
        }
        COAFest fest = (COAFest) ProExpInstance.currentFest();
        long version = ProExpInstance.getFestVersion();
        assertEquals(2, fest.getCoas().length);
        assertNotEquals(0, version);
        // Its rewards are in the database once init is done, expiring at the server's UTC time.
        Reward voucher = db().rewards.select("id=?", 1).first();
        assertEquals("Signed photo voucher", voucher.getName());
        // The pattern's 'Z' is only literal text, so the formatter's zone must be set to UTC to
        // read expires_at as UTC.
        SimpleDateFormat utc = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        utc.setTimeZone(TimeZone.getTimeZone("UTC"));
        assertEquals(utc.parse(voucher.getExpires_at()), voucher.getExpires());
        // No database argument is refused: a null one is bound as NULL.
        assertEquals(0, db().rewards.select("name IS ?", (Object) null).list().size());

        // The data set version is empty before getFest. Afterwards getFest must have returned the
        // same fest object, written fest.xml and fest.dat to the app's files and recorded a
        // version.
        assertEquals("", ProExpInstance.getDataSetVersion(app));
        assertSame(fest, getFest().getData());
        assertTrue(app.getFileStreamPath("fest.xml").exists());
        assertTrue(app.getFileStreamPath("fest.dat").exists());
        assertNotEquals("", ProExpInstance.getDataSetVersion(app));

        // A loaded fest is kept, until its version is reset.
        assertTrue(init().ok());
        assertSame(fest, ProExpInstance.currentFest());
        // Version 0 makes the next init load the fest again, giving a new object with a higher
        // version.
        ProExpInstance.setFestVersion(0);
        assertTrue(init().ok());
        assertNotSame(fest, ProExpInstance.currentFest());
        assertTrue(ProExpInstance.getFestVersion() > version);
    }

    @Test
    public void rewardsAreFilteredAndSearched() {
        // Reward 3 is locked and has two experiences; once compiled, it is the only one INCOMPLETE
        // returns.
        Reward scavenger = reward(3, "Scavenger hunt", false, 10 * DAY);
        scavenger.setExperiences(new RewardExperience[]{new RewardExperience(), new RewardExperience()});
        scavenger.compileReward();
        save(reward(1, "Free hat", true, 10 * DAY), reward(2, "Team badge", true, DAY), scavenger,
                reward(4, "Old badge", true, -DAY));

        // READY lists unlocked, unexpired rewards by soonest expiry, so badge 2 (1 day) comes
        // before hat 1 (10 days) and expired 4 is left out. SOONEXPIRE's window takes the 1-day
        // badge but not the 10-day hat.
        assertArrayEquals(new int[]{2, 1}, ids(fetch(ProExpInstance.Filter.READY, "")));
        assertArrayEquals(new int[]{3}, ids(fetch(ProExpInstance.Filter.INCOMPLETE, null)));
        assertArrayEquals(new int[]{2}, ids(fetch(ProExpInstance.Filter.SOONEXPIRE, "")));
        assertArrayEquals(new int[]{1}, ids(fetch(ProExpInstance.Filter.READY, "hat")));
    }

    @Test
    public void rewardUnlocksAfterItsViewsAndARedeemedOneExpiresSoon() {
        // As the server sends it: two views unlock it, for an hour, to be used once.
        Reward voucher = new Gson().fromJson("{id: 1, name: 'Voucher', unlock_count: 2, expires_in: 60, single_use: 1}",
                Reward.class);
        // A 30-day expiry keeps it out of the lost case. Experience 101 with one view is below
        // unlock_count 2, so the first unlock returns nothing.
        voucher.setExpires(new Date(System.currentTimeMillis() + 30 * DAY));
        voucher.setExperienceId(101);
        voucher.setViewCount(1);
        save(voucher);

        Reward.UnlockResult result = unlock(101, 5);
        assertTrue(result.ok());
        assertEquals(0, result.rewards.length);

        // The second view meets unlock_count 2, so unlock returns reward 1.
        voucher.setViewCount(2);
        save(voucher);
        result = unlock(101, 6);
        assertArrayEquals(new int[]{1}, ids(result.rewards));
        Reward unlocked = stored(1);
        assertTrue(unlocked.isUnlocked());
        // expires_in (60 minutes) now counts from the unlock.
        assertTrue(unlocked.getExpires().getTime() <= System.currentTimeMillis() + 60 * 60 * 1000L);
        // A third unlock returns nothing, since reward 1 is already unlocked.
        assertEquals(0, unlock(101, 7).rewards.length);

        final boolean[] redeemed = new boolean[1];
        ProExpInstance.redeemReward(app, unlocked, () -> redeemed[0] = true);
        waitFor(() -> redeemed[0]);
        Reward after = stored(1);
        assertTrue(after.redeemed());
        assertTrue(after.getExpires().getTime()
                <= System.currentTimeMillis() + ProExpInstance.getRedeemSeconds() * 1000);

        // One unlocked 55 minutes ago keeps the 5 minutes left of its hour when it is redeemed.
        Reward late = new Gson().fromJson("{id: 2, name: 'Late voucher', expires_in: 60, single_use: 1,"
                + " expires_at: '2099-01-01T00:00:00.000Z'}", Reward.class);
        late.setUnlocked(true);
        // The stored expiry is 5 minutes ahead, while expires_at lies far in the future; the check
        // below bounds the result by the 5 minutes.
        late.setExpires(new Date(System.currentTimeMillis() + 5 * 60 * 1000L));
        save(late);
        // The flag is reused the other way round: this callback sets it false, so the wait ends
        // when the second redeem is done.
        ProExpInstance.redeemReward(app, stored(2), () -> redeemed[0] = false);
        waitFor(() -> !redeemed[0]);
        assertTrue(stored(2).getExpires().getTime() <= System.currentTimeMillis() + 5 * 60 * 1000L);
    }

    @Test
    public void aSingleBannerGoesWithTheMovie() {
        // The JSON has a single banner object and no movie list, yet getMovies() must yield a
        // movie that carries that banner.
        Experience experience = new Gson().fromJson("{id: 5, banner: {id: 1, name: 'Sponsor'}, target: {id: 9}}",
                Experience.class);
        assertEquals("Sponsor", experience.getMovies().get(0).getBanner().getName());
    }

    @Test
    public void expiryReminderAlarmNotifiesReadyRewardsAboutToExpire() {
        // Reward 1 expires in 2 hours and reward 2 in 20 days; only the first is close enough to
        // expiry to be named in the alert.
        save(reward(1, "Team badge", true, 2 * 60 * 60 * 1000L), reward(2, "Free hat", true, 20 * DAY));
        ProExpInstance.scheduleExpiryAlert(app);
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        waitFor(() -> alarms.peekNextScheduledAlarm() != null);

        // Shadow alarms never go off by themselves, so the scheduled one is fired by hand.
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        waitFor(() -> shadowOf(manager).getAllNotifications().size() == 1);
        Notification notification = shadowOf(manager).getAllNotifications().get(0);
        assertEquals(app.getString(R.string.expiring_rewards_alert),
                notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Team badge", notification.extras.getString(Notification.EXTRA_TEXT));
        // A non-null expiryReminderDate on reward 1 marks that its reminder went out.
        waitFor(() -> db().rewards.select("id=1 AND expiryReminderDate IS NOT NULL").first() != null);
    }

    @Test
    public void locationServiceNotifiesRewardsWithinTheNotifyDistance() {
        Reward nearby = reward(1, "Arena voucher", false, 10 * DAY);
        // A next notify date at epoch 0 is in the past, so the reward is due to be notified.
        nearby.setNextNotifyDate(new Date(0));
        ProExpDataContext dc = db();
        dc.rewards.add(nearby);
        dc.rewards.save();
        // The UPDATE has no WHERE clause and sets every row, which here is only reward 1.
        dc.execSQL("UPDATE rewards SET latitude=34.0430, longitude=-118.2673");
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);

        ProExpInstance.startLocationUpdates(app);
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(ProExpLocationService.class.getName(), started.getComponent().getClassName());
        // Robolectric records started services without running them, so the service is built and
        // started by hand.
        Robolectric.buildService(ProExpLocationService.class, started).create().startCommand(0, 1);

        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        shadowOf(locationManager).simulateLocation(at(34.0530, -118.2673)); // about 1.1 km away
        // One second of wall time is given for a notification to arrive before asserting there is
        // none: 0.01° of latitude, about 1.1 km, is outside the notify distance.
        long settled = System.currentTimeMillis() + 1000;
        waitFor(() -> System.currentTimeMillis() > settled);
        assertEquals(0, shadowOf(manager).getAllNotifications().size());

        // The service asks for an update at most every 5 minutes.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMinutes(6));
        // 0.0004° of latitude × about 111 km per degree ≈ 45 m, within the notify distance.
        shadowOf(locationManager).simulateLocation(at(34.0434, -118.2673)); // about 45 m away
        waitFor(() -> shadowOf(manager).getAllNotifications().size() == 1);
        assertEquals(app.getString(R.string.rewards_found_nearby),
                shadowOf(manager).getAllNotifications().get(0).extras.getString(Notification.EXTRA_TITLE));
    }

    private static Location at(double latitude, double longitude) {
        // Fills in wall time and elapsed realtime as a real provider would, so the location reads
        // as current.
        Location location = new Location(LocationManager.NETWORK_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(android.os.SystemClock.elapsedRealtimeNanos());
        return location;
    }

    @Test
    public void failuresComeBackAsErrors() {
        // Server down: no fest, no manifest call, and no data with the error.
        useOwner("owner-1-c4e8a2");
        // With the server stopped, init fails, and getFest answers with an error and null data.
        server.stop();
        assertFalse(init().ok());
        Response fest = getFest();
        assertFalse(fest.ok());
        assertNull(fest.getData());

        // An owner the server doesn't know is refused.
        server = stubserver.BackendServer.start(8089);
        useOwner("no-such-owner");
        assertFalse(init().ok());

        // No fest url and registration still needed.
        ProExpInstance.setFestUrl(null);
        // A null fest URL means registration is still needed, so init reports failure.
        assertFalse(init().ok());

        // An unknown reward is no reward.
        assertNull(stored(999));

        // A reward that qualifies after it expired is lost, not unlocked.
        Reward late = reward(5, "Late", false, -DAY);
        late.setExperienceId(101);
        late.setViewCount(1);
        save(late);
        // Reward 5 meets its view count only after it expired, so it comes back in losts and not
        // in rewards.
        Reward.UnlockResult result = unlock(101, 8);
        assertEquals(0, result.rewards.length);
        assertArrayEquals(new int[]{5}, ids(result.losts));
        final boolean[] marked = new boolean[1];
        // Once 5 is marked lost, the next unlock no longer lists it.
        ProExpInstance.markLostRewards(app, result.losts, response -> marked[0] = true);
        waitFor(() -> marked[0]);
        assertEquals(0, unlock(101, 9).losts.length);
    }
}
