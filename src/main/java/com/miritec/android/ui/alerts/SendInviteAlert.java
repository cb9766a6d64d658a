/*
 * Prompts for an email address and sends an invite for the family member this screen is tied to.
 * When the service connects, the field is prefilled with the member's known email. Tapping send
 * starts a SendEmailTask, which calls lifeInterface.sendInvite off the UI thread under a progress
 * dialog. It then reports success or the error text in a centered toast and closes the activity.
 * Metrics events mark the show, the attempt and the outcome.
 */
package com.miritec.android.ui.alerts;

import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.miritec.android.safetymap.R;
import com.miritec.android.ui.BaseFamilyMemberActivity;
import com.miritec.android.ui.ProgressAsyncTask;
import com.miritec.android.utils.Metrics;

/** Activity used to prompt user to enter email*/
public class SendInviteAlert extends BaseFamilyMemberActivity
{
	@Override
	protected void onResume() 
	{
		super.onResume();
		Metrics.event("mini-profile-send-invite");
	}

	/** Called when the activity is first created. */
	@Override
	protected void onCreate (Bundle icicle) 
	{
    	super.onCreate (icicle, R.layout.send_invite_alert);
    	
    	// Wire up UI
    	View sendBtn = findViewById (R.id.send_invite);
    	sendBtn.setOnClickListener (new View.OnClickListener()
    	{
			@Override
			public void onClick (View v) 
			{
				// Read entered email
				EditText editor = (EditText)findViewById (R.id.email);
				Metrics.event("mini-profile-send-invite-try");
				// The address is read when the button is tapped, so an edit made after the prefill
				// is what gets sent.
				final SendEmailTask task = new SendEmailTask (editor.getText().toString());
				
				// Send email
				task.execute();
			}    		
    	});
	}	// End of onCreate

	@Override
	public void onServiceConnected()
	{
		// Fill in email field if known
		EditText editor = (EditText)findViewById (R.id.email);
		// This runs only after the family member service is bound, because the email comes from
		// it.
		editor.setText (getFamilyMemberEmail());
	}
	
    private class SendEmailTask extends ProgressAsyncTask<Void, Void, Exception> 
    {
    	private final String email;
    	
    	public SendEmailTask (String address) 
    	{
    		super (SendInviteAlert.this, "Sending invite...");
    		this.email = address;
    	}
    	
    	@Override
    	protected Exception doInBackground (Void... v) 
    	{
    		// Any exception is caught and returned rather than thrown, so onComplete receives null
    		// on success and the failure otherwise.
    		Exception err = null;
        	try
        	{
        		lifeInterface.sendInvite (getUid(), this.email, null);
        	} 
        	catch (Exception e) 
        	{
        		err = e;
        	}
        	
			return err;
    	}

    	@Override
    	protected void onComplete (Exception err)
    	{
    		// Update metrics
    		if (err == null)
    			Metrics.event("mini-profile-send-invite-success");
    		else
    			Metrics.event("mini-profile-send-invite-fail");	
    		
    		// Display result
			String msg = (err == null)? "Your email was sent successfully" : err.getMessage();
    		// On failure the exception's own message is shown as the toast text, and the activity
    		// closes in either case.
    		Toast toast = Toast.makeText (SendInviteAlert.this, msg, Toast.LENGTH_LONG);
			toast.setGravity (Gravity.CENTER, 0, 0);
			toast.show();
			
			// Bow out
			finish();			
    	}
    }
}	// End of SendInviteAlert class
