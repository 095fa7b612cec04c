/*
 * Runs as a sticky background service that listens for network and GPS fixes and notifies the user
 * about stored rewards near the device. Each fix goes through a listener to alertRewardsNear,
 * which first makes sure a cached array of locked, unexpired, due rewards with coordinates is
 * loaded, reading the database on a background thread when the cache is older than about an hour.
 * On the main thread it asks each reward whether it is close and due, sends one grouped
 * notification, and then pushes back both a service-wide and a per-reward next notify time so
 * alerts stay spaced out.
 */
package com.prinetor.proexp.proexpsdk;

import android.Manifest;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;

import com.prinetor.proexp.proexpsdk.utils.Tools;

import java.util.ArrayList;
import java.util.Date;

public class ProExpLocationService extends Service {
    private static final float LOCATION_DISTANCE = 10f;
    /**
     * Converted to milliseconds at registration: 5 * 60 * 1000 = 300000 ms between requested
     * fixes.
     */
    private static final int LOCATION_POLL_MINUTES = 5;
    /**
     * After a notification, this service waits this many minutes before the next one, so at most
     * one grouped alert every two hours.
     */
    private static final int MIN_NOTIFY_MINS = 120;
    private static final int REWARD_MIN_NOTIFY_DAYS = 1;

    public static final int DEFAULT_NOT_DISTANCE = 100; //In meters

    private LocationManager locLocationManager;
    /**
     * Set only after the network provider registration succeeds; onCreate checks it before
     * registering.
     */
    private boolean receivingUpdates = false;

    /**
     * Index 0 serves GPS and index 1 the network provider; startLocationUpdates registers them by
     * these indexes.
     */
    LocationListener[] mLocationListeners = new LocationListener[]{
            new LocationListener(LocationManager.GPS_PROVIDER),
            new LocationListener(LocationManager.NETWORK_PROVIDER)};

    /**
     * Epoch start, so the first check in alertRewardsNear always passes.
     */
    private Date nextNotifyDate = new Date(0);
    private Reward[] rewards;
    private long lastRewardsFetch;

    private class LocationListener implements android.location.LocationListener {
        Location locLastLocation;

        LocationListener(String provider) {
            locLastLocation = new Location(provider);
        }

        @Override
        public void onLocationChanged(Location location) {
            locLastLocation.set(location);
            alertRewardsNear(location);
        }

        @Override
        public void onProviderDisabled(String provider) {}
        @Override
        public void onProviderEnabled(String provider) {}
        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {}
    }

    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        // START_STICKY asks the system to recreate the service after it is killed, which runs
        // onCreate and registers updates again.
        return START_STICKY;
    }

    @Override
    public void onCreate() {
        if (!receivingUpdates)
            startLocationUpdates();
    }

    private void startLocationUpdates() {
        // Both coarse and fine permissions are required; missing either one stops the service
        // before anything is registered.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            stopSelf();
            return;
        }

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            stopSelf();
            return;
        }

        if (locLocationManager == null)
            locLocationManager = (LocationManager) getApplicationContext().getSystemService(Context.LOCATION_SERVICE);

        if (locLocationManager == null) {
            ProExpApp.error("Cannot get location manager!");
            return;
        }

        // Each provider is registered in its own try block, so a refused or missing provider drops
        // only that source.
        try {
            locLocationManager.requestLocationUpdates(
                    LocationManager.NETWORK_PROVIDER, LOCATION_POLL_MINUTES * 60 * 1000, LOCATION_DISTANCE,
                    mLocationListeners[1]);
            receivingUpdates = true;
        } catch (SecurityException ex) {
            ProExpApp.error(ex);
        } catch (IllegalArgumentException ex) {
            ProExpApp.error(ex);
        }

        try {
            locLocationManager.requestLocationUpdates(
                    LocationManager.GPS_PROVIDER, LOCATION_POLL_MINUTES * 60 * 1000, LOCATION_DISTANCE,
                    mLocationListeners[0]);
        } catch (SecurityException ex) {
            ProExpApp.error(ex);
        } catch (IllegalArgumentException ex) {
            ProExpApp.error(ex);
        }
    }

    private void loadLocationRewards(final Runnable callBack) {
        // The cached array is reused while the last fetch is newer than the one-hour-back bound
        // from Tools; the callback then runs at once on the caller's thread.
        if (rewards != null && lastRewardsFetch > Tools.getFutureTime(Tools.FuturePeriod.HOUR, -1)) {
            callBack.run();
            return;
        }

        // Otherwise the query runs in doInBackground and the callback runs afterwards on the main
        // thread through onPostExecute, so it sees the new array.
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected void onPostExecute(Void aVoid) {
                callBack.run();
            }

            @Override
            protected Void doInBackground(Void... params) {
                ProExpDataContext ctx = new ProExpDataContext(ProExpLocationService.this);
                // Keeps only rewards with both coordinates nonzero, still locked, not yet expired
                // and already due for a notice; both placeholders get the current time.
                ctx.rewards.select("latitude != 0 AND longitude != 0 AND unlocked=0 AND expires>? AND nextNotifyDate<?", new Date(), new Date()).list();
                rewards = ctx.rewards.toArray(new Reward[ctx.rewards.size()]);
                lastRewardsFetch = new Date().getTime();
                return null;
            }
        }.execute();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (locLocationManager != null) {
            // Each listener is removed separately and errors are only logged, so a failure on one
            // still lets the other be removed.
            for (LocationListener mLocationListener : mLocationListeners) {
                try {
                    locLocationManager.removeUpdates(mLocationListener);
                } catch (Exception ex) {
                    ProExpApp.error(ex);
                }
            }
        }
    }

    private void alertRewardsNear(final Location location) {
        loadLocationRewards(new Runnable() {
            @Override
            public void run() {
                if (new Date().getTime() >= nextNotifyDate.getTime()) {
                    ArrayList<Reward> notify = new ArrayList<>();

                    for (Reward r: rewards) {
                        if (r.doNotify(ProExpLocationService.this, location)) {
                            notify.add(r);
                        }
                    }

                    if (notify.size() > 0) {
                        ProExpInstance.sendRewardsNotification(
                                ProExpLocationService.this, R.string.rewards_found_nearby,
                                notify.toArray(new Reward[notify.size()]));

                        nextNotifyDate = Tools.getFutureDate(Tools.FuturePeriod.MINUTE, MIN_NOTIFY_MINS);
                        ProExpDataContext ctx = new ProExpDataContext(ProExpLocationService.this);
                        // Every reward in the cached array, not only the notified ones, gets a
                        // next notify date one day ahead and is queued for saving.
                        for (Reward r: rewards) {
                            r.setNextNotifyDate(Tools.getFutureDate(Tools.FuturePeriod.DAY, REWARD_MIN_NOTIFY_DAYS));
                            ctx.rewards.add(r);
                        }
                        // The upsert writes only the nextNotifyDate column and leaves the other
                        // stored fields of each reward as they are.
                        ctx.rewards.saveAsync(DbContext.SaveMode.UPSERT_INCLUDE_FIELDS, new String[] { "nextNotifyDate" }, null);
                    }
                }
            }
        });
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means clients cannot bind; the service runs only through start requests.
        return null;
    }
}
