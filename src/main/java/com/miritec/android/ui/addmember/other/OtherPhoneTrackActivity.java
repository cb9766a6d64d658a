/*
 * Collects a phone number, strips it to digits and sends a tracking request for the member ID from
 * the launching intent on a background task. On success it opens OtherPhoneRequestedActivity with
 * request code 102, and when that returns RESULT_OK it passes the result up and finishes. On
 * failure it shows the error in a centred toast. Each RequestInstantUpdate runs once, so the
 * continue button acts only while the current task is pending, and onComplete swaps in a fresh
 * one.
 */
package com.miritec.android.ui.addmember.other;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.telephony.PhoneNumberFormattingTextWatcher;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.miritec.android.safetymap.R;
import com.miritec.android.ui.BaseFamilyMemberActivity;
import com.miritec.android.ui.ProgressAsyncTask;
import com.miritec.android.utils.Log;
import com.miritec.android.utils.Metrics;

public class OtherPhoneTrackActivity extends BaseFamilyMemberActivity 
{	
	private static final String LOG_TAG = "OtherPhoneTrackActivity";
	/**
	 * Replaced after each completion because an AsyncTask instance can be executed only once.
	 */
	private RequestInstantUpdate insantUpdate;
	
	@Override
	protected void onCreate(Bundle icicle) 
	{
		super.onCreate(icicle, R.layout.other_phone_track);
		insantUpdate = new RequestInstantUpdate();
		
		EditText phoneEdit = (EditText)findViewById(R.id.phone_number);
		// Formats the number as it is typed; the separators it adds are stripped again before
		// sending.
		phoneEdit.addTextChangedListener(new PhoneNumberFormattingTextWatcher());

		// Set the title
		if(TextUtils.isEmpty(getIntent().getStringExtra("com.miritec.ui.BACK_TITLE")))
		{
			setBackTitle("Setup Tracking");
		}

		// Set the phone number
		if (getIntent().hasExtra("com.miritec.ui.PHONE_NUMBER"))
		{
			phoneEdit.setText(getIntent().getStringExtra("com.miritec.ui.PHONE_NUMBER"));
		}

		// Init the continue button
		findViewById(R.id.continue_btn).setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View view) 
			{
				// Only send if the current task has not been started yet
				if (insantUpdate.getStatus() == AsyncTask.Status.PENDING)
				{
					// Get the phone number and user id
					EditText phoneNumberEdit = (EditText)findViewById(R.id.phone_number);
					// Reaching here means the task is still PENDING, so a tap during a running
					// request does nothing.
					StringBuilder phoneNumber = new StringBuilder(phoneNumberEdit.getText().toString());
					String uid = getIntent().getStringExtra("com.miritec.ui.USER_ID");
					
					// Remove all non-digit characters
					for (int i = phoneNumber.length() - 1; i >= 0; i--)
					{
						// Walking from the end means each deletion only shifts characters already
						// checked, e.g. '(555) 123-4567' becomes '5551234567'.
						if (!Character.isDigit(phoneNumber.charAt(i)))
						{
							phoneNumber.delete(i, i + 1);
						}
					}					

					insantUpdate.execute(uid, phoneNumber.toString());
					Metrics.event("instant-send-first-invite");					
				}
			}
		});
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		super.onActivityResult(requestCode, resultCode, data);
		
		// Only RESULT_OK from the requested-phone screen closes this one and forwards the result;
		// other results leave the user here to try again.
		if (requestCode == 102 && resultCode == RESULT_OK)
		{
			setResult(resultCode);		
			finish();
		}
	}
	
	@Override	
	protected void onResume() 
	{
		super.onResume();
		Metrics.event("other-phone-invite");
	}
	
	// Task for sending instant update request
	private class RequestInstantUpdate extends ProgressAsyncTask<String, Void, Exception>
	{
		private String phone;
		public RequestInstantUpdate()
		{
			super(OtherPhoneTrackActivity.this, "Sending invite...");
		}
		
		@Override
		protected Exception doInBackground(String... params) 
		{
			Exception exception = null;
			String uid = params[0];
			// Keeps the digit-only number so onComplete forwards exactly what was sent.
			phone = params[1];
			try 
			{
				Metrics.event("other-phone-invite-try");
				// Any exception is returned as the result instead of thrown, so onComplete picks
				// success or error on the main thread.
				lifeInterface.sendTrackingRequest(uid, phone);
			} 
			catch (Exception e) 
			{
				exception = e;
				Log.e(LOG_TAG, "Unable to request tracking", e);
			}
			return exception;
		}
		
		@Override
		protected void onComplete(Exception exception) 
		{			
			if (exception == null)
			{
				Metrics.event("other-phone-invite-success");
				getFirstName();
				
				Intent intent = createIntent(OtherPhoneRequestedActivity.class);
				intent.putExtra("com.miritec.ui.PHONE_NUMBER", phone); // Use digit-only phone number
				
				startActivityForResult(intent, 102);
			}
			else
			{
				Metrics.event("other-phone-invite-error");
				String errMsg = exception.getMessage();
				// A null or empty exception message falls back to the generic server_fail string.
				if (TextUtils.isEmpty(errMsg))
				{
					errMsg = getString(R.string.server_fail);
				}
				
				Toast toast = Toast.makeText(
					OtherPhoneTrackActivity.this,
					errMsg,
					Toast.LENGTH_LONG);

				toast.setGravity(Gravity.CENTER, 0, 0);
				toast.show();
				
			}
			
			// Prepare a fresh task for the next request
			insantUpdate = new RequestInstantUpdate();
		}		
	}
}
