/*
 * Shows a screen offering the instant update upgrade. onCreate sets the layout, title and button
 * handlers, and onServiceConnected later fills in the price and information text from
 * lifeInterface. The close button only finishes. The upgrade button opens UpgradeCcActivity and
 * finishes this screen, so it is not left behind the purchase form.
 */
package com.miritec.android.ui.instantupdate;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.RemoteException;
import android.text.Html;
import android.text.Spanned;
import android.view.View;
import android.widget.TextView;

import com.miritec.android.safetymap.R;
import com.miritec.android.ui.BaseFamilyMemberActivity;
import com.miritec.android.utils.Log;
import com.miritec.android.utils.Metrics;

/**
 * Alert offering the instant update upgrade
 */
public class InstantUpdateAlert extends BaseFamilyMemberActivity {
    private static final String LOG_TAG = "InstantUpdateAlert";

    @Override
    protected void onStart() {
        super.onStart();
        Metrics.event("instant-up");
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The two-argument super call takes the layout id, and initUI relies on it because its
        // findViewById lookups need the layout already set.
        super.onCreate(savedInstanceState, R.layout.instant_update_alert);
        initUI();
    }

    @Override
    public void onServiceConnected() {
        Metrics.event("instant-up");

        try {
            TextView textView = (TextView) findViewById(R.id.txt_message);
            Resources resources = getResources();
            String text = resources.getString(R.string.instant_update_message);

            // The message resource is a format pattern whose placeholder takes the remote price; a
            // RemoteException here skips both text updates below.
            text = String.format(text, lifeInterface.getInstantUpdatePrice());
            textView.setText(text);

            text = resources.getString(R.string.instant_update_information);
            // The information string is formatted with the first name and then parsed as HTML, so
            // markup in the resource renders as styled text.
            Spanned uhtml = Html.fromHtml(String.format(text, getFirstName()));
            ((TextView) findViewById(R.id.information)).setText(uhtml);
        } catch (RemoteException re) {
            // On failure only this log line is written, and both message views keep whatever text
            // the layout gave them.
            Log.e(LOG_TAG, "Failed to get instant update price");
        }
    }

    private void initUI() {
        TextView textView = (TextView) findViewById(R.id.txt_title);
        textView.setText(R.string.instant_update_title);

        findViewById(R.id.btn_close).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });

        findViewById(R.id.btnUpgradeNow).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = createIntent(UpgradeCcActivity.class);
                startActivity(intent);
                finish();
            }
        });
    }
}
