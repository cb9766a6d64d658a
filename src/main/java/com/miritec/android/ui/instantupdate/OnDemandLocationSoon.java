/*
 * Shows a notice formatted with the member's first name, plus an HTML link. Tapping the link
 * finishes this screen and opens TryOnDemandLocation, while the close button only finishes.
 */
package com.miritec.android.ui.instantupdate;

import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.TextView;

import com.miritec.android.safetymap.R;
import com.miritec.android.ui.BaseFamilyMemberActivity;

public class OnDemandLocationSoon extends BaseFamilyMemberActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState, R.layout.on_demand_location_soon);

        TextView textView = (TextView) findViewById(R.id.txt_info);
        String abStr = getString(R.string.on_demand_location_soon);
        abStr = String.format(abStr, getFirstName());
        textView.setText(abStr);

        TextView linkTxt = (TextView) findViewById(R.id.txt_link);
        // The text is parsed from HTML, but the click belongs to the whole TextView rather than to
        // a span inside it.
        linkTxt.setText(Html.fromHtml(getString(R.string.on_demand_location_soon_link)));
        linkTxt.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();

                Intent intent = createIntent(TryOnDemandLocation.class);
                startActivity(intent);
                // Each handler removes itself after running, so a second quick tap cannot start
                // the next activity twice.
                v.setOnClickListener(null);
            }
        });

        findViewById(R.id.btn_close).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
                v.setOnClickListener(null);
            }
        });
    }
}
