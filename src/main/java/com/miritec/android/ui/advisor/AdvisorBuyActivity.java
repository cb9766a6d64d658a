/*
 * Shows the advisor purchase screen and runs a checkout task when the order is submitted. The task
 * is created in onCreate. When it completes, it opens AdvisorBuySuccessActivity with request code
 * 102 and puts a new task in place so later submits work. Results coming back from the success
 * screen other than 105 are passed up to this activity's caller, and this activity then closes.
 */
package com.miritec.android.ui.advisor;

import android.app.Dialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.miritec.android.safetymap.R;
import com.miritec.android.ui.BaseFamilyMemberActivity;
import com.miritec.android.ui.ProgressAsyncTask;
import com.miritec.android.ui.instantupdate.MonthYearDialog;

public class AdvisorBuyActivity extends BaseFamilyMemberActivity {
    @SuppressWarnings("unused")
    private static final String LOG_TAG = "AdvisorBuyActivity";

	final int EXPIRE_DATE = 1;
	private static final int DATE_DIALOG = 10;
	String exp_year = "", exp_month = "";	
	
	Spinner state_spinner = null;
	EditText state_edit = null;
	
	EditText date_edit = null;
	EditText qty_edit = null;
	
	EditText name_edit = null;
	EditText card_number_edit = null;
	EditText expire_edit = null;
	
	EditText zip_edit = null;
	EditText address1_edit = null;
	EditText address2_edit = null;
	EditText city_edit = null;	
	EditText ship_zip_edit = null;	
	
	private CheckoutTask checkoutTask; 	
	
	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle,R.layout.advisor_buy_screen);
		checkoutTask = new CheckoutTask();
		// Default result, so backing out before a purchase reports 105 to the caller.
		setResult(105);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Runs on every resume, so the submit listener and instructions text are set again each
		// time the screen returns to the front.
		initUI();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult( requestCode, resultCode, data );
		
		// A success screen that returns a code other than 105 ends this screen with that code,
		// which then also ends AdvisorActivationActivity.
		if( resultCode != 105 )
		{
			setResult( resultCode );
			finish();
		}
	}
	
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case DATE_DIALOG:
        		MonthYearDialog.MonthYearListener listener = new MonthYearDialog.MonthYearListener() {
        			@Override
        			public void onMonthYearChanged(String month, String year) {
        				exp_month = month;
        				exp_year = year;
        				EditText expire_edit = (EditText)findViewById( R.id.expire );
                		expire_edit.setText( exp_month + "/" + exp_year );
        			}
        		};
        		dialog = new MonthYearDialog(this, listener);
                break;
        }
        return dialog;
    }
	
	private void initUI() {
		
        findViewById(R.id.submit_order_btn).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // The PENDING check ignores repeated taps while a task is running or has finished.
                // Calling execute twice on one AsyncTask would throw IllegalStateException.
                if(checkoutTask.getStatus() == AsyncTask.Status.PENDING) {
                    checkoutTask.execute();
                }
            }
        });
	    
	    TextView textView = (TextView)findViewById( R.id.txt_instructions );
	    textView.setText( Html.fromHtml( "This service is free for 30 days, after which you will be billed <b>$9.99 per month</b> (price includes your whole family). If you cancel within the trial period you will not be charged." ) );

	}

	private class CheckoutTask extends ProgressAsyncTask<String, Void, Exception> {

		public CheckoutTask() {
			// Passes this activity and the "Purchasing..." label to the base task.
			super(AdvisorBuyActivity.this, "Purchasing..." );
		}

		@Override
		protected Exception doInBackground(String... clientSecrets) {

			return null;
		}

		@Override
		protected void onComplete(Exception ex) {
			Intent intent = new Intent();
			intent.setClass(AdvisorBuyActivity.this, AdvisorBuySuccessActivity.class );
			// Same request code 102 that AdvisorActivationActivity uses, so results flow back up
			// through onActivityResult.
			startActivityForResult(intent, 102);

			// Replaces the finished task so its status is PENDING again and the submit button can
			// start another checkout.
			checkoutTask = new CheckoutTask();			
		}

	}	

}
