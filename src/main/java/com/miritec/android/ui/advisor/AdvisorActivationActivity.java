/*
 * Lets the user activate the live advisor service, either by calling an advisor or by signing up
 * inside the app. Pressing the call button shows a translucent "calling" dialog and starts a
 * background task that asks the bound service for a phone number. When the task finishes, it
 * either dials that number or shows a network-error toast, and then closes the dialog. Signing up
 * opens AdvisorBuyActivity for a result. Any result code other than 105 coming back is passed up
 * to this activity's caller, and this activity then closes.
 */
package com.miritec.android.ui.advisor;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.RemoteException;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.miritec.android.safetymap.R;
import com.miritec.android.safetymap.service.Life360ServiceInterface;
import com.miritec.android.ui.BaseFamilyMemberActivity;
import com.miritec.android.ui.instantupdate.MonthYearDialog;
import com.miritec.android.utils.Log;
import com.miritec.android.utils.Metrics;

public class AdvisorActivationActivity extends BaseFamilyMemberActivity {
    @SuppressWarnings("unused")
    private static final String LOG_TAG = "AdvisorActivationActivity";
	
	final int EXPIRE_DATE = 1;
	private static final int DATE_DIALOG = 10;
	String exp_year = "", exp_month = "";	
	
	// dialogs
	private Dialog callingLiveAdvisorDialog;
	
	// tasks
	private OnStarTask callOnStarTask;
	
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

	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle,R.layout.advisor_activation);
		initUI();
		// 105 is the default result, so leaving this screen without a child changing it reports
		// 105 to the caller.
		setResult(105);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult( requestCode, resultCode, data );
		
		// AdvisorBuyActivity also defaults to 105, so backing out of it leaves this screen open.
		// When the purchase chain ends with any other code, that code is passed up and this
		// activity finishes too.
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
                		// Month and year are joined exactly as the dialog supplies them, with a
                		// slash between, and with no padding or checking.
                		expire_edit.setText( exp_month + "/" + exp_year );
        			}
        		};
        		dialog = new MonthYearDialog(this, listener);
                break;
        }
        return dialog;
    }
	
	private void initUI() {
	    TextView textView = (TextView)findViewById( R.id.txt_prompt );
	    textView.setText( Html.fromHtml( "There are <b>2 ways</b> to activate this service" ) );
	    
		findViewById(R.id.connectToAdvisorButton).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The dialog is built on first use and reused on later presses, so its layout is
                // inflated once.
                if (callingLiveAdvisorDialog == null) {
                    callingLiveAdvisorDialog = new Dialog(AdvisorActivationActivity.this, android.R.style.Theme_Translucent_NoTitleBar);
                    callingLiveAdvisorDialog.setContentView(R.layout.calling_live_advisor_popup);
                }
                callingLiveAdvisorDialog.show();
                // A new task is made on each press because an AsyncTask instance can only be
                // executed once.
                callOnStarTask = new OnStarTask(AdvisorActivationActivity.this, getService());
                callOnStarTask.execute();
                // Both listeners read the callOnStarTask field when they fire, so they cancel the
                // most recent task. They are attached again on every press to the same reused
                // dialog.
                callingLiveAdvisorDialog.findViewById(R.id.btn_endcall).setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        callOnStarTask.cancel(true);
                        if (callingLiveAdvisorDialog != null) {
                            callingLiveAdvisorDialog.dismiss();
                        }
                    }
                });
                callingLiveAdvisorDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        callOnStarTask.cancel(true);
                        if (callingLiveAdvisorDialog != null) {
                            callingLiveAdvisorDialog.dismiss();
                        }
                    }
                });
                Metrics.event("live-advisor-connect");
            }
        });
	    
		findViewById(R.id.signupFromAppButton).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                final Intent intent = createIntent(AdvisorBuyActivity.class);
                // Request code 102 matches the code AdvisorBuyActivity itself uses when it starts
                // its success screen.
                AdvisorActivationActivity.this.startActivityForResult(intent,102);
                
            }
        });

	}

	/**
	 * This nested class hides the package-level OnStarTask inside this activity. Unlike that
	 * class, it can reach the enclosing activity's dialog field to close it.
	 */
	private class OnStarTask extends AsyncTask<Void, Void, String> {

        private final static String LOG_TAG = "OnStarTask";

        private Activity activity = null;
        private Life360ServiceInterface service = null;

        public OnStarTask(Activity activity, Life360ServiceInterface service) {
            this.activity = activity;
            this.service = service;
        }

        @Override
        protected String doInBackground(Void... params) {
            String number = null;
            try {
                // Runs off the main thread. A RemoteException is logged and leaves number null,
                // which onPostExecute treats as a failure.
                number = this.service.requestOnStarNumber();
            } catch (RemoteException e) {
                Log.e(LOG_TAG, "Could not retrieve number", e);
            }
            return number;
        }

        @Override
        protected void onPostExecute(String result) {
            // Skips everything after the end-call button or dialog cancel has cancelled the task,
            // so no call is placed after the user hung up.
            if (!isCancelled()) {
                // Covers both null (the remote call failed) and an empty string returned by the
                // service.
                if (TextUtils.isEmpty(result)) {
                    Toast toast = Toast.makeText(activity, "Unable to connect to the Internet. A network connection is required to establish a secure channel", Toast.LENGTH_LONG);
                    toast.show();
                } else {
                    // ACTION_CALL dials straight away without a confirmation screen and needs the
                    // CALL_PHONE permission.
                    Intent intent = new Intent(Intent.ACTION_CALL);
                    intent.setData(Uri.parse("tel:" + result));
                    activity.startActivity(intent);
                }

                // The dialog is closed on success and on failure alike.
                if (callingLiveAdvisorDialog != null) {
                    callingLiveAdvisorDialog.dismiss();
                }
            }
        }

    }

}
