/*
 * Shows a help screen about the limits of a tracked family member's device. onCreate inflates
 * limited_functionality_device_view through the base activity, sets the back title and calls
 * updateUI. onActivityResult calls updateUI again after any activity started from here returns.
 * updateUI writes fixed text into three TextViews, so repeating it yields the same content.
 */
package com.miritec.android.ui.help;

import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.widget.TextView;

import com.miritec.android.safetymap.R;
import com.miritec.android.ui.BaseFamilyMemberActivity;

public class LimitedFunctionalityDeviceActivity extends BaseFamilyMemberActivity {
    private static final String LOG_TAG = "LimitedFunctionalityDeviceActivity";


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState, R.layout.limited_functionality_device_view);


        setBackTitle("Limited Functionality");


        updateUI();
    }


    @Override
    protected void onResume() {
        super.onResume();
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        updateUI();
    }


    /**
     * Each string joins literals around <b> tags, and Html.fromHtml renders those spans bold. For
     * example, "free 3 times" and "$4.99 a month" appear bold inside plain sentences. Nothing here
     * reads member data.
     */
    private void updateUI() {
        TextView someFeaturesTextView = (TextView) findViewById(R.id.txt_some_features);
        someFeaturesTextView.setText(Html.fromHtml("Some features require "+"<b>"+"iPhone"+"</b>"+
                                                   " and "+"<b>"+"Android"+"</b>"+
                                                   " devices"));

        TextView limitedFunctionalityLine1 = (TextView) findViewById(R.id.txt_limited_1);
        limitedFunctionalityLine1.setText(Html.fromHtml("You can locate this person for "+"<b>"+"free 3 times"+"</b>"+
                                                        ", after which the service costs "+"<b>"+"$4.99 a month"+"</b>"));

        TextView limitedFunctionalityLine2 = (TextView) findViewById(R.id.txt_limited_2);
        limitedFunctionalityLine2.setText(Html.fromHtml("To update this person's location, you will need to manually "+"<b>"+"push the Update button"+"</b>"+
                                                        " in their profile. It won't update automatically."));


    }
}
