/*
 * Shows a dialog saying the offender display is off, with one button to close it and one to open
 * settings. Every dismissal, whether from a button or otherwise, stores "offender_off_shown" as
 * true, and each time the dialog starts it logs a metrics event.
 */
package com.miritec.android.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.miritec.android.database.SettingsProvider;
import com.miritec.android.safetymap.R;
import com.miritec.android.ui.settings.SettingsActivity;
import com.miritec.android.utils.Metrics;

public class OffenderOffAlert extends BaseAlert {
    public OffenderOffAlert(Context context) {
        super(context);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState, R.layout.offenders_off);

        findViewById(R.id.btn_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        findViewById(R.id.btn_settings).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dismissing first records the shown flag before the settings screen opens, just
                // as the close button does.
                dismiss();
                Intent intent = new Intent(getContext(), SettingsActivity.class);
                getContext().startActivity(intent);
                Metrics.event("offender-settings");
            }
        });
    }

    @Override
    public void dismiss() {
        // The flag is stored before the parent dismiss, so every way the dialog closes records it.
        SettingsProvider.set(getContext(), "offender_off_shown", true);
        super.dismiss();
    }

    @Override
    protected void onStart() {
        super.onStart();
        Metrics.event("offender-setting");
    }
}
