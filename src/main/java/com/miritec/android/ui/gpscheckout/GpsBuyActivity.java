/*
 * Offers a GPS tracking device for purchase through three actions: a no-thanks button, a buy
 * button that opens the checkout screen for result, and a description whose trailing words open a
 * details screen. Result code 105 is set as the default, so leaving with back returns it. Any
 * other result that comes back from checkout is passed up, and this screen then finishes.
 */
package com.miritec.android.ui.gpscheckout;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.TextView;

import com.miritec.android.safetymap.R;
import com.miritec.android.ui.BaseFamilyMemberActivity;
import com.miritec.android.ui.alerts.GpsDetailsAlert;
import com.miritec.android.utils.Metrics;

public class GpsBuyActivity extends BaseFamilyMemberActivity
{	 
	/** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle, R.layout.gps_buy_screen);

        // Default result until a button or a checkout result replaces it.
        setResult(105);
    
        findViewById(R.id.no_thanks_btn).setOnClickListener(new OnClickListener() { 
			public void onClick(View v) {
				// Declining returns RESULT_OK rather than the default 105.
				setResult(RESULT_OK);
				finish();
			}
		});
        
        findViewById(R.id.buy_btn).setOnClickListener(new OnClickListener() {    
			
			@Override
			public void onClick(View arg0) {
				Intent i = createIntent(GpsCheckoutActivity.class);
				startActivityForResult(i,102);
			}
		});
        
        TextView gps_details_txt = (TextView)findViewById(R.id.gps_txt);
        SpannableString spannableString = new SpannableString("Our palm size GPS tracking device will allow you " +
        		"to track people, pets or things with this app! Full Details");
        
        ClickableSpan clickableSpan = new ClickableSpan() {
        @Override public void onClick(View view) {
		            	Intent i = createIntent(GpsDetailsAlert.class);
        				startActivity(i);
		            }
		          };
		
        // Offsets 96 to 108 cover exactly "Full Details", the last 12 characters of the
        // 108-character text; editing the sentence means moving all three spans' offsets.
        spannableString.setSpan(clickableSpan, 96, 108 , 0);
		spannableString.setSpan(new ForegroundColorSpan(Color.BLUE), 96, 108, 0);
		spannableString.setSpan(new StyleSpan(Typeface.BOLD), 96, 108, 0);
		
        // LinkMovementMethod is what lets the ClickableSpan react to taps.
        gps_details_txt.setMovementMethod(LinkMovementMethod.getInstance());
        gps_details_txt.setText(spannableString, TextView.BufferType.SPANNABLE);
    }
    
    @Override protected void onStart()
    {
    	super.onStart();
    	Metrics.event("zoombak-purchase");
    }
     
    protected void onActivityResult(int requestCode, int resultCode, Intent i) {
    	super.onActivityResult(requestCode, resultCode, i);
    	// Checkout sets 105 as its default in onCreate, so that code keeps this screen open; any
    	// other code is passed up, this screen finishes, and the success event is logged.
    	if (requestCode == 102 && resultCode != 105) {
    		setResult(resultCode);
    		finish();
    		Metrics.event("zoombak-purchase-success");
    	}
    }
}
