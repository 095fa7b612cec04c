/*
 * Drives each app screen through Robolectric against a running test server, usually after signIn
 * has put an owner in place. A test opens a screen from its settings-board entry, waits for the
 * screen's asynchronous load, then types and clicks on its views. It checks both what the screen
 * then shows and what the server recorded. The waitFor polls let network and database work finish
 * before anything is asserted. The server, app and owner constants come from AppTest and are
 * shared by every test.
 */
package com.prinetor.lakings;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.CheckBox;

import com.prinetor.proexp.proexpsdk.ProExpInstance;
import com.prinetor.proexp.proexpsdk.Reward;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.Date;
import java.util.Map;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * One test per job of the app's screens.
 */
public class ScreensTest extends AppTest {
    @Test
    public void settingsBoardOpensEachEntry() {
        // titles and screens are parallel arrays, so entry i of titles must open the activity at
        // index i and both must grow together. CollectionActivity appears twice because My
        // Collection and Transfer Collection open the same screen.
        int[] titles = {R.string.account_settings, R.string.my_collection, R.string.rewards,
                R.string.transfer_collection, R.string.register_device, R.string.feedback};
        Class<?>[] screens = {SettingsActivity.class, CollectionActivity.class, RewardsActivity.class,
                CollectionActivity.class, RegisterDeviceActivity.class, FeedbackActivity.class};
        for (int i = 0; i < titles.length; i++) {
            assertEquals(screens[i].getName(), boardEntry(titles[i]).getComponent().getClassName());
        }
        // The test tells My Collection apart from Transfer only by the MODE extra: it is absent on
        // the first and holds ViewMode.TRANSFER's int value on the second, read here with a
        // default of 0.
        assertFalse(boardEntry(R.string.my_collection).hasExtra(CollectionActivity.MODE));
        assertEquals(CollectionActivity.ViewMode.TRANSFER.value,
                boardEntry(R.string.transfer_collection).getIntExtra(CollectionActivity.MODE, 0));
        // Each pair is {board title, URL string}. These entries open no screen of the app; they
        // send an ACTION_VIEW intent whose data is the URL resource parsed as a Uri.
        for (int[] page : new int[][]{{R.string.privacy_policy, R.string.privacy_url}, {R.string.terms_conditions, R.string.terms_url}}) {
            Intent intent = boardEntry(page[0]);
            assertEquals(Intent.ACTION_VIEW, intent.getAction());
            assertEquals(Uri.parse(app.getString(page[1])), intent.getData());
        }
    }

    @Test
    public void accountSettingsAreSavedToTheServer() {
        signIn(ALEX, ALEX_MAIL, "Alex Owner");
        SettingsActivity settings = open(R.string.account_settings, SettingsActivity.class);
        View screen = root(settings);
        // The form fills in asynchronously, so the test waits for the email field before reading
        // it; it must hold the signed-in owner's address.
        waitFor(() -> visible(screen, R.id.email));
        assertEquals(ALEX_MAIL, text(screen, R.id.email));

        type(screen, R.id.name, "Alex Newname");
        type(screen, R.id.email, "alex.new@example.com");
        type(screen, R.id.emailConf, "alex.new@example.com");
        // The test takes the activity finishing as the end of the save, then reads the owner back
        // from the server by ALEX's id.
        click(screen, R.id.btn1);
        waitFor(settings::isFinishing);
        assertEquals("alex.new@example.com", server.owner(ALEX).get("email"));
        assertEquals("Alex Newname", server.owner(ALEX).get("name"));
    }

    @Test
    public void myCollectionShowsTheOwnersCoas() {
        signIn(ALEX, ALEX_MAIL, "Alex Owner");
        CollectionActivity collection = open(R.string.my_collection, CollectionActivity.class);
        RecyclerView list = collection.findViewById(R.id.list);
        // Waiting for the exact titles in order means both of Alex's COAs are loaded; row 0 is
        // then the jersey, whose subject is its COA number.
        waitFor(() -> titles(list).equals(asList("Game-worn jersey", "Signed stick")));
        assertEquals(app.getString(R.string.my_collection), text(root(collection), R.id.title));
        assertEquals("COA-000101", text(row(list, 0), R.id.subject));
    }

    @Test
    public void transferIsStartedToAnEmailAndCancelled() {
        signIn(ALEX, ALEX_MAIL, "Alex Owner");
        CollectionActivity transfer = open(R.string.transfer_collection, CollectionActivity.class);
        RecyclerView list = transfer.findViewById(R.id.list);
        View form = transfer.findViewById(R.id.transfer);
        waitFor(() -> titles(list).size() == 2);
        // Tapping Transfer on a row shows the transfer form (R.id.transfer) inside the same
        // activity.
        click(row(list, 0), R.id.btnTransfer);

        // An address without a domain is answered with the invalid-address dialog; the valid
        // address typed next goes through.
        type(form, R.id.email, "sam.collector");
        click(form, R.id.btnTransfer);
        dialogSays(transfer, R.string.invalidEmailAddress);
        type(form, R.id.email, SAM_MAIL);
        click(form, R.id.btnTransfer);
        // Behind the success dialog the row already shows the pending state with Cancel.
        waitFor(() -> visible(row(list, 0), R.id.btnItemPendingCancel));
        assertFalse(visible(row(list, 0), R.id.btnTransfer));
        dialogSays(transfer, R.string.transferRequestSuccess);
        // Handling the success dialog closes the screen, and the server keeps the code it mailed
        // to Sam's address.
        assertTrue(transfer.isFinishing());
        assertNotNull(server.lastCode(SAM_MAIL));

        // Back on the transfer list the COA is pending, and can be cancelled there.
        CollectionActivity again = open(R.string.transfer_collection, CollectionActivity.class);
        RecyclerView pending = again.findViewById(R.id.list);
        waitFor(() -> titles(pending).size() == 2);
        assertTrue(visible(row(pending, 0), R.id.btnItemPendingCancel));
        click(row(pending, 0), R.id.btnItemPendingCancel);
        // Cancelling asks for confirmation first; once it is confirmed a toast reports it and the
        // row offers Transfer again.
        dialogSays(again, R.string.confirm_cancel_transfer);
        waitFor(() -> app.getString(R.string.pending_transfers_confirmed).equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(visible(row(pending, 0), R.id.btnTransfer));
    }

    @Test
    public void pendingTransferIsAcceptedWithTheMailedCode() {
        // Creates the pending transfer of COA 101 from ALEX to Sam directly on the server, so this
        // test starts from its own state.
        post(LAKingsApp.COA_TRANSFER_PATH, ALEX, "id", "101", "auth_email", SAM_MAIL);
        signIn(SAM, SAM_MAIL, "Sam Collector");
        // startChainOpens gives the intent the start sequence launches; with a transfer pending
        // for Sam it must carry PENDING mode.
        Intent opened = startChainOpens();
        assertEquals(CollectionActivity.ViewMode.PENDING.value, opened.getIntExtra(CollectionActivity.MODE, 0));

        CollectionActivity pending = start(CollectionActivity.class, opened);
        RecyclerView list = pending.findViewById(R.id.list);
        waitFor(() -> titles(list).equals(asList("Game-worn jersey")));
        // Tapping the row's code field opens the authorization form; after the mailed code is
        // submitted, the server lists Sam as the owner of COA 101.
        click(row(list, 0), R.id.txtPendingItemCode);
        type(root(pending), R.id.authCode, server.lastCode(SAM_MAIL));
        click(root(pending), R.id.btnAuthPending);
        waitFor(pending::isFinishing);
        assertEquals(app.getString(R.string.authorizeSuccess), ShadowToast.getTextOfLatestToast());
        assertEquals(SAM, server.coaOwner(101));
    }

    @Test
    public void rewardsAreShownByTabAndSearched() {
        signIn(ALEX, ALEX_MAIL, "Alex Owner");
        // A reward unlocked earlier, good for 20 more days, beside the locked one of the owner's fest.
        sql("INSERT INTO rewards (id, name, unlocked, expires, addDate, unlock_count, single_use, experienceCount, redeem_date,"
                + " latitude, longitude, claimed, alerted, viewed, alpha, lost, viewCount, unlockSessionId, experienceId,"
                + " experienceViewCount) VALUES (9, 'Free hat', 1, ?, ?, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0)",
                new Date(System.currentTimeMillis() + 20 * 86400000L), new Date());
        // Free hat expires 20 × 86,400,000 ms = 1,728,000,000 ms from now, which keeps it out of
        // the expiring tab; the fest's locked voucher appears only under the scavenger tab.
        RewardsActivity rewards = open(R.string.rewards, RewardsActivity.class);
        RecyclerView list = rewards.findViewById(R.id.rewardsList);
        View screen = root(rewards);

        waitFor(() -> titles(list).equals(asList("Free hat")));
        click(screen, R.id.tab_expire);
        waitFor(() -> titles(list).isEmpty());
        click(screen, R.id.tab_scavenger);
        waitFor(() -> titles(list).equals(asList("Signed photo voucher")));
        assertTrue(rewards.findViewById(R.id.tab_scavenger).isSelected());

        // With "hat" searched, the scavenger tab's voucher does not match and the list empties;
        // Ready then shows Free hat, which matches.
        type(screen, R.id.txtSearch, "hat");
        click(screen, R.id.btnSearch);
        waitFor(() -> titles(list).isEmpty());
        click(screen, R.id.tab_ready);
        waitFor(() -> titles(list).equals(asList("Free hat")));
    }

    @Test
    public void singleRewardIsShownAndRedeemed() {
        signIn(ALEX, ALEX_MAIL, "Alex Owner");
        loadFest();
        // The voucher is a scavenger hunt over both of Alex's COAs.
        watch(101);
        watch(102);
        RewardsActivity rewards = open(R.string.rewards, RewardsActivity.class);
        RecyclerView list = rewards.findViewById(R.id.rewardsList);
        waitFor(() -> titles(list).equals(asList("Signed photo voucher")));
        // Robolectric records a started activity without running it, so the intent is taken from
        // the shadow and the reward screen is built by hand.
        row(list, 0).performClick();
        Intent opened = shadowOf(rewards).getNextStartedActivityForResult().intent;

        ActivityController<SingleRewardActivity> controller = Robolectric.buildActivity(SingleRewardActivity.class, opened).setup();
        View screen = root(controller.get());
        waitFor(() -> shows(screen, "Signed photo voucher"));
        assertTrue(shows(screen, "Show this screen at the collectors' desk to pick up a signed photo."));
        assertTrue(visible(screen, R.id.redeem));
        click(screen, R.id.redeem);
        dialogSays(controller.get(), R.string.reward_confirm_redeem_text);
        // Redemption is checked on the SDK's stored copy of reward 1, and the redeem button must
        // then be gone from the screen's current root.
        waitFor(() -> stored(1).redeemed());
        waitFor(() -> !visible(root(controller.get()), R.id.redeem));
    }

    /**
     * Blocks on the SDK's asynchronous fetch by writing into one-element arrays, which the lambda
     * may change although it can capture only effectively final locals. done is kept apart from
     * the reward so a null reward still ends the wait.
     */
    private Reward stored(int id) {
        Reward[] reward = new Reward[1];
        boolean[] done = new boolean[1];
        ProExpInstance.fetchSingleReward(app, id, response -> { reward[0] = (Reward) response.getData(); done[0] = true; });
        waitFor(() -> done[0]);
        return reward[0];
    }

    @Test
    public void deviceIsRegisteredWithTheMailedCode() {
        signIn(ALEX, ALEX_MAIL, "Alex Owner");
        RegisterDeviceActivity register = open(R.string.register_device, RegisterDeviceActivity.class);
        View screen = root(register);
        waitFor(() -> visible(screen, R.id.scrollView));
        assertTrue(visible(screen, R.id.notRegged));

        // Registering shows a dialog and then the overlay form, where the code mailed to Alex's
        // address is entered.
        click(screen, R.id.btnRegister);
        dialogSays(register, R.string.registration_initiated);
        assertTrue(visible(screen, R.id.overlayForm));
        type(screen, R.id.authCode, server.lastCode(ALEX_MAIL));
        click(screen, R.id.btnAuthPending);
        waitFor(register::isFinishing);
        assertEquals(app.getString(R.string.registration_success), ShadowToast.getTextOfLatestToast());

        // The fest now names this device.
        View again = root(open(R.string.register_device, RegisterDeviceActivity.class));
        waitFor(() -> visible(again, R.id.scrollView));
        assertFalse(visible(again, R.id.notRegged));
    }

    @Test
    public void tutorialOpensAtStartAndGotItClearsIt() {
        signIn(ALEX, ALEX_MAIL, "Alex Owner");
        // Got it (btn1) finishes with RESULT_OK and clears the tutorial flag, so getTutorial then
        // reads false.
        TutorialActivity tutorial = start(TutorialActivity.class, startChainOpens());
        click(root(tutorial), R.id.btn1);
        assertTrue(tutorial.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(tutorial).getResultCode());
        assertFalse(LAKingsApp.getTutorial(app));
    }

    @Test
    public void infoTellsHowToScan() {
        // Info needs no signed-in owner.
        InfoActivity info = start(InfoActivity.class, new Intent(app, InfoActivity.class));
        assertTrue(shows(root(info), app.getString(R.string.info_text)));
        click(root(info), R.id.btn1);
        assertTrue(info.isFinishing());
    }

    @Test
    public void feedbackIsReceivedByTheServer() {
        signIn(ALEX, ALEX_MAIL, "Alex Owner");
        FeedbackActivity feedback = open(R.string.feedback, FeedbackActivity.class);
        type(root(feedback), R.id.message, "The jersey video is great");
        click(root(feedback), R.id.btn1);
        waitFor(feedback::isFinishing);
        assertEquals(app.getString(R.string.feedback_sent), ShadowToast.getTextOfLatestToast());
        // get(0) is the first feedback the server received, here the only one.
        Map<String, String> received = server.getFeedback().get(0);
        assertEquals(ALEX, received.get("coa_owner"));
        assertEquals("The jersey video is great", received.get("message"));
    }

    @Test
    public void registrationCreatesTheOwnerAndKeepsItsToken() {
        // The intent targets the activity ProExpInstance names for registration; the test starts
        // it as LAKRegisterActivity.
        LAKRegisterActivity register = start(LAKRegisterActivity.class, new Intent(app, ProExpInstance.getRegisterActivity()));
        View screen = root(register);
        waitFor(() -> visible(screen, R.id.email));
        type(screen, R.id.email, "jo.new@example.com");
        type(screen, R.id.emailConf, "jo.new@example.com");
        type(screen, R.id.name, "Jo New");
        ((CheckBox) screen.findViewById(R.id.checkTC)).setChecked(true);
        click(screen, R.id.btn1);
        waitFor(register::isFinishing);

        assertEquals(Activity.RESULT_OK, shadowOf(register).getResultCode());
        String token = LAKingsApp.getOwnerToken(app);
        // The token kept by the app must be the one the server issued for the new address, and the
        // server must have stored this device's id for that owner.
        assertEquals(server.ownerToken("jo.new@example.com"), token);
        assertEquals(ProExpInstance.getUniqueDeviceId(app), server.owner(token).get("device_identification"));
        assertFalse(ProExpInstance.getVerifyDemos().verify(app)); // the scanner goes on
    }
}
