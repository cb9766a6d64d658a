/*
 * Shows the family member names passed in the intent and signs in as the one tapped, using the
 * family PIN together with that member's personal PIN. The names and personal PINs extras are
 * parallel lists, so a tapped row's position selects its PIN. A single-use SigninTask does the
 * sign-in in the background. On success the caller gets RESULT_OK and the main screen opens; on
 * failure a toast shows and a fresh task is made for another try.
 */
package com.miritec.android.ui.reg;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.miritec.android.safetymap.R;
import com.miritec.android.ui.BaseActivity;
import com.miritec.android.ui.MainActivity;
import com.miritec.android.ui.ProgressAsyncTask;
import com.miritec.android.utils.Log;
import com.miritec.android.utils.Metrics;

import java.util.ArrayList;
import java.util.List;

public class PickMemberActivity extends BaseActivity {
    private static final String LOG_TAG = "PickMemberActivity";
	
	/**
	 * Extra keys shared with the launching screen; the names list and the personal PINs list must
	 * have the same order and length.
	 */
	public static final String EXTRA_FAMILY_NAMES = "com.miritec.ui.FAMILY_NAMES";
	public static final String EXTRA_PERSONAL_PINS = "com.miritec.ui.PERSONAL_PINS";
	public static final String EXTRA_FAMILY_PIN = "com.miritec.ui.FAMILY_PIN";
	public static final String EXTRA_ADMIN_PIN = "com.miritec.ui.ADMIN_PIN";
	
	private SigninTask signinTask;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState, R.layout.reg_pickmember);        
        
		setTitle(R.string.reg_pickmember);
		
        ListView membersList = (ListView)findViewById(R.id.spinner_members);
        
        List<String> list = new ArrayList<String>(getIntent().getStringArrayListExtra(EXTRA_FAMILY_NAMES));
        ArrayAdapter<String> mAdapterMember = new ArrayAdapter<String>(this,
        		android.R.layout.simple_list_item_single_choice, list);
        mAdapterMember.setDropDownViewResource(android.R.layout.simple_list_item_1);
        membersList.setAdapter(mAdapterMember);
        membersList.setOnItemClickListener(new ContinueClickListener());
        
        signinTask = new SigninTask();
	}
	
	@Override
	public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any RESULT_OK from a started activity is passed on to the caller, and this screen
        // closes.
        if (resultCode == RESULT_OK) {
        	setResult(RESULT_OK);
        	finish();
        }
	}
	
	private class ContinueClickListener implements AdapterView.OnItemClickListener {

		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) 
		{
			// Taps while a sign-in is running, or after one has succeeded, are ignored because the
			// task is no longer PENDING.
			if (signinTask.getStatus() == AsyncTask.Status.PENDING) 
            {
                List<String> pins = getIntent().getStringArrayListExtra(EXTRA_PERSONAL_PINS);
                String familyPin = getIntent().getStringExtra(EXTRA_FAMILY_PIN);
                // The position indexes the PIN list directly; for example, tapping the third row
                // sends the family PIN and pins.get(2).
                signinTask.execute(familyPin, pins.get(position));
			}
		}
	}
	
	private class SigninTask extends ProgressAsyncTask<String, Void, Exception> {

		public SigninTask() {
			super(PickMemberActivity.this, "Signing in...");
		}

		@Override
		protected Exception doInBackground(String... params) {
			try {
				lifeInterface.signin(params[0], params[1]);
			} catch (Exception e) {
				Log.e(LOG_TAG, "lifeInterface.checkSignin", e);
				return e;
			}
			return null;
		}

		@Override
		protected void onComplete(Exception e) {
			// On success the task is not replaced, since the activity finishes.
			if (e == null) {
				setResult(RESULT_OK);
               	finish();
				Intent i = new Intent(getApplicationContext(), MainActivity.class);
				i.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            	startActivity(i);
	            overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
				Metrics.event("login-success");
			}
			else {
				String msg = e.getMessage();
				// A null or empty message falls back to a fixed connection error text.
				if (TextUtils.isEmpty(msg)) {
					msg = "Could not contact Life360";
				}
				Toast toast = Toast.makeText(PickMemberActivity.this, msg, Toast.LENGTH_LONG);
				toast.show();
				
				// Replaced only on failure, because a finished AsyncTask cannot run again.
				signinTask = new SigninTask();
				Metrics.event("login-failed");
			}
		}
	}	
}
