/*
 * Shows a prompt formatted with the member's first name and instant update cost. Close just
 * finishes; continue finishes and opens OtherPhoneTrackActivity with the member's phone number as
 * the PHONE_NUMBER extra.
 */
package com.miritec.android.ui.instantupdate;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.miritec.android.safetymap.R;
import com.miritec.android.ui.BaseFamilyMemberActivity;
import com.miritec.android.ui.addmember.other.OtherPhoneTrackActivity;

public class TryOnDemandLocation extends BaseFamilyMemberActivity {
    private static final String LOG_TAG = "TryOnDemandLocation";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState, R.layout.on_demand_location_try);

        TextView textView = (TextView) findViewById(R.id.txt_info);
        String abStr = getString(R.string.try_on_demand_location);
        // The pattern takes two arguments in this order, first name then cost, so swapping them
        // changes which placeholder each fills.
        abStr = String.format(abStr, getFirstName(), getInstantUpdateCost());
        textView.setText(abStr);

        findViewById(R.id.btn_close).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
                v.setOnClickListener(null);
            }
        });

        findViewById(R.id.btn_continue).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();

                Intent intent = createIntent(OtherPhoneTrackActivity.class);
                intent.putExtra("com.miritec.ui.PHONE_NUMBER", getFamilyMember().phoneNumber);
                startActivity(intent);
                // Clearing the listener after starting the activity stops a repeated tap from
                // launching the tracking screen again.
                v.setOnClickListener(null);
            }
        });
    }
}
