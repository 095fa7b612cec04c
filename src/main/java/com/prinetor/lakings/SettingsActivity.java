/*
 * Saves preferences through the SDK preference fragment and then sends the demo name and email to
 * the server. The save button calls submit on the fragment; only a successful submit leads to
 * updateCOA, which posts those details with the app and owner tokens. The screen closes only when
 * the server replies with status OK; otherwise a dialog reports the failure. As the fragment's
 * adapter, this activity hides the fragment's own submit button, selects settings mode and keeps
 * each field's required flag as given.
 */
package com.prinetor.lakings;

import android.os.Bundle;
import android.view.View;

import com.prinetor.proexp.proexpsdk.PreferenceFragment;
import com.prinetor.proexp.proexpsdk.ProExpDialogFragment;
import com.prinetor.proexp.proexpsdk.ProExpInstance;
import com.prinetor.proexp.proexpsdk.utils.Interfaces;
import com.prinetor.proexp.proexpsdk.utils.NetClient;
import com.prinetor.proexp.proexpsdk.utils.Response;

public class SettingsActivity extends LAKBaseActivity implements PreferenceFragment.PreferenceFragmentAdapter {
    private static final String COA_DIALOG_BOX = "COA_DIALOG_BOX";
    private PreferenceFragment settingsFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.lak_settings_activity);

        load();
    }

    private void load() {
        // The fragment is not created here, so it must already exist under this tag when the save
        // button is tapped.
        settingsFragment = (PreferenceFragment) getSupportFragmentManager().findFragmentByTag(getString(R.string.settings_fragment));

        setUpButtons(findViewById(android.R.id.content), getString(R.string.save_changes), R.drawable.blypit_icon_back, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                settingsFragment.submit(new Interfaces.ICallBack() {
                    @Override
                    public void onDone(Response response) {
                        // A failed submit ends here without contacting the server.
                        if(response.ok()){
                            updateCOA();
                        }
                    }
                });
            }
        });
    }

    private void updateCOA() {
        Bundle dto = new Bundle();
        dto.putString("email", ProExpInstance.getDemoEmail(this));
        dto.putString("name", ProExpInstance.getDemoName(this));
        dto.putString("token", ProExpInstance.getAppToken(this));
        dto.putString("coa_owner", LAKingsApp.getOwnerToken(this));

        // setBusy(false) is the first step of the callback, so the busy state ends on every
        // outcome.
        setBusy(true);
        new NetClient(this, NetClient.ResponseProcessor.JSON).Post(ProExpInstance.toProExpUrl(this, LAKingsApp.COA_UPDATE_PATH),
                        dto, new Interfaces.ICallBack() {
                    @Override
                    public void onDone(Response response) {
                        setBusy(false);
                        if (!response.ok()) {
                            LAKingsApp.log(response.getMessage());
                            getDialogBox().setText(getString(R.string.couldNotCreateAccount))
                                    .show(getSupportFragmentManager(), COA_DIALOG_BOX);
                            return;
                        }

                        LAKingsApp.log("Create Result Data: %s", response.getRawText());
                        COAApiResponse data = (COAApiResponse) response.getData();
                        // Any status other than exactly "OK" counts as a failure and keeps the
                        // screen open.
                        if (!data.status.equals("OK")) {
                            getDialogBox().setText(getString(R.string.couldNotCreateAccountCoa))
                                    .setOKText(getString(R.string.ok)).setButtons(ProExpDialogFragment.ButtonType.OK)
                                    .show(getSupportFragmentManager(), COA_DIALOG_BOX);
                            return;
                        }

                        // The screen closes only after both the preference submit and the server
                        // update have succeeded.
                        onBackPressed();
                    }
                }, COAApiResponse.class);
    }

    @Override
    public boolean showSubmitButton() {
        // Hidden because saving goes through the bottom save button set up in load.
        return false;
    }

    @Override
    public PreferenceFragment.Mode getMode() {
        return PreferenceFragment.Mode.SETTINGS;
    }

    @Override
    public boolean isFieldRequired(int id, boolean required) {
        // Keeps the fragment's own required flag unchanged for every field.
        return required;
    }

    @Override
    public void onSelection() {

    }
}
