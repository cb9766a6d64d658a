package com.miritec.android.ui.help;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.miritec.android.safetymap.R;
import com.miritec.android.ui.BaseActivity;
import com.miritec.android.ui.tour.TourActivity;

/**
 * Help menu from the side menu: opens the tour or the FAQ.
 */
public class HelpActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle, R.layout.help_screen);
        // The title view comes from help_screen, so it can only be looked up after super.onCreate
        // has set that layout.
        final TextView titleTV = (TextView) findViewById(R.id.txt_backtitle);
        titleTV.setText(R.string.help);

        findViewById(R.id.tour_btn).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // This menu is not finished when a button starts the tour or the FAQ, so back
                // returns here.
                startActivity(new Intent(HelpActivity.this, TourActivity.class));
            }
        });

        findViewById(R.id.faq_btn).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                startActivity(new Intent(HelpActivity.this, FaqActivity.class));
            }
        });
    }
}
