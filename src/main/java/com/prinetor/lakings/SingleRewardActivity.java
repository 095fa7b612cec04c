/*
 * Hosts one reward fragment in the content area and acts as that fragment's listener: it supplies
 * the layouts and adds a back button once the reward view has loaded. The fragment is created only
 * when the fragment manager has none under the tag, so after recreation the restored fragment is
 * reused. The bound callbacks are left empty.
 */
package com.prinetor.lakings;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import com.prinetor.proexp.proexpsdk.ProExpInstance;
import com.prinetor.proexp.proexpsdk.Reward;
import com.prinetor.proexp.proexpsdk.RewardExperience;
import com.prinetor.proexp.proexpsdk.SingleRewardFragment;

public class SingleRewardActivity extends LAKBaseActivity implements SingleRewardFragment.Listener
{

	private SingleRewardFragment rewardFragment;
	private static final String SINGLE_REWARD_FRAGMENT_TAG = "com.prinetor.blypit.SingleFragmentTag";

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		rewardFragment = (SingleRewardFragment) getSupportFragmentManager().findFragmentByTag(SINGLE_REWARD_FRAGMENT_TAG);

		if (rewardFragment == null)
		{
			// A missing extra yields reward id 0.
			int id = getIntent().getIntExtra(ProExpInstance.REWARD_ID, 0);
			rewardFragment = SingleRewardFragment.createInstance(id);
			getSupportFragmentManager().beginTransaction().add(android.R.id.content, rewardFragment, SINGLE_REWARD_FRAGMENT_TAG).commit();
		}
	}


	@Override
	public void onRewardBound(ViewGroup itemView, Reward reward)
	{

	}

	@Override
	public void onThumbBound(View itemView, RewardExperience reward)
	{

	}

	@Override
	public void onRewardViewLoaded(ViewGroup rewardView)
	{
		setUpButtons(rewardView, getString(R.string.go_back), R.drawable.blypit_icon_back, new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				onBackPressed();
			}
		});
	}

	@Override
	public void onBackPressed()
	{
		// Back is ignored while isRedeemedReward reports true. Both the system back key and the
		// button added in onRewardViewLoaded pass through this check.
		if (!rewardFragment.isRedeemedReward())
		{
			super.onBackPressed();
		}
	}

	@Override
	public int getLayout()
	{
		return R.layout.lak_single_reward_fragment;
	}

	@Override
	public int getThumbItemLayout()
	{
		return R.layout.blypit_single_reward_thumb;
	}
}
