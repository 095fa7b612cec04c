/*
 * Shows share_activity_layout and adds a MediaDisplayFragment to the window's content container
 * under a fixed tag.
 */
package com.prinetor.proexp.proexpsdk;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

public class MediaDisplayActivity extends AppCompatActivity {
    private final String MEDIA_DISPLAY_FRAGMENT = "MEDIA_DISPLAY_FRAGMENT";
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.share_activity_layout);
        MediaDisplayFragment frag =
                (MediaDisplayFragment) getSupportFragmentManager().findFragmentByTag(MEDIA_DISPLAY_FRAGMENT);
        // After recreation the fragment manager has already restored the tagged fragment, so only
        // a missing one is added, which avoids duplicates.
        if (frag == null) {
            frag = new MediaDisplayFragment();
            getSupportFragmentManager().beginTransaction().add(android.R.id.content, frag, MEDIA_DISPLAY_FRAGMENT).commit();
        }
    }
}
