package com.miritec.android.ui.gpscheckout;

import android.os.Bundle;
import android.view.View;

import com.miritec.android.safetymap.R;
import com.miritec.android.ui.BaseFamilyMemberActivity;

/**
 * Success screen for the GPS device order. Continue returns RESULT_OK, which GpsCheckoutActivity
 * and GpsBuyActivity pass on as they close.
 */
public class GpsCheckoutSuccessActivity extends BaseFamilyMemberActivity {
    private static final String LOG_TAG = "GpsCheckoutSuccessActivity";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState, R.layout.checkout_success_screen);

        setBackTitle("Order Complete");

        findViewById(R.id.continue_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only this button answers RESULT_OK; Back leaves the default RESULT_CANCELED.
                setResult(RESULT_OK);
                finish();
            }
        });
    }
}
