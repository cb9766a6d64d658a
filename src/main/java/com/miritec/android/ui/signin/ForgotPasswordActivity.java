/*
 * Screen where the user enters an email address to request a password reset, with the field
 * pre-filled from the EXTRA_EMAIL intent extra. Tapping submit runs ForgotPasswordTask, which
 * hides the keyboard and sends the address through ForgotPassword on a background thread.
 * onComplete then reports the boolean outcome. On success a toast names the address and the
 * activity finishes; on failure the request's status message, or a fallback text, is shown and the
 * user stays on the screen.
 */
package com.miritec.android.ui.signin;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import com.miritec.android.communication.http.requests.ForgotPassword;
import com.miritec.android.safetymap.R;
import com.miritec.android.ui.BaseActivity;
import com.miritec.android.ui.ProgressAsyncTask;
import com.miritec.android.utils.Metrics;

public class ForgotPasswordActivity extends BaseActivity
{
	public static final String EXTRA_EMAIL = "com.miritec.ui.EMAIL";
	
	private EditText email = null;
	
	/**
	 * An AsyncTask instance can execute only once, so onComplete replaces this field with a fresh
	 * task after every run.
	 */
	private ForgotPasswordTask forgotPasswordTask;
	
    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle icicle)
    {
        super.onCreate(icicle, R.layout.forgot_password_screen);
        
		initUI();
    }
    
    private void initUI()
    {
    	forgotPasswordTask = new ForgotPasswordTask();
    	
		email = (EditText)findViewById(R.id.email);
		
		View submit = findViewById(R.id.submit);
		submit.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Metrics.event("forgot-pw-try");
				
				String emailStr = ForgotPasswordActivity.this.email.getText().toString();
				
				forgotPasswordTask.execute(emailStr);
			}
		});
		
		email.setText(getIntent().getStringExtra(EXTRA_EMAIL));
    }
    
	private class ForgotPasswordTask extends ProgressAsyncTask<String, Void, Boolean>
	{
		public ForgotPasswordTask() {
			super(ForgotPasswordActivity.this, "Sending...");
		}
		
		@Override
		protected void onPreExecute()
		{
			// Hides the soft keyboard before the progress display appears, using the submit
			// button's window token.
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE); 
			imm.hideSoftInputFromWindow(findViewById(R.id.submit).getWindowToken(), 0);
			super.onPreExecute();
		}
	
				
		private ForgotPassword forgot;
		/**
		 * Kept as fields so onComplete, running on the UI thread, can name the address and read
		 * the request's status message.
		 */
		private String emailString;
		
		@Override
		protected Boolean doInBackground(String... params) {
			emailString = params[0];
			
			forgot = new ForgotPassword(ForgotPasswordActivity.this);
			return forgot.send(emailString);
		}
		
		@Override
		protected void onComplete(Boolean result) {
			// Replacing the task here lets the user tap submit again after a failure.
			forgotPasswordTask = new ForgotPasswordTask();
			if(result) {
				Metrics.event("forgot-pw-success");
				Toast.makeText(ForgotPasswordActivity.this, 
						"Email sent to " + emailString, Toast.LENGTH_LONG).show();
				finish();
			}
			else {
				Metrics.event("forgot-pw-fail");
				// The failure text comes from the same request object that sent the address, and
				// the fallback is used when that text is empty.
				String error = forgot.statusMessage;
				if(TextUtils.isEmpty(error))
					error = "Could not contact Life360";
				Toast.makeText(ForgotPasswordActivity.this, error, Toast.LENGTH_LONG).show();
			}
		}
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		Metrics.event("forgot-pw");
	}
}
