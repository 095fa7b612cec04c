/*
 * Full-screen scanner that adds the SDK scanner fragment and supplies its loading and overlay
 * layouts and its callbacks. Back presses use a two-step exit: a press swaps the settings button
 * for a close button for five seconds, and leaving needs a tap on that close button, which
 * finishes the activity and clears the session. When the fragment reports its fest, the device id
 * is compared with the registered one, and two seconds later a dialog offers device registration.
 * mustRegister survives recreation, and wasPaused keeps the dialog from opening while the screen
 * is paused.
 */
package com.prinetor.lakings;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.prinetor.proexp.proexpsdk.Fest;
import com.prinetor.proexp.proexpsdk.ProExpDialogFragment;
import com.prinetor.proexp.proexpsdk.ProExpInstance;
import com.prinetor.proexp.proexpsdk.ScannerFragment;
import com.prinetor.proexp.proexpsdk.utils.Tools;

public class ScannerActivity extends LAKBaseActivity implements ScannerFragment.LayoutProvider, ScannerFragment.IScannerListener {
    private static final String DIALOG_BOX = "ProExpInstance.dialogBox";
    private static final String MUST_REGISTER = "ProExpInstance.mustRegister";

    /**
     * Milliseconds the close button stays visible after a back press.
     */
    private static final long CLOSE_TIME_OUT = 5000;
    private static final String SCANNER_FRAGMENT_TAG = "com.prinetor.ScannerFragmentTag";

    private LAKScannerFragment scannerFragment;
    private ViewGroup rootView;
    private View btnClose;
    private View btnSettings;
    private Runnable closePostHandler;

    private boolean executeBackPress;
    private boolean mustRegister;
    private boolean wasPaused;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        scannerFragment = (LAKScannerFragment) getSupportFragmentManager().findFragmentByTag(SCANNER_FRAGMENT_TAG);

        // Only mustRegister is restored; the other flags start false on every creation.
        restore(savedInstanceState);

        if(scannerFragment == null){
            scannerFragment = new LAKScannerFragment();

            getSupportFragmentManager().beginTransaction()
                    .add(android.R.id.content, scannerFragment, SCANNER_FRAGMENT_TAG)
                    .commit();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putBoolean(MUST_REGISTER, mustRegister);
    }

    private void restore(Bundle savedInstanceState) {
        if(savedInstanceState != null) {
            mustRegister = savedInstanceState.getBoolean(MUST_REGISTER, false);
        }
    }

    @Override
    public void onBackPressed() {
        // Back never exits by itself: executeBackPress is set true only in the close button's
        // handler, which exits directly.
        if(!executeBackPress){
            setBackButtonsToClose(true);
        } else {
            exitCompletely();
        }
    }

    private void exitCompletely() {
        LAKingsApp.log("Complete exit!");
        finish();
        // Clearing the session follows finish, so leaving the scanner also ends the current
        // session.
        LAKingsApp.setSession(null);
    }

    private void setBackButtonsToClose(boolean showClose) {
        btnClose.setVisibility(showClose ? View.VISIBLE : View.GONE);
        btnSettings.setVisibility(!showClose ? View.VISIBLE : View.GONE);

        if(showClose) {
            // Removing before posting restarts the five-second timer, so repeated back presses
            // extend it rather than queue several resets; removal works because
            // getClosePostHandler returns the same instance each time.
            rootView.removeCallbacks(getClosePostHandler());
            rootView.postDelayed(getClosePostHandler(), CLOSE_TIME_OUT);
            Tools.forceRipple(btnClose);
            Toast.makeText(this, R.string.click2close, Toast.LENGTH_SHORT).show();
        }
    }

    private Runnable getClosePostHandler() {
        if(closePostHandler == null) {
            closePostHandler = new Runnable() {
                @Override
                public void run() {
                    setBackButtonsToClose(false);
                }
            };
        }
        return closePostHandler;
    }

    @Override
    public ViewGroup getLoadingLayout(LayoutInflater inflater, ViewGroup container) {
        return (ViewGroup) inflater.inflate(R.layout.lak_scanner_loading_layout, container, false);
    }

    @Override
    public ViewGroup getNoTrackingOverlay(LayoutInflater inflater, ViewGroup container) {
        return (ViewGroup) inflater.inflate(R.layout.lak_scanner_overlay_layout, container, false);
    }

    @Override
    public ViewGroup getTrackingOverlay(LayoutInflater inflater, ViewGroup container) {
        // No tracking overlay is shown
        return null;
    }

    @Override
    public void onViewAdded(ViewGroup view) {
        // setBackButtonsToClose dereferences rootView, btnClose and btnSettings, so back-press
        // handling depends on this callback having run.
        rootView = view;

        btnClose = rootView.findViewById(R.id.btnClose);
        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                executeBackPress = true;
                exitCompletely();
            }
        });

        btnSettings = rootView.findViewById(R.id.btnSettings);
        btnSettings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(ScannerActivity.this, ProExpInstance.getSettingsActivity());
                scannerFragment.startActivityWithUI(intent);
            }
        });

        // Starts in the normal state: settings visible, close hidden and no timer posted.
        setBackButtonsToClose(false);

        rootView.findViewById(R.id.btnInfo).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(ScannerActivity.this, InfoActivity.class);
                scannerFragment.startActivityWithUI(intent);
            }
        });

        rootView.findViewById(R.id.btnLight).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View button) {
                // The button's selected state mirrors the flash state that toggleFlash returns.
                button.setSelected(ProExpInstance.toggleFlash(ScannerActivity.this));
            }
        });
    }

    @Override
    public void onManifest(Fest manifest) {
        if(manifest != null) {
            // The manifest is cast to COAFest; mustRegister becomes true when this device's unique
            // id differs from its device_identification. A null manifest leaves the flag and the
            // schedule unchanged.
            mustRegister = !ProExpInstance.getUniqueDeviceId(this).equals(((COAFest) manifest).getDevice_identification());
            registerAction();
        }
    }

    private void registerAction() {
        // The registration prompt is posted on the content view to run 2000 ms later.
        findViewById(android.R.id.content).postDelayed(new Runnable() {
            @Override
            public void run() {
                registerActionExec();
            }
        }, 2000);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Only a resume after a pause reschedules the check; the first resume after creation does
        // not, since wasPaused starts false.
        if(wasPaused) {
            wasPaused = false;
            registerAction();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        wasPaused = true;
    }

    private void registerActionExec() {
        // A prompt scheduled before a pause does nothing when it fires while paused; onResume
        // schedules it again.
        if(wasPaused) return;
        if (!mustRegister) return;

        try {
            getDialogBox().setText(getString(R.string.register_warning_copy_scanner))
                    .setButtons(ProExpDialogFragment.ButtonType.OK, ProExpDialogFragment.ButtonType.CANCEL)
                    .setOKText(getString(R.string.register_button))
                    .setDialogListener(new ProExpDialogFragment.DialogListener() {
                        @Override
                        public void onClick(ProExpDialogFragment.ButtonType buttonClicked) {
                            // Only OK opens device registration; CANCEL just closes the dialog.
                            if (buttonClicked == ProExpDialogFragment.ButtonType.OK) {
                                Intent intent = new Intent(ScannerActivity.this, RegisterDeviceActivity.class);
                                scannerFragment.startActivityWithUI(intent);
                            }
                        }
                    })
                    .show(getSupportFragmentManager(), DIALOG_BOX);
            // Cleared only after show returns without throwing, so the prompt appears once; if
            // showing throws, the flag stays set and the next resume tries again.
            mustRegister = false;
        } catch (Exception ex) {

        }
    }

    @Override
    public void onAR() {

    }

    @Override
    public void onUpdateOverlay(boolean isTracking, boolean hasLoaded, boolean isAnimating) {

    }
}
