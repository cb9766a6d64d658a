/*
 * Shows a notice over a translucent window background; its back button only finishes it, and each
 * time it comes to the front it records a metrics event.
 */
package com.miritec.android.ui.addmember.other;

import android.os.Bundle;
import android.view.View;

import com.miritec.android.safetymap.R;
import com.miritec.android.ui.BaseActivity;
import com.miritec.android.utils.Metrics;

public class OtherPhoneSupportedCarrierAlert extends BaseActivity 
{
	/** Called when the activity is first created. */
    @Override
	protected void onCreate(Bundle icicle) 
    {
        super.onCreate(icicle, R.layout.other_phone_supported_carrier);
        getWindow().setBackgroundDrawableResource(R.drawable.translucent);
        
        findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener() 
        {
			@Override
			public void onClick(View v) 
			{
				finish();
			}        	
        });	        
    }
    
    @Override
    protected void onResume() 
    {
    	super.onResume();
    	// Logged in onResume, so it counts every return to this screen, not only its creation.
    	Metrics.event("instant-supported-carrier");
    }
}
