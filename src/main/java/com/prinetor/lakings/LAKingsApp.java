/*
 * Configures the shared SDK at application start and decides, through DemoVerifier, whether the
 * base demo check stands or the owner's manifest should be loaded instead. onCreate sets visible
 * fields, activity classes, drawables and limits on ProExpInstance and installs the verifier. When
 * the base check fails and an owner token is stored, the verifier points the SDK at a manifest URL
 * built for that owner and, once per Session, fetches pending transfers. Received items are
 * stamped and saved locally, and those from the last 24 hours open the collection screen in
 * pending mode; with none, the tutorial may open.
 */
package com.prinetor.lakings;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.support.v4.app.NotificationCompat;

import com.prinetor.proexp.proexpsdk.DbContext;
import com.prinetor.proexp.proexpsdk.ProExpApp;
import com.prinetor.proexp.proexpsdk.ProExpInstance;
import com.prinetor.proexp.proexpsdk.utils.Interfaces;
import com.prinetor.proexp.proexpsdk.utils.NetClient;
import com.prinetor.proexp.proexpsdk.utils.Response;

import java.util.Date;
import java.util.List;
import java.util.Locale;

public class LAKingsApp extends ProExpApp {
    public static final String COA_CREATE_PATH = "/api/coa_owners/create";
    public static final String COA_UPDATE_PATH = "/api/coa_owners/update";
    public static final String DEVICE_RESET_PATH = "/api/coa_owners/initiate_device_reset";
    public static final String DEVICE_COMPLETE_RESET_PATH = "/api/coa_owners/complete_device_reset";
    /**
     * Format pattern taking the app token, then the owner token.
     */
    public static final String COA_PENDING_PATH = "/api/coas/pending?token=%s&coa_owner=%s";
    public static final String COA_TRANSFER_PATH = "/api/coas/initiate_transfer";
    public static final String COA_AUTH_PATH = "/api/coas/complete_transfer";
    public static final String COA_RESET_PATH = "/api/coas/reset_transfer";
    public static final String COA_FEEDBACK_PATH = "/api/coa_owners/send_feedback";
    public static final String COA_OWNER_PREF = "com.arthentix.COA";
    private static final String TUTORIAL = "LAKingsApp_tutorial";

    /**
     * Cached tutorial flag; null means the preference has not been read yet.
     */
    private static Boolean tutorial;

    /**
     * Writes the preference and the cache together, so getTutorial never reads back a stale value.
     */
    public static void setTutorial(Context context, boolean value) {
        ProExpInstance.setBoolPref(context, TUTORIAL, value);
        tutorial = value;
    }

    /**
     * In-memory per-process state, created lazily by getSession.
     */
    private static Session session;

    public static void setSession(Session value) {
        session = value;
    }

    public static Session getSession() {
        if (session == null)
            session = new Session();

        return session;
    }

    public static Boolean getTutorial(Context context) {
        // Defaults to true when the preference is absent, so the tutorial is offered until it is
        // turned off.
        if (tutorial == null)
            tutorial = ProExpInstance.getBoolPref(context, TUTORIAL, true);

        return tutorial;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        setDebug(false);

        ProExpInstance.setRewardAtStart(true);

        ProExpInstance.getVisibleFields().put(R.id.name, true);
        ProExpInstance.getVisibleFields().put(R.id.zip, true);

        ProExpInstance.getVisibleFields().put(R.id.stayTunned, false);
        ProExpInstance.getVisibleFields().put(R.id.about, false);

        ProExpInstance.getVisibleFields().put(R.id.vwNotification, false);
        ProExpInstance.getVisibleFields().put(R.id.vwNoPoints, false);
        ProExpInstance.getVisibleFields().put(R.id.vwPoints, false);
        ProExpInstance.getVisibleFields().put(R.id.vwRewards, false);
        ProExpInstance.getVisibleFields().put(R.id.zip, false);
        ProExpInstance.getVisibleFields().put(R.id.age, false);
        ProExpInstance.getVisibleFields().put(R.id.gender, false);
        ProExpInstance.getVisibleFields().put(R.id.group, false);
        ProExpInstance.getVisibleFields().put(R.id.record, false);
        ProExpInstance.getVisibleFields().put(R.id.playerMediaController, false);

        ProExpInstance.setVerifyDemos(new DemoVerifier());

        ProExpInstance.setTermsURL(getString(R.string.terms_url));

        ProExpInstance.setRewardsActivity(RewardsActivity.class);
        ProExpInstance.setSingleRewardActivity(SingleRewardActivity.class);
        ProExpInstance.setSettingsActivity(SettingsBoardActivity.class);
        ProExpInstance.setRegisterActivity(LAKRegisterActivity.class);

        ProExpInstance.setIconId(R.mipmap.lak_logo_notification);
        ProExpInstance.setDialogLayout(R.layout.lak_dialog_layout);
        ProExpInstance.setDrawablePlay(R.drawable.icon_play);
        ProExpInstance.setDrawableLoading(R.drawable.blypit_loading);
        ProExpInstance.setDrawableError(R.drawable.icon_error);
        ProExpInstance.setAnimateLoading(true);

        ProExpInstance.setMaxTargetsCount(2);

        ProExpInstance.setNewRewardNotificationPriority(NotificationCompat.PRIORITY_DEFAULT);

        log("APPLICATION CREATED!");
    }

    /**
     * Reads the same preference DemoVerifier checks before building the manifest URL.
     */
    public static String getOwnerToken(Context ctx) {
        return ProExpInstance.getStringPref(ctx, COA_OWNER_PREF);
    }

    public class DemoVerifier extends ProExpInstance.VerifyDemos {
        @Override
        public boolean verify(final Context context) {
            // Owner handling only runs when the base check fails.
            if (!super.verify(context)) {
                final String ownerToken = ProExpInstance.getStringPref(context, COA_OWNER_PREF);

                if (ownerToken != null) {
                    // The pattern comes from resources and takes device id, app token, owner token
                    // and current ms; Locale.US keeps the digits ASCII, and the timestamp makes
                    // each URL distinct.
                    String url = String.format(Locale.US, context.getString(R.string.manifest_url),
                            ProExpInstance.getUniqueDeviceId(context),
                            ProExpInstance.getAppToken(context),
                            ownerToken, Long.toString(new Date().getTime()));

                    ProExpInstance.setFestUrl(url);
                    ProExpInstance.setFestClass(COAFest.class);

                    // Marked before the request starts, so repeated verify calls fetch pending
                    // transfers only once per Session.
                    if (!getSession().pendingChecked) {
                        getSession().pendingChecked = true;

                        checkPendingTransfers(context);
                    }

                    // False only when the base check fails and an owner token is stored.
                    return false;
                }
            }

            return true;
        }
    }

    /**
     * Errors are logged; a non-empty list is stored and shown, and an empty one opens the tutorial
     * while its flag is true.
     */
    private void checkPendingTransfers(final Context ctx) {
        getPendingCoas(ctx, new Interfaces.ICallBack() {
            @Override
            public void onDone(Response response) {
                if (!response.ok()) {
                    err(response.getMessage());

                    return;
                }

                COA[] coas = (COA[]) response.getData();

                if (coas.length > 0)
                    processPendingCoas(ctx, coas);
                else if (getTutorial(ctx))
                    ctx.startActivity(new Intent(ctx, TutorialActivity.class));
            }
        });
    }

    /**
     * Connect timeout is 10 s; the JSON body is parsed as COAFest, and the caller receives its
     * coas wrapped in an ok response, while failures pass through unchanged.
     */
    public static void getPendingCoas(Context context, final Interfaces.ICallBack callBack) {
        NetClient client = new NetClient(context, NetClient.ResponseProcessor.JSON);

        client.setConnectSecsTimeOut(10);

        client.Get(String.format(Locale.US,
                ProExpInstance.toProExpUrl(context, COA_PENDING_PATH),
                ProExpInstance.getAppToken(context),
                getOwnerToken(context)),
                new Interfaces.ICallBack() {
                    @Override
                    public void onDone(Response response) {
                        if (!response.ok()) {
                            callBack.onDone(response);

                            return;
                        }

                        COAFest data = (COAFest) response.getData();

                        callBack.onDone(Response.getOkData(data.getCoas()));
                    }
                },
                COAFest.class);
    }

    private static void processPendingCoas(final Context ctx, final COA[] pendingCoas) {
        new AsyncTask<Void, Void, COA[]>() {
            @Override
            protected void onPostExecute(COA[] coas) {
                if (coas.length > 0) {
                    Intent intent = new Intent(ctx, CollectionActivity.class);

                    intent.putExtra(CollectionActivity.MODE, CollectionActivity.ViewMode.PENDING.value);

                    if (ctx != null)
                        ctx.startActivity(intent);
                }
            }

            @Override
            protected COA[] doInBackground(Void... params) {
                // Without a context nothing is stored, and onPostExecute sees an empty array.
                if (ctx == null) return new COA[0];

                Date now = new Date();
                LAKingsDataContext dataContext = new LAKingsDataContext(ctx);

                for (COA coa : pendingCoas) {
                    // Every item in this batch gets the same time stamp before a single save.
                    coa.setPendingDate(now);

                    dataContext.pendingCoas.add(coa);
                }

                dataContext.pendingCoas.save(DbContext.SaveMode.IGNORE);

                // 60*60*1000*24 = 86,400,000 ms.
                long ms = new Date().getTime() - (60 * 60 * 1000 * 24); // last 24 hours

                dataContext.pendingCoas.clear();

                // Returns every stored item stamped within the last 24 hours, so earlier fetches
                // still show up during that window.
                List<COA> list = dataContext.pendingCoas
                        .select("pendingDate > ?", new Date(ms))
                        .list();

                return list.toArray(new COA[0]);
            }
        }.execute();
    }

    /**
     * pendingChecked is the only state and gates the pending-transfer fetch.
     */
    public static class Session {
        public boolean pendingChecked;
    }
}
