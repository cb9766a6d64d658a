/*
 * Shows a rate prompt where declining logs a metric and closes, and rating logs a metric, opens
 * the store page for this app's package and closes. A show metric fires on each resume, and
 * RateHelper marks the app as rated whenever the activity stops.
 */
package com.miritec.android.ui.alerts;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import com.miritec.android.data.Constants;
import com.miritec.android.safetymap.R;
import com.miritec.android.ui.BaseActivity;
import com.miritec.android.utils.Metrics;
import com.miritec.android.utils.RateHelper;

/** Display Rate Dialog */
public class RateAlert extends BaseActivity
{
	@Override
	protected void onCreate (Bundle icicle) 
	{
		super.onCreate (icicle, R.layout.rate_alert);
		
        View btn = findViewById (R.id.bt_no);
        btn.setOnClickListener (new View.OnClickListener()
        {
			@Override
			public void onClick (View v) 
			{
				Metrics.event ("apprater-ignore");
				finish();
			}        	
        });
        
        btn = findViewById (R.id.bt_rate);
        btn.setOnClickListener (new View.OnClickListener()
        {
			@Override
			public void onClick (View v) 
			{
				Metrics.event ("apprater-review");
				Intent intent = new Intent();
				intent.setAction (Intent.ACTION_VIEW);
				// The package name fills the placeholder in Constants.APP_MARKET_LINK, so the
				// store page opened is for this installed app.
				intent.setData (Uri.parse (String.format (Constants.APP_MARKET_LINK, RateAlert.this.getApplicationContext().getPackageName())));
				startActivity (intent);
				finish();
			}        	
        });
	}

	@Override
	protected void onResume() 
	{
		super.onResume();
		Metrics.event ("apprater-show");
	}
	
	@Override
	protected void onStop()
	{
		super.onStop();
		// This runs on every stop, so either button, Back, or moving the app to the background all
		// mark the prompt as rated.
		RateHelper.setRated (this);
	}
}	// End of RateAlert class
