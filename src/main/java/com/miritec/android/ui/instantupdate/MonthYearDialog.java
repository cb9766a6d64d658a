package com.miritec.android.ui.instantupdate;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import com.miritec.android.safetymap.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Picks a card's expiry month and year. Done hands the listener the month as two digits ("01" to
 * "12") and the four-digit year.
 */
public class MonthYearDialog extends Dialog {
    /** How many years, from this one on, the year list offers. */
    private static final int YEARS = 15;

    public interface MonthYearListener {
        void onMonthYearChanged(String month, String year);
    }

    private final MonthYearListener listener;

    public MonthYearDialog(Activity activity, MonthYearListener listener) {
        super(activity);
        this.listener = listener;
        // A window feature must be requested before the content is set in onCreate, so this is
        // done in the constructor.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.month_year_dialog);

        Calendar now = Calendar.getInstance();

        final Spinner monthSpin = (Spinner) findViewById(R.id.month_spin);
        ArrayAdapter<CharSequence> months = ArrayAdapter.createFromResource(getContext(), R.array.months_array,
                android.R.layout.simple_spinner_item);
        months.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        monthSpin.setAdapter(months);
        // Calendar.MONTH counts from 0 for January, the same as the position in months_array that
        // Done turns into "01".
        monthSpin.setSelection(now.get(Calendar.MONTH));

        final Spinner yearSpin = (Spinner) findViewById(R.id.year_spin);
        List<String> years = new ArrayList<String>();
        for (int i = 0; i < YEARS; i++) {
            // Current year first: for year Y the list runs Y to Y + 14.
            years.add(String.valueOf(now.get(Calendar.YEAR) + i));
        }
        ArrayAdapter<String> yearAdapter = new ArrayAdapter<String>(getContext(), android.R.layout.simple_spinner_item, years);
        yearAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        // No selection is set, so the year starts at position 0, the current year.
        yearSpin.setAdapter(yearAdapter);

        findViewById(R.id.btn_done).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Position 0 is January, so the month is position + 1; 9 becomes "09" and 10 stays
                // "10".
                int month = monthSpin.getSelectedItemPosition() + 1;
                listener.onMonthYearChanged(month < 10 ? "0" + month : String.valueOf(month),
                        (String) yearSpin.getSelectedItem());
                dismiss();
            }
        });
    }
}
