/*
 * Shows the settings fragment in register mode as the whole content of the activity.
 */
package com.prinetor.proexp.proexpsdk;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

public class RegisterActivity extends AppCompatActivity {
    private static final String DEMO_FRAGMENT_TAG = "com.prinetor.proexp.proexpsdk.DemoFragmentTag";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only on first creation; after recreation the fragment manager restores the tagged
        // fragment, so adding it again would stack a second copy.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(android.R.id.content, PreferenceFragment.create(PreferenceFragment.Mode.REGISTER),
                    DEMO_FRAGMENT_TAG)
                    .commit();
        }
    }
}
