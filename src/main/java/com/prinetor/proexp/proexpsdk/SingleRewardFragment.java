/*
 * Shows one reward. Once the SDK is initialised it fetches the reward by id and fills the views,
 * and it runs a one-second countdown when expiry is under an hour away. It lists the reward's
 * experiences as a thumbnail grid that opens a preview, and offers map, redeem and close actions.
 * Control runs from view creation through init to loadReward and updateUI, with inited guarding
 * the fetch. The loaded reward and the lazily built timer, adapter, dialog and listeners live in
 * fields and are reused, and an attached Listener context can swap layouts and is told when views
 * are loaded and bound.
 */
package com.prinetor.proexp.proexpsdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.annotation.Nullable;
import android.support.v4.util.Pair;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.prinetor.proexp.proexpsdk.utils.Interfaces;
import com.prinetor.proexp.proexpsdk.utils.Response;
import com.prinetor.proexp.proexpsdk.utils.Tools;
import com.squareup.picasso.Picasso;

import java.util.Date;

public class SingleRewardFragment extends BaseFragment {

    /**
     * Id of the reward to show; 0 means nothing is fetched. It is set by createInstance and
     * restored from saved state, since it isn't kept in fragment arguments.
     */
    private int rewardId;

    private ImageView imageView;
    private TextView txtName;
    private TextView txtDescription;
    private Button txtLocation;
    private TextView txtTitle;
    private TextView txtExpires;
    private View btnRedeem;
    private RecyclerView lstThumbs;
    private CountDownTimer expireCountDown;
    private Interfaces.ICallBack onSaveRewardAndExit;
    /**
     * Intent flag deciding whether the redeem button shows before the reward loads; showHideUI
     * later overrides it.
     */
    private boolean redeemHint;
    /**
     * Set once ProExpInstance.init succeeds; loadReward does nothing until then.
     */
    private boolean inited;

    private Reward reward;
    private ProExpDialogFragment yesNoRedeemDialog;

    private RecyclerView.Adapter<RecyclerView.ViewHolder> thumbsAdapter;
    private View.OnClickListener rewardThumbClick;
    private Listener listener;

    private static final int THUMBS_MAX_COL = 3;
    private static final int ROUNDED_IMAGE_RADIUS_PERCENT = 5;

    /**
     * The id lives only in the field, so onSaveInstanceState writes it and onRootViewCreated reads
     * it back after recreation.
     */
    public static SingleRewardFragment createInstance(int rewardId) {
        SingleRewardFragment f = new SingleRewardFragment();
        f.rewardId = rewardId;
        return f;
    }

    @Override
    protected boolean transition() {
        return false;
    }

    @Override
    protected void onRootViewCreated(ViewGroup rootView, Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            rewardId = savedInstanceState.getInt(ProExpInstance.REWARD_ID, 0);
        }
        redeemHint = getActivity().getIntent().getBooleanExtra("ProExpInstance_IsRedeemable", false);
        loadViews();
    }

    @Override
    protected int getLayoutId() {
        // A positive layout id from the listener replaces the default; the listener stays null
        // unless onAttach saw a Listener context.
        return (listener != null && listener.getLayout() > 0) ? listener.getLayout() : R.layout.single_reward_fragment;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        this.init();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(ProExpInstance.REWARD_ID, rewardId);
    }

    /**
     * Clears the rewards notification, then initialises the SDK. On failure, clicking the error
     * view reruns init; on success it sets inited and fetches the reward when rewardId is
     * positive.
     */
    private void init() {

        ProExpInstance.clearRewardsNotification(getActivity());

        ProExpInstance.init(getActivity(), new ProExpInstance.InitCallBack() {
            @Override
            public void onDone(Response response) {
                if (!response.ok()) {
                    setError(R.string.unableToLoadRewards, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            init();
                        }
                    });
                    return;
                }
                inited = true;

                if (rewardId > 0) {
                    loadReward();
                }
            }
        });
    }


    /**
     * Fetches and binds the reward. A failed response or null data ends in exitAfterDialog rather
     * than an empty screen.
     */
    private void loadReward() {

        //this method may be called before init() finishes therefore we need to check!!!
        if (!inited) {
            return;
        }

        ProExpInstance.fetchSingleReward(getContext(), rewardId, new Interfaces.ICallBack() {
            @Override
            public void onDone(Response response) {

                if (!response.ok()) {
                    exitAfterDialog(R.string.rewards_act_title, response.getMessage());
                    return;
                }

                reward = (Reward) response.getData();

                if (reward == null) {
                    exitAfterDialog(R.string.rewards_act_title, R.string.reward_not_found);
                    return;
                }

                updateUI();
            }
        });
    }

    /**
     * False until a reward is loaded; the host activity uses this to intercept the back press.
     */
    public boolean isRedeemedReward() {
        return reward != null && reward.isSingleUse() && reward.redeemed();
    }

    /**
     * Saves a stub holding only this id and an expiry 5 ms in the past, passing just the expires
     * field name to the upsert. The save callback finishes the activity, and the toast shows at
     * once without waiting for the save.
     */
    public void closeRedeemedReward() {
        Reward r = new Reward();
        r.setId(rewardId);
        r.setExpires(new Date(System.currentTimeMillis() - 5));

        ProExpDataContext context = new ProExpDataContext(getActivity());
        context.rewards.add(r);
        context.rewards.saveAsync(DbContext.SaveMode.UPSERT_INCLUDE_FIELDS, new String[]{"expires"}, getOnSaveRewardAndExit());

        Toast.makeText(getContext(), R.string.redeem_confirmed, Toast.LENGTH_LONG).show();


    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Only request code 1040 is handled: RESULT_OK reruns init, and any other result leaves
        // through an error dialog.
        if (requestCode == 1040) {
            if (resultCode == Activity.RESULT_OK) {
                init();
            } else {
                exitAfterDialog(R.string.error, R.string.must_select_demo);
            }
        }
    }

    private void updateUI() {

        // The fetch callback can arrive after the fragment is detached, when getActivity is null.
        if (getActivity() == null) {
            return;
        }

        Tools.loadRoundedImageView(getActivity(), imageView, ProExpInstance.toProExpUrl(getActivity(), reward.getContent()), ROUNDED_IMAGE_RADIUS_PERCENT, true);
        getActivity().setTitle(reward.getName());
        txtTitle.setText(ProExpInstance.getRewardTitleText(getContext(), reward));
        txtName.setText(reward.getName());
        txtDescription.setText(reward.getDescription());
        txtExpires.setText(ProExpInstance.getRewardExpireText(getContext(), reward));

        updateExpireUI();

        // lstThumbs can be absent from a custom layout. This first visibility check ignores
        // expiry, and updateThumbsUI repeats it with expiry included.
        if (lstThumbs != null) {
            lstThumbs.setVisibility(reward.getExperienceCount() > 0 && !reward.isUnlocked() ? View.VISIBLE : View.GONE);
            if (reward.getExperienceCount() > 0) {
                updateThumbsUI();
            }
        }

        // A first view is recorded once: the flag is set and saved with REPLACE, and a Viewed
        // report is sent. Later binds skip this because isViewed is then true.
        if (!reward.isViewed()) {
            ProExpDataContext context = new ProExpDataContext(getActivity());
            reward.setViewed(true);

            context.rewards.add(reward);
            context.rewards.saveAsync(DbContext.SaveMode.REPLACE, null);

            ProExpInstance.sendReport(getActivity(),
                    new ProExpInstance.FestReport(Experience.IVideoContainer.ContainerType.Reward,
                            ProExpInstance.FestEvent.Viewed, reward.getId(), reward));
        }

        showHideUI();

        if (listener != null) {
            listener.onRewardBound(rootView, reward);
        }
    }

    /**
     * The countdown starts only when expiry is set, not yet passed and at most one hour away. For
     * example, 30 minutes left starts a 1,800,000 ms timer that ticks every second.
     */
    private void updateExpireUI() {
        if (reward.getExpires() == null ||
                reward.isExpired() ||
                (reward.getExpires().getTime() - new Date().getTime()) > DateUtils.HOUR_IN_MILLIS)
            return;

        getExpireCountDown((reward.getExpires().getTime() - new Date().getTime()), 1000).start();
    }

    /**
     * Builds the timer on the first call and returns the same one afterwards, so the duration and
     * interval from that first call are kept.
     */
    private CountDownTimer getExpireCountDown(long millisInFuture, int countDownInterval) {

        if (expireCountDown == null) {
            expireCountDown = new CountDownTimer(millisInFuture, countDownInterval) {

                public void onTick(long millisUntilFinished) {
                    // Each tick rewrites the title with the expire text and hides txtExpires. Once
                    // the fragment is no longer added, the timer cancels itself and stops touching
                    // views.
                    if (isAdded()) {
                        txtTitle.setText(ProExpInstance.getRewardExpireText(SingleRewardFragment.this.getContext(), reward));
                        txtExpires.setVisibility(View.GONE);
                    } else if(expireCountDown != null) {
                        expireCountDown.cancel();
                    }
                }

                public void onFinish() {
                    if (isAdded()) {
                        reload(true);
                    }
                }
            };
        }

        return expireCountDown;
    }

    private void showHideUI() {
        // Once the reward is loaded, its redeemable state replaces the intent's redeemHint.
        boolean redeemAllowed = reward.redeemable();
        btnRedeem.setVisibility(redeemAllowed ? View.VISIBLE : View.GONE);
    }

    private void updateThumbsUI() {

        if (lstThumbs == null) {
            return;
        }

        // Thumbnails show only for a reward that has experiences, is still locked and hasn't
        // expired.
        boolean updateVisibility = reward.getExperienceCount() > 0 && !reward.isUnlocked() && !reward.isExpired();

        lstThumbs.setVisibility(updateVisibility ? View.VISIBLE : View.GONE);

        if (!updateVisibility) {
            return;
        }

        // The adapter and grid are built once, and later calls only refresh the data, so the
        // column count stays as it was at first build.
        if (thumbsAdapter == null) {
            thumbsAdapter = new RecyclerView.Adapter<RecyclerView.ViewHolder>() {

                @Override
                public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

                    int layoutId = R.layout.single_reward_thumb_layout;

                    if (listener != null && listener.getThumbItemLayout() > 0) {
                        layoutId = listener.getThumbItemLayout();
                    }

                    View view = LayoutInflater.from(getActivity()).inflate(layoutId, lstThumbs, false);

                    // Every thumb shares one click listener, which finds its experience through
                    // the position tag set in onBindViewHolder.
                    view.setOnClickListener(getRewardThumbClick());

                    return new RecyclerView.ViewHolder(view) {
                        @Override
                        public String toString() {
                            return super.toString();
                        }
                    };
                }

                @Override
                public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

                    holder.itemView.setTag(position);
                    ImageView thumb = (ImageView) holder.itemView.findViewById(R.id.thumb);
                    ImageView check = (ImageView) holder.itemView.findViewById(R.id.check);

                    RewardExperience experience = reward.getExperiences()[position];

                    Picasso.with(getActivity()).load(ProExpInstance.toProExpUrl(getActivity(), experience.getPreview())).into(thumb);
                    // A viewed experience is drawn selected. If the layout has a check mark, it
                    // animates from double size to full size and alpha 1 over 600 ms.
                    holder.itemView.setSelected(experience.getViewCount() > 0);

                    if (check != null) {
                        check.setVisibility(experience.getViewCount() > 0 ? View.VISIBLE : View.GONE);
                        check.setScaleX(2);
                        check.setScaleY(2);
                        check.animate().alpha(1).scaleX(1).scaleY(1).setDuration(600);
                    }

                    if (listener != null) {
                        listener.onThumbBound(holder.itemView, experience);
                    }

                    // The thumbnail fades in from transparent each time it is bound.
                    thumb.setAlpha(0);
                    thumb.animate().alpha(1);
                }

                @Override
                public int getItemCount() {
                    return reward.getExperiences().length;
                }
            };

            // Columns are min(3, count): 2 experiences give 2 columns, and 5 give 3 columns over
            // two rows.
            lstThumbs.setLayoutManager(new GridLayoutManager(getActivity(), Math.min(THUMBS_MAX_COL, reward.getExperienceCount())));
            lstThumbs.setAdapter(thumbsAdapter);
        } else {
            thumbsAdapter.notifyDataSetChanged();
        }
    }

    private View.OnClickListener getRewardThumbClick() {
        if (rewardThumbClick == null) {
            rewardThumbClick = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Opens the preview activity in PREVIEW mode with the tapped thumb's preview
                    // URL, using the tapped view as a shared element named by
                    // sharedExperienceImage.
                    int index = (Integer) v.getTag();
                    Intent expIntent = new Intent(getActivity(), ProExpInstance.getExperiencePreviewActivity());
                    Bundle bundle = new Bundle();
                    bundle.putString("ProExpInstance_reward_thumb", reward.getExperiences()[index].getPreview());
                    bundle.putInt("ProExpInstance_Experience_Mode", ExperienceFragment.Mode.PREVIEW.getValue());
                    expIntent.putExtras(bundle);

                    Pair<View, String> p1 = new Pair<View, String>(v, getContext().getString(R.string.sharedExperienceImage));

                    startActivityWithSharedElements(expIntent, p1);

                }
            };
        }
        return rewardThumbClick;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // The host context becomes the Listener only when it implements the interface; otherwise
        // the defaults are used.
        if (context instanceof Listener) {
            listener = (Listener) context;
        }
    }

    /**
     * Location and thumbs views are optional, but the redeem button is used without a null check,
     * so any layout needs an R.id.redeem view.
     */
    private void loadViews() {
        imageView = (ImageView) rootView.findViewById(R.id.image);
        txtName = (TextView) rootView.findViewById(R.id.name);
        txtDescription = (TextView) rootView.findViewById(R.id.description);
        txtLocation = (Button) rootView.findViewById(R.id.location);
        txtTitle = (TextView) rootView.findViewById(R.id.title);
        txtExpires = (TextView) rootView.findViewById(R.id.expires);
        lstThumbs = (RecyclerView) rootView.findViewById(R.id.thumbs);
        btnRedeem = rootView.findViewById(R.id.redeem);
        btnRedeem.setVisibility(redeemHint ? View.VISIBLE : View.GONE);

        if (txtLocation != null) {
            txtLocation.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    openRewardMap();
                }
            });
        }

        btnRedeem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only OK redeems; any other button does nothing here. The same dialog instance is
                // reused on every tap.
                getYesNoRedeemDialog().setText(getString(R.string.reward_confirm_title), getString(R.string.reward_confirm_redeem_text)).setDialogListener(new ProExpDialogFragment.DialogListener() {
                    @Override
                    public void onClick(ProExpDialogFragment.ButtonType type) {
                        switch (type) {
                            case OK:
                                redeemReward();
                                break;
                        }
                    }
                }).show(getFragmentManager(), "YESORNODIALOG");
            }
        });

        if (listener != null) {
            listener.onRewardViewLoaded(rootView);
        }
    }

    private ProExpDialogFragment getYesNoRedeemDialog() {
        if (yesNoRedeemDialog == null) {
            yesNoRedeemDialog = new ProExpDialogFragment().setButtons(ProExpDialogFragment.ButtonType.OK, ProExpDialogFragment.ButtonType.CANCEL);

        }
        return yesNoRedeemDialog;
    }

    private void redeemReward() {
        ProExpInstance.redeemReward(getContext(), reward, new Runnable() {
            @Override
            public void run() {
                reload(true);
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Opens a map app with a geo URI centred on the reward, a labelled pin and zoom 18. For
     * example, latitude 45.5, longitude 9.2 and name Cafe give
     * geo:45.5,9.2?q=45.5%2C9.2(Cafe)&z=18, because Uri.encode escapes the comma.
     */
    private void openRewardMap() {
        String url = "geo:" + reward.getLatitude() + "," + reward.getLongitude();

        Uri mapIntentUri = Uri.parse(url +
                "?q=" + Uri.encode(reward.getLatitude() + "," + reward.getLongitude() + "(" + reward.getName() + ")") +
                "&z=18");

// Create an Intent from mapIntentUri. Use the action ACTION_VIEW.
        Intent mapIntent = new Intent(Intent.ACTION_VIEW, mapIntentUri);

        startActivity(mapIntent);

    }

    /**
     * Implemented by the host activity to customise the screen. A layout getter returning a
     * positive id replaces the default, and the callbacks fire after views are found, after a
     * reward is bound and after each thumb is bound.
     */
    public interface Listener {
        int getLayout();

        int getThumbItemLayout();

        void onRewardViewLoaded(ViewGroup rootView);

        void onRewardBound(ViewGroup rootView, Reward reward);

        void onThumbBound(View itemView, RewardExperience experience);

    }


    /**
     * Lazily built callback, shared by every save, that finishes the host activity when the save
     * reports back, whatever the response, as long as the fragment still has an activity.
     */
    public Interfaces.ICallBack getOnSaveRewardAndExit() {
        if (onSaveRewardAndExit == null) {
            onSaveRewardAndExit = new Interfaces.ICallBack() {
                @Override
                public void onDone(Response response) {
                    if (getActivity() != null) {
                        getActivity().finish();
                    }
                }
            };
        }
        return onSaveRewardAndExit;
    }
}
