package com.miritec.android.ui.help;

import android.os.Bundle;

import com.miritec.android.safetymap.R;
import com.miritec.android.ui.BaseFamilyMemberActivity;

/**
 * Troubleshooting step for a stale location: restart the member's phone, then reinstall the app.
 */
public class RestartAndReinstallActivity extends BaseFamilyMemberActivity {
    private static final String LOG_TAG = "RestartAndReinstallActivity";


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The layout goes to the base onCreate; this screen adds only the back title below.
        super.onCreate(savedInstanceState, R.layout.troubleshooting_guide_restart_reinstall);


        // The back title is a fixed literal, not a string resource.
        setBackTitle("Restart and Reinstall");
    }
}
