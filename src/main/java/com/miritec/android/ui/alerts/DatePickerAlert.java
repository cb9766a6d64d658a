package com.miritec.android.ui.alerts;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.DatePicker;

import com.miritec.android.safetymap.R;
import com.miritec.android.ui.BaseActivity;

/**
 * Picks a card's expiry date. OK answers RESULT_DATE_SET with the String extras exp_year (four
 * digits) and exp_month (0-based, as DatePicker gives it); Back answers RESULT_CANCELED.
 */
public class DatePickerAlert extends BaseActivity {
    /** Result code of a picked date; the caller starts this screen with the same request code. */
    public static final int RESULT_DATE_SET = 1;

    /**
     * RESULT_DATE_SET equals Activity.RESULT_FIRST_USER, distinct from RESULT_OK (-1) and
     * RESULT_CANCELED (0).
     */
    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle, R.layout.select_date_alert);

        final DatePicker picker = (DatePicker) findViewById(R.id.date);
        findViewById(R.id.ok_btn).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent data = new Intent();
                // Both values are sent as Strings, so callers must parse them.
                data.putExtra("exp_year", String.valueOf(picker.getYear()));
                // DatePicker counts months from 0: January is "0" and December is "11".
                data.putExtra("exp_month", String.valueOf(picker.getMonth()));
                setResult(RESULT_DATE_SET, data);
                finish();
            }
        });
    }
}
