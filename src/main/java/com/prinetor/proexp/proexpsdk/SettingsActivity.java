/*
 * Hosts a PreferenceFragment in SETTINGS mode as the whole content view and enables the up arrow
 * when an action bar exists.
 */
package com.prinetor.proexp.proexpsdk;

import android.os.Bundle;

public class SettingsActivity extends BaseActivity {

    private static final String SETTINGS_FRAGMENT_TAG = "com.prinetor.proexpsdk.SettingsFragment";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if(getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        // Skipped on recreation, when the fragment manager restores the tagged fragment; adding it
        // again would stack a second copy.
        if (savedInstanceState == null) {

            PreferenceFragment settingsFragment = PreferenceFragment.create(PreferenceFragment.Mode.SETTINGS);

            getSupportFragmentManager().beginTransaction()
                    .add(android.R.id.content, settingsFragment, SETTINGS_FRAGMENT_TAG)
                    .commit();
        }
    }

}
