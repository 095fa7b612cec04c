/*
 * Shows a message dialog with a title, text and OK and Cancel buttons, set up through chained
 * setters that may run before or after the view exists. Each setter stores its value and also
 * updates any view already found. onViewCreated applies the stored values once the layout named by
 * ProExpInstance is inflated. Button visibility comes from a bit mask, and a click reports the
 * button to an optional listener and then dismisses. A positive timeout posts a delayed dismiss
 * when the view is created.
 */
package com.prinetor.proexp.proexpsdk;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

/**
 * Replaces Alertdialog
 */
public class ProExpDialogFragment extends DialogFragment {

    private String text;
    private String title;
    /**
     * Bit mask of ButtonType.bit values. 0 means nothing has been chosen yet, which onViewCreated
     * turns into OK alone.
     */
    private int buttons;
    private TextView txtTitle;
    private TextView txtText;
    private View btnOk;
    private View btnCancel;
    private DialogListener dialogListener;
    private Runnable timeOutDismiss;
    private View.OnClickListener btnClick;
    /**
     * Milliseconds before auto-dismiss; 0 or less means none. dismiss sets it to 0, so a timer
     * that is still pending does nothing.
     */
    private int timeout;
    private View rootView;
    private String okText;
    private String cancelText;

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(ProExpInstance.getDialogLayout(), container);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        rootView = view;

        txtTitle = (TextView) rootView.findViewById(R.id.title);
        txtText = (TextView) rootView.findViewById(R.id.text);
        // Values set before the view existed are applied here, because the setters had no views to
        // update then.
        setText(title, text);

        btnOk = rootView.findViewById(R.id.ok);
        if (okText != null) {
            setViewText(btnOk, okText);
        }
        btnCancel = rootView.findViewById(R.id.cancel);
        if (cancelText != null) {
            setViewText(btnCancel, cancelText);
        }

        btnOk.setOnClickListener(getBtnClick());
        btnCancel.setOnClickListener(getBtnClick());
        // With no buttons chosen, only OK is shown by default.
        if (buttons == 0) {
            setButtons(ButtonType.OK);
        }
        showButtonsUI();

        if (timeout > 0) {
            // The timeout is read only here, so setTimeout has to be called before the view is
            // created.
            rootView.postDelayed(getTimeOutDismiss(), timeout);
        }
    }

    @Override
    public void dismiss() {
        // Clears the timeout and listener first, so a pending timer or a late click does nothing.
        // A dismiss after the activity saved its state still closes the dialog; any exception
        // from dismissing is dropped.
        try {
            timeout = 0;
            dialogListener = null;
            if (rootView != null && timeOutDismiss != null) {
                rootView.removeCallbacks(timeOutDismiss);
            }
            super.dismissAllowingStateLoss();
        } catch (Exception e) {//ignore;
        }
    }

    /**
     * Updates the button now if the view exists, and keeps the text so onViewCreated can apply it
     * otherwise.
     */
    public ProExpDialogFragment setOKText(String text) {
        setViewText(btnOk, text);
                okText = text;
        return this;
    }

    /**
     * Button extends TextView, so buttons take the first branch and keep their visibility. Only
     * plain text views, such as the title, are hidden when the text is null or empty.
     */
    private void setViewText(View viewById, String text) {
        if (viewById != null) {
            if (viewById instanceof Button) {
                ((Button)viewById).setText(text);
            } else if (viewById instanceof TextView) {
                ((TextView)viewById).setText(text);
                viewById.setVisibility(text != null && text.length() > 0 ? View.VISIBLE : View.GONE);
            }
        }
    }

    public ProExpDialogFragment setCancelText(String text) {
        setViewText(btnCancel, text);
        cancelText = text;
        return this;
    }

    public ProExpDialogFragment setTimeout(int timeout) {
        this.timeout = timeout;
        return this;
    }

    /**
     * Created once and reused, so dismiss can remove this same instance from the view's queue.
     */
    public Runnable getTimeOutDismiss() {
        if (timeOutDismiss == null) {
            timeOutDismiss = new Runnable() {
                @Override
                public void run() {
                    if (timeout > 0)
                        dismiss();
                }
            };
        }
        return timeOutDismiss;
    }

    /**
     * Rebuilds the mask from scratch. For example, OK and CANCEL give 0x1 | 0x2 = 3, while NONE
     * adds nothing. Once the view exists, setButtons(NONE) hides both buttons; before then, the
     * empty mask is replaced by OK in onViewCreated.
     */
    public ProExpDialogFragment setButtons(ButtonType... buttonType) {
        buttons = 0;
        for (ButtonType buttonType1 : buttonType)
            if (buttonType1.bit > 0) {
                buttons = buttons == 0 ? buttonType1.bit : buttons | buttonType1.bit;
            }
        showButtonsUI();
        return this;
    }

    private boolean mHideButtons;

    /**
     * Takes effect at the next showButtonsUI, which runs from onViewCreated or setButtons, and
     * hides the buttons whatever the mask says.
     */
    public void setHideButtons(boolean hideButtons) {
        mHideButtons = hideButtons;
    }

    /**
     * A button is visible only when all of its bits are in the mask and hiding is off.
     */
    private void showButtonsUI() {
        if (rootView != null) {
            for (ButtonType t : ButtonType.values()) {
                if (rootView.findViewById(t.resId) != null)
                    rootView.findViewById(t.resId).setVisibility((buttons & t.bit) == t.bit && !mHideButtons ? View.VISIBLE : View.GONE);
            }
        }
    }

    public ProExpDialogFragment setText(String text) {
        return setText(null, text);
    }

    public ProExpDialogFragment setCanCancel(boolean can){
        setCancelable(can);
        return this;
    }

    /**
     * The one-argument setText passes a null title, which hides the title view.
     */
    public ProExpDialogFragment setText(String title, String txt){
        text = txt;
        this.title = title;
        setViewText(txtText, text);
        setViewText(txtTitle, this.title);
        return this;
    }

    /**
     * The listener runs before dismiss, because dismiss clears it. A click on a view whose id
     * matches no type reports NONE.
     */
    public View.OnClickListener getBtnClick() {
        if (btnClick == null) {
            btnClick = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (dialogListener != null) {
                        dialogListener.onClick(ButtonType.get(v.getId()));
                    }
                    dismiss();
                }
            };
        }
        return btnClick;
    }

    public ProExpDialogFragment setDialogListener(DialogListener dialogListener) {
        this.dialogListener = dialogListener;
        return this;
    }

    public interface DialogListener {
        void onClick(ButtonType buttonType);
    }

    /**
     * resId ties each type to its button view, and bit gives its place in the mask. get maps a
     * clicked view id back to a type, or NONE if none matches.
     */
    public enum ButtonType {
        OK(R.id.ok, 0x1), CANCEL(R.id.cancel, 0x2), NONE(0, 0);

        private final int resId;
        private final int bit;

        ButtonType(int id, int bit) {
            resId = id;
            this.bit = bit;
        }

        public static ButtonType get(int id) {
            for (ButtonType t : values())
                if (t.resId == id)
                    return t;
            return NONE;
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The window has no title bar and a transparent background, so the inflated layout draws
        // the whole dialog.
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        return dialog;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Window animations are set here, once the dialog and its window exist.
        getDialog().getWindow().getAttributes().windowAnimations = R.style.ProExp_DialogAnimations;
    }

    @Override
    public void show(FragmentManager manager, String tag) {
        // Failures from show are reported through ProExpApp.error instead of being thrown. A
        // dialog already on screen is not added again: its setters have updated it.
        if (isAdded() && getDialog() != null && getDialog().isShowing()) return;
        try {
            super.show(manager, tag);
        } catch (Exception e){
            ProExpApp.error(e);
        }

    }
}
