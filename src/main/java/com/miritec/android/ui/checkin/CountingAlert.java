/*
 * Shows a ten-second countdown before a panic message goes out. If airplane mode is on, it opens
 * FailedSentAlert and finishes. Otherwise a fading alpha animation runs ten one-second cycles on
 * the countdown text. Each cycle lowers the shared counter, shows the next digit and vibrates.
 * When the animation ends, SendingAlert is opened with type 2. Cancelling resets the animation and
 * finishes, and the isFinishing checks then keep the send from starting.
 */
package com.miritec.android.ui.checkin;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Vibrator;
import android.provider.Settings;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.TextView;

import com.miritec.android.safetymap.R;
import com.miritec.android.ui.BaseActivity;
import com.miritec.android.utils.Metrics;

/** Display countdown dialog before a panic message is sent*/ 
public class CountingAlert extends BaseActivity
{		
	/**
	 * The counter starts one above ten because the first decrement happens in onAnimationStart, so
	 * the first digit shown is 10.
	 */
	private int _counter = 11;
	private Vibrator _vib = null;
	private AlphaAnimation anim = new AlphaAnimation(1.0f, 0.0f);
	private TextView _countdownTxt = null;
	
	/** Called when the activity is first created. */
	@Override
	protected void onCreate (Bundle icicle) 
	{
		// Obtain flight mode setting
		boolean isAirplaneMode = false;
		// The setting reads 1 when airplane mode is on. Zero is the default if it is absent.
		isAirplaneMode = Settings.System.getInt (this.getContentResolver(), Settings.System.AIRPLANE_MODE_ON, 0) == 1;

		// Jump to airplane mode dialog
		if (isAirplaneMode)
		{
			Intent failedIntent = createIntent (FailedSentAlert.class);
			startActivity (failedIntent);
			finish();
		}

    	super.onCreate (icicle, R.layout.counting_alert);
	        
    	// Type 2 gets the panic background. Any other value, including the default of 1, gets the
    	// regular alert background.
    	int type = getIntent().getIntExtra (SendingAlert.EXTRA_TYPE, 1);
    	if (2 == type)
    	{
    		View v = findViewById (R.id.counting_background);
    		v.setBackgroundResource (R.drawable.panic_bg);
    	}
    	else
    	{
    		View v = findViewById (R.id.counting_background);
    		v.setBackgroundResource (R.drawable.alert_bg);
    	}

        initUI();
	}	// End of onCreate
	
	// Initialize ui elements and start the countdown
	private void initUI()
	{
		// Wire up UI
		View cancelBtn = this.findViewById (R.id.cancel_btn);
		cancelBtn.setOnClickListener (new View.OnClickListener()
		{
			@Override
			public void onClick (View v) 
			{
				// Cancelling only stops the countdown. Because finish() is called, a later
				// onAnimationEnd sees isFinishing() and does not send.
				anim.reset();
				Metrics.event("panic-cancel");
				finish();
			}			
		});
		
		_vib = (Vibrator)this.getSystemService (Context.VIBRATOR_SERVICE);
		_countdownTxt = (TextView)this.findViewById (R.id.txt_countdown);
        anim.setInterpolator (new AccelerateInterpolator());
        anim.setRepeatMode (-1);
        // Nine repeats plus the first run give ten cycles of 1000 ms each, which is about ten
        // seconds before onAnimationEnd fires.
        anim.setRepeatCount (9);
        anim.setDuration (1000l);
        anim.setAnimationListener (new Animation.AnimationListener()
        {
			@Override
			public void onAnimationEnd (Animation animation)
			{
				// The send only starts if the countdown was not cancelled.
				if (!isFinishing())
				{
					finish();
					_countdownTxt.setVisibility (View.INVISIBLE);
					Intent i = createIntent (SendingAlert.class);					
					i.putExtra (SendingAlert.EXTRA_TYPE, 2);
					startActivity (i);
				}
			}

			@Override
			public void onAnimationRepeat (Animation animation)
			{
				if (!isFinishing())
				{
					_counter--;
					// The value stays -1 when the counter falls outside 1 to 10. In that case no
					// digit is set and there is no vibration.
					int resource = -1;
					switch (_counter)
					{
						case 1:
							resource = R.drawable.digit_one;
							_countdownTxt.setText ("1");
							break;
						case 2:
							resource = R.drawable.digit_two;
							_countdownTxt.setText ("2");
							break;
						case 3:
							resource = R.drawable.digit_three;
							_countdownTxt.setText ("3");
							break;
						case 4:
							resource = R.drawable.digit_four;
							_countdownTxt.setText ("4");
							break;
						case 5:
							resource = R.drawable.digit_five;
							_countdownTxt.setText ("5");
							break;
						case 6:
							resource = R.drawable.digit_six;
							_countdownTxt.setText ("6");
							break;
						case 7:
							resource = R.drawable.digit_seven;
							_countdownTxt.setText ("7");
							break;
						case 8:
							resource = R.drawable.digit_eight;
							_countdownTxt.setText ("8");
							break;
						case 9:
							resource = R.drawable.digit_nine;
							_countdownTxt.setText ("9");
							break;
						case 10:
							resource = R.drawable.digit_ten;
							_countdownTxt.setText ("10");
							break;
					}
					
					// Resource ids are positive, so any matched digit triggers a half-second
					// vibration.
					if (resource > 0)
					{
						_vib.vibrate (500l);
					}
				}
				
			}

			@Override
			public void onAnimationStart (Animation animation) 
			{
				// Counting the start as a tick gives 11 to 10 on start, then 9 down to 1 across
				// the nine repeats.
				onAnimationRepeat (animation);
			}        	
        });
        
        _countdownTxt.setAnimation (anim);
        // The counter is reset just before starting, because the listener reads this shared field.
        _counter = 11;
        anim.startNow();
	}	// End of initUI
	
}	// End of CountingAlert class
