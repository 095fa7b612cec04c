package com.prinetor.lakings;

import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.prinetor.proexp.proexpsdk.BaseActivity;
import com.prinetor.proexp.proexpsdk.ProExpDialogFragment;

/**
 * The app's screens: the bottom button, OK dialogs, a busy cover and the custom font.
 */
public class LAKBaseActivity extends BaseActivity {
    /**
     * The fragment tag for every OK dialog on a screen.
     */
    private static final String OK_DIALOG = "LAKBaseActivity.okDialog";
    private View busyCover;

    /**
     * Sets up the bottom button found inside root, which may not be attached to the screen yet.
     */
    protected void setUpButtons(View root, String text, int iconResId, View.OnClickListener onClick) {
        // root must contain a TextView with id btn1; it is made visible only here, once it has
        // text, icon and listener.
        TextView button = (TextView) root.findViewById(R.id.btn1);
        button.setText(text);
        button.setCompoundDrawablesWithIntrinsicBounds(iconResId, 0, 0, 0);
        button.setOnClickListener(onClick);
        button.setVisibility(View.VISIBLE);
    }

    protected void setUpButtons(String text, int iconResId, View.OnClickListener onClick) {
        // The content view, so this only finds the button after setContentView.
        setUpButtons(findViewById(android.R.id.content), text, iconResId, onClick);
    }

    /**
     * A null listener just closes the dialog.
     */
    protected void showOKDialog(String text, ProExpDialogFragment.DialogListener listener) {
        // Every call reuses the screen's one dialog box from getDialogBox, so the text and
        // listener replace the previous ones.
        getDialogBox().setText(text)
                .setButtons(ProExpDialogFragment.ButtonType.OK)
                .setOKText(getString(R.string.ok))
                .setDialogListener(listener)
                .show(getSupportFragmentManager(), OK_DIALOG);
    }

    protected void showOKDialog(int textResId, ProExpDialogFragment.DialogListener listener) {
        showOKDialog(getString(textResId), listener);
    }

    /**
     * Covers the screen with a spinner that takes the touches while a request runs.
     */
    protected void setBusy(boolean busy) {
        // The cover is made on first use and added over the content view, so setContentView must
        // have run first.
        if (busyCover == null) {
            FrameLayout cover = new FrameLayout(this);
            // Clickable, so touches stop here and never reach the views underneath.
            cover.setClickable(true);
            cover.addView(new ProgressBar(this), new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
            ((ViewGroup) findViewById(android.R.id.content)).addView(cover, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            busyCover = cover;
        }
        // Raised on every call, because views added after the cover would otherwise be drawn over
        // it.
        busyCover.bringToFront();
        busyCover.setVisibility(busy ? View.VISIBLE : View.GONE);
    }

    protected void applyCustomFont(TextView... views) {
        // The font's asset path comes from a string resource; the font is loaded again on every
        // call.
        Typeface typeface = Typeface.createFromAsset(getAssets(), getString(R.string.font_main));
        for (TextView view : views) {
            // Null entries are skipped, so callers can pass views that a layout may not have.
            if (view != null) view.setTypeface(typeface);
        }
    }
}
