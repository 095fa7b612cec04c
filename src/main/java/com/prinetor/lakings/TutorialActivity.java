/*
 * Shows the tutorial layout with one button. Pressing it clears the tutorial flag through
 * setTutorial(false), returns RESULT_OK to the caller and finishes.
 */
package com.prinetor.lakings;

import android.os.Bundle;
import android.view.View;

public class TutorialActivity extends LAKBaseActivity
{

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tutorial_activity);
		loadViews();
	}

	private void loadViews()
	{
		setUpButtons(findViewById(android.R.id.content), getString(R.string.got_it), R.drawable.blypit_icon_rewards, new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				LAKingsApp.setTutorial(TutorialActivity.this, false);
				setResult(RESULT_OK);
				finish();
			}
		});
	}
}
