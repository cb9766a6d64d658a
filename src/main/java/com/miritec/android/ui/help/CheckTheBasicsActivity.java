package com.miritec.android.ui.help;

import android.os.Bundle;

import com.miritec.android.safetymap.R;
import com.miritec.android.ui.BaseFamilyMemberActivity;

/**
 * Troubleshooting step for a stale location: the basic checks on the member's phone (on,
 * connected, app signed in).
 */
public class CheckTheBasicsActivity extends BaseFamilyMemberActivity {
    private static final String LOG_TAG = "CheckTheBasicsActivity";


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Shows only the layout and the back title; it sets no result, so the caller sees
        // RESULT_CANCELED.
        super.onCreate(savedInstanceState, R.layout.troubleshooting_guide_check_the_basics);


        setBackTitle("Check the Basics");
    }
}
