/*
 * Collects card details and an expiry month and year for the instant update purchase, then submits
 * them on a background task. The expiry field opens a MonthYearDialog whose listener stores the
 * picks in fields. Submit reads name, number and zip and starts the task only if it has not run.
 * Success opens UpgradeSuccessActivity for a result, and a RESULT_OK reply closes this activity
 * too; failure shows the error as a toast.
 */
package com.miritec.android.ui.instantupdate;

import android.app.Dialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.miritec.android.safetymap.R;
import com.miritec.android.ui.BaseFamilyMemberActivity;
import com.miritec.android.ui.ProgressAsyncTask;
import com.miritec.android.utils.Log;
import com.miritec.android.utils.Metrics;

public class UpgradeCcActivity extends BaseFamilyMemberActivity {
    private static final String LOG_TAG = "UpgradeCcActivity";
    private static final int DATE_DIALOG = 1;
    /**
     * Empty until a month and year are picked, so tapping submit first sends empty strings as the
     * expiry.
     */
    private String expireMonth = "";
    private String expireYear = "";
    /**
     * Holds a task that has not yet run; an AsyncTask executes only once, so onComplete swaps in a
     * fresh instance for the next submit.
     */
    private CreditCardTask creditCardTask;

    @Override
    protected void onStart() {
        super.onStart();
        Metrics.event("instant-purchase");
    }

    /**
     * Called when the activity is first created.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState, R.layout.upgrade_cc);

        TextView label = (TextView) findViewById(R.id.txt_backtitle);
        label.setText("Upgrade");

        creditCardTask = new CreditCardTask();

        TextView infoTxt = (TextView) findViewById(R.id.txt_upgrade_info);
        // The layout's own text is used as the format pattern, and the INSTANT_UPDATE_COST extra
        // fills its placeholder.
        infoTxt.setText(String.format(infoTxt.getText().toString(),
                getIntent().getStringExtra("com.miritec.ui.INSTANT_UPDATE_COST")));

        findViewById(R.id.expire).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDialog(DATE_DIALOG);
            }
        });

        findViewById(R.id.btn_submit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Metrics.event("instant-purchase-try");
                EditText nameEdit = (EditText) findViewById(R.id.cc_name);
                String name = nameEdit.getText().toString();

                EditText ccEdit = (EditText) findViewById(R.id.card_number);
                String cc = ccEdit.getText().toString();

                EditText zipEdit = (EditText) findViewById(R.id.zip);
                String zip = zipEdit.getText().toString();

                // Only a PENDING task runs, so taps while a purchase is RUNNING are ignored
                // instead of calling execute a second time, which AsyncTask rejects.
                if (creditCardTask.getStatus() == AsyncTask.Status.PENDING) {
                    creditCardTask.execute(name, cc, expireMonth, expireYear, zip);
                }
            }
        });
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case DATE_DIALOG:
                // showDialog reuses the dialog it built for this id, so this listener is created
                // once and keeps writing into the same fields on later picks.
                MonthYearDialog.MonthYearListener monthYearListener = new MonthYearDialog.MonthYearListener() {
                    public void onMonthYearChanged(String month, String year) {
                        expireMonth = month;
                        expireYear = year;

                        EditText ccEdit = (EditText) findViewById(R.id.expire);
                        ccEdit.setText(expireMonth + '/' + expireYear);
                    }
                };

                dialog = new MonthYearDialog(this, monthYearListener);
                break;
        }

        return dialog;
    }

    // handle the result from the upgrade success screen (request code 102)
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only an OK return from the success screen closes this one; any other result leaves the
        // form open for another attempt.
        if (requestCode == 102 && resultCode == RESULT_OK) {
            setResult(resultCode);
            finish();
            Metrics.event("instant-purchase-success");
        }
    }

    /**
     * Submits the credit card upgrade in the background and returns any error
     */
    private class CreditCardTask extends ProgressAsyncTask<String, Void, Exception> {
        public CreditCardTask() {
            super(UpgradeCcActivity.this, "Purchasing...");
        }

        @Override
        protected Exception doInBackground(String... strings) {
            // The index order must match the execute call: name, card number, month, year, zip.
            String name = strings[0];
            String cc = strings[1];
            String month = strings[2];
            String year = strings[3];
            String zip = strings[4];

            Exception error = null;
            try {
                lifeInterface.instantUpdateUpgrade(name, cc, month, year, zip);
            } catch (Exception e) {
                Log.e(LOG_TAG, "Could not process credit card", e);
                error = e;
            }

            return error;
        }

        @Override
        protected void onComplete(Exception error) {
            if (error == null) {
                // If no errors, continue to success activity
                Intent intent = createIntent(UpgradeSuccessActivity.class);
                startActivityForResult(intent, 102);
            } else {
                Toast toast = Toast.makeText(UpgradeCcActivity.this, error.getMessage(), Toast.LENGTH_LONG);
                toast.show();
            }

            creditCardTask = new CreditCardTask();
        }
    }
}
