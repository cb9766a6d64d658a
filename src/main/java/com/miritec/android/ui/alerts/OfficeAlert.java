package com.miritec.android.ui.alerts;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.miritec.android.data.map.PublicOffice;
import com.miritec.android.safetymap.R;
import com.miritec.android.ui.BaseActivity;
import com.miritec.android.utils.Metrics;
import com.miritec.android.utils.RateHelper;

/** Activity to display dialog containing info about a public resource*/  
public class OfficeAlert extends BaseActivity
{
	/** Extra name for PublicOffice object*/
	public static final String EXTRA_OFFICE = "com.miritec.ui.OFFICE";
	// Private data
	private PublicOffice office = null;
	
	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle icicle) 
	{
    	// The layout is inflated by the base class here, so every findViewById below depends on
    	// this call coming first.
    	super.onCreate (icicle, R.layout.office_alert);
    	
    	// Obtain data for resource
    	this.office = (PublicOffice)getIntent().getParcelableExtra (EXTRA_OFFICE);	
    	// A missing or differently typed extra would fail here; only types 0, 1 and 2 log an
    	// event, and any other type still shows the dialog.
    	switch (this.office.type)
    	{
    		case 0:
    			Metrics.event("resources-fire");
    			break;
    		case 1:
    			Metrics.event("resources-police");
    			break;
    		case 2:
    			Metrics.event("resources-hospital");
    			break;
    		default:
    			break;
    	}
    	
        initUI();
	}	// End of onCreate
    
    // Initialize ui elements
    private void initUI()
    {
    	// Wire up UI
		View closeBtn = this.findViewById (R.id.close_btn);
		// Closing may first offer the rate prompt through RateHelper, and then this dialog always
		// finishes.
		closeBtn.setOnClickListener (new View.OnClickListener()
		{
			@Override
			public void onClick (View v) 
			{
				RateHelper.showRate (OfficeAlert.this);
				finish();
			}			
		});    
    
		// Set all UI elements based on office data
		ImageView icon = (ImageView)this.findViewById (R.id.title_img);
		icon.setImageResource (this.office.getMarkerResId());
		
		TextView title = (TextView)this.findViewById (R.id.title);
		title.setText (this.office.title);
		
		TextView address1 = (TextView)this.findViewById (R.id.txt_address); 
		// The two address lines are joined with a newline, so the view shows them as two rows.
		address1.setText (this.office.getAddress1() + '\n' + this.office.getAddress2());
		
		TextView phone = (TextView)this.findViewById (R.id.phone);
		phone.setText (this.office.phone);
    }
}	// End of OfficeAlert class
