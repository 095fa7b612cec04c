package com.prinetor.proexp.proexpsdk;

import android.support.v7.app.AppCompatActivity;

/**
 * Base of the SDK's and the app's screens: the navigation position that picks the enter
 * transition, as BaseFragment has it, and one dialog box per screen.
 */
public class BaseActivity extends AppCompatActivity {
    private int navX;
    private ProExpDialogFragment dialogBox;

    /**
     * May be called before onCreate; the transition is applied on resume.
     */
    protected void setNavX(int navX) {
        this.navX = navX;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Fades when this screen's position differs from the previous screen's.
        if (ProExpInstance.getOldNavX() != navX) {
            overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
        }
        // Stored on every resume, so the next screen compares its position with this one.
        ProExpInstance.setOldNavX(navX);
    }

    protected ProExpDialogFragment getDialogBox() {
        if (dialogBox == null) {
            // One box per screen, made on first use; later dialogs reuse it, so settings not set
            // again carry over.
            dialogBox = new ProExpDialogFragment().setButtons(ProExpDialogFragment.ButtonType.OK);
        }
        return dialogBox;
    }
}
