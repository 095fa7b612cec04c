/*
 * Shows the user's certificates in a grid and, by ViewMode, lets them start a transfer by email,
 * cancel a pending one, or authorize an incoming one with a code. onCreate runs restore,
 * setUpViews and load in that order, because view setup switches on the mode. load fills the
 * shared coas array from the pending list or from the ProExpInstance fest, then binds the adapter
 * and sets the title. Row buttons open a form through transfer_Or_AuthPendingRequest, which sets
 * currentCoa for transfer or authPending. Successful requests set the global fest version to 0, so
 * onResume reloads on a later return.
 */
package com.prinetor.lakings;

import android.os.Build;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.prinetor.proexp.proexpsdk.ProExpDialogFragment;
import com.prinetor.proexp.proexpsdk.ProExpInstance;
import com.prinetor.proexp.proexpsdk.utils.Interfaces;
import com.prinetor.proexp.proexpsdk.utils.NetClient;
import com.prinetor.proexp.proexpsdk.utils.Response;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

public class CollectionActivity extends LAKBaseActivity
{

    /**
     * Bundle key for the fest version this screen last loaded; restore reads it back.
     */
    private static final String MANIFEST_VERSION = "ProExpInstance.manifestVersion";
    private static final String CONFIRM_CANCEL_DIALOG = "CONFIRM_CANCEL";
    private static final String COA_ERROR_DIALOG = "COA_ERROR";
    private static final String DIALOG_BOX = "DIALOG_BOX";
    private RecyclerView list;
    /**
     * Current certificates, read by the adapter, the item listeners and removeCoa; each load
     * replaces the whole array.
     */
    private COA coas[];
    private CollectionsAdapter collectionsAdapter;
    /**
     * Created lazily and shared by every row; each listener finds its row through the position
     * stored in the clicked view's tag.
     */
    private View.OnClickListener itemPendingSkip_Click, itemTransfer_Click, itemCancelPending_Click;

    private EditText txtTransferEmail, txtPendingCode;
    private View buttons, btnCancelForm, btnTransfer, btnAuthPending, transferLayout;
    private ProgressBar progress;
    /**
     * Certificate the open form acts on; null while the form is closed.
     */
    private COA currentCoa;
    public static final String MODE = "VIEWMODE";
    /**
     * Set in restore and then used for the title, the bottom button label, row layout and which
     * form fields appear.
     */
    private ViewMode mode;
    /**
     * wasPaused lets onResume skip its version check on the first resume after onCreate, when load
     * has only just run.
     */
    private boolean wasPaused, reloadFest;
    /**
     * Fest version recorded after the last fest load; onResume reloads when the global version
     * differs from it.
     */
    private long myFestVersion;

    public void setReloadFest(boolean b)
    {
        reloadFest = b;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.art_collection_activity);

        // restore must run before setUpViews, whose switch on mode needs the mode already set.
        restore(savedInstanceState);
        setUpViews();
        load();
    }

    private void load()
    {
        // This callback runs only after a successful load; loadData handles failures itself by
        // showing a dialog.
        loadData(new Interfaces.ICallBack()
        {
            @Override
            public void onDone(Response response)
            {
                bindData();
                updateUI();
            }
        });
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        LAKingsApp.log("Saving state: %s", mode);
        // Stores the enum's int value, for example 1 for TRANSFER, so ViewMode.get can map it
        // back.
        outState.putInt(MODE, mode.value);
        outState.putLong(MANIFEST_VERSION, myFestVersion);
    }

    private void updateUI()
    {
        TextView title = ((TextView) findViewById(R.id.title));
        ImageView goBack = ((ImageView) findViewById(R.id.goBack));
        // Only TRANSFER and PENDING change the back icon; LIST keeps the icon from the layout.
        switch (mode)
        {
            case TRANSFER:
                title.setText(R.string.transfer_collection);
                goBack.setImageResource(R.drawable.art_collections_transfer);
                break;
            case PENDING:
                title.setText(R.string.pending_transfers);
                goBack.setImageResource(R.drawable.art_collections_transfer);
                break;
            case LIST:
            default:
                title.setText(R.string.my_collection);
                break;
        }
    }

    private void restore(Bundle savedInstanceState)
    {
        // Saved state takes priority over the intent extra; both fall back to LIST's value 0 when
        // the key is missing.
        if (savedInstanceState != null)
        {
            mode = ViewMode.get(savedInstanceState.getInt(MODE, ViewMode.LIST.value));
            // Restored for the onResume comparison; the fest path of load overwrites it with the
            // current version.
            myFestVersion = savedInstanceState.getLong(MANIFEST_VERSION);
        }
        else mode = ViewMode.get(getIntent().getIntExtra(MODE, ViewMode.LIST.value));

        LAKingsApp.log("State: %s", mode.toString());
    }

    private void bindData()
    {
        // The adapter reads coas directly, so once coas has been replaced a notify is enough to
        // show the new array.
        if (collectionsAdapter == null)
        {
            collectionsAdapter = new CollectionsAdapter();
            list.setAdapter(collectionsAdapter);
        }
        else
        {
            collectionsAdapter.notifyDataSetChanged();
        }
    }

    private View.OnClickListener btnItemPendingSkip_Click()
    {
        if (itemPendingSkip_Click == null)
            itemPendingSkip_Click = new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    onBackPressed();
                }
            };
        return itemPendingSkip_Click;
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        wasPaused = true;
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        if (wasPaused)
        {
            LAKingsApp.log("Manifest Matching. My version: %s, Current: %s, Is matched: %s",
                    myFestVersion, ProExpInstance.getFestVersion(), (myFestVersion == ProExpInstance.getFestVersion()));
            // Example: myFestVersion is 5 and a transfer has since set the global version to 0, so
            // 0 != 5 and the list reloads.
            if (ProExpInstance.getFestVersion() != myFestVersion)
                load();
        }
        wasPaused = false;
    }

    private void onPendingClick(final int itemPosition)
    {
        // Opens the form for the tapped row; the position comes from the tag set in
        // onBindViewHolder.
        transfer_Or_AuthPendingRequest(coas[itemPosition]);
    }

    private View.OnClickListener btnItemCancelPending_Click()
    {
        if (itemCancelPending_Click == null)
            itemCancelPending_Click = new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    // The position was stored on the button in onBindViewHolder; the certificate
                    // is looked up only once OK is pressed.
                    final int index = (Integer) view.getTag();
                    getDialogBox().setText(getString(R.string.confirm_cancel_transfer))
                            .setButtons(ProExpDialogFragment.ButtonType.OK, ProExpDialogFragment.ButtonType.CANCEL)
                            .setDialogListener(new ProExpDialogFragment.DialogListener()
                            {
                                @Override
                                public void onClick(ProExpDialogFragment.ButtonType type)
                                {
                                    if(type == ProExpDialogFragment.ButtonType.OK)
                                    {
                                        final COA coa = coas[index];
                                        cancelCoaTransfer(coa);
                                    }
                                }
                            })
                            .show(getSupportFragmentManager(), CONFIRM_CANCEL_DIALOG);
                }
            };
        return itemCancelPending_Click;
    }

    private void cancelCoaTransfer(final COA coa)
    {
        // Sends the certificate id with the owner and app tokens; the JSON reply is parsed into
        // COAApiResponse.
        final Bundle params = new Bundle();
        params.putInt("id", coa.getId());
        params.putString("coa_owner", LAKingsApp.getOwnerToken(CollectionActivity.this));
        params.putString("token", ProExpInstance.getAppToken(CollectionActivity.this));

        NetClient client = new NetClient(this, NetClient.ResponseProcessor.JSON);
        client.Post(ProExpInstance.toProExpUrl(CollectionActivity.this, LAKingsApp.COA_RESET_PATH), params,
                new Interfaces.ICallBack()
                {
                    @Override
                    public void onDone(Response response)
                    {
                        // There are two failure levels: a transport failure shows a fixed message,
                        // and an API status other than OK shows the server's description.
                        if (!response.ok())
                            showOKDialog(R.string.failed_to_cancel_coa, null);
                        else
                        {
                            COAApiResponse apiResponse = (COAApiResponse) response.getData();
                            if (!apiResponse.ok())
                            {
                                showOKDialog(apiResponse.description, null);
                            }
                            else
                            {
                                // setPending(false) also clears pendingDate; fest version 0 makes
                                // the next resume reload from the server.
                                coa.setPending(false);
                                ProExpInstance.setFestVersion(0);
                                bindData();
                                Toast.makeText(CollectionActivity.this, R.string.pending_transfers_confirmed, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                }, COAApiResponse.class);
    }

    /**
     * Target type for the JSON reply of the auth endpoint; a status of OK means the code was
     * accepted.
     */
    private class AuthResponse
    {
        public String status;
        public String description;
    }

    /**
     * Posts the entered code for currentCoa, which transfer_Or_AuthPendingRequest must have set;
     * busy keeps the form buttons hidden until the reply arrives.
     */
    private void authPending()
    {
        NetClient client = new NetClient(this, NetClient.ResponseProcessor.JSON);
        Bundle bundle = new Bundle();
        bundle.putInt("id", currentCoa.getId());
        bundle.putString("auth_code", txtPendingCode.getText().toString());
        bundle.putString("token", ProExpInstance.getAppToken(this));
        bundle.putString("coa_owner", LAKingsApp.getOwnerToken(this));

        busy(true);
        client.Post(ProExpInstance.toProExpUrl(this, LAKingsApp.COA_AUTH_PATH), bundle,
                new Interfaces.ICallBack()
                {
                    @Override
                    public void onDone(Response response)
                    {
                        // busy(false) runs first, so the buttons come back on success and on
                        // failure alike.
                        busy(false);
                        if (!response.ok())
                            getDialogBox()
                                    .setText(getString(R.string.authorizeFailed))
                                    .setButtons(ProExpDialogFragment.ButtonType.OK)
                                    .show(getSupportFragmentManager(), DIALOG_BOX);
                        else
                        {
                            AuthResponse pendingAuth = (AuthResponse) response.getData();
                            if (!"OK".equals(pendingAuth.status))
                                getDialogBox()
                                        .setText(pendingAuth.description)
                                        .setButtons(ProExpDialogFragment.ButtonType.OK)
                                        .show(getSupportFragmentManager(), DIALOG_BOX);
                            else
                            {
                                LAKingsApp.log("Response: %s", response.getData());
                                // These steps read currentCoa, so they have to run before
                                // transfer_Or_AuthPendingRequest(null) below clears it.
                                setReloadFest(true);
                                removeCoa(currentCoa);

                                // Deletes the matching row, by id, from the local pendingCoas
                                // store.
                                new LAKingsDataContext(CollectionActivity.this).pendingCoas.deleteAsync("id=?", null, currentCoa.getId());
                                ProExpInstance.setFestVersion(0);
                                Toast.makeText(CollectionActivity.this, R.string.authorizeSuccess, Toast.LENGTH_LONG).show();
                                // If certificates remain, the form closes and the grid refreshes;
                                // if none remain, the screen is left through back.
                                if (coas.length > 0)
                                {
                                    transfer_Or_AuthPendingRequest(null);
                                    bindData();
                                }
                                else onBackPressed();
                            }
                        }
                    }
                }, AuthResponse.class);
    }

    /**
     * Rebuilds coas without every entry whose id matches aCoa's, so all duplicates of that id go;
     * for example ids [3,7,3] minus 3 give [7].
     */
    private void removeCoa(COA aCoa)
    {
        List<COA> list = new ArrayList<>();
        for (COA coa : coas)
            if (coa.getId() != aCoa.getId())
                list.add(coa);
        coas = list.toArray(new COA[0]);
    }

    private View.OnClickListener btnItemTransfer_Click()
    {
        if (itemTransfer_Click == null)
            itemTransfer_Click = new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    // The tag holds the row position; the certificate at that index of the current
                    // coas opens the transfer form.
                    int pos = (int) view.getTag();
                    COA coa = coas[pos];
                    transfer_Or_AuthPendingRequest(coa);
                }
            };
        return itemTransfer_Click;

    }

    private void loadData(final Interfaces.ICallBack callBack)
    {
        // Pending mode reads from LAKingsApp.getPendingCoas; the other modes initialise
        // ProExpInstance and then fetch the fest.
        if (mode == ViewMode.PENDING)
        {
            LAKingsApp.getPendingCoas(this, new Interfaces.ICallBack()
            {
                @Override
                public void onDone(Response response)
                {
                    // On any failure a dialog is shown and the callback is skipped, so coas and
                    // the adapter stay as they were.
                    if (!response.ok())
                    {
                        getDialogBox()
                                .setText(getString(R.string.unableToLoadCoas))
                                .show(getSupportFragmentManager(), COA_ERROR_DIALOG);
                        return;
                    }
                    coas = (COA[]) response.getData();
                    callBack.onDone(Response.getOkData(coas));
                }
            });
        }
        else ProExpInstance.init(CollectionActivity.this, new ProExpInstance.InitCallBack()
        {
            @Override
            public void onDone(Response response)
            {
                if (!response.ok())
                {
                    getDialogBox()
                            .setText(getString(R.string.unableToLoadCoas))
                            .show(getSupportFragmentManager(), COA_ERROR_DIALOG);
                    return;
                }
                ProExpInstance.getFest(CollectionActivity.this, new Interfaces.ICallBack()
                {
                    @Override
                    public void onDone(Response response)
                    {
                        if (!response.ok())
                        {
                            getDialogBox()
                                    .setText(getString(R.string.unableToLoadCoas))
                                    .show(getSupportFragmentManager(), COA_ERROR_DIALOG);
                            return;
                        }
                        COAFest fest = (COAFest) response.getData();
                        coas = fest.getCoas();

                        // Recorded after the fest arrives so that onResume can later detect a
                        // newer version.
                        myFestVersion = ProExpInstance.getFestVersion();
                        LAKingsApp.log("My fest version: %s", myFestVersion);
                        callBack.onDone(Response.getOkData(coas));
                    }
                });
            }
        });
    }

    private class CollectionsAdapter extends RecyclerView.Adapter<CollectionsAdapter.ViewHolder>
    {

        public class ViewHolder extends RecyclerView.ViewHolder
        {
            public ViewGroup viewGroup;

            public ViewHolder(ViewGroup v)
            {
                super(v);
                viewGroup = v;
            }
        }

        // Create new views (invoked by the layout manager)
        @Override
        public CollectionsAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
        {
            // create a new view
            ViewGroup v = (ViewGroup) LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.art_collection_list_item, parent, false);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            {
                // On Lollipop and later every row gets the same transition name; the API does not
                // exist below that level.
                v.setTransitionName("sharedRewardImage");
            }

            return new ViewHolder(v);
        }

        // Replace the contents of a view (invoked by the layout manager)
        @Override
        public void onBindViewHolder(ViewHolder holder, int position)
        {
            // Reads coas at bind time; the adapter is only created after load has assigned the
            // array.
            final COA coa = coas[position];

            TextView title = ((TextView) holder.itemView.findViewById(R.id.title));
            ImageView imageView = ((ImageView) holder.itemView.findViewById(R.id.image));
            Button transferButton = ((Button) holder.itemView.findViewById(R.id.btnTransfer));
            Button btnItemPendingCancel = ((Button) holder.itemView.findViewById(R.id.btnItemPendingCancel));
            TextView subject = ((TextView) holder.itemView.findViewById(R.id.subject));
            TextView btnItemPendingCode = ((TextView) holder.itemView.findViewById(R.id.txtPendingItemCode));

            title.setText(coa.getName());
            String number = coa.getNumber();
            // A null number becomes empty so that the concatenation below never prints "null".
            if (number == null)
                number = "";
            subject.setText(coa.isPending() ? number + "\n" + getString(R.string.pending_transfer) : number);
            final String proExpUrl = ProExpInstance.toProExpUrl(CollectionActivity.this, coa.getPhoto());
            Picasso.with(CollectionActivity.this).load(proExpUrl).placeholder(R.mipmap.lak_logo).error(R.mipmap.lak_logo).into(imageView);
            imageView.setVisibility(mode == ViewMode.PENDING ? View.GONE : View.VISIBLE);

            // Transfer shows only for non-pending rows and cancel only for pending rows, both only
            // in TRANSFER mode.
            transferButton.setVisibility(!coa.isPending() && mode == ViewMode.TRANSFER ? View.VISIBLE : View.GONE);
            btnItemPendingCancel.setVisibility(coa.isPending() && mode == ViewMode.TRANSFER ? View.VISIBLE : View.GONE);
            btnItemPendingCancel.setSelected(true);

            // Positions stored on the tags let the shared listeners find the row's certificate.
            transferButton.setTag(position);
            transferButton.setOnClickListener(btnItemTransfer_Click());

            btnItemPendingCancel.setOnClickListener(btnItemCancelPending_Click());
            btnItemPendingCode.setVisibility(mode == ViewMode.PENDING ? View.VISIBLE : View.GONE);
            btnItemPendingCode.setTag(position);
            btnItemPendingCancel.setTag(position);
            // A new listener is made on each bind, unlike the shared ones, but it also reads the
            // position from the tag.
            btnItemPendingCode.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    onPendingClick((Integer) view.getTag());
                }
            });

            // Hidden only when empty: a non-pending row with no number has empty text, while a
            // pending row still holds a newline and the label.
            subject.setVisibility(subject.getText().length() > 0 ? View.VISIBLE : View.GONE);
        }

        // Return the size of your dataset (invoked by the layout manager)
        @Override
        public int getItemCount()
        {
            return coas.length;
        }
    }

    private void setUpViews()
    {
        list = (RecyclerView) findViewById(R.id.list);

        // The column count comes from a resource, so it can differ per device configuration.
        list.setLayoutManager(new GridLayoutManager(this, getResources().getInteger(R.integer.listColCount)));
        transferLayout = findViewById(R.id.transfer);
        btnCancelForm = findViewById(R.id.btnCancelForm);
        btnTransfer = findViewById(R.id.btnTransfer);
        btnAuthPending = findViewById(R.id.btnAuthPending);
        txtTransferEmail = (EditText) findViewById(R.id.email);
        txtPendingCode = (EditText) findViewById(R.id.authCode);
        buttons = findViewById(R.id.bottomButtons);
        progress = (ProgressBar) findViewById(R.id.progress);

        progress.setVisibility(View.GONE);
        // The form starts transparent and invisible, so the first open fades it in from 0.
        transferLayout.setAlpha(0);
        transferLayout.setVisibility(View.INVISIBLE);

        btnCancelForm.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // Passing null closes the form and clears currentCoa.
                transfer_Or_AuthPendingRequest(null);
            }
        });

        btnTransfer.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                transfer();
            }
        });

        btnAuthPending.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                authPending();
            }
        });

        // PENDING mode labels the bottom button skip and the other modes label it back; both run
        // onBackPressed.
        int btn1Text;
        switch (mode)
        {
            case PENDING:
                btn1Text = R.string.skip_pending;
                break;
            case LIST:
            case TRANSFER:
            default:
                btn1Text = R.string.back;
                break;
        }

        setUpButtons(findViewById(android.R.id.content),
                getString(btn1Text), R.drawable.blypit_icon_close, new View.OnClickListener()
                {
                    @Override
                    public void onClick(View view)
                    {
                        onBackPressed();
                    }
                });

    }

    private void transfer()
    {
        // Email validation runs before any network call; an invalid address only shows a dialog.
        if (!ProExpInstance.isValidEmail(txtTransferEmail.getText().toString()))
        {
            getDialogBox()
                    .setText(getString(R.string.invalidEmailAddress))
                    .setButtons(ProExpDialogFragment.ButtonType.OK)
                    .show(getSupportFragmentManager(), DIALOG_BOX);
            return;
        }

        // The reply is plain text and the connect timeout is 10 seconds; only transport success is
        // checked, not the body.
        NetClient client = new NetClient(this, NetClient.ResponseProcessor.TEXT);
        client.setConnectSecsTimeOut(10);
        Bundle bundle = new Bundle();
        bundle.putInt("id", currentCoa.getId());
        bundle.putString("auth_email", txtTransferEmail.getText().toString());
        bundle.putString("token", ProExpInstance.getAppToken(this));
        // Here the owner comes from the COA_OWNER_PREF preference, not from
        // LAKingsApp.getOwnerToken as in the other requests.
        bundle.putString("coa_owner", ProExpInstance.getStringPref(this, LAKingsApp.COA_OWNER_PREF));
        busy(true);
        client.Post(ProExpInstance.toProExpUrl(this, LAKingsApp.COA_TRANSFER_PATH), bundle,
                new Interfaces.ICallBack()
                {
                    @Override
                    public void onDone(Response response)
                    {
                        busy(false);
                        if (!response.ok())
                            getDialogBox()
                                    .setText(getString(R.string.unableToInitiateTransfer))
                                    .setButtons(ProExpDialogFragment.ButtonType.OK)
                                    .show(getSupportFragmentManager(), DIALOG_BOX);
                        else
                        {
                            LAKingsApp.log("Transfer response: %s", response.getData());
                            // Marks the row pending locally, which clears pendingDate, and zeroes
                            // the fest version so a later resume reloads.
                            currentCoa.setPending(true);
                            ProExpInstance.setFestVersion(0);
                            bindData();
                            getDialogBox()
                                    .setText(getString(R.string.transferRequestSuccess))
                                    .setButtons(ProExpDialogFragment.ButtonType.OK)
                                    .setDialogListener(new ProExpDialogFragment.DialogListener()
                                    {
                                        @Override
                                        public void onClick(ProExpDialogFragment.ButtonType type)
                                        {
                                            // Any button on the success dialog leaves the screen.
                                            onBackPressed();
                                        }
                                    })
                                    .show(getSupportFragmentManager(), DIALOG_BOX);
                        }
                    }
                });
    }

    /**
     * Shows the spinner and hides the three form buttons, saving each one's visibility under the
     * R.id.visibility tag; busy(false) restores that saved value, so a button that was GONE before
     * stays GONE. A button with no saved tag is left as it is.
     */
    private void busy(boolean b)
    {
        progress.setVisibility(b ? View.VISIBLE : View.GONE);
        View views[] = {btnAuthPending, btnTransfer, btnCancelForm};
        for (View view : views)
        {
            if (b)
            {
                view.setTag(R.id.visibility, view.getVisibility());
                view.setVisibility(View.GONE);
            }
            else
            {
                Object vis = view.getTag(R.id.visibility);
                if (vis != null)
                    view.setVisibility((Integer) vis);
            }
        }
    }

    private void transfer_Or_AuthPendingRequest(COA coa)
    {
        currentCoa = coa;

        // Fields are editable only when there is a target certificate and the mode matches; both
        // are cleared on every call, so old input never carries over.
        txtTransferEmail.setEnabled(coa != null && mode == ViewMode.TRANSFER);
        txtPendingCode.setEnabled(coa != null && mode == ViewMode.PENDING);

        txtTransferEmail.setVisibility(mode == ViewMode.TRANSFER ? View.VISIBLE : View.GONE);
        txtPendingCode.setVisibility(mode == ViewMode.PENDING ? View.VISIBLE : View.GONE);

        txtTransferEmail.setText(null);
        txtPendingCode.setText(null);

        btnTransfer.setVisibility(mode == ViewMode.TRANSFER ? View.VISIBLE : View.GONE);
        btnAuthPending.setVisibility(mode == ViewMode.PENDING ? View.VISIBLE : View.GONE);

        // Closing fades to 0 and sets INVISIBLE at the end; opening sets VISIBLE at the start so
        // the fade-in can be seen.
        if (coa == null)
        {
            transferLayout
                    .animate()
                    .alpha(0)
                    .withEndAction(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            transferLayout.setVisibility(View.INVISIBLE);
                        }
                    });
            ProExpInstance.hideKeyboard(findViewById(android.R.id.content));
        }
        else
            transferLayout
                    .animate()
                    .alpha(1)
                    .withStartAction(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            transferLayout.setVisibility(View.VISIBLE);
                        }
                    })
                    .withEndAction(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            // Focuses the first enabled field, checking the code field before the
                            // email field; mode enables at most one of them.
                            for (EditText txt : new EditText[]{txtPendingCode, txtTransferEmail})
                            {
                                if (txt.isEnabled())
                                {
                                    ProExpInstance.showKeyboard(txt);
                                    break;
                                }
                            }

                        }
                    });

    }

    /**
     * These int values are what the bundle and the intent carry under MODE; PENDING uses -1.
     */
    public enum ViewMode
    {
        LIST(0),
        TRANSFER(1),
        PENDING(-1);

        ViewMode(int value)
        {
            this.value = value;
        }

        public final int value;

        /**
         * Searches the constants in order and returns null when no value matches.
         */
        public static ViewMode get(int value)
        {
            for (ViewMode viewMode : values())
            {
                if (viewMode.value == value)
                    return viewMode;
            }
            return null;
        }
    }

}
