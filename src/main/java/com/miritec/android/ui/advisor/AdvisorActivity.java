/*
 * Shows the advisor screen and picks the subscribed or unsubscribed layout based on the active
 * family member. onCreate first shows the unsubscribed layout. Once the service connects,
 * onServiceConnected may replace it with the subscribed one and then sets the map toggle. In the
 * unsubscribed layout, the call button starts the package-level OnStarTask to fetch a number and
 * dial it.
 */
package com.miritec.android.ui.advisor;

import android.content.Intent;
import android.os.Bundle;
import android.os.RemoteException;
import android.view.View;
import android.widget.Button;
import android.widget.ScrollView;
import android.widget.ToggleButton;

import com.miritec.android.safetymap.R;
import com.miritec.android.ui.BaseActivity;
import com.miritec.android.utils.Log;
import com.miritec.android.utils.Metrics;

public class AdvisorActivity extends BaseActivity {

    private static final String LOG_TAG = "AdvisorActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate( savedInstanceState );
        InitUI();
    }
    
    private void InitUI() {    	
        setContentView( R.layout.advisor_screen_unsubscribed );

        ScrollView scrollView = (ScrollView)findViewById( R.id.advisorScrollView );
        
        Button call = (Button)findViewById(R.id.connectToAdvisorButton);
        call.setOnClickListener( new View.OnClickListener() {
            public void onClick(View v) {
                OnStarTask onStarTask = new OnStarTask(AdvisorActivity.this, getService(), true);
                onStarTask.execute();
            }        	
        });
        
        // Resets the scroll position so the newly set layout starts at the top.
        scrollView.scrollTo(0, 0);
	}

	@Override
	protected void onStart() {
		super.onStart();

		Metrics.event("advisor-activity");
	}	

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult( requestCode, resultCode, data );
		
		if ( 102 == requestCode )
		{
			// Only a request-102 child returning something other than 105 resets this screen. The
			// code is passed on as this activity's result, and the layout goes back to
			// unsubscribed until the service connects again.
			if ( 105 != resultCode )
			{
				setResult( resultCode );
				InitUI();
			}
		}
	}
	
	@Override
    public void onServiceConnected() {
        try {
            // The layout set here replaces the one InitUI set, so the call button has to be wired
            // again for the unsubscribed case.
            if ( getService().getActiveFamilyMember().showLiveAdvisor )
            {
            	setContentView( R.layout.advisor_screen_subscribed );
            }
            else
            {
                setContentView( R.layout.advisor_screen_unsubscribed );
                Button call = (Button)findViewById(R.id.connectToAdvisorButton);
    	        call.setOnClickListener( new View.OnClickListener() {
    	            public void onClick(View v) {
    	                OnStarTask onStarTask = new OnStarTask(AdvisorActivity.this, getService(), true);
    	                onStarTask.execute();
    	            }        	
    	        });
            }
           
            // Both layouts must contain R.id.toggleButton, or findViewById returns null and
            // setChecked throws.
            ToggleButton toggleButton = (ToggleButton)findViewById(R.id.toggleButton);

            // Checked only when the member wants the advisor shown on the map and the service also
            // reports the live advisor as enabled. For example, true and false leaves it
            // unchecked.
            if ( getService().getActiveFamilyMember().showAdvisorOnMap() && getService().showLiveAdvisor() ) {
                toggleButton.setChecked( true );
            } else {
                toggleButton.setChecked( false );
            }

            
        } catch (RemoteException e) {
            // The layout may already have been swapped when the second service call fails, leaving
            // the toggle unset.
            Log.e(LOG_TAG, "Unable to get active family member");
        }

    }

}
