package com.prinetor.lakings;

import android.os.Bundle;
import android.view.View;

/**
 * How to scan a COA; the bottom button goes back to the scanner.
 */
public class InfoActivity extends LAKBaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.info_activity);

        // The bottom button only closes this screen, which returns to the scanner under it.
        setUpButtons(getString(R.string.back_to_scanner), R.drawable.blypit_icon_back, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }
}
