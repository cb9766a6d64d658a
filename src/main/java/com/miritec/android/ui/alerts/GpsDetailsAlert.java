package com.miritec.android.ui.alerts;

import android.os.Bundle;
import android.view.View;

import com.miritec.android.safetymap.R;
import com.miritec.android.ui.BaseActivity;

/** Display the details of the GPS tracking device offered by GpsBuyActivity */
public class GpsDetailsAlert extends BaseActivity
{
	@Override
	protected void onCreate (Bundle icicle)
	{
		super.onCreate (icicle, R.layout.gps_details_alert);

		findViewById (R.id.close_btn).setOnClickListener (new View.OnClickListener()
		{
			@Override
			public void onClick (View v)
			{
				// No result is set, so the caller sees RESULT_CANCELED.
				finish();
			}
		});
	}
}	// End of GpsDetailsAlert class
