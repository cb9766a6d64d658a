package com.miritec.android.ui.help;

import android.os.Bundle;

import com.miritec.android.safetymap.R;
import com.miritec.android.ui.BaseFamilyMemberActivity;

/**
 * Troubleshooting step for a stale location: what to tell support when the other steps did not
 * help.
 */
public class ContactSupportActivity extends BaseFamilyMemberActivity {
    private static final String LOG_TAG = "ContactSupportActivity";


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The layout goes to the base onCreate rather than setContentView; this screen adds only
        // the back title.
        super.onCreate(savedInstanceState, R.layout.troubleshooting_guide_contact_support);


        // The back title is a fixed literal, not a string resource.
        setBackTitle("Contact Support");
    }
}
