package com.miritec.android.ui.help;

import android.os.Bundle;

import com.miritec.android.safetymap.R;
import com.miritec.android.ui.BaseFamilyMemberActivity;

/**
 * Troubleshooting step for a stale location: the phone settings the app needs to report its
 * location.
 */
public class ConfirmProperSettingsActivity extends BaseFamilyMemberActivity {
    private static final String LOG_TAG = "ConfirmProperSettingsActivity";


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The layout goes to the base onCreate rather than setContentView; this screen does
        // nothing beyond showing it.
        super.onCreate(savedInstanceState, R.layout.troubleshooting_guide_confirm_proper_settings);


        // The back title is a fixed literal here, not a string resource.
        setBackTitle("Confirm Proper Settings");
    }
}
