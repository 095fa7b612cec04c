/*
 * Runs a two-step first-run sign-up. The register PreferenceFragment submits the form, and only if
 * that succeeds does createCOAOwner post the demo email, name, app token and device id to the COA
 * create path. The returned id is saved under COA_OWNER_PREF, and the screen finishes with
 * RESULT_OK. A failure leaves the screen open with RESULT_CANCELED and a dialog. The adapter
 * methods put the fragment in register mode and hide its own submit button, so the bottom button
 * takes its place.
 */
package com.prinetor.lakings;

import android.os.Bundle;
import android.view.View;

import com.prinetor.proexp.proexpsdk.PreferenceFragment;
import com.prinetor.proexp.proexpsdk.ProExpInstance;
import com.prinetor.proexp.proexpsdk.utils.Interfaces;
import com.prinetor.proexp.proexpsdk.utils.NetClient;
import com.prinetor.proexp.proexpsdk.utils.Response;

/**
 * First run: the owner registers, the COA owner is created on the server and its token kept, and
 * RESULT_OK lets the scanner go on.
 */
public class LAKRegisterActivity extends LAKBaseActivity implements PreferenceFragment.PreferenceFragmentAdapter {
    private PreferenceFragment registerFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.lak_register_activity);

        // The fragment is looked up by tag in the layout just set, so setContentView must run
        // first and the layout must give the fragment that tag.
        registerFragment = (PreferenceFragment) getSupportFragmentManager().findFragmentByTag(getString(R.string.register_fragment));

        setUpButtons(getString(R.string.create_account), R.drawable.blypit_icon_rewards, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                registerFragment.submit(new Interfaces.ICallBack() {
                    @Override
                    public void onDone(Response response) {
                        // Only a successful submit goes on. On failure nothing more happens here
                        // and the user stays on the form.
                        if (response.ok()) {
                            createCOAOwner();
                        }
                    }
                });
            }
        });
    }

    private void createCOAOwner() {
        Bundle dto = new Bundle();
        dto.putString("email", ProExpInstance.getDemoEmail(this));
        dto.putString("name", ProExpInstance.getDemoName(this));
        dto.putString("token", ProExpInstance.getAppToken(this));
        dto.putString("device_identification", ProExpInstance.getUniqueDeviceId(this));

        // The fragment's submit already reported RESULT_OK; it stands only once the owner exists.
        setResult(RESULT_CANCELED);
        setBusy(true);
        NetClient client = new NetClient(this, NetClient.ResponseProcessor.JSON);
        client.setConnectSecsTimeOut(10);
        client.Post(ProExpInstance.toProExpUrl(this, LAKingsApp.COA_CREATE_PATH), dto, new Interfaces.ICallBack() {
            @Override
            public void onDone(Response response) {
                setBusy(false);
                if (!response.ok()) {
                    showOKDialog(R.string.couldNotCreateAccount, null);
                    return;
                }

                COAApiResponse data = (COAApiResponse) response.getData();
                if (!data.ok()) {
                    // Shows the server's description when it sent one, and otherwise a fixed COA
                    // message.
                    showOKDialog(data.getDescription() != null ? data.getDescription()
                            : getString(R.string.couldNotCreateAccountCoa), null);
                    return;
                }

                // The id is stored before RESULT_OK is set, so the caller finds it on return.
                // apply() updates the in-memory preferences at once and writes the file in the
                // background.
                ProExpInstance.getPrefs(LAKRegisterActivity.this).edit()
                        .putString(LAKingsApp.COA_OWNER_PREF, data.id).apply();
                setResult(RESULT_OK);
                finish();
            }
        }, COAApiResponse.class);
    }

    @Override
    public PreferenceFragment.Mode getMode() {
        return PreferenceFragment.Mode.REGISTER;
    }

    @Override
    public boolean showSubmitButton() {
        // Returning false hides the fragment's own submit button; the bottom button calls submit
        // instead.
        return false;
    }

    @Override
    public void onSelection() {
    }

    @Override
    public boolean isFieldRequired(int id, boolean required) {
        // Keeps each field's required flag exactly as the fragment proposes it.
        return required;
    }
}
