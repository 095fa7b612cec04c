/*
 * Hosts a SingleRewardFragment for the reward id in the intent. While that reward is a redeemed
 * single-use one, the back press calls closeRedeemedReward instead of leaving.
 */
package com.prinetor.proexp.proexpsdk;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

public class SingleRewardActivity extends AppCompatActivity {

    private static final String SINGLE_REWARD_FRAGMENT_TAG = "com.prinetor.proexpsdk.SingleRewardFragmentTag";

    private SingleRewardFragment singleRewardFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);


        // Reuses the fragment restored by tag after recreation, so only a fresh start creates one.
        // A missing REWARD_ID extra gives id 0, for which the fragment fetches nothing.
        singleRewardFragment = (SingleRewardFragment) getSupportFragmentManager().findFragmentByTag(SINGLE_REWARD_FRAGMENT_TAG);
        if (singleRewardFragment == null) {
            singleRewardFragment = SingleRewardFragment.createInstance(getIntent().getIntExtra(ProExpInstance.REWARD_ID, 0));
            getSupportFragmentManager().beginTransaction().add(android.R.id.content, singleRewardFragment, SINGLE_REWARD_FRAGMENT_TAG).commit();
        }
    }

    @Override
    public void onBackPressed() {
        if (singleRewardFragment != null && singleRewardFragment.isRedeemedReward()) {
            singleRewardFragment.closeRedeemedReward();
            return;
        }
        super.onBackPressed();
    }




}
