/*
 * Drives the registration, settings, collection, device and feedback screens into failures. For
 * each one it checks the dialog shown and that nothing changed: no token is stored, ownership,
 * e-mail and device values stay the same on the server, and no feedback is saved. Each test runs
 * several such cases in order and signs in partway, so the later screens open from the settings
 * board. One test stops the server to take the no-connection path.
 */
package com.prinetor.lakings;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.CheckBox;

import com.prinetor.proexp.proexpsdk.ProExpInstance;

import org.junit.Test;

import stubserver.BackendServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * What the screens do when the server is down, a code is wrong or the server refuses.
 */
public class ErrorPathsTest extends AppTest {
    /**
     * Opens the screen the app names as its registration screen and fills it in. Submitting is
     * left to the caller, so a test can change the server first.
     */
    private LAKRegisterActivity register(String email) {
        LAKRegisterActivity register = start(LAKRegisterActivity.class, new Intent(app, ProExpInstance.getRegisterActivity()));
        View screen = root(register);
        waitFor(() -> visible(screen, R.id.email));
        type(screen, R.id.email, email);
        type(screen, R.id.emailConf, email);
        type(screen, R.id.name, "Jo New");
        ((CheckBox) screen.findViewById(R.id.checkTC)).setChecked(true);
        return register;
    }

    private void notRegistered(LAKRegisterActivity register) {
        // A refused registration keeps the form open, leaves the result at its canceled default
        // and stores no owner token.
        assertFalse(register.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(register).getResultCode());
        assertNull(LAKingsApp.getOwnerToken(app));
    }

    @Test
    public void serverDown() {
        LAKRegisterActivity register = register("jo.new@example.com");
        // Stopped after the form is filled, so only the submit meets the dead connection.
        server.stop();
        click(root(register), R.id.btn1);
        dialogSays(register, R.string.couldNotCreateAccount);
        notRegistered(register);

        signIn(ALEX, ALEX_MAIL, "Alex Owner");
        dialogSays(open(R.string.my_collection, CollectionActivity.class), R.string.unableToLoadCoas);

        FeedbackActivity feedback = open(R.string.feedback, FeedbackActivity.class);
        type(root(feedback), R.id.message, "Hello");
        click(root(feedback), R.id.btn1);
        dialogSays(feedback, R.string.feedback_failed);
        // A failed send leaves the feedback screen open.
        assertFalse(feedback.isFinishing());
        // Started again on the same port and stored back in server, so the field does not refer to
        // a stopped server once the test ends.
        server = BackendServer.start(8089);
    }

    @Test
    public void wrongCode() {
        // ALEX starts a transfer of COA 101 to SAM's address straight on the server, which gives
        // SAM one pending item.
        post(LAKingsApp.COA_TRANSFER_PATH, ALEX, "id", "101", "auth_email", SAM_MAIL);
        signIn(SAM, SAM_MAIL, "Sam Collector");
        // SAM's first start-chain check opens the collection screen, here in its pending view.
        CollectionActivity pending = start(CollectionActivity.class, startChainOpens());
        RecyclerView list = pending.findViewById(R.id.list);
        waitFor(() -> titles(list).size() == 1);
        click(row(list, 0), R.id.txtPendingItemCode);
        type(root(pending), R.id.authCode, "wrong");
        click(root(pending), R.id.btnAuthPending);
        // The dialog must read this exact text, not a string resource.
        dialogSays(pending, "wrong authorization code");
        // COA 101 still belongs to ALEX after the wrong code.
        assertEquals(ALEX, server.coaOwner(101));

        RegisterDeviceActivity device = open(R.string.register_device, RegisterDeviceActivity.class);
        click(root(device), R.id.btnRegister);
        dialogSays(device, R.string.registration_initiated);
        type(root(device), R.id.authCode, "wrong");
        click(root(device), R.id.btnAuthPending);
        dialogSays(device, R.string.device_reg_failed);
        // SAM's device identification on the server keeps the value it had before the attempt.
        assertEquals("seed-device-2", server.owner(SAM).get("device_identification"));
    }

    @Test
    public void refusedStatus() {
        LAKRegisterActivity register = register(SAM_MAIL);
        click(root(register), R.id.btn1);
        // SAM_MAIL already belongs to an owner, so registering it again is refused.
        dialogSays(register, "this e-mail address is already registered");
        notRegistered(register);

        signIn(ALEX, ALEX_MAIL, "Alex Owner");
        SettingsActivity settings = open(R.string.account_settings, SettingsActivity.class);
        waitFor(() -> visible(root(settings), R.id.email));
        type(root(settings), R.id.email, SAM_MAIL);
        type(root(settings), R.id.emailConf, SAM_MAIL);
        click(root(settings), R.id.btn1);
        dialogSays(settings, R.string.couldNotCreateAccountCoa);
        // Changing ALEX's address to one that another owner holds is refused, and the server keeps
        // ALEX_MAIL.
        assertEquals(ALEX_MAIL, server.owner(ALEX).get("email"));

        CollectionActivity transfer = open(R.string.transfer_collection, CollectionActivity.class);
        RecyclerView list = transfer.findViewById(R.id.list);
        // ALEX's collection lists two COAs; the first one's transfer button opens the transfer
        // panel.
        waitFor(() -> titles(list).size() == 2);
        click(row(list, 0), R.id.btnTransfer);
        type(transfer.findViewById(R.id.transfer), R.id.email, ALEX_MAIL);
        click(transfer.findViewById(R.id.transfer), R.id.btnTransfer);
        // A transfer to ALEX's own address ends in the transfer-failed dialog.
        dialogSays(transfer, R.string.unableToInitiateTransfer);

        FeedbackActivity feedback = open(R.string.feedback, FeedbackActivity.class);
        click(root(feedback), R.id.btn1);
        // Submitting with no message typed ends in this exact dialog, and the server stores no
        // feedback.
        dialogSays(feedback, "empty message");
        assertEquals(0, server.getFeedback().size());
    }
}
