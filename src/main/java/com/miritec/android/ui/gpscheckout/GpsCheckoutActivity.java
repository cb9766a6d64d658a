/*
 * Collects card and shipping details for a GPS device order and sends them to the server on a
 * background task. A spinner of state names fills the state field with a two-letter code through
 * states_map. The expiry field is filled either from a month/year dialog or from a date-picker
 * activity, and both write exp_month and exp_year. Continue runs CheckoutTask with eleven strings
 * in a fixed order that doInBackground maps onto a CheckoutGpsInfo. Success opens a success screen
 * for result and failure shows a toast. Result 105 is returned by default, and other results from
 * the success screen are passed back to the caller.
 */
package com.miritec.android.ui.gpscheckout;

import android.app.Dialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import com.miritec.android.data.CheckoutGpsInfo;
import com.miritec.android.safetymap.R;
import com.miritec.android.ui.BaseFamilyMemberActivity;
import com.miritec.android.ui.ProgressAsyncTask;
import com.miritec.android.ui.alerts.DatePickerAlert;
import com.miritec.android.ui.instantupdate.MonthYearDialog;
import com.miritec.android.utils.Log;

import java.util.HashMap;

public class GpsCheckoutActivity extends BaseFamilyMemberActivity{
	
	/**
	 * Dialog id handled by onCreateDialog for the month/year picker.
	 */
	private static final int DATE_DIALOG = 10;
	private static final String LOG_TAG = "GpsCheckoutActivity";

	private CheckoutTask checkoutTask;
	/**
	 * Used both as the request code for DatePickerAlert and as the result code it must return for
	 * the chosen date to be accepted.
	 */
	final int EXPIRE_DATE = 1;
	/**
	 * Expiry parts sent with the checkout; they stay empty until a date is chosen through either
	 * picker.
	 */
	String exp_year = "";
	String exp_month = "";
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
	/**
	 * Maps full state names, as shown in the spinner, to the two-letter codes written into
	 * state_edit; filled by initStatesMap before the spinner is set up.
	 */
	private HashMap<String, String> states_map = new HashMap<String, String>();
	
	
	/** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle, R.layout.gps_checkout_screen);
        
        checkoutTask = new CheckoutTask();
        // Default result for the caller until a result from the success screen replaces it;
        // GpsBuyActivity stays open on 105.
        setResult(105);
        
        initStatesMap();
        
        state_spinner = ((Spinner)findViewById(R.id.state_spinner));
		
		ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(
				this, R.array.states,android.R.layout.simple_spinner_item);
		
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		state_spinner.setAdapter(adapter);
		
		// The selected spinner label is looked up in states_map, so a label missing from the map
		// yields no code.
		state_spinner.setOnItemSelectedListener(new OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1,
					int arg2, long arg3) {
				state_edit.setText(states_map.get(state_spinner.getSelectedItem().toString()));
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
				state_edit.setText("");
			}
		});
		
		
		state_edit = (EditText)findViewById(R.id.state);
		
	    // On gaining focus the state field opens the spinner's list, and from then on a click on
	    // the field does the same.
	    state_edit.setOnFocusChangeListener(new OnFocusChangeListener() {			
			@Override
			public void onFocusChange(View arg0, boolean arg1) {
				 if (arg1) {
					 state_edit.setOnClickListener(new OnClickListener() {
		                     public void onClick(View v) {
		                          state_spinner.performClick();
		                     }
	                 });
			
					 state_spinner.performClick();
		         }
			}
		}); 

		date_edit = (EditText)findViewById(R.id.expire);
		
		// On gaining focus the expiry field opens DatePickerAlert for result, and the click
		// listener installed here replaces the one set further down, so after the first focus a
		// click opens DatePickerAlert instead of the month/year dialog.
		date_edit.setOnFocusChangeListener(new OnFocusChangeListener() {		
			@Override
			public void onFocusChange(View arg0, boolean arg1) {
				if (arg1) {
					date_edit.setOnClickListener(new OnClickListener() {
		                     public void onClick(View v) {
		                    	 Intent i = new Intent();
		         				i.setClass(GpsCheckoutActivity.this, DatePickerAlert.class);
		         				startActivityForResult(i,EXPIRE_DATE);
		                     }
	                });
					
					Intent i = new Intent();
    				i.setClass(GpsCheckoutActivity.this, DatePickerAlert.class);
    				startActivityForResult(i,EXPIRE_DATE);	
				}
			}
		});
		
		qty_edit = (EditText)findViewById(R.id.qty);
		name_edit = (EditText)findViewById(R.id.cc_name);
		card_number_edit = (EditText)findViewById(R.id.card_number);
		zip_edit = (EditText)findViewById(R.id.zip);
		address1_edit = (EditText)findViewById(R.id.address1);
		address2_edit = (EditText)findViewById(R.id.address2);
		city_edit = (EditText)findViewById(R.id.city);
		ship_zip_edit = (EditText)findViewById(R.id.ship_zip);
		
		// Until the field has gained focus once, a click shows the month/year dialog through
		// showDialog.
		findViewById(R.id.expire).setOnClickListener(new View.OnClickListener() {
	        public void onClick(View view) {
	        	 showDialog(DATE_DIALOG);
	        }
	    });
    
    }
    
    @Override protected void onResume()
    {
        super.onResume();

        // Set on every resume; the status check ignores taps while a checkout is running, and the
        // argument order must match the indices read in doInBackground.
        findViewById(R.id.continue_btn).setOnClickListener(
        		new OnClickListener() {		
					@Override
					public void onClick(View view) {
						if (checkoutTask.getStatus() == AsyncTask.Status.PENDING) {
			                checkoutTask.execute(name_edit.getText().toString(),
			                					 zip_edit.getText().toString(),
			                					 exp_month,
			                					 exp_year,
			                					 card_number_edit.getText().toString(),
			                					 city_edit.getText().toString(),
			                					 qty_edit.getText().toString(),
			                					 state_edit.getText().toString(),
			                					 address1_edit.getText().toString(),
			                					 address2_edit.getText().toString(),
			                					 ship_zip_edit.getText().toString());
						}
					}
		});
    }

    
    @Override
	protected void onActivityResult(int requestCode, int resultCode, Intent i) {
		super.onActivityResult(requestCode, resultCode, i);
		// Expiry from DatePickerAlert: exp_year is taken as given and exp_month goes through
		// getExpirationMonth, so a picked month extra of "2" is stored and shown as "03".
		if (requestCode == EXPIRE_DATE) {
			if (resultCode == EXPIRE_DATE) {
				exp_year = i.getStringExtra("exp_year");
				exp_month = getExpirationMonth(i);
				String result = String.format("%s/%s",exp_month, exp_year);
				date_edit.setText(result);
			}
		}else if (requestCode == 102 && resultCode != 105) {
			setResult(resultCode);
			finish();
		}
	}
    
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch(id) {
    
        
        case DATE_DIALOG:
        {
        	MonthYearDialog.MonthYearListener mMonthYearSetListener =
    		new MonthYearDialog.MonthYearListener() {
				// Values from the dialog are stored as given, without the shift applied in
				// getExpirationMonth.
				public void onMonthYearChanged(String month, String year) {
					exp_month = month;
					exp_year = year;
					EditText expire = (EditText) findViewById(R.id.expire);	
					expire.setText(exp_month + "/" + exp_year);
					
				}
			};
        	dialog = new MonthYearDialog(this, mMonthYearSetListener);
        }
        	break;
        default:
            dialog = null;
		break;
        }
        return dialog;
    }
    
    /**
     * Adds one to the exp_month extra and pads to two digits: "0" gives "01", "8" gives "09", "11"
     * gives "12". A missing or non-numeric extra makes parseInt throw.
     */
    private String getExpirationMonth(Intent intent) {
		String exp_month = intent.getStringExtra("exp_month");
		int month = Integer.parseInt(exp_month) + 1;
		return month < 10?"0" + month: "" + month;
	}
    
    /**
     * Keys must match the spinner entries from R.array.states exactly, including case and spaces,
     * or the lookup in onItemSelected finds nothing.
     */
    private void initStatesMap() {
    	states_map.put("Alabama","AL"); 
        states_map.put("Alaska","AK"); 
        states_map.put("Arizona","AZ"); 
        states_map.put("Arkansas","AR"); 
        states_map.put("California","CA"); 
        states_map.put("Colorado","CO"); 
        states_map.put("Connecticut","CT"); 
        states_map.put("Delaware","DE"); 
        states_map.put("Florida","FL"); 
        states_map.put("Georgia","GA"); 
        states_map.put("Hawaii","HI"); 
        states_map.put("Idaho","ID"); 
        states_map.put("Illinois","IL"); 
        states_map.put("Indiana","IN"); 
        states_map.put("Iowa","IA"); 
        states_map.put("Kansas","KS"); 
        states_map.put("Kentucky","KY"); 
        states_map.put("Louisiana","LA"); 
        states_map.put("Maine","ME"); 
        states_map.put("Maryland","MD"); 
        states_map.put("Massachusetts","MA"); 
        states_map.put("Michigan","MI"); 
        states_map.put("Minnesota","MN"); 
        states_map.put("Mississippi","MS"); 
        states_map.put("Missouri","MO"); 
        states_map.put("Montana","MT"); 
        states_map.put("Nebraska","NE"); 
        states_map.put("Nevada","NV"); 
        states_map.put("New Hampshire","NH"); 
        states_map.put("New Jersey","NJ"); 
        states_map.put("New Mexico","NM"); 
        states_map.put("New York","NY"); 
        states_map.put("North Carolina","NC"); 
        states_map.put("North Dakota","ND");
        states_map.put("Ohio","OH"); 
        states_map.put("Oklahoma","OK"); 
        states_map.put("Oregon","OR"); 
        states_map.put("Pennsylvania","PA"); 
        states_map.put("Rhode Island","RI"); 
        states_map.put("South Carolina","SC"); 
        states_map.put("South Dakota","SD"); 
        states_map.put("Tennessee","TN"); 
        states_map.put("Texas","TX"); 
        states_map.put("Utah","UT"); 
        states_map.put("Vermont","VT"); 
        states_map.put("Virginia","VA"); 
        states_map.put("Washington","WA"); 
        states_map.put("West Virginia","WV");
        states_map.put("Wisconsin","WI");
        states_map.put("Wyoming","WY");
    }
       
    /**
     * Runs the purchase on a worker thread, with the progress message handed to ProgressAsyncTask;
     * errors are returned rather than thrown.
     */
    private class CheckoutTask extends ProgressAsyncTask<String, Void, Exception>
    {
    	
    	public CheckoutTask() {
    		super(GpsCheckoutActivity.this, "Purchasing...");
    	}
    	
    	@Override
        protected Exception doInBackground(String... strings)
        {
            Exception exception = null;
            CheckoutGpsInfo checkoutInfo = new CheckoutGpsInfo();
            checkoutInfo.billing_name = strings[0];
            checkoutInfo.billing_zip = strings[1];
            checkoutInfo.card_exp_month = strings[2];
            checkoutInfo.card_exp_year = strings[3];
            checkoutInfo.card_number = strings[4];
            checkoutInfo.city = strings[5];
            checkoutInfo.qty = strings[6];
            checkoutInfo.state = strings[7];
            checkoutInfo.street = strings[8];
            checkoutInfo.suite = strings[9];
            checkoutInfo.zip = strings[10];
            try
            {
                // The order is sent under the user id of the family member this screen was opened
                // for.
                lifeInterface.sendGpsCheckout(checkoutInfo,getFamilyMember().getUserID());
            }
            catch (Exception e)
            {
                exception = e;
                Log.e(LOG_TAG, "Couldn't send checkout info", e);
            }
            return exception;
        }

        @Override
        protected void onComplete(Exception e)
        {
            // On success the success screen is opened with request 102, and its result returns
            // through onActivityResult.
            if (e == null)
            {                
            	Intent i = new Intent();
				i.setClass(GpsCheckoutActivity.this, GpsCheckoutSuccessActivity.class);
				startActivityForResult(i,102);
            }
            else
            {
                String errorMsg = e.getMessage();
                // A null or empty exception message is replaced by the generic server failure
                // string.
                if (TextUtils.isEmpty(errorMsg))
                    errorMsg = getString(R.string.server_fail);

                Toast toast = Toast.makeText(GpsCheckoutActivity.this, errorMsg, Toast.LENGTH_LONG);
                toast.show();
            }

            // A finished AsyncTask cannot run again, so a fresh one is made for the next tap on
            // continue.
            checkoutTask = new CheckoutTask();
        }
    }  
}
