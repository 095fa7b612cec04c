/*
 * Hosts the SDK rewards fragment and drives it from three filter tabs and a search box. The
 * fragment is reused by tag across recreation and set to hide its own filters and titles. It reads
 * the current filter, the query text and the item layout back from this activity through the
 * provider interfaces. Every tab click and search event calls fetch on the fragment, which then
 * reads those values. The chosen filter id is kept in the saved state, or else taken from the
 * launching intent, falling back to READY.
 */
package com.prinetor.lakings;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.prinetor.proexp.proexpsdk.ChangedEditText;
import com.prinetor.proexp.proexpsdk.ProExpInstance;
import com.prinetor.proexp.proexpsdk.RewardsFragment;

public class RewardsActivity extends LAKBaseActivity implements RewardsFragment.FilterProvider
                                                                    , RewardsFragment.LayoutProvider {

    private static final String REWARDS_FRAGMENT_TAG = "com.prinetor.RewardsFragment";

    private RewardsFragment rewardsFragment;
    private Button btnTabExpire;
    private Button btnTabScavenger;
    private Button btnTabReady;
    private ProExpInstance.Filter filter;
    private View.OnClickListener onTabClick;
    private ChangedEditText txtSearch;
    private ImageButton btnSearch;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if(getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }

        setContentView(R.layout.lak_special_offers_activity);

        // Looking up by tag first avoids adding a second fragment after recreation, when the
        // fragment manager has already restored the earlier one.
        rewardsFragment = (RewardsFragment) getSupportFragmentManager().findFragmentByTag(REWARDS_FRAGMENT_TAG);
        if(rewardsFragment == null) {
            rewardsFragment = new RewardsFragment();

            getSupportFragmentManager().beginTransaction()
                    .add(R.id.rewards_fragment, rewardsFragment, REWARDS_FRAGMENT_TAG)
                    .commit();
        }

        // Applied on every creation, so a fragment restored by the manager also gets these options
        // and this activity as its providers.
        rewardsFragment.setShowFilters(false);
        rewardsFragment.setShowTitles(false);
        rewardsFragment.setFilterProvider(this);
        rewardsFragment.setLayoutProvider(this);

        // loadViews must come before setFilter, which marks the tab buttons and fetches using
        // txtSearch.
        loadViews();

        setFilter(resolveInitFilter(savedInstanceState));
    }

    private ProExpInstance.Filter resolveInitFilter(Bundle savedInstanceState) {
        int filId;

        if(savedInstanceState != null){
            // The same key is used for the intent extra and the saved state, so both paths yield
            // the same filter id.
            filId = savedInstanceState.getInt("ProExpInstance_Rewards_Filter", 0);
            LAKingsApp.log("STAT - Saved instance value: %s", filId);
        } else {
            filId = getIntent().getIntExtra("ProExpInstance_Rewards_Filter", 0);
        }

        // A missing key gives the default 0, and any id of 0 or less falls back to READY; for
        // example, a launch with no extra resolves to READY.
        if(filId > 0) return ProExpInstance.Filter.get(filId);

        return ProExpInstance.Filter.READY;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // setFilter runs in onCreate before any save, so filter is set by the time this is called.
        outState.putInt("ProExpInstance_Rewards_Filter", filter.id);
    }

    private void loadViews() {
        TextView header = (TextView) findViewById(R.id.title);

        btnTabReady = (Button) findViewById(R.id.tab_ready);
        btnTabExpire = (Button) findViewById(R.id.tab_expire);
        btnTabScavenger = (Button) findViewById(R.id.tab_scavenger);

        applyCustomFont(header);
        applyCustomFont(new Button [] { btnTabExpire, btnTabReady, btnTabScavenger });

        // Each tab stores its Filter constant as its tag; the shared click listener reads the tag
        // back to pick the filter.
        btnTabReady.setTag(ProExpInstance.Filter.READY);
        btnTabReady.setOnClickListener(getOnTabClick());

        btnTabScavenger.setTag(ProExpInstance.Filter.INCOMPLETE);
        btnTabScavenger.setOnClickListener(getOnTabClick());

        btnTabExpire.setTag(ProExpInstance.Filter.SOONEXPIRE);
        btnTabExpire.setOnClickListener(getOnTabClick());

        txtSearch = (ChangedEditText) findViewById(R.id.txtSearch);
        // An editor action fetches and hides the keyboard, while each text change fetches but
        // leaves the keyboard open.
        txtSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
                search(true);
                // Returning true marks the editor action as handled.
                return true;
            }
        });
        txtSearch.setOnChange(new ChangedEditText.OnChange() {
            @Override
            public void changed(String val) {
                search(false);
            }
        });

        btnSearch = (ImageButton) findViewById(R.id.btnSearch);
        btnSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                search(true);
            }
        });

        setUpButtons(findViewById(android.R.id.content), getString(R.string.back), R.drawable.blypit_icon_back, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }

    private void search(boolean hideKeyboard) {
        // fetch takes no arguments; the fragment gets the filter and query through
        // getRewardsFilter and getRewardsQuery.
        rewardsFragment.fetch();
        if(hideKeyboard) ProExpInstance.hideKeyboard(txtSearch);
    }

    private View.OnClickListener getOnTabClick() {
        // Created once and shared by all three tabs.
        if(onTabClick == null) {
            onTabClick = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    setFilter((ProExpInstance.Filter) view.getTag());
                }
            };
        }
        return onTabClick;
    }

    public void setFilter(ProExpInstance.Filter filter) {
        LAKingsApp.log("STAT - filter: %s", filter);

        this.filter = filter;

        updateTabUI();

        // Every filter change fetches at once and hides the keyboard, including the initial one in
        // onCreate.
        search(true);
    }

    private void updateTabUI() {
        Button [] filterButtons = new Button [] { btnTabReady, btnTabExpire, btnTabScavenger };

        // Compares by reference against the constants stored as tags, so only the tab holding the
        // current filter is selected; a filter held by no tab leaves all three unselected.
        for (Button b : filterButtons)
            if(filter == b.getTag()) b.setSelected(true);
            else b.setSelected(false);
    }

    @Override
    public ProExpInstance.Filter getRewardsFilter() {
        return filter;
    }

    @Override
    public String getRewardsQuery() {
        // Returns the raw field text, which may be empty.
        return txtSearch.getText().toString();
    }

    @Override
    public int getRewardItemLayout() {
        return R.layout.lak_reward_list_item;
    }
}
