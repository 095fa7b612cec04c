/*
 * Hosts IdleFragment in the window's content container. The tag lookup finds the fragment the
 * manager restored after recreation, so only a missing fragment is added and no second copy is
 * stacked.
 */
package com.prinetor.proexp.proexpsdk;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

public class IdleActivity extends AppCompatActivity {
    private static final String IDLE_FRAGMENT_TAG = "ProExpInstance.IdleFragment";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        IdleFragment frag =
                (IdleFragment) getSupportFragmentManager().findFragmentByTag(IDLE_FRAGMENT_TAG);
        if (frag == null) {
            frag = new IdleFragment();
            getSupportFragmentManager().beginTransaction().add(android.R.id.content, frag,
                    IDLE_FRAGMENT_TAG).commit();
        }
    }

}
