package com.prinetor.proexp.proexpsdk;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.prinetor.lakings.COAFest;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The SDK's own screens, started with the intents the SDK builds for them, as an app that sets
 * none of its own screens would run them.
 */
@Config(application = Application.class)
public class SdkScreensTest extends ServerTest {
    /**
     * Fragment tag the tests look up to find a form's warning dialog.
     */
    private static final String WARNING = "DEMO_FRAGMENT_WARNING_DIALOG";

    /**
     * ProExpInstance settings are static and outlive a test, so each test starts from an empty
     * visible-field list and the SDK's own dialog layout and activities.
     */
    @Before
    public void sdkDefaults() {
        ProExpInstance.getVisibleFields().clear();
        ProExpInstance.setDialogLayout(R.layout.proexp_dialog_layout);
        ProExpInstance.setRegisterActivity(RegisterActivity.class);
        ProExpInstance.setSettingsActivity(SettingsActivity.class);
        ProExpInstance.setSingleRewardActivity(SingleRewardActivity.class);
    }

    /**
     * Fills the manifest_url format with the device id, the app token, the given owner token and
     * "1". Locale.US keeps the formatting independent of the device locale.
     */
    private void useOwner(String owner) {
        ProExpInstance.setFestUrl(String.format(Locale.US, app.getString(R.string.manifest_url),
                ProExpInstance.getUniqueDeviceId(app), ProExpInstance.getAppToken(app), owner, "1"));
        ProExpInstance.setFestClass(COAFest.class);
    }

    @SuppressWarnings("unchecked")
    private static AppCompatActivity start(Intent intent) throws Exception {
        // The class comes from the intent's component, so an intent built with new Intent(app,
        // cls) and one from getNextStartedActivity are started alike. setup() takes the activity
        // through create, start, resume and visible.
        Class<AppCompatActivity> cls = (Class<AppCompatActivity>) Class.forName(intent.getComponent().getClassName());
        return Robolectric.buildActivity(cls, intent).setup().get();
    }


    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static void type(Activity a, int id, String value) {
        ((EditText) a.findViewById(id)).setText(value);
    }

    /**
     * Waits for the form's demographic lists, which it loads from the server before showing it.
     */
    private static void formLoaded(Activity a) {
        // A visible email field marks the end of loading. The age spinner must then hold six
        // entries, so a change to the server's age list breaks every test that uses this helper.
        waitFor(() -> a.findViewById(R.id.email).getVisibility() == View.VISIBLE);
        assertEquals(6, ((Spinner) a.findViewById(R.id.age)).getCount());
    }

    /**
     * Submits the form and gives the warning it shows, dismissed, or null when there is none.
     */
    private static String submit(AppCompatActivity a) {
        a.findViewById(R.id.demoSubmit).performClick();
        // Runs the click handler and the dialog's fragment commit before the lookup below.
        shadowOf(Looper.getMainLooper()).idle();
        ProExpDialogFragment dialog = (ProExpDialogFragment) a.getSupportFragmentManager().findFragmentByTag(WARNING);
        if (dialog == null) return null;
        String shown = ((TextView) dialog.getView().findViewById(R.id.text)).getText().toString();
        // Waiting until the fragment is gone keeps the next submit from finding this same dialog
        // and reading stale text.
        dialog.getView().findViewById(R.id.ok).performClick();
        waitFor(() -> a.getSupportFragmentManager().findFragmentByTag(WARNING) == null);
        return shown;
    }

    private static List<String> titles(RecyclerView list) {
        List<String> titles = new ArrayList<>();
        // Reads only the rows the RecyclerView has laid out as children, not the adapter's data.
        // For the short lists here that is every row.
        for (int i = 0; i < list.getChildCount(); i++) {
            titles.add(((TextView) list.getChildAt(i).findViewById(R.id.title)).getText().toString());
        }
        return titles;
    }

    @Test
    public void registrationSavesTheDemographicsAndReturnsOk() throws Exception {
        AppCompatActivity a = start(new Intent(app, ProExpInstance.getRegisterActivity()));
        formLoaded(a);
        type(a, R.id.email, "pat.fan@example.com");
        type(a, R.id.emailConf, "pat.fan@example.com");
        type(a, R.id.zip, "90012");
        ((Spinner) a.findViewById(R.id.age)).setSelection(3);
        ((Spinner) a.findViewById(R.id.group)).setSelection(1);

        // Email, zip, age and group are set but the name is not, so the form refuses with the
        // all-fields warning before it checks the terms.
        assertEquals(app.getString(R.string.pleaseSelectAllFields), submit(a));
        type(a, R.id.name, "Pat Fan");
        assertEquals(app.getString(R.string.must_agree_to_tc), submit(a));
        // While a warning is shown the form stays open, and VerifyDemos still gives true. It gives
        // false only after the successful submit below.
        assertFalse(a.isFinishing());
        assertTrue(new ProExpInstance.VerifyDemos().verify(app));

        ((CheckBox) a.findViewById(R.id.checkTC)).performClick();
        // Null means no warning dialog was added, so the form went on to save and finish.
        assertEquals(null, submit(a));
        assertTrue(a.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        // Age position 3 is saved as the entry named "25-34", and group position 1 as the entry
        // with id 1. Gender was never picked, so it is stored as null.
        assertEquals("25-34", ProExpInstance.getDemoAge(app).name);
        assertEquals(1, ProExpInstance.getDemoGroup(app).id);
        assertEquals(null, ProExpInstance.getDemoGender(app));
        assertEquals("pat.fan@example.com", ProExpInstance.getDemoEmail(app));
        assertEquals("Pat Fan", ProExpInstance.getDemoName(app));
        assertEquals("90012", ProExpInstance.getDemoZip(app));
        assertFalse(new ProExpInstance.VerifyDemos().verify(app));
    }

    @Test
    public void settingsShowTheSavedValuesSaveChangesAndSwitchNotifications() throws Exception {
        // Saved before the screen starts, so the screen shows these values instead of an empty
        // form. Gender id 3 appears at spinner position 3.
        ProExpInstance.setDemoEmail(app, "pat.fan@example.com");
        ProExpInstance.setDemoName(app, "Pat Fan");
        ProExpInstance.setDemoZip(app, "90012");
        ProExpInstance.setDemoGender(app, new ProExpInstance.Demo(3, "Other"));
        AppCompatActivity a = start(new Intent(app, ProExpInstance.getSettingsActivity()));
        formLoaded(a);
        assertEquals("Pat Fan", text(a, R.id.name));
        assertEquals(3, ((Spinner) a.findViewById(R.id.gender)).getSelectedItemPosition());
        // Settings hides the terms checkbox, so its submit below needs no agreement, and shows the
        // rewards section.
        assertEquals(View.GONE, a.findViewById(R.id.checkTC).getVisibility());
        assertEquals(View.VISIBLE, a.findViewById(R.id.vwRewards).getVisibility());

        // Notifications start on. One click turns them off and hides the rewards section.
        a.findViewById(R.id.switchNotification).performClick();
        assertFalse(ProExpInstance.isNotifications(app));
        assertEquals(View.GONE, a.findViewById(R.id.vwRewards).getVisibility());

        type(a, R.id.name, "Pat Collector");
        ((Spinner) a.findViewById(R.id.gender)).setSelection(1);
        assertEquals(null, submit(a));
        assertTrue(a.isFinishing());
        assertEquals("Pat Collector", ProExpInstance.getDemoName(app));
        // Spinner position 1 is saved as the gender named "Female".
        assertEquals("Female", ProExpInstance.getDemoGender(app).name);
    }

    @Test
    public void aContestEntryIsAcceptedOnceAndTheSameAgainIsRefused() throws Exception {
        for (int entry = 0; entry < 2; entry++) {
            AppCompatActivity a = start(new Intent(app, ProExpInstance.getContestActivity()));
            formLoaded(a);
            // The contest form hides the name field.
            assertEquals(View.GONE, a.findViewById(R.id.name).getVisibility());
            type(a, R.id.email, "pat.fan@example.com");
            type(a, R.id.emailConf, "pat.fan@example.com");
            type(a, R.id.txtCode, "WELCOME10");
            ((CheckBox) a.findViewById(R.id.checkTC)).performClick();
            // The button is clicked directly instead of through submit(), because the outcome
            // arrives asynchronously from the server and one looper idle would not see it.
            a.findViewById(R.id.demoSubmit).performClick();
            if (entry == 0) {
                waitFor(a::isFinishing);
                // On success the form closes and toasts the message the server sent for the code.
                assertEquals("Your entry has been received. Good luck!", ShadowToast.getTextOfLatestToast());
            } else {
                waitFor(() -> a.getSupportFragmentManager().findFragmentByTag(WARNING) != null);
                ProExpDialogFragment dialog = (ProExpDialogFragment) a.getSupportFragmentManager().findFragmentByTag(WARNING);
                // On refusal the server's message appears in the warning dialog and the form stays
                // open.
                assertEquals("This code was already used with this e-mail address.",
                        ((TextView) dialog.getView().findViewById(R.id.text)).getText().toString());
                assertFalse(a.isFinishing());
            }
        }
    }

    @Test
    public void aThumbnailOfARewardOpensThePreviewOfItsExperienceAndATapCloses() throws Exception {
        // Reward 1 of this owner carries two experiences, so its screen shows two thumbnails.
        useOwner("owner-1-c4e8a2");
        AppCompatActivity reward = start(new Intent(app, ProExpInstance.getSingleRewardActivity())
                .putExtra(ProExpInstance.REWARD_ID, 1).putExtra("ProExpInstance_IsRedeemable", false));
        RecyclerView thumbs = reward.findViewById(R.id.thumbs);
        waitFor(() -> thumbs.getChildCount() == 2);
        thumbs.getChildAt(0).performClick();
        Intent intent = shadowOf(reward).getNextStartedActivity();
        // The preview intent carries the experience's thumbnail path as served under /files.
        assertEquals("/files/target.png", intent.getStringExtra("ProExpInstance_reward_thumb"));

        // PREVIEW shows the experience's preview image, not its movie.
        AppCompatActivity preview = start(intent);
        assertEquals(ExperienceActivity.class, preview.getClass());
        ImageView image = preview.findViewById(R.id.image);
        // The image loads asynchronously, so the test waits for a drawable before tapping.
        waitFor(() -> image.getDrawable() != null);
        assertFalse(preview.isFinishing());
        image.performClick();
        assertTrue(preview.isFinishing());
    }

    @Test
    public void idleScreenStaysUntilTapped() throws Exception {
        AppCompatActivity a = start(new Intent(app, ProExpInstance.getIdleActivity()));
        // Ten seconds of looper clock pass with the screen still open, so no timer closes it
        // within that time. Only the tap on its fragment's view does.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertFalse(a.isFinishing());
        a.getSupportFragmentManager().getFragments().get(0).getView().performClick();
        waitFor(a::isFinishing);
    }

    @Test
    public void backOnARedeemedSingleUseRewardClosesItForGood() throws Exception {
        useOwner("owner-1-c4e8a2");
        Reward voucher = new Reward();
        voucher.setId(1);
        voucher.setUnlocked(true);
        // 24 * 60 * 60 * 1000 = 86,400,000 ms, so the voucher is unlocked and valid for one more
        // day.
        voucher.setExpires(new Date(System.currentTimeMillis() + 24 * 60 * 60 * 1000L));
        // db() allows database work on the test thread, which the save below runs on.
        ProExpDataContext dc = db();
        dc.rewards.add(voucher);
        dc.rewards.save();
        // A one-element array lets the lambda set a flag, since a captured local must be
        // effectively final.
        boolean[] redeemed = new boolean[1];
        ProExpInstance.redeemReward(app, voucher, () -> redeemed[0] = true);
        waitFor(() -> redeemed[0]);

        AppCompatActivity a = start(new Intent(app, ProExpInstance.getSingleRewardActivity())
                .putExtra(ProExpInstance.REWARD_ID, 1).putExtra("ProExpInstance_IsRedeemable", false));
        // The name comes from the server, so the test waits for it.
        waitFor(() -> text(a, R.id.name).equals("Signed photo voucher"));
        // The voucher is already redeemed, so the screen shows no redeem button.
        assertEquals(View.GONE, a.findViewById(R.id.redeem).getVisibility());
        assertEquals("Show this screen at the collectors' desk to pick up a signed photo.", text(a, R.id.description));

        a.onBackPressed();
        waitFor(a::isFinishing);
        assertEquals(app.getString(R.string.redeem_confirmed), ShadowToast.getTextOfLatestToast());
        // Leaving the screen marks the stored reward 1 as expired, and a fresh data context reads
        // that back.
        assertTrue(db().rewards.select("id=1").first().isExpired());
    }

    @Test
    public void theFilterSpinnerChangesTheRewardsListed() throws Exception {
        useOwner("owner-1-c4e8a2");
        Reward hat = new Reward();
        hat.setId(10);
        hat.setName("Free hat");
        hat.setUnlocked(true);
        // 10 * 86,400,000 = 864,000,000 ms, ten days ahead.
        hat.setExpires(new Date(System.currentTimeMillis() + 10 * 24 * 60 * 60 * 1000L));
        ProExpDataContext dc = db();
        dc.rewards.add(hat);
        dc.rewards.save();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);

        // A bare AppCompatActivity hosts RewardsFragment in the content view. commitNow adds it
        // synchronously, so its views exist on the next line.
        AppCompatActivity host = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, new RewardsFragment()).commitNow();
        RecyclerView list = host.findViewById(R.id.rewardsList);
        // The default filter lists only the locally stored "Free hat".
        waitFor(() -> titles(list).equals(Arrays.asList("Free hat")));
        assertEquals(View.VISIBLE, host.findViewById(R.id.linearFilter).getVisibility());

        ((Spinner) host.findViewById(R.id.filter)).setSelection(ProExpInstance.Filter.INCOMPLETE.ordinal());
        waitFor(() -> titles(list).equals(Arrays.asList("Signed photo voucher")));
    }
}
