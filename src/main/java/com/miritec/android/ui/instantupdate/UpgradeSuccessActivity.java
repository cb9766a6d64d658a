/*
 * Shows the purchase confirmation. Continue sets RESULT_OK and finishes, which is the result
 * UpgradeCcActivity waits for under request code 102 before closing itself. Leaving any other way
 * sends no OK result.
 */
package com.miritec.android.ui.instantupdate;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.miritec.android.safetymap.R;
import com.miritec.android.ui.BaseFamilyMemberActivity;
import com.miritec.android.utils.Metrics;

public class UpgradeSuccessActivity extends BaseFamilyMemberActivity {
    /**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState, R.layout.upgrade_success);

        TextView label = (TextView) findViewById(R.id.txt_backtitle);
        label.setText("Upgrade");

        findViewById(R.id.continue_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(RESULT_OK);
                finish();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Sent on every resume, not only the first, so returning to this screen records the event
        // again.
        Metrics.event("instant-purchase-success");
    }
}
