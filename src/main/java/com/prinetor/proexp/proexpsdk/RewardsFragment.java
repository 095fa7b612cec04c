/*
 * Shows a filterable, searchable grid of rewards fetched through ProExpInstance. After binding its
 * views it checks location permissions; if any are missing it requests them and carries on from
 * onRequestPermissionsResult, otherwise it initializes the SDK, fills the filter spinner and runs
 * the first fetch. Each fetch reads the filter and query from a FilterProvider (one set by the
 * host, or a default backed by the spinner and search box), numbers itself, and on completion
 * stores the rewards array and redraws the list. The loading flag and the rewards array together
 * decide which of the list, filter bar, progress bar and empty text are visible.
 */
package com.prinetor.proexp.proexpsdk;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.util.Pair;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.prinetor.proexp.proexpsdk.utils.Interfaces;
import com.prinetor.proexp.proexpsdk.utils.Response;

import java.lang.ref.WeakReference;

public class RewardsFragment extends BaseFragment {
    /**
     * Supplies the filter and search text for every fetch; fetch throws if getRewardsFilter
     * returns null.
     */
    public interface FilterProvider {
        ProExpInstance.Filter getRewardsFilter();
        String getRewardsQuery();
    }

    /**
     * Lets the host choose the reward item layout resource. It is read only in loadViews, so it
     * must be set before the view is built; onAttach does this when the host activity implements
     * it.
     */
    public interface LayoutProvider {
        int getRewardItemLayout();
    }

    /**
     * Held weakly, so this fragment does not keep a provider set by the host alive.
     */
    private WeakReference<FilterProvider> filterProvider;
    /**
     * Keeps the default filter provider alive: the weak reference alone would let it be collected.
     */
    private FilterProvider defaultFilterProvider;
    private ProExpDialogFragment.DialogListener exitClickDialogListener;
    private WeakReference<LayoutProvider> layoutProvider;

    /**
     * True from the start of SDK init until its callback; while set, the list and filters are
     * hidden and the progress bar shows.
     */
    private boolean loading;
    private Reward[] rewards;
    /**
     * Raised by each fetch; a callback whose number no longer matches this counter is ignored.
     */
    private int fetchCount;
    private boolean wasPaused;
    private int scrollState;

    //UI
    private LinearLayout linearFilter;
    private EditText txtSearch;
    private Spinner spinFilter;
    private TextView noRewardsTextView;
    private ProgressBar progressBar;

    private boolean showFilters = true;

    private RewardsListView rewardsList;
    private RewardsListView.OnRewardItemClick _listView_RewardItemClick;

    private boolean showTitles = true;

    /**
     * Request code for the location permission request, matched in onRequestPermissionsResult.
     */
    private final static int LOCATION_PERM_REQUEST = 1002;

    @Override
    protected void onRootViewCreated(ViewGroup rootView, Bundle savedInstanceState) {
        loadViews();
        // Passing false makes initialize check location permissions before anything else.
        initialize(false);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.rewards_fragment;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refreshes on return only when a non-empty list is already showing; a missing list is
        // left to the init path.
        if (rewards != null && rewards.length > 0) {
            fetch();
        }
        wasPaused = false;
    }

    @Override
    public void onPause() {
        super.onPause();
        wasPaused = rewards != null;
    }

    /**
     * Passing true skips the permission check, as the grant callback does. If permissions are
     * missing it returns early, and the flow resumes in onRequestPermissionsResult.
     */
    private void initialize(boolean missingpermissionchecked) {
        // Location permissions must be granted before loading rewards
        if (!missingpermissionchecked) {
            if (!requestLocationPerms()) {
                return;
            }
        }

        ProExpInstance.clearRewardsNotification(getActivity());

        setLoading(true);
        ProExpInstance.init(getActivity(), new ProExpInstance.InitCallBack() {
            @Override
            public void onDone(Response res) {
                // The init callback can arrive after the fragment is detached, when touching views
                // or resources would fail.
                if (!isAdded()) {
                    return;
                }

                setLoading(false);
                if (!res.ok()) {
                    // Retrying calls initialize(false), so permissions are checked again before
                    // init is retried.
                    setError(R.string.unableToLoadRewards, new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            initialize(false);
                        }
                    });

                    return;
                }

                // The spinner needs its adapter before fetching, because the default provider
                // reads the spinner's selected position.
                populateViews();
                fetch();
            }
        });
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // onAttach runs before the view is created, so a host activity that implements
        // LayoutProvider is already set when loadViews reads it.
        if (context instanceof LayoutProvider) {
            setLayoutProvider((LayoutProvider)context);
        }
    }
    public void setLayoutProvider(LayoutProvider provider) {
        this.layoutProvider = new WeakReference<LayoutProvider>(provider);
    }

    public void setFilterProvider(FilterProvider provider) {
        this.filterProvider = new WeakReference<FilterProvider>(provider);
    }

    /**
     * Lazily falls back to a provider that reads the spinner position and search text, which maps
     * position i to Filter.values()[i]. A provider set by the host is held weakly, so the host
     * must keep it; the default one is kept by this fragment.
     */
    public FilterProvider getFilterProvider() {
        if (filterProvider == null) {
            final FilterProvider provider = new FilterProvider() {
                @Override
                public ProExpInstance.Filter getRewardsFilter() {
                    // Spinner position i maps to Filter.values()[i]. This works because
                    // populateViews builds the spinner labels from the same values() in the same
                    // order.
                    return ProExpInstance.Filter.values()[spinFilter.getSelectedItemPosition()];
                }

                @Override
                public String getRewardsQuery() {
                    return txtSearch.getText().toString();
                }

            };

            defaultFilterProvider = provider;
            filterProvider = new WeakReference<>(provider);
        }

        return filterProvider.get();
    }

    public void setShowFilters(boolean showFilters) {
        this.showFilters = showFilters;
    }

    public boolean isShowFilters() {
        return showFilters;
    }

    private void populateViews() {
        // One label per Filter constant, taken from its resId in declaration order, so each
        // spinner position equals the constant's ordinal.
        String[] spinnerVals = new String[ProExpInstance.Filter.values().length];
        for(int i = 0; i < spinnerVals.length; i++) {
            int resId = ProExpInstance.Filter.values()[i].resId;
            spinnerVals[i] = getString(resId);
        }

        ArrayAdapter<String> spinnerAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_dropdown_item, spinnerVals);
        spinFilter.setAdapter(spinnerAdapter);
    }

    public void setLoading(boolean value) {
        loading = value;
        showHideUI();
    }

    /**
     * Example: with loading true, only the progress bar shows. With loading false and an empty
     * result, the list, the filter bar (if showFilters) and the no-rewards text all show.
     */
    public void showHideUI() {
        rewardsList.setVisibility(!loading ? View.VISIBLE : View.GONE);
        linearFilter.setVisibility(!loading && showFilters?View.VISIBLE:View.GONE);
        progressBar.setVisibility(loading ? View.VISIBLE : View.GONE);

        // A null array, meaning nothing fetched yet or a failed fetch, counts as zero found.
        final int numFound = rewards != null ? rewards.length : 0;
        setRewardFoundNumber(numFound);
    }

    /**
     * Returns true when no location permission is missing (getMissingPerms gives null). Otherwise
     * it starts the request for both and returns false, so the caller stops until the result
     * arrives.
     */
    private boolean requestLocationPerms() {
        String[] missingPerms = getMissingPerms(android.Manifest.permission.ACCESS_COARSE_LOCATION, android.Manifest.permission.ACCESS_FINE_LOCATION);
        if (missingPerms == null) {
            return true;
        }
        else {
            requestAllPerms(LOCATION_PERM_REQUEST, new String[]{android.Manifest.permission.ACCESS_COARSE_LOCATION, android.Manifest.permission.ACCESS_FINE_LOCATION}, null);
            return false;
        }
    }

    public void setShowTitles(boolean showTitles) {
        this.showTitles = showTitles;
    }

    /**
     * Created once, on first use. Whichever button is pressed, it finishes the host activity; the
     * missing-permission dialog that uses it cannot be cancelled, so leaving is the only way out.
     */
    public ProExpDialogFragment.DialogListener getExitClickDialogListener() {
        if (exitClickDialogListener == null) {
            exitClickDialogListener = new ProExpDialogFragment.DialogListener() {
                @Override
                public void onClick(ProExpDialogFragment.ButtonType bt) {
                    if (getActivity() != null)
                        getActivity().finish();
                }
            };
        }

        return exitClickDialogListener;
    }

    public void fetch() {
        if (!isAdded()) {
            return;
        }

        // Both the filter and the query go through getFilterProvider, which creates the default
        // provider on first use.
        final ProExpInstance.Filter filter = getFilterProvider().getRewardsFilter();

        if (filter == null)
            throw new IllegalStateException("FilterProvider.getRewardsFilter() returned null filter. Filter must be set!");

        final String query = getFilterProvider().getRewardsQuery();

        // The pre-increment makes this call's number equal the new counter. Example: fetches 3 and
        // 4 start, and 3 returns after 4; 3 no longer equals fetchCount (4), so its result is
        // dropped.
        final int fetchNumber = ++fetchCount;
        ProExpInstance.fetchRewards(getActivity(), filter, query, new Interfaces.ICallBack() {
            @Override
            public void onDone(Response resp) {
                // Whatever the latest fetch returns replaces the list, including null on failure,
                // which then shows the "no rewards" text. Overlapping fetches (spinner, search,
                // resume) may finish in any order; an older one's result is dropped.
                if (fetchNumber != fetchCount) return;
                rewards = (Reward[])resp.getData();
                updateUI();
            }
        });
    }

    public void updateUI() {
        // Skipped when the fragment has no activity, for example after a late callback.
        if (getActivity() != null) {
            rewardsList.setRewards(rewards, getColCount());
            showHideUI();
        }
    }

    /**
     * Reads the column count from a resource integer with a floor of one, so 0 becomes 1 column.
     */
    private int getColCount() {
        return Math.max(1, getActivity().getResources().getInteger(R.integer.rewardListColCount));
    }

    private void setRewardFoundNumber(int num) {
            // Shown only when not loading and nothing was found.
            noRewardsTextView.setVisibility(!loading && num <= 0 ? View.VISIBLE : View.GONE);
    }

    private RewardsListView.OnRewardItemClick listView_RewardItemClick() {
        if (_listView_RewardItemClick == null) {
            _listView_RewardItemClick = new RewardsListView.OnRewardItemClick() {
                @Override
                public void onClick(RewardsListView sender, View itemView) {
                    // The tag is the adapter position set in onBindViewHolder. It indexes the same
                    // array that updateUI passed to the list.
                    final Reward reward = rewards[(Integer) itemView.getTag()];

                    final Context context = RewardsFragment.this.getContext();
                    final Intent intent = new Intent(context, ProExpInstance.getSingleRewardActivity());
                    intent.putExtra(ProExpInstance.REWARD_ID, reward.getId());
                    // The image and title views become shared elements under transition names from
                    // string resources, so the detail screen can animate them; 1100 is the request
                    // code.
                    intent.putExtra("ProExpInstance_IsRedeemable", reward.redeemable());

                    final ImageView iv = (ImageView)itemView.findViewById(R.id.image);
                    final TextView titleTV = (TextView)itemView.findViewById(R.id.title);

                    final Pair<View, String> imageTransitionId = new Pair<View, String>(iv, context.getString(R.string.sharedImage));
                    final Pair<View, String> titleTransitionId = new Pair<View, String>(titleTV, context.getString(R.string.sharedText));
                    startActivityForResultWithSharedElements(intent, 1100, imageTransitionId, titleTransitionId);
                }
            };
        }

        return _listView_RewardItemClick;
    }

    public LayoutProvider getLayoutProvider() {
        return layoutProvider == null ? null : layoutProvider.get();
    }

    /**
     * Sets the item click handler and the layout provider's item layout before the first
     * setRewards, then wires the search box and spinner listeners.
     */
    private void loadViews() {
        rewardsList = (RewardsListView) rootView.findViewById(R.id.rewardsList);
        rewardsList.setOnRewardItemClick(listView_RewardItemClick());

        if (getLayoutProvider() != null) {
            rewardsList.setRewardItemLayout(getLayoutProvider().getRewardItemLayout());
        }

        linearFilter = (LinearLayout) rootView.findViewById(R.id.linearFilter);

        txtSearch = (EditText) rootView.findViewById(R.id.search);
        spinFilter = (Spinner) rootView.findViewById(R.id.filter);

        txtSearch.addTextChangedListener(searchTextView_TextChange());
        // An editor action, such as the keyboard's search key, goes through the same delayed fetch
        // and hides the keyboard; returning true consumes the action.
        txtSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                loadRsHandler();
                ProExpInstance.hideKeyboard(textView);
                return true;
            }
        });

        // Any spinner selection, or losing the selection, fetches at once with no delay.
        spinFilter.setOnItemSelectedListener(spinFilter_ItemSelected());

        noRewardsTextView = (TextView) rootView.findViewById(R.id.noRewards);
        progressBar = (ProgressBar) rootView.findViewById(R.id.preload);
    }

    private AdapterView.OnItemSelectedListener spinFilter_ItemSelected() {
        return new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                fetch();
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
                fetch();
            }
        };
    }

    private TextWatcher searchTextView_TextChange() {
        return new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // Only edits made while the box has focus trigger a search, so text changes while
                // it lacks focus do not.
                if (txtSearch.hasFocus()) {
                    loadRsHandler();
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        };
    }

    private Runnable _searchTextView_Handler;

    // Debounces search input: the fetch runs 300 ms after the last change
    private void loadRsHandler() {
        // Removing works only because searchTextView_Handler returns one cached Runnable. Example:
        // typing "a" then "b" 100 ms apart cancels the first post, giving one fetch 300 ms after
        // "b".
        txtSearch.removeCallbacks(searchTextView_Handler());
        txtSearch.postDelayed(searchTextView_Handler(), 300);
    }

    private Runnable searchTextView_Handler() {
        if (_searchTextView_Handler == null) {
            _searchTextView_Handler = new Runnable() {
                @Override
                public void run() {
                    fetch();
                }
            };
        }

        return _searchTextView_Handler;
    }

    @Override
    protected int getNavY() {
        return 1;
    }

    @Override
    public void onRequestPermissionsResult(int code, @NonNull String[] permissions, @NonNull int[] grantResults) {

        super.onRequestPermissionsResult(code, permissions, grantResults);

        if (code == LOCATION_PERM_REQUEST) {

            // Checks both permissions again instead of reading grantResults; the order differs
            // from the request but does not matter.
            final String[] perms = new String[] { android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.ACCESS_COARSE_LOCATION };

            String[] missingPerms = getMissingPerms(perms);

            if (missingPerms == null) {
                /* Now that we are authorized, start requesting location updates. */
                ProExpInstance.startLocationUpdates(getActivity());
                // Passes true so initialize does not ask for permissions again.
                initialize(true);
            } else {
                // Without the permissions, a dialog that cannot be cancelled shows, and its only
                // action finishes the activity.
                getDialogBox()
                        .setCanCancel(false)
                        .setText(getString(R.string.missingPermissions))
                        .setDialogListener(getExitClickDialogListener())
                        .show(getFragmentManager(), "MISSING_PERMISIONS2");
            }
        }
    }
}
