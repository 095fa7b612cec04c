/*
 * Hosts the experience screen: it reads the display mode from the launching intent, hides the
 * action bar in preview mode, and adds an ExperienceFragment for that mode to the content view.
 */
package com.prinetor.proexp.proexpsdk;

import android.os.Bundle;

public class ExperienceActivity extends BaseActivity {

    private ExperienceFragment.Mode mode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // If the extra is missing, the default of 0 is passed to Mode.get.
        mode = ExperienceFragment.Mode.get(getIntent().getIntExtra("ProExpInstance_Experience_Mode",0));

        if (mode == ExperienceFragment.Mode.PREVIEW) {
            getSupportActionBar().hide();
        }

        // Adds the fragment only on a fresh start. After recreation, the fragment manager restores
        // the existing fragment, and adding it again would duplicate it.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(android.R.id.content, ExperienceFragment.create(mode), "EXPERIENCE_FRAGMENT")
                    .commit();
        }
    }
}
