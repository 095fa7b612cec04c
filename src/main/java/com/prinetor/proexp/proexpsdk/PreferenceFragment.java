/*
 * Shows one preferences screen whose Mode selects a registration form (email, name, zip and age,
 * gender and group spinners), a settings page with notification switches and reward points, or a
 * contest form taking a promo code. When the root view is created the widgets are bound and the
 * three option lists are fetched on a background thread. When they return, the spinners get a
 * leading placeholder entry and stored values are copied into the widgets. showHideUI recomputes
 * every widget's visibility from the mode, the loaded flag and the SDK's visible-field map, and
 * runs again after switch clicks, editor actions, tab clicks and loading. Submitting validates the
 * visible fields and then posts the contest form or saves the registration values into
 * ProExpInstance; a host activity implementing PreferenceFragmentAdapter can supply the mode,
 * required-field rules and a selection callback.
 */
package com.prinetor.proexp.proexpsdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SwitchCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.prinetor.proexp.proexpsdk.utils.Interfaces;
import com.prinetor.proexp.proexpsdk.utils.NetClient;
import com.prinetor.proexp.proexpsdk.utils.Response;
import com.prinetor.proexp.proexpsdk.utils.Tools;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public class PreferenceFragment extends BaseFragment
{
    /**
     * Bundle key under which the mode's int value is saved, so that onRootViewCreated can restore
     * the same mode when the fragment is recreated.
     */
    private static final String DEMO_MODE = "DemoFragment_Mode";
    private SwitchCompat rewardsSwich;
    private SwitchCompat notifSwich;
    private CheckBox checkTC;
    private Spinner spnAge;
    private Spinner spnGender;
    private Spinner spnGroup;
    /**
     * Option lists filled by loadDemoData; a spinner position is one more than the array index,
     * because updateUIDemos puts a placeholder entry at position 0.
     */
    private ProExpInstance.Demo[] ages;
    private ProExpInstance.Demo[] groups;
    private ProExpInstance.Demo[] genders;
    private View btnEnterContext;
    /**
     * Starts as REGISTER; create, onAttach, the saved instance state and tab clicks can each
     * replace it, and every visibility rule in showHideUI reads it.
     */
    private Mode mode = Mode.REGISTER;
    private EditText txtEmail, txtEmailConf, txtName, txtZip,txtCode;

    /**
     * One shared watcher instance, created lazily by getText_Changed and attached to all four text
     * fields.
     */
    private TextWatcher text_Changed;
    private TextView txtAbout;
    private TextView txtTC;
    private View vwNoPoints;
    private View vwPoints;
    private TextView txtPoints;
    private View vwNotifications;
    private View vwRewards;
    private View btnCancel;
    private RecyclerView tabsView;
    private TabsAdapter tabsAdapter;

    /**
     * The mode set here is replaced in onAttach when the host activity implements
     * PreferenceFragmentAdapter.
     */
    public static PreferenceFragment create(Mode mode)
    {
        PreferenceFragment preferenceFragment = new PreferenceFragment();
        preferenceFragment.setMode(mode);
        return preferenceFragment;
    }

    /**
     * Stays false until onPopulated runs; while false, willShow returns false, so every field
     * driven by the visible-field map stays hidden during loading.
     */
    private boolean loaded;
    /**
     * Filled from the stored email on the first getCurrentEmail call and reused afterwards;
     * showHideUI uses it to choose between the points and no-points rows.
     */
    private String currentEmail;

    /**
     * Points either to the host activity, stored in onAttach, or to the default adapter built by
     * getPreferenceAdapter.
     */
    private WeakReference<PreferenceFragmentAdapter> preferenceAdapter;
    /**
     * Keeps the default adapter alive: the weak reference alone would let it be collected.
     */
    private PreferenceFragmentAdapter defaultAdapter;
    /**
     * When onAttach has not stored a host adapter, builds a default one. It reports the field
     * mode, always shows the submit button, ignores selections and answers isFieldRequired with
     * the caller's default.
     */
    private PreferenceFragmentAdapter getPreferenceAdapter()
    {
        if (preferenceAdapter == null)
        {
            PreferenceFragmentAdapter fragmentAdapter = new PreferenceFragmentAdapter(){
                @Override
                public Mode getMode()
                {
                    return mode;
                }

                @Override
                public boolean showSubmitButton()
                {
                    return true;
                }

                @Override
                public void onSelection()
                {

                }

                @Override
                public boolean isFieldRequired(int viewId, boolean required)
                {
                    // Callers pass their own default, so with this adapter the text fields count
                    // as required (callers pass true) and the spinners as optional (allSelected
                    // passes false).
                    return required;
                }
            };
            defaultAdapter = fragmentAdapter;
            preferenceAdapter = new WeakReference<>(fragmentAdapter);
        }
        return preferenceAdapter.get();
    }

    /**
     * Contract for a host activity; isFieldRequired receives a view id and the caller's default
     * and returns whether that field must be filled before submitting.
     */
    public interface PreferenceFragmentAdapter
    {
        Mode getMode();
        boolean showSubmitButton();
        void onSelection();
        boolean isFieldRequired(int viewId, boolean required);
    }

    /**
     * The saved mode is restored before any view work, so that binding, loading and the first
     * showHideUI all use it; that first pass hides the map-driven fields because loaded is still
     * false.
     */
    @Override
    protected void onRootViewCreated(ViewGroup container, Bundle savedInstanceState)
    {
        if (savedInstanceState != null)
        {
            // An int that matches no constant becomes Mode.NONE, which hides every field in
            // showHideUI.
            mode = Mode.get(savedInstanceState.getInt(DEMO_MODE));
        }

        getViews();
        populateViews(savedInstanceState);
        showHideUI();
    }

    @Override
    protected int getLayoutId()
    {
        return R.layout.preference_fragment;
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // The enum's int value is stored rather than its name, and Mode.get reverses it.
        outState.putInt(DEMO_MODE, mode.value);
    }

    public void setMode(Mode mode)
    {
        this.mode = mode;
    }

    /**
     * Must run before any other method that touches the widgets, because they all dereference
     * these fields; it also binds progress and btnDemoSubmit, which showDemoSubmit uses.
     */
    private void getViews()
    {
        spnGender = rootView.findViewById(R.id.gender);
        spnAge = rootView.findViewById(R.id.age);
        spnGroup = rootView.findViewById(R.id.group);
        txtEmail = rootView.findViewById(R.id.email);
        txtEmailConf = rootView.findViewById(R.id.emailConf);
        txtZip = rootView.findViewById(R.id.zip);
        txtName = rootView.findViewById(R.id.name);
        txtAbout = rootView.findViewById(R.id.about);
        txtTC = rootView.findViewById(R.id.terms);
        vwNotifications = rootView.findViewById(R.id.vwNotification);
        vwRewards = rootView.findViewById(R.id.vwRewards);
        rewardsSwich = rootView.findViewById(R.id.swichRewards);
        notifSwich = rootView.findViewById(R.id.switchNotification);
        checkTC = rootView.findViewById(R.id.checkTC);
        vwNoPoints = rootView.findViewById(R.id.vwNoPoints);
        vwPoints = rootView.findViewById(R.id.vwPoints);
        txtPoints = rootView.findViewById(R.id.points);
        btnEnterContext = rootView.findViewById(R.id.btnEnterContext);
        txtCode = rootView.findViewById(R.id.txtCode);
        tabsView = rootView.findViewById(R.id.prefTabs);

        spnAge.setPadding(0, 0, 0, 0);
        spnGender.setPadding(0,0,0,0);
        spnGroup.setPadding(0, 0, 0, 0);
        // The lazy getter returns the same listener instance, so all three spinners share one
        // listener.
        spnGender.setOnItemSelectedListener(spnDemo_ItemSelected());
        spnAge.setOnItemSelectedListener(spnDemo_ItemSelected());
        spnGroup.setOnItemSelectedListener(spnDemo_ItemSelected());
        // Every edit feeds the same one-second debounce in getText_Changed.
        txtEmail.addTextChangedListener(getText_Changed());
        txtEmailConf.addTextChangedListener(getText_Changed());
        txtZip .addTextChangedListener(getText_Changed());
        txtName .addTextChangedListener(getText_Changed());

        // Pressing an editor action key in either email field hides the keyboard and recomputes
        // visibility.
        txtEmail.setOnEditorActionListener(txtEmail_change());
        txtEmailConf.setOnEditorActionListener(txtEmail_change());
        progress = rootView.findViewById(R.id.progress);
        btnDemoSubmit = rootView.findViewById(R.id.demoSubmit);
        btnDemoSubmit.setOnClickListener(demoSubmit_Click());
        btnCancel = rootView.findViewById(R.id.cancel);

        bindEvents();
    }

    /**
     * The switches write to ProExpInstance at once, without waiting for submit, and then call
     * showHideUI because the rewards row depends on the notifications switch.
     */
    private void bindEvents()
    {
        rewardsSwich.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                SwitchCompat chk = (SwitchCompat) v;
                ProExpInstance.setRewardsNotifications(getActivity(), chk.isChecked());
                showHideUI();
            }
        });

        notifSwich.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                SwitchCompat chk = (SwitchCompat) v;
                // Turning notifications off hides the rewards row at the next showHideUI, since
                // that row requires notifSwich to be checked.
                ProExpInstance.setNotifications(getActivity(), chk.isChecked());
                showHideUI();
            }
        });

        txtTC.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Opens the terms URL from ProExpInstance in whatever app handles an ACTION_VIEW
                // intent for that URI.
                String url = ProExpInstance.getTermsURL(getActivity());
                Uri uri = Uri.parse(url);
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(intent);
            }
        });

        btnEnterContext.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                startActivity(new Intent(getContext(), ProExpInstance.getContestActivity()));
            }
        });

        btnCancel.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The activity can be null when the fragment is detached; otherwise cancel behaves
                // like the back key.
                if (getActivity() != null)
                    getActivity().onBackPressed();
            }
        });
    }

    /**
     * Debounces typing: each change cancels the pending handler and posts it again 1000 ms later,
     * so a burst of keystrokes typed quickly yields one run, one second after the last key.
     * Cancelling works because getTextChangeHandler always returns the same Runnable instance.
     */
    public TextWatcher getText_Changed()
    {
        if (text_Changed == null)
            text_Changed = new TextWatcher()
            {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after)
                {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count)
                {

                }

                @Override
                public void afterTextChanged(Editable s)
                {
                    btnDemoSubmit.removeCallbacks(getTextChangeHandler());
                    btnDemoSubmit.postDelayed(getTextChangeHandler(), 1000);
                }
            };
        return text_Changed;
    }

    private Runnable textChangeHandler;

    /**
     * Lazily created and then reused, so removeCallbacks in the watcher can find the posted
     * instance; when run it refreshes the progress and submit views and notifies the adapter.
     */
    public Runnable getTextChangeHandler()
    {
        if (textChangeHandler == null)
            textChangeHandler = new Runnable()
            {
                @Override
                public void run()
                {
                    showDemoSubmit(true);
                    getPreferenceAdapter().onSelection();
                }
            };

        return textChangeHandler;
    }

    /**
     * Returning false leaves the action unconsumed, so the platform's default handling of the key
     * still follows.
     */
    private TextView.OnEditorActionListener txtEmail_change()
    {
        return new TextView.OnEditorActionListener()
        {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
            {
                ProExpInstance.hideKeyboard(v);
                showHideUI();
                return false;
            }
        };
    }

    /**
     * Copies the stored preferences into the widgets. It needs the spinner adapters set by
     * updateUIDemos first, because the selections are positions in those adapters. The setText
     * calls here also fire the text watchers and schedule the debounced handler.
     */
    private void updateUI()
    {
        rewardsSwich.setChecked(ProExpInstance.isRewardsNotifications(getActivity()));
        notifSwich.setChecked(ProExpInstance.isNotifications(getActivity()));
        txtEmail.setText(getCurrentEmail());
        txtEmailConf.setText(getCurrentEmail());
        txtName.setText(ProExpInstance.getDemoName(getActivity()));
        txtZip.setText(ProExpInstance.getDemoZip(getActivity()));
        // Only applied when a stored value exists; an id missing from the list selects position 0,
        // the placeholder.
        if (ProExpInstance.getDemoGender(getActivity()) != null)
            spnGender.setSelection(getListPosition(genders, ProExpInstance.getDemoGender(getActivity()).id));
        if (ProExpInstance.getDemoAge(getActivity()) != null)
            spnAge.setSelection(getListPosition(ages, ProExpInstance.getDemoAge(getActivity()).id));
        if (ProExpInstance.getDemoGroup(getActivity()) != null)
            spnGroup.setSelection(getListPosition(groups, ProExpInstance.getDemoGroup(getActivity()).id));
        // Shows the number of entries returned by getRewardPoints(..., false), formatted with
        // Locale.US so the digits stay ASCII.
        if (!ProExpInstance.isEmpty(getCurrentEmail()))
            txtPoints.setText(String.format(Locale.US, "%d", ProExpInstance.getRewardPoints(getActivity(),false).length));

        // REGISTER has no tab strip, so the tabs are built only in the other modes.
        if(mode != Mode.REGISTER && tabsView != null)
            updateTabsUI();

        showHideUI();
    }

    /**
     * A host activity that implements the adapter interface takes over the mode, replacing any
     * mode given to create.
     */
    @Override
    public void onAttach(Context activity)
    {
        super.onAttach(activity);
        if (activity instanceof PreferenceFragmentAdapter)
        {
            preferenceAdapter = new WeakReference<>((PreferenceFragmentAdapter) activity);
            setMode(preferenceAdapter.get().getMode());
        }
    }

    /**
     * Linear search that returns the spinner position, not the array index. Example: ids {5, 7, 9}
     * and id 7 give 2, because position 0 holds the placeholder. An id that is not found gives 0.
     */
    private int getListPosition(ProExpInstance.Demo[] array, int id)
    {
        for (int i = 0; i < array.length; i++)
        {
            if (array[i].id == id)
                return i + 1;
        }
        return 0;
    }

    private boolean willShow(View view)
    {
        return willShow(view, true);
    }

    /**
     * Always false before loading finishes; after that, the view id is looked up in the SDK's
     * visible-field map with dflt passed as the fallback value.
     */
    private boolean willShow(View view, boolean dflt)
    {
        return loaded && ProExpInstance.getVisibleFields().get(view.getId(), dflt);
    }

    /**
     * A widget is visible only when both willShow and its mode list allow it. The T&C checkbox and
     * link depend on the mode alone. In NONE every check fails, so everything is hidden. txtEmail
     * and checkTC must be set before the lines that copy their visibility.
     */
    private void showHideUI()
    {
        txtEmail.setVisibility(willShow(txtEmail) && isMode(Mode.REGISTER, Mode.SETTINGS , Mode.CONTESTS, Mode.DOWNLOADS) ? View.VISIBLE : View.GONE);
        // The hint reads optional when the adapter reports the email as not required; submitCheck
        // applies the same rule.
        txtEmail.setHint(getPreferenceAdapter().isFieldRequired(R.id.email, true) ? R.string.email : R.string.emailOptional);

        txtEmailConf.setVisibility(txtEmail.getVisibility());
        txtName.setVisibility(willShow(txtName) && isMode(Mode.REGISTER, Mode.SETTINGS) ? View.VISIBLE : View.GONE);
        txtZip.setVisibility(willShow(txtZip) && isMode(Mode.REGISTER, Mode.SETTINGS) ? View.VISIBLE : View.GONE);
        spnAge.setVisibility(willShow(spnAge) && isMode(Mode.REGISTER, Mode.SETTINGS) ? View.VISIBLE : View.GONE);
        spnGroup.setVisibility(willShow(spnGroup) && isMode(Mode.REGISTER, Mode.SETTINGS) ? View.VISIBLE : View.GONE);
        spnGender.setVisibility(willShow(spnGender) && isMode(Mode.REGISTER, Mode.SETTINGS) ? View.VISIBLE : View.GONE);
        txtAbout.setVisibility(willShow(txtAbout) && isMode(Mode.SETTINGS) ? View.VISIBLE : View.GONE);
        vwNotifications.setVisibility(willShow(vwNotifications) && isMode(Mode.SETTINGS) ? View.VISIBLE : View.GONE);
        checkTC.setVisibility(isMode(Mode.REGISTER, Mode.CONTESTS) ? View.VISIBLE : View.GONE);
        txtTC.setVisibility(checkTC.getVisibility());
        // Needs the notifications switch to be on as well as the map and the SETTINGS mode.
        vwRewards.setVisibility(willShow(vwRewards) && isMode(Mode.SETTINGS) && notifSwich.isChecked() ? View.VISIBLE : View.GONE);
        // vwPoints and vwNoPoints use opposite email tests, so at most one of them shows.
        vwPoints.setVisibility(willShow(vwPoints) && isMode(Mode.SETTINGS) && !ProExpInstance.isEmpty(getCurrentEmail()) ? View.VISIBLE : View.GONE);
        vwNoPoints.setVisibility(willShow(vwNoPoints) && isMode(Mode.SETTINGS) && ProExpInstance.isEmpty(getCurrentEmail()) ? View.VISIBLE : View.GONE);
        // Uses false as the fallback, so the contest button stays hidden unless the visible-field
        // map lists it, unlike the other fields, which show by default.
        btnEnterContext.setVisibility(willShow(btnEnterContext, false) && isMode(Mode.SETTINGS) ? View.VISIBLE : View.GONE);
        txtCode.setVisibility(willShow(txtCode) && isMode(Mode.CONTESTS, Mode.DOWNLOADS) ? View.VISIBLE : View.GONE);

        btnCancel.setVisibility(willShow(btnCancel) && isMode(Mode.CONTESTS,Mode.SETTINGS, Mode.DOWNLOADS) ? View.VISIBLE : View.GONE);
        tabsView.setVisibility(View.GONE);
    }

    /**
     * True when the current mode equals any of the given modes; an empty argument list gives
     * false.
     */
    private boolean isMode(Mode ...modes)
    {
        for(Mode m : modes)
        {
            if(mode == m)
                return true;
        }
        return false;
    }

    private String getCurrentEmail()
    {
        if(currentEmail == null)
            currentEmail = ProExpInstance.getDemoEmail(getActivity());
        return currentEmail;
    }

    /**
     * The host activity is finished only after a successful submit; on failure submit has already
     * shown a warning and the screen stays open.
     */
    private View.OnClickListener demoSubmit_Click()
    {
        return new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                submit(new Interfaces.ICallBack()
                {
                    @Override
                    public void onDone(Response response)
                    {
                        if(response.ok() && getActivity() != null)
                            getActivity().finish();
                    }
                });
            }
        };
    }

    /**
     * Validation runs first; on failure the user is warned and the callback receives an error
     * Response carrying the same message. Otherwise the mode decides the action, and REGISTER,
     * SETTINGS and NONE all take the local save path.
     */
    public void submit(final Interfaces.ICallBack callBack)
    {
        String err = submitCheck();
        if (err != null)
        {
            warnUser(err);
            callBack.onDone(Response.CreateError(err));
            return;
        }

        switch (mode)
        {
            case CONTESTS:
                submitContest(callBack);
                break;
            case DOWNLOADS:
                downloadFile(callBack);
                break;
            default:
                submitRegister(callBack);
                break;
        }
    }

    private void downloadFile(Interfaces.ICallBack callBack)
    {
        throw new RuntimeException("Not implemented!");
    }

    /**
     * Posts the email and promo code to the contest URL. Failure is handled at two levels: a
     * failed request reports the network Response, while a request that succeeds but carries a
     * non-OK ContestResult reports a new error Response holding the server's message. On success
     * the server's message is shown as a toast.
     */
    private void submitContest(final Interfaces.ICallBack callBack)
    {
        NetClient client = new NetClient(getActivity());
        Bundle params = new Bundle();
        params.putString("email_address", txtEmail.getText().toString());
        params.putString("promo_code", txtCode.getText().toString());

        client.Post(getString(R.string.contest_url), params, new Interfaces.ICallBack()
        {
            @Override
            public void onDone(Response response)
            {
                if(!response.ok())
                {
                    warnUser(response.getMessage());
                    callBack.onDone(response);
                    return;
                }

                ProExpApp.log("contest1 - %s", response.getData());

                // The response data is converted into ContestResult, whose ok() decides the
                // second-level check below.
                ContestResult res = (ContestResult)response.getDataAs(ContestResult.class);

                if(!res.ok())
                {
                    warnUser(res.getMessage());
                    callBack.onDone(Response.CreateError(res.getMessage()));
                    return;
                }

                Toast.makeText(getContext(), res.getMessage(), Toast.LENGTH_LONG).show();

                callBack.onDone(Response.getIsOk());
            }
        });
    }

    /**
     * Saves only fields that are visible, so hidden fields keep their previously stored values,
     * and spinners left on the placeholder are skipped. When the fragment is detached it returns
     * without saving anything.
     */
    private void submitRegister(Interfaces.ICallBack callBack)
    {
        Activity activity = getActivity();
        if (activity == null)
            return;

        // position 0 is the "select ..." placeholder
        if (spnAge.getVisibility() == View.VISIBLE && spnAge.getSelectedItemPosition() > 0)
            ProExpInstance.setDemoAge(activity, ages[spnAge.getSelectedItemPosition() - 1]);
        // Example: position 3 stores genders[2], the third server entry, because of the
        // placeholder offset.
        if (spnGender.getVisibility() == View.VISIBLE && spnGender.getSelectedItemPosition() > 0)
            ProExpInstance.setDemoGender(activity, genders[spnGender.getSelectedItemPosition() - 1]);
        if (spnGroup.getVisibility() == View.VISIBLE && spnGroup.getSelectedItemPosition() > 0)
            ProExpInstance.setDemoGroup(activity, groups[spnGroup.getSelectedItemPosition() - 1]);
        if (txtEmail.getVisibility() == View.VISIBLE)
            ProExpInstance.setDemoEmail(activity, txtEmail.getText().toString());
        if (txtName.getVisibility() == View.VISIBLE)
            ProExpInstance.setDemoName(activity, txtName.getText().toString());
        if (txtZip.getVisibility() == View.VISIBLE)
            ProExpInstance.setDemoZip(activity, txtZip.getText().toString());

        // Marks preferences as done and sets RESULT_OK for whoever started the activity, before
        // the callback runs.
        ProExpInstance.setPrefDone(activity, true);
        activity.setResult(Activity.RESULT_OK);
        callBack.onDone(Response.getIsOk());
    }

    /**
     * Lighter than submitCheck: only the busy flag and the spinner rule, without the text field,
     * email or terms checks.
     */
    public boolean submitable()
    {
        return !busy && allSelected();
    }

    public String submitCheck()
    {
        if (busy)
            return getString(R.string.pleaseWait);
        if (!allSelected())
            return getString(R.string.pleaseSelectAllFields);

        for (EditText v : new EditText[]{txtEmail, txtEmailConf, txtName, txtZip, txtCode})
        {
            if ((v.getVisibility() == View.VISIBLE) && (v.length() == 0) &&
                    getPreferenceAdapter().isFieldRequired(v.getId(),true))
            {
                return getString(R.string.pleaseSelectAllFields);
            }
        }

        // The format and match checks apply whenever the email has text, whether or not the field
        // is visible.
        if (txtEmail.getText().length() > 0)
        {
            if (!ProExpInstance.isValidEmail(txtEmail.getText().toString()))
                return getString(R.string.invalidEmailAddress);
            if (!txtEmail.getText().toString().equals(txtEmailConf.getText().toString()))
                return getString(R.string.emailConfError);
        }
        if (checkTC.getVisibility() == View.VISIBLE && !checkTC.isChecked())
            return getString(R.string.must_agree_to_tc);

        return null; // no errors
    }

    /**
     * Shows a dialog with a single OK button and a timeout of 7000.
     */
    private void warnUser(String msg)
    {
        getDialogBox().setButtons(ProExpDialogFragment.ButtonType.OK).setText(msg).setTimeout(7000).show(getFragmentManager(), "DEMO_FRAGMENT_WARNING_DIALOG");
    }

    /**
     * True while the option lists load; it blocks submitCheck and drives the progress bar in
     * showDemoSubmit.
     */
    private boolean busy;

    private AdapterView.OnItemSelectedListener _spnDemo_ItemSelected;
    /**
     * Both selecting an item and clearing the selection refresh the submit views and notify the
     * adapter, so programmatic selections made in updateUI reach the host too.
     */
    private AdapterView.OnItemSelectedListener spnDemo_ItemSelected()
    {
        if (_spnDemo_ItemSelected == null)
        {
            _spnDemo_ItemSelected = new AdapterView.OnItemSelectedListener()
            {
                @Override
                public void onItemSelected(AdapterView<?> parent, View v, int position, long id)
                {
                    showDemoSubmit(true);
                    getPreferenceAdapter().onSelection();
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent)
                {
                    showDemoSubmit(true);
                    getPreferenceAdapter().onSelection();
                }
            };
        }
        return _spnDemo_ItemSelected;
    }

    private ProgressBar progress;
    private Button btnDemoSubmit;

    /**
     * The lists are fetched on a background thread, and the result is sent back to the main thread
     * before any view is touched, because Android views may only be changed there. A failure exits
     * after a couldNotConnect dialog.
     */
    private void populateViews(Bundle savedInstanceState)
    {
        setBusy(true, false);

        Tools.dispatchToBack(new Tools.IBJob()
        {
            @Override
            public void run()
            {
                final Response response = loadDemoData();
                Tools.dispatchToMain(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        setBusy(false, false);
                        if (!response.ok())
                            exitAfterDialog(R.string.couldNotConnect, response.getMessage());
                        else
                            onPopulated();
                    }
                });
            }
        });
    }

    /**
     * Fetches ages, genders and groups in that order and stops at the first failure, returning
     * that response, so later arrays may stay unset; onPopulated runs only when all three succeed.
     */
    private Response loadDemoData()
    {
        Response resp;
        resp = ProExpInstance.getDemos(getActivity(), "ages");
        if (!resp.ok())
            return resp;
        ages = (ProExpInstance.Demo[]) resp.getData();

        resp = ProExpInstance.getDemos(getActivity(), "genders");
        if (!resp.ok())
            return resp;
        genders = (ProExpInstance.Demo[]) resp.getData();

        resp = ProExpInstance.getDemos(getActivity(), "groups");
        if (!resp.ok())
            return resp;
        groups = (ProExpInstance.Demo[]) resp.getData();

        return Response.getIsOk();
    }

    /**
     * Stores the flag before refreshing, so showDemoSubmit reads the new value.
     */
    private void setBusy(boolean busy, boolean buttonVisible)
    {
        this.busy = busy;
        showDemoSubmit(buttonVisible);
    }

    /**
     * The order matters: loaded must be true before updateUI calls showHideUI, and the spinner
     * adapters must exist before updateUI selects positions in them.
     */
    private void onPopulated()
    {
        loaded = true;
        updateUIDemos();
        updateUI();
        showDemoSubmit(false);
    }

    /**
     * The progress bar follows the busy flag, and the submit button follows the adapter's
     * showSubmitButton answer.
     */
    private void showDemoSubmit(boolean showButton)
    {
        progress.setVisibility(busy ? View.VISIBLE : View.GONE);
        if (getPreferenceAdapter().showSubmitButton())
            btnDemoSubmit.setVisibility(View.VISIBLE);
        else
            btnDemoSubmit.setVisibility(View.GONE);
    }

    /**
     * A spinner blocks submitting only when it is visible, still on the placeholder (position
     * below 1) and required; the caller's default is false, so with the default adapter this
     * always returns true.
     */
    private boolean allSelected()
    {
        PreferenceFragmentAdapter adapter = getPreferenceAdapter();
        for (Spinner v : new Spinner[]{spnAge, spnGroup, spnGender})
        {
            if (v.getVisibility() == View.VISIBLE && v.getSelectedItemPosition() < 1 && adapter.isFieldRequired(v.getId(), false))
                return false;
        }
        return true;
    }

    /**
     * Each list starts with a placeholder entry with id 0, followed by the server entries in
     * order, which gives the index-plus-one layout used by getListPosition and submitRegister.
     */
    private void updateUIDemos()
    {
        List<ProExpInstance.Demo> noLabelAges = new ArrayList<>();
        noLabelAges.add(new ProExpInstance.Demo(0, getString(R.string.selectAge)));
        List<ProExpInstance.Demo> noLabelGenders = new ArrayList<>();
        noLabelGenders.add(new ProExpInstance.Demo(0, getString(R.string.selectGender)));

        List<ProExpInstance.Demo> noLabelGroups = new ArrayList<>();
        noLabelGroups.add(new ProExpInstance.Demo(0, getString(R.string.selectGroup)));

        Collections.addAll(noLabelAges, ages);
        Collections.addAll(noLabelGenders, genders);
        Collections.addAll(noLabelGroups, groups);

        spnAge.setAdapter(new ArrayAdapter<>(getActivity(), R.layout.preference_spinner_dropdown_item, noLabelAges));
        spnGender.setAdapter(new ArrayAdapter<>(getActivity(), R.layout.preference_spinner_dropdown_item, noLabelGenders));
        spnGroup.setAdapter(new ArrayAdapter<>(getActivity(), R.layout.preference_spinner_dropdown_item, noLabelGroups));
    }

    @Override
    protected int getNavY()
    {
        return -1;
    }

    /**
     * The first call creates the adapter with a horizontal layout; later calls rebind the items so
     * the selected tab follows the current mode.
     */
    private void updateTabsUI()
    {
        if (tabsAdapter == null)
        {
            tabsAdapter = new TabsAdapter();
            LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false);
            tabsView.setLayoutManager(layoutManager);
            tabsView.setAdapter(tabsAdapter);
        }
        else
            tabsAdapter.notifyDataSetChanged();
    }

    /**
     * value is the int saved in the instance state, and titleResId labels the tab; NONE uses value
     * 0 and shares the SETTINGS title.
     */
    public enum Mode
    {
        REGISTER(1, R.string.settings_register_tab),
        SETTINGS(2, R.string.settings_main_tab),
        CONTESTS(3, R.string.settings_contest_tab),
        DOWNLOADS(4, R.string.settings_downloads_tab),
        NONE(0, R.string.settings_main_tab);

        public final int value;
        public final int titleResId;
        Mode(int value, int titleId)
        {
            this.value = value;
            this.titleResId = titleId;
        }

        /**
         * Linear search over the constants; for example 3 gives CONTESTS, and an unknown value
         * such as 9 gives NONE.
         */
        public static Mode get(int value)
        {
            for(Mode m : Mode.values())
            {
                if(m.value == value)
                    return m;
            }
            return Mode.NONE;
        }

    }

    /**
     * Shows the SETTINGS, CONTESTS and DOWNLOADS tabs (REGISTER is not one of them), and is itself
     * the click listener for every tab view.
     */
    class TabsAdapter extends RecyclerView.Adapter<TabsViewHolder> implements View.OnClickListener
    {
        private Mode[] _tabs;
        Mode[] getTabs()
        {
            if(_tabs == null)
                _tabs = new Mode[]{
                        Mode.SETTINGS,
                        Mode.CONTESTS,
                        Mode.DOWNLOADS
                };

            return _tabs;
        }

        @Override
        @NonNull
        public TabsViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int viewType)
        {
            int layoutRes;
            switch (viewType)
            {
                case 0:
                    layoutRes = R.layout.tab_item_start;
                    break;
                case 2:
                    layoutRes = R.layout.tab_item_end;
                    break;
                default:
                    layoutRes = R.layout.tab_item;
                    break;
            }

            LayoutInflater inflater = LayoutInflater.from(getContext());
            View v = inflater.inflate(layoutRes, viewGroup, false);
            v.setOnClickListener(this);
            return new TabsViewHolder(v);
        }

        @Override
        public int getItemViewType(int position)
        {
            if(position == 0)
                return 0;
            else if(position < getItemCount()-1)
                return 1;
            else
                return 2;
        }

        @Override
        public void onBindViewHolder(@NonNull TabsViewHolder tabsViewHolder, int i)
        {
            Mode m = getTabs()[i];
            Button b = (Button) tabsViewHolder.itemView;
            b.setText(m.titleResId);
            b.setSelected(m == mode);
            b.setTag(i);
        }

        @Override
        public int getItemCount()
        {
            return getTabs().length;
        }

        @Override
        public void onClick(View v)
        {
            int intPos = (int)v.getTag();
            PreferenceFragment.this.setMode(getTabs()[intPos]);
            PreferenceFragment.this.updateUI();
        }
    }

    class TabsViewHolder extends RecyclerView.ViewHolder
    {
        public TabsViewHolder(@NonNull View itemView)
        {
            super(itemView);
        }
    }

    /**
     * Holds the parsed contest reply; status starts as "OK", so a reply without a status counts as
     * a success, and ok() matches "OK" case-sensitively.
     */
    public static class ContestResult
    {
        private String status = "OK";
        private String message;
        private String title;

        public boolean ok()
        {
            return (status.equals("OK"));
        }

        public String getMessage()
        {
            return message;
        }

        public void setTitle(String title)
        {
            this.title = title;
        }

        public void setMessage(String message)
        {
            this.message = message;
        }
    }
}
