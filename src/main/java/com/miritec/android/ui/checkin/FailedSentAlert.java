package com.miritec.android.ui.checkin;

import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.miritec.android.safetymap.R;
import com.miritec.android.ui.BaseActivity;

/** Display dialog when a check-in or panic message could not be sent, with a retry */
public class FailedSentAlert extends BaseActivity
{
	protected final static String LOG_TAG = "FailedSentAlert";

	// Activity event handlers
	@Override
	protected void onCreate (Bundle icicle)
	{
		super.onCreate (icicle, R.layout.base_alert);

		// Type 2 is a panic; anything else is a check-in, as in SendingAlert
		int type = getIntent().getIntExtra (SendingAlert.EXTRA_TYPE, 1);
		String message;
		if (2 == type)
		{
			message = getString (R.string.sending_alert_failure_msg);
		}
		else
		{
			message = getString (R.string.sending_checkin_failure_msg);
		}

		// In airplane mode nothing can be sent until it is turned off
		if (Settings.System.getInt (getContentResolver(), Settings.System.AIRPLANE_MODE_ON, 0) == 1)
		{
			message += "\n\nAirplane mode is on. Turn it off and try again.";
		}

		// The shared base_alert layout has a progress spinner, which a failure has no use for.
		findViewById (R.id.base_alert_progress).setVisibility (View.GONE);
		((TextView)findViewById (R.id.base_alert_message)).setText (message);

		// Try again sends the same kind of status through SendingAlert, which carries the type
		Button retryBtn = (Button)findViewById (R.id.base_alert_btn);
		retryBtn.setText ("Try Again");
		retryBtn.setOnClickListener (new View.OnClickListener()
		{
			@Override
			public void onClick (View v)
			{
				Intent i = createIntent (SendingAlert.class);
				startActivity (i);
				// Finishing here keeps this failure screen off the back stack behind the new
				// attempt.
				finish();
			}
		});
	}	// End of onCreate
}	// End of FailedSentAlert class
