/*
 * Shows whether this device matches the device recorded in the fest data, and lets the user
 * re-register it in two steps. onCreate binds the views, then load fetches the fest
 * asynchronously; until it returns, loaded is false and the scroll view stays hidden. register
 * posts a reset request, and on success a dialog opens the code-entry overlay. authorize then
 * posts the typed code with the device id to complete the reset. Both requests use busy to show
 * the spinners and hide the action buttons, restoring each button's earlier visibility from a view
 * tag when the reply arrives.
 */
package com.prinetor.lakings;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.prinetor.proexp.proexpsdk.ProExpDialogFragment;
import com.prinetor.proexp.proexpsdk.ProExpInstance;
import com.prinetor.proexp.proexpsdk.utils.Interfaces;
import com.prinetor.proexp.proexpsdk.utils.NetClient;
import com.prinetor.proexp.proexpsdk.utils.Response;

public class RegisterDeviceActivity extends LAKBaseActivity {

    private View btnCancel;
    private View btnRegister;
    private View txtNewCode;
    private View overlayForm;
    private EditText txtAuthCode;
    private View btnAuthorize;
    private ProgressBar progress;
    /**
     * Set only in the fest callback; updateUI keeps the scroll view GONE while this is false.
     */
    private boolean loaded;
    private View scrollView;
    /**
     * Starts true so the not-registered notice stays hidden until a fest arrives and shows a
     * mismatch; a null fest leaves it true.
     */
    private boolean isRegged = true;
    private ProgressBar registerRequestProgress;
    private View notRegged;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.register_device_activity);
        // setupViews must run before load, because the fest callback calls updateUI, which
        // dereferences the views bound there.
        setupViews();

        load();
    }

    private void load() {
        ProExpInstance.getFest(this, new Interfaces.ICallBack() {
            @Override
            public void onDone(Response response) {
                // Marked loaded even when the data is null, so the form is revealed whether or not
                // a fest came back.
                loaded = true;
                COAFest coaFest = (COAFest) response.getData();
                if(coaFest != null) {
                    String deviceId = ProExpInstance.getUniqueDeviceId(RegisterDeviceActivity.this);
                    // If the stored unique device id differs from the fest's
                    // device_identification, isRegged becomes false and updateUI shows the
                    // notRegged view.
                    isRegged = deviceId.equals(coaFest.getDevice_identification());
                }
                updateUI();
            }
        });
    }

    private void setupViews() {
        scrollView = findViewById(R.id.scrollView);
        notRegged = findViewById(R.id.notRegged);
        progress = (ProgressBar) findViewById(R.id.progress);
        registerRequestProgress = (ProgressBar) findViewById(R.id.registerRequestProgress);
        btnRegister = findViewById(R.id.btnRegister);
        txtNewCode = findViewById(R.id.txtNewCode);
        overlayForm = findViewById(R.id.overlayForm);
        txtAuthCode = (EditText) findViewById(R.id.authCode);
        btnAuthorize = findViewById(R.id.btnAuthPending);
        btnCancel  = findViewById(R.id.btnCancel);

        // This first call runs with loaded false, so the scroll view and the code overlay start
        // hidden.
        updateUI();

        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showEntercodeForm(false);
            }
        });

        btnRegister.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                register();
            }
        });

        txtNewCode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showEntercodeForm(true);
            }
        });

        btnAuthorize.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                authorize();
            }
        });

        setUpButtons(getString(R.string.back), R.drawable.blypit_icon_back, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
    }

    private void updateUI() {
        scrollView.setVisibility(loaded ? View.VISIBLE : View.GONE);
        // Every updateUI also closes the code-entry overlay and disables the code field.
        showEntercodeForm(false);
        notRegged.setVisibility(!isRegged ? View.VISIBLE : View.GONE);
    }

    private void showEntercodeForm(boolean show) {
        overlayForm.setVisibility(show ? View.VISIBLE : View.GONE);
        // The code field is enabled only while the overlay is visible.
        txtAuthCode.setEnabled(show);

        if(show) {
            // Each opening starts with an empty field, discarding any earlier code.
            txtAuthCode.setText(null);

            ProExpInstance.showKeyboard(txtAuthCode);
        }
    }

    private void authorize() {
        NetClient netClient = new NetClient(this, NetClient.ResponseProcessor.JSON);
        netClient.setConnectSecsTimeOut(10);

        Bundle dto = new Bundle();
        dto.putString("coa_owner", LAKingsApp.getOwnerToken(this));
        dto.putString("token", ProExpInstance.getAppToken(this));
        dto.putString("device_identification", ProExpInstance.getUniqueDeviceId(this));
        // The field text is sent as typed, with no length or empty check before posting.
        dto.putString("reset_code", txtAuthCode.getText().toString());

        // busy(true) hides btnAuthorize and btnCancel, so the code cannot be submitted again until
        // the reply arrives.
        busy(true);

        netClient.Post(ProExpInstance.toProExpUrl(this, LAKingsApp.DEVICE_COMPLETE_RESET_PATH), dto, new Interfaces.ICallBack() {
            @Override
            public void onDone(Response response) {
                busy(false);

                // The first check covers a failed request and shows its message; the second covers
                // a reply whose API status is not OK and shows a generic failure text.
                if(!response.ok()) {
                    showOKDialog(response.getMessage(), null);
                    return;
                }

                COAApiResponse apiResponse = (COAApiResponse) response.getData();
                if(!apiResponse.ok()) {
                    showOKDialog(R.string.device_reg_failed, null);
                    return;
                }

                // Runs before onBackPressed, so the fest version is already 0 when this screen is
                // left.
                ProExpInstance.setFestVersion(0L);

                Toast.makeText(RegisterDeviceActivity.this, R.string.registration_success, Toast.LENGTH_LONG).show();
                onBackPressed();
            }
        }, COAApiResponse.class);
    }

    private void register() {
        // Stays disabled for the whole request; the callback re-enables it on every outcome.
        btnRegister.setEnabled(false);

        NetClient netClient = new NetClient(this, NetClient.ResponseProcessor.JSON);
        netClient.setConnectSecsTimeOut(10);

        Bundle dto = new Bundle();
        dto.putString("coa_owner", LAKingsApp.getOwnerToken(this));
        // Unlike authorize, the reset request carries only the owner and app tokens, with no
        // device id or code.
        dto.putString("token", ProExpInstance.getAppToken(this));

        busy(true);

        netClient.Post(ProExpInstance.toProExpUrl(this, LAKingsApp.DEVICE_RESET_PATH), dto, new Interfaces.ICallBack() {
            @Override
            public void onDone(Response response) {
                busy(false);
                btnRegister.setEnabled(true);

                if(!response.ok()) {
                    showOKDialog(response.getMessage(), null);
                    return;
                }

                COAApiResponse apiResponse = (COAApiResponse) response.getData();
                if(!apiResponse.ok()) {
                    // Here the server's own description is shown, whereas authorize shows a fixed
                    // failure string.
                    showOKDialog(apiResponse.description, null);
                    return;
                }

                // Dismissing this dialog runs getRegisterSentOK, which opens the code-entry
                // overlay for the second step.
                showOKDialog(R.string.registration_initiated, getRegisterSentOK());
            }
        }, COAApiResponse.class);
    }

    /**
     * The listener ignores which button was clicked; any button opens the code form.
     */
    private ProExpDialogFragment.DialogListener getRegisterSentOK() {
        return new ProExpDialogFragment.DialogListener() {
            @Override
            public void onClick(ProExpDialogFragment.ButtonType buttonClicked) {
                showEntercodeForm(true);
            }
        };
    }

    /**
     * With b true, both spinners show and each button's current visibility is saved under
     * R.id.visibility before it is hidden; with b false, the saved value is put back. Each request
     * pairs busy(true) with busy(false) in its callback, so the tag holds the state from before
     * the request.
     */
    private void busy(boolean b) {
        progress.setVisibility(b ? View.VISIBLE : View.GONE);
        registerRequestProgress.setVisibility(b ? View.VISIBLE : View.GONE);

        View [] views = new View[] { btnAuthorize, btnCancel, btnRegister};

        for (int i = 0; i < views.length; i++) {
            View view = views[i];
            if(b) {
                // Remember each button's visibility so it can be restored afterwards
                view.setTag(R.id.visibility, view.getVisibility());
                view.setVisibility(View.GONE);
            } else {
                Object tag = view.getTag(R.id.visibility);
                // A null tag means busy(true) never ran for this view, so its visibility is left
                // as it is.
                if (tag != null) {
                    view.setVisibility((Integer) tag);
                }
            }
        }
    }
}
