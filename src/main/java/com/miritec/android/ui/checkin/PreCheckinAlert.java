package com.miritec.android.ui.checkin;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.miritec.android.database.SettingsProvider;
import com.miritec.android.safetymap.R;
import com.miritec.android.ui.BaseActivity;
import com.miritec.android.ui.QuickNoteActivity;
import com.miritec.android.utils.Log;

/** Display Dialog that pre-warns you before untagged message is sent */
public class PreCheckinAlert extends BaseActivity
{
	private final static String LOG_TAG = "PreCheckinAlert";

	private final static String EXTRA_NEXT_DIALOG = "com.miritec.ui.NEXT_DIALOG";
	
	/**
	 * Create a send message intent. This method return an intent which will create an dialog alerting
	 * users that their message is about to go out. If you don't want this behavior in your intent,
	 * this method will check the preference for you. Passed in intent should be something like {@link QuickNoteActivity}
	 * or {@link CountingAlert}.
	 * @param context - Context
	 * @param nextDialog - Activity that dialog will launch next if user consents
	 * @param bypassConfirmPopup - Should confirmation popup dialog just be skipped? Use this
	 * parameter to override the application wide confirm pref.
	 * @return - Intent to use when calling startActivity.
	 */
    public static Intent createSendMessageIntent (Context context, Intent nextDialog, boolean bypassConfirmPopup)
    {
    	// The confirm screen is used only when the caller does not bypass it and the
    	// "show_message_alert" pref is true, which is the default.
    	if ((!bypassConfirmPopup) && (SettingsProvider.getBoolean (context, "show_message_alert", true)))
    	{
			Intent intent = new Intent();
			intent.setClass (context, PreCheckinAlert.class);
	    	// The next intent is carried inside this one as a Parcelable extra, and the Continue
	    	// button reads it back.
	    	intent.putExtra (EXTRA_NEXT_DIALOG, nextDialog);
	    	return intent;
    	}
    	else
    	{
    		// Bypass popup, just return the next dialog intent
    		return nextDialog;
    	}
    }
    
    public static Intent createSendMessageIntent (Context context, Intent nextDialog)
    {
    	return createSendMessageIntent (context, nextDialog, false);
    }
    
    /**
     * Type 2 leads to the panic countdown and type 1 to a direct check-in; any other value opens a
     * quick note. The action string set below follows the same mapping.
     */
    public static Intent createSendMessageIntent(Context ctx, int type)
    {
        Intent i;
        
        if (type == 2)
        {
        	i = new Intent(ctx,CountingAlert.class);
        	i.putExtra (SendingAlert.EXTRA_TYPE, 2);
        }
        else
        if (type == 1)
        {
        	i = new Intent(ctx,SendingAlert.class);
        	i.putExtra (SendingAlert.EXTRA_TYPE, 1);
        }
        else
        {
        	i = new Intent(ctx,QuickNoteActivity.class);
        }
        
        // The returned intent may be the wrapper or the target itself, so the action is set on
        // whichever one comes back.
        Intent intent = PreCheckinAlert.createSendMessageIntent(ctx, i, false);
        if (type == 2)
        {
        	intent.setAction ("com.miritec.panic");
        }
        else
    	if (type == 1)
        {
        	intent.setAction ("com.miritec.checkin");
        }
        else
        {
        	intent.setAction ("com.miritec.quicknote");
        }
        return intent;
    }

	@Override
	protected void onCreate (Bundle icicle)
	{		
		Intent nextDialog = (Intent)getIntent().getParcelableExtra (EXTRA_NEXT_DIALOG);
		
		// Only show popup if user preference says so
    	if (!SettingsProvider.getBoolean (this, "show_message_alert", true))
    	{
    		finish();
    		startActivity (nextDialog);
    	}
    	
    	super.onCreate (icicle, R.layout.precheckin_alert);

    	// Initialize background based on type of button
    	int type = getIntent().getIntExtra (SendingAlert.EXTRA_TYPE, 1);
    	// Both branches set the same background, so type does not change how this screen looks.
    	if (2 == type)
    	{
    		View panicbg = findViewById (R.id.prechekin_background);
    		panicbg.setBackgroundResource (R.drawable.alert_bg);
    	}
    	else
    	{
    		View alertbg = findViewById (R.id.prechekin_background);
    		alertbg.setBackgroundResource (R.drawable.alert_bg);
    	}
	       
		// UI setup stuff
    	View continueBtn = this.findViewById (R.id.continue_btn);
    	continueBtn.setOnClickListener (new View.OnClickListener()
    	{
			@Override
			public void onClick (View v)
			{
				Intent i = (Intent)getIntent().getParcelableExtra (EXTRA_NEXT_DIALOG);
				Log.e (LOG_TAG, "firing intent: " + i);
				startActivity (i);
				finish();
			}    		
    	});
    	
    	CheckBox dont_show = (CheckBox)this.findViewById (R.id.prechekin_dont_show);
    	dont_show.setOnCheckedChangeListener (new CompoundButton.OnCheckedChangeListener()
    	{
			@Override
			public void onCheckedChanged (CompoundButton buttonView, boolean isChecked)
			{
				// Set whether or not to show alert based on state of checkbox
				SettingsProvider.set (PreCheckinAlert.this, "show_message_alert", !isChecked);
			}    		
    	});			
    }    
}	// End of PreCheckinAlert class
