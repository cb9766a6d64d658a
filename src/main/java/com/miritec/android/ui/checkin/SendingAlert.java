package com.miritec.android.ui.checkin;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import com.miritec.android.data.ChatMessage;
import com.miritec.android.safetymap.R;
import com.miritec.android.ui.BaseActivity;
import com.miritec.android.utils.Metrics;

/** Display dialog while a check-in or panic message is being sent*/ 
public class SendingAlert extends BaseActivity
{	
	protected final static String LOG_TAG = "SendingAlert";
	
	/** Extra name for status type*/
	public static final String EXTRA_TYPE = "com.life369.ui.STATUS_TYPE";
	// Private data
	private MessageReceiver messageReceiver;
	
	// Activity event handlers
	@Override
	protected void onCreate(Bundle icicle) 
	{
		// Obtain flight mode setting
		boolean isAirplaneMode = false;
		// In airplane mode this jumps to the failure dialog, but onCreate still runs on and
		// onStart will still send.
		isAirplaneMode = Settings.System.getInt (this.getContentResolver(), Settings.System.AIRPLANE_MODE_ON, 0) == 1;

		// Jump to airplane mode dialog
		if (isAirplaneMode)
		{
			Intent failedIntent = createIntent (FailedSentAlert.class);
			startActivity (failedIntent);
			finish();
		}

    	super.onCreate (icicle, R.layout.sending_alert);

    	int type = getIntent().getIntExtra (EXTRA_TYPE, 1);    	
    	TextView sendingTitle = (TextView)findViewById (R.id.sending_title);
    	if (2 == type)
    	{
    		View v = findViewById (R.id.sending_background);
    		v.setBackgroundResource (R.drawable.panic_bg);
    		
    		sendingTitle.setText (R.string.sending_panic_title);
    	}
    	else
    	{    	
    		sendingTitle.setText (R.string.sending_checkin_title);
    	}
    	
        View.OnClickListener cancelListener = new View.OnClickListener()
        {
        	@Override
        	public void onClick (View v)
            {
        		finish();            	
            }
        };
        
        View cancelBtn = findViewById (R.id.cancel_btn);
        cancelBtn.setOnClickListener (cancelListener);
	}	// End of onCreate

	@Override
	protected void onStart() 
	{
		super.onStart();
		
		// Setup chat update message receiver
        messageReceiver = new MessageReceiver();
        // This is registered in onStart and removed in onStop, so results that arrive while the
        // screen is stopped are never seen.
        IntentFilter filter = new IntentFilter (this.getPackageName() + ".CHAT_UPDATE");
        registerReceiver (messageReceiver, filter);
        
        int type = getIntent().getIntExtra (EXTRA_TYPE, 1);
        if (2 == type)
       	{
        	// Force a service update
        	Intent intent = new Intent (this.getPackageName() + ".service.PANIC").setPackage (getPackageName());
        	startService (intent);
        	Metrics.event("panic-update-location");
       	}
        else
    	{
        	// Force a service update
        	Intent intent = new Intent (this.getPackageName() + ".service.CHECKIN").setPackage (getPackageName());
        	startService (intent);
        	Metrics.event("checkin-update-location");
    	}
	}	// End of onStart method

	@Override
	protected void onStop()
	{
		super.onStop();
		
		// Tear down chat update message receiver
        unregisterReceiver (messageReceiver);
        messageReceiver = null;
	}	// End of onStop method
	
	/**
     * Class used in activity to receive messages from the service.
     */
    private class MessageReceiver extends BroadcastReceiver 
    {
		@Override
		public void onReceive (Context context, Intent intent) 
		{
			if (intent.hasExtra ("com.miritec.service.MESSAGE_FAILED"))
			{
				ChatMessage failed = (ChatMessage)intent.getParcelableExtra ("com.miritec.service.MESSAGE_FAILED");
				// Messages of type 0 are not check-in or panic results, so they must not close
				// this dialog.
				if (failed.type != 0) // Messages of type 0 are ignored
				{
					final Intent i = createIntent (FailedSentAlert.class);
					startActivity (i);
					finish();
				}
			}
			else
			if (intent.hasExtra ("com.miritec.service.MESSAGE_SENT"))
			{
				ChatMessage message = (ChatMessage)intent.getParcelableExtra ("com.miritec.service.MESSAGE_SENT");
				if (message.type != 0) // Messages of type 0 are ignored
				{
					Intent i = createIntent (SuccessSentAlert.class);
					startActivity (i);
					finish();
				}
			}
		}
    }
}	// End of SendingAlert class
