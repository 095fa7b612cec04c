/*
 * Shows the preference fragment in CONTESTS mode, with the Up button enabled when an action bar
 * exists. The fragment is added only when savedInstanceState is null, because on recreation the
 * fragment manager restores the existing one.
 */
package com.prinetor.proexp.proexpsdk;

import android.os.Bundle;

public class ContestActivity extends BaseActivity
{
	private static final String CONTEST_FRAGMENT_TAG = "com.prinetor.proexpsdk.ContestActivity";

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		if (getSupportActionBar() != null)
		{
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		}
		if (savedInstanceState == null)
		{
			PreferenceFragment fragment = PreferenceFragment.create(PreferenceFragment.Mode.CONTESTS);
			getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment, CONTEST_FRAGMENT_TAG).commit();
		}
	}
}
