/*
 * Starts ScannerActivity as a launcher would and follows its start chain for several device
 * states: a first run, a registered owner, pending transfers and a newer server version. It also
 * covers the overlay buttons and the two-step close. The @Before here runs after AppTest's. It
 * prepares Play services and permissions through DevicePart and clears the session so the chain's
 * checks run again. Each scanner is built through startScanner and kept, so @After can take every
 * one through pause, stop and destroy. Screens the scanner opens are read by consuming its started
 * intents in order.
 */
package com.prinetor.lakings;

import android.app.Activity;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.EditText;
import android.view.View;
import android.widget.TextView;

import com.prinetor.proexp.proexpsdk.ProExpDialogFragment;
import com.prinetor.proexp.proexpsdk.ProExpInstance;
import com.prinetor.proexp.proexpsdk.ProExpLocationService;
import com.prinetor.start.DevicePart;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;


import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The launcher as a user starts the app: its start chain, and the overlay over the camera.
 */
public class ScannerTest extends AppTest {
    @Before
    public void device() throws Exception {
        DevicePart.prepare(app);
        // resetApp set a session with its pending check marked done; nulling it keeps that mark
        // from carrying into the scanner's start.
        LAKingsApp.setSession(null);
        LAKingsApp.setTutorial(app, true);
    }

    private final List<ActivityController<ScannerActivity>> scanners = new ArrayList<>();

    private ActivityController<ScannerActivity> startScanner() {
        // setup() runs create, start and resume; the controller is kept so the scanner can be
        // closed later.
        scanners.add(Robolectric.buildActivity(ScannerActivity.class).setup());
        return scanners.get(scanners.size() - 1);
    }

    /**
     * The scanners are closed as the system would close them, stopping their AR session.
     */
    @After
    public void closeScanners() {
        // Closing follows the lifecycle order, and clearing the list keeps the @After call from
        // closing scanners a test has already closed.
        for (ActivityController<ScannerActivity> scanner : scanners) scanner.pause().stop().destroy();
        scanners.clear();
    }

    private Intent nextStarted(final Activity activity) {
        final Intent[] started = new Intent[1];
        // Each poll takes the next started intent off the queue, so the first one found is both
        // returned and consumed.
        waitFor(() -> (started[0] = shadowOf(activity).getNextStartedActivity()) != null);
        return started[0];
    }

    private static TextView dialogText(Activity activity, String tag) {
        ProExpDialogFragment dialog = (ProExpDialogFragment) ((ScannerActivity) activity)
                .getSupportFragmentManager().findFragmentByTag(tag);
        // Null until the tagged dialog is added and its view is made, which is what the waits poll
        // for.
        return dialog == null || dialog.getView() == null ? null : (TextView) dialog.getView().findViewById(R.id.text);
    }

    @Test
    public void firstRunRegistersTheOwnerThenLoadsTheFestAndStartsAR() {
        ScannerActivity scanner = startScanner().get();
        // With no owner stored, the first screen started is registration.
        Intent register = nextStarted(scanner);
        assertEquals(LAKRegisterActivity.class.getName(), register.getComponent().getClassName());

        LAKRegisterActivity form = Robolectric.buildActivity(LAKRegisterActivity.class, register).setup().get();
        waitFor(() -> form.findViewById(R.id.email).getVisibility() == View.VISIBLE);
        ((EditText) form.findViewById(R.id.email)).setText("new.owner@example.com");
        ((EditText) form.findViewById(R.id.emailConf)).setText("new.owner@example.com");
        ((EditText) form.findViewById(R.id.name)).setText("New Owner");
        ((CheckBox) form.findViewById(R.id.checkTC)).setChecked(true);
        form.findViewById(R.id.btn1).performClick();
        waitFor(form::isFinishing);
        // The form finished with RESULT_OK, which is then handed back to the scanner as the
        // registration result.
        assertEquals(Activity.RESULT_OK, shadowOf(form).getResultCode());

        shadowOf(scanner).receiveResult(register, Activity.RESULT_OK, null);
        // The fest is read only once AR is running and a fest.xml file exists in app storage.
        waitFor(() -> arStarted(scanner) && app.getFileStreamPath("fest.xml").exists());
        // The newly registered owner's fest holds no COAs.
        assertEquals(0, ((COAFest) ProExpInstance.currentFest()).getCoas().length);
        // Location is granted, so the rewards-nearby updates run.
        assertEquals(ProExpLocationService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void aDeviceTheFestDoesNotHoldIsAskedToRegisterIt() {
        signedIn(ALEX);
        ScannerActivity scanner = startScanner().get();
        // The tutorial screen is started first, and the dialog then appears over the scanner.
        assertEquals(TutorialActivity.class.getName(), nextStarted(scanner).getComponent().getClassName());
        waitFor(() -> dialogText(scanner, "ProExpInstance.dialogBox") != null);
        assertEquals(app.getString(R.string.register_warning_copy_scanner),
                dialogText(scanner, "ProExpInstance.dialogBox").getText().toString());

        ((ProExpDialogFragment) scanner.getSupportFragmentManager().findFragmentByTag("ProExpInstance.dialogBox"))
                .getView().findViewById(R.id.ok).performClick();
        // Tapping the dialog's OK starts device registration.
        assertEquals(RegisterDeviceActivity.class.getName(), nextStarted(scanner).getComponent().getClassName());
    }

    @Test
    public void pendingTransfersOpenTheCollectionAndWithNoneTheTutorialOpensOnce() {
        // ALEX's transfer of COA 101 to SAM's address leaves SAM a pending item.
        post("/api/coas/initiate_transfer", ALEX, "id", "101", "auth_email", SAM_MAIL);
        signedIn(SAM);
        Intent pending = nextStarted(startScanner().get());
        assertEquals(CollectionActivity.class.getName(), pending.getComponent().getClassName());
        // The default of -1 makes a missing VIEWMODE extra fail instead of matching.
        assertEquals(CollectionActivity.ViewMode.PENDING.value, pending.getIntExtra("VIEWMODE", -1));

        // The next sessions, as another owner on this phone.
        closeScanners();
        // The session is cleared and the fest version set back to 0, so the next scanner runs its
        // start chain from the beginning.
        LAKingsApp.setSession(null);
        ProExpInstance.setFestVersion(0);
        signedIn(ALEX);
        // With nothing pending, ALEX's start opens the tutorial.
        Intent tutorial = nextStarted(startScanner().get());
        assertEquals(TutorialActivity.class.getName(), tutorial.getComponent().getClassName());
        // The tutorial's btn1 is tapped, and after that the third session below opens no screen.
        Robolectric.buildActivity(TutorialActivity.class, tutorial).setup().get().findViewById(R.id.btn1).performClick();

        closeScanners();
        LAKingsApp.setSession(null);
        ScannerActivity again = startScanner().get();
        waitFor(() -> arStarted(again));
        // Once AR runs in the third session, no screen has been started, so the tutorial did not
        // open again.
        assertNull(shadowOf(again).getNextStartedActivity());
    }

    @Test
    public void aNewerVersionOnTheServerStopsTheStartWithTheUpdateDialog() {
        // The server reports Android version 2, which stops the start at the update dialog.
        server.setAndroidVersion("2");
        signedIn(ALEX);
        ScannerActivity scanner = startScanner().get();
        waitFor(() -> dialogText(scanner, "VERSION_CHECK_FAIL_DIALOG") != null);
        assertEquals(app.getString(R.string.mustGetNewVersion),
                dialogText(scanner, "VERSION_CHECK_FAIL_DIALOG").getText().toString());
        // The fest version stays 0 and no screen is started: the chain stops before the fest loads
        // or anything opens.
        assertEquals(0, ProExpInstance.getFestVersion());
        assertNull(shadowOf(scanner).getNextStartedActivity());
    }

    @Test
    public void overlayTogglesTheTorchOpensInfoAndSettingsAndClosesInTwoSteps() {
        signedIn(ALEX);
        ScannerActivity scanner = startScanner().get();
        // The tutorial intent is consumed, so later reads see only the screens the buttons open.
        nextStarted(scanner); // the tutorial
        waitFor(() -> arStarted(scanner));

        scanner.findViewById(R.id.btnLight).performClick();
        // The torch button's selected state flips on each tap.
        assertTrue(scanner.findViewById(R.id.btnLight).isSelected());
        scanner.findViewById(R.id.btnLight).performClick();
        assertTrue(!scanner.findViewById(R.id.btnLight).isSelected());

        scanner.findViewById(R.id.btnInfo).performClick();
        assertEquals(InfoActivity.class.getName(), nextStarted(scanner).getComponent().getClassName());
        scanner.findViewById(R.id.btnSettings).performClick();
        assertEquals(SettingsBoardActivity.class.getName(), nextStarted(scanner).getComponent().getClassName());

        // The first back press only shows the click2close toast and the close button; the scanner
        // stays open.
        scanner.onBackPressed();
        assertEquals(app.getString(R.string.click2close), ShadowToast.getTextOfLatestToast());
        assertTrue(!scanner.isFinishing());
        assertNotNull(scanner.findViewById(R.id.btnClose));
        assertEquals(View.VISIBLE, scanner.findViewById(R.id.btnClose).getVisibility());
        // Tapping the close button, now visible, finishes the scanner.
        scanner.findViewById(R.id.btnClose).performClick();
        assertTrue(scanner.isFinishing());
    }
}
