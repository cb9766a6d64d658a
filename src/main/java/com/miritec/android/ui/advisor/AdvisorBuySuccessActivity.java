package com.miritec.android.ui.advisor;

import android.os.Bundle;
import android.view.View;

import com.miritec.android.safetymap.R;
import com.miritec.android.ui.BaseFamilyMemberActivity;

/**
 * Success screen for the advisor purchase. Continue returns RESULT_OK, which closes
 * AdvisorBuyActivity as well.
 */
public class AdvisorBuySuccessActivity extends BaseFamilyMemberActivity {
    @SuppressWarnings("unused")
    private static final String LOG_TAG = "AdvisorBuySuccessActivity";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState, R.layout.advisor_buy_success_screen);

        setBackTitle("Purchase Complete");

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
