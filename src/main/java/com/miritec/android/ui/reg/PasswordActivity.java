/*
 * Collects a password or numeric PIN for an account whose login arrives as an intent extra, then
 * signs in through a background task. The login button, and any editor action on the field, start
 * the single-use SigninTask. That task logs out, checks the credentials with the server, and then
 * either signs in directly or gathers the family's names and PINs. When it gathers them, the
 * family picker is started for a result, and a RESULT_OK coming back is passed on to this
 * activity's caller before it closes.
 */
package com.miritec.android.ui.reg;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.miritec.android.communication.http.HttpRunner;
import com.miritec.android.safetymap.R;
import com.miritec.android.safetymap.service.Life360ServiceInterface;
import com.miritec.android.ui.BaseActivity;
import com.miritec.android.ui.MainActivity;
import com.miritec.android.ui.ProgressAsyncTask;
import com.miritec.android.ui.signin.ForgotPasswordActivity;
import com.miritec.android.utils.Log;
import com.miritec.android.utils.Metrics;

import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class PasswordActivity extends BaseActivity {
    private static final String LOG_TAG = "PasswordActivity";
	/**
	 * An AsyncTask instance runs only once, so this field is replaced with a fresh task after each
	 * completion. The click handler starts it only while it is still PENDING, which also ignores
	 * taps during a running sign-in.
	 */
	private SigninTask signinTask;
	
	private TextView sTvForgotPasswd;
	
	/**
	 * Intent extra key that selects the entry mode; a missing extra defaults to TYPE_PASSWORD.
	 */
	public static final String PASSWORD_TYPE = "type";
	public static final int TYPE_PASSWORD = 1;
	public static final int TYPE_PIN = 2;
	
	/**
	 * Read from the intent in onCreate. It decides what the forgot-password link passes on, the
	 * field's input type, and whether the background task offers the member picker.
	 */
	private int type;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState, R.layout.reg_pw);
        
        getWindow().setBackgroundDrawableResource(R.drawable.translucent);
        signinTask = new SigninTask();
        
        // set welcome title
        if (getIntent().hasExtra("com.miritec.ui.FIRST_NAME")) {
        	TextView textView = (TextView) findViewById(R.id.txt_title);
        	textView.setText(
        			String.format("Hi %s, enter your password to continue", 
        					getIntent().getStringExtra("com.miritec.ui.FIRST_NAME")));
        }
        
        sTvForgotPasswd = (TextView) findViewById(R.id.txt_forgotpasswd);
        sTvForgotPasswd.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				Intent i = new Intent(PasswordActivity.this, ForgotPasswordActivity.class);
				// Only a password login passes the login value on as the email to prefill; in PIN
				// mode the link opens with no email.
				if (type == TYPE_PASSWORD) {
					i.putExtra("com.miritec.ui.EMAIL", getIntent().getStringExtra("com.miritec.ui.EMAIL_OR_ID"));
				}
				startActivity(i);
				overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
			}
		});
        findViewById(R.id.btn_login).setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View view) {
				// The params are the login and then the entered text, matching params[0] and
				// params[1] in doInBackground.
				if (signinTask.getStatus() == AsyncTask.Status.PENDING) {
					signinTask.execute(getIntent().getStringExtra("com.miritec.ui.EMAIL_OR_ID"),
						((EditText) findViewById(R.id.edit_password)).getText().toString());
				}
			}
		});
        
        // set password type: password or pin
        type = getIntent().getIntExtra(PASSWORD_TYPE, TYPE_PASSWORD);
        EditText editText = (EditText) findViewById(R.id.edit_password);
        if (type == TYPE_PASSWORD) {
        	// Masks the text as a password; in PIN mode the field accepts only digits.
        	editText.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT);
        	editText.setHint("Password");
        } else {
        	editText.setInputType(InputType.TYPE_CLASS_NUMBER);
        	editText.setHint("PIN number");
        }
        
        editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			
			// Any editor action, such as the keyboard's done key, is routed through the login
			// button so both go through the same PENDING check; returning true consumes the
			// action.
			public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
				findViewById(R.id.btn_login).performClick();
				return true;
			}
		});
        
        findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				finish();
			}
		});
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		
		Metrics.event("login-pw");
	}
	
	@Override
	public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any RESULT_OK, such as from the member picker, is forwarded to this activity's caller
        // and the screen closes without a transition animation. Other results leave the screen
        // open for another try.
        if (resultCode == RESULT_OK) {
        	setResult(RESULT_OK);
        	finish();
        	overridePendingTransition(0, 0);
        }
	}
	
	private class SigninTask extends ProgressAsyncTask<String, Void, Exception> {
			
		public SigninTask() {
			super(PasswordActivity.this, "Signing in...");
		}
		
		@Override
		protected void onPreExecute() {
			// Hides the keyboard before the superclass shows its progress UI.
			InputMethodManager inputMethodService = (InputMethodManager) PasswordActivity.this.getSystemService(Context.INPUT_METHOD_SERVICE);
			inputMethodService.hideSoftInputFromWindow(findViewById(R.id.btn_login).getWindowToken(), 0);
			super.onPreExecute();
		}

		/**
		 * Filled by doInBackground only on the picker branch and read in onComplete. The names and
		 * pins lists stay index-aligned, one entry per family member.
		 */
		private String familyPin, adminPin;
		private ArrayList<String> names = new ArrayList<String>();
		private ArrayList<String> pins = new ArrayList<String>();
		private boolean authorized = false;
		
		@Override
		protected Exception doInBackground(String... params) 
		{
			HttpRunner.Bean bean = new HttpRunner.Bean();
			bean.setMethod("POST");
			bean.setParam("login", params[0]); // params[0] = email or id
			bean.setParam("password", params[1]); // params[1] = password
			bean.setUrl("/api/mobile/checkLogin");
			
			Life360ServiceInterface lifeInterface = getService();
			HttpRunner runner = HttpRunner.newInstance(PasswordActivity.this);
			try {
				// Logout runs inside the try, so a failure there is reported just like a failed
				// login.
				lifeInterface.logout();
			
				String rsp = runner.execute(bean);
				JSONObject obj = new JSONObject(rsp);
			
				int status = obj.getInt("Status");
				// A non-200 Status becomes an IOException carrying the server's Message, which
				// onComplete shows as the toast text.
				if (status != 200) {
					String message = obj.getString("Message");
					throw new IOException(message);
				}
			
				boolean isAdmin = obj.getBoolean("IsAdmin");
				JSONArray family = obj.optJSONArray("Family");
				// Signs in directly unless the account is an admin using a password and the family
				// has at least two members. For example, an admin in password mode whose Family
				// has length 3 takes the else branch and makes no sign-in call here.
				if (!isAdmin || type == TYPE_PIN || family == null || family.length() <= 1) {
					lifeInterface.signin(params[0], params[1]);
				}
				else {
					familyPin = obj.getString("FamilyPin");
					adminPin = obj.getString("PersonalPin");
						
					for (int i = 0; i < family.length(); i++) {
						JSONObject memberObj = family.getJSONObject(i);
						
						String name = memberObj.getString("FirstName");
						String lName = memberObj.getString("LastName");
						// Builds "First Last" with the outer spaces trimmed; for example, " Ann"
						// and "" give "Ann" rather than "Ann ".
						name = name.trim();
						if (lName != null) {
							lName = lName.trim();
							name += " " + lName;
							name = name.trim();
						}
						names.add(name);
						
						// Each member's PIN is added right after that member's name, so index i in
						// pins matches index i in names.
						String pin = memberObj.getString("PersonalPin");
						pins.add(pin);
					}
				}
				
				// Checked on both branches; onComplete tests this flag before the picker, so an
				// authorized session goes straight to the main screen.
				authorized = lifeInterface.isAuthorized();		
			} catch (Exception e) {
				Log.e(LOG_TAG, "Could not login", e);
				// Any failure, including a JSON parse error or a missing field, is returned rather
				// than thrown so onComplete can report it on the UI thread.
				return e;
			}
			return null;
		}
		
		@Override
		protected void onComplete(Exception e) {
			// forget task on complete
			signinTask = new SigninTask();
			if (e == null) {
				if (authorized) {
					setResult(RESULT_OK);
	               	finish();
					Intent i = new Intent(getApplicationContext(), MainActivity.class);
					// SINGLE_TOP reuses MainActivity if it is already on top of the task instead
					// of stacking a second copy.
					i.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
	            	startActivity(i);
		            overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
					
					Metrics.event("login-pw-success");
				}
				else if (pins.size() > 1) {
					// More than one PIN means the picker branch ran. The picker gets the names,
					// the matching PINs, the family PIN and the admin PIN, and its RESULT_OK is
					// handled in onActivityResult.
					Intent i = createIntent(PickMemberActivity.class);
	               	i.putStringArrayListExtra(PickMemberActivity.EXTRA_FAMILY_NAMES, names);
	               	
	               	i.putStringArrayListExtra(PickMemberActivity.EXTRA_PERSONAL_PINS, pins);
	               	i.putExtra("com.miritec.ui.BACK_TITLE", "Welcome Back");
	               	i.putExtra(PickMemberActivity.EXTRA_FAMILY_PIN, familyPin);
	               	i.putExtra(PickMemberActivity.EXTRA_ADMIN_PIN, adminPin);
	           		
					startActivityForResult(i, 100);
		            overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
		            
					Metrics.event("login-pw-choose-fm");
				} else {
					// Reached when the session is not authorized and at most one PIN was gathered;
					// it finishes the same way as the authorized case, apart from skipping the
					// picker.
					setResult(RESULT_OK);
	               	finish();
					Intent i = new Intent(getApplicationContext(), MainActivity.class);
					i.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
	            	startActivity(i);
		            overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
					
					Metrics.event("login-pw-success");
				}
			}
			else {
				Metrics.event("login-pw-fail");
				
				String message = e.getMessage();
				// An exception without a message falls back to the generic server failure string.
				if (message == null) {
					message = getString(R.string.server_fail);
				}
				Toast toast = Toast.makeText(PasswordActivity.this, message, Toast.LENGTH_LONG);
				toast.show();
			}
		}
	}
}
