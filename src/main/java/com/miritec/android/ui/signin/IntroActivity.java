/*
 * First screen a signed-out user sees. It renders HTML markup in three text views taken from the
 * layout. When the base activity reports the service connection, the screen changes its loading
 * text to a tap prompt and starts listening for gestures; if the service says the user is already
 * authorized, it finishes and opens MainActivity instead. A single tap launches WelcomeActivity
 * for a result, and a RESULT_OK from there is passed on to this activity's caller before it
 * closes.
 */
package com.miritec.android.ui.signin;

import android.content.Intent;
import android.os.Bundle;
import android.os.RemoteException;
import android.text.Html;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.TextView;

import com.miritec.android.safetymap.R;
import com.miritec.android.ui.BaseActivity;
import com.miritec.android.ui.MainActivity;
import com.miritec.android.ui.reg.WelcomeActivity;
import com.miritec.android.utils.Log;
import com.miritec.android.utils.Metrics;

public class IntroActivity extends BaseActivity implements GestureDetector.OnGestureListener {

	private static final String LOG_TAG = "IntroActivity";
	
	private GestureDetector gestureDetector;
	
    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle icicle)
    {
        super.onCreate(icicle, R.layout.intro_screen_1);
        
        /*Render HTML markup in txt_avatar*/
        TextView txtAvatar = (TextView)findViewById(R.id.txt_avatar);
        // Reads the text declared in the layout and sets it again parsed as HTML, so markup in the
        // string resource is rendered.
        txtAvatar.setText(Html.fromHtml(txtAvatar.getText().toString()));        

        /*Render HTML markup in txt_checkin*/
        TextView txtCheckin = (TextView)findViewById(R.id.txt_checkin);
        txtCheckin.setText(Html.fromHtml(txtCheckin.getText().toString()));
        
        /*Render HTML markup in txt_safety*/
        TextView txtSafety = (TextView)findViewById(R.id.txt_safety);
        txtSafety.setText(Html.fromHtml(txtSafety.getText().toString()));
 
    }

    @Override
	protected void onStart()
	{
		super.onStart();
		Metrics.event("intro-first");
	}
    
    @Override
    public void onServiceConnected() {
    	super.onServiceConnected();
    	
    	TextView txtLoading = (TextView)findViewById(R.id.txt_loading);
        txtLoading.setText("Tap to Continue");

        // When the user taps the screen the welcome screen is launched
        gestureDetector = new GestureDetector(this,this);
        
    	// A failed remote check is only logged, and the intro stays on screen waiting for a tap.
    	try {
			if(lifeInterface.isAuthorized()) {
				finish();
			
				Intent intent = new Intent(this, MainActivity.class);
				startActivity(intent);
			}
		} catch (RemoteException e) {
			Log.e(LOG_TAG, "Could not check authorized state", e);
		}
    }
    
    
    
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev)
    {
        // The detector stays null until onServiceConnected, so touches before the connection reach
        // only the normal views.
        if(gestureDetector != null)
            gestureDetector.onTouchEvent(ev);
        // Gestures are observed without being consumed: every event still continues through normal
        // dispatch.
        return super.dispatchTouchEvent(ev);
    }
    
    
    
	@Override
	public boolean onDown(MotionEvent event) {
		// These gesture callbacks do nothing; only a single tap drives this screen.
		return false;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		return false;
	}

	@Override
	public void onLongPress(MotionEvent event) {
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
		return false;
	}

	@Override
	public void onShowPress(MotionEvent event) {
	}

	@Override
	public boolean onSingleTapUp(MotionEvent ev) {
		Intent i = new Intent(this, WelcomeActivity.class);
		// onActivityResult checks only resultCode, not this request code.
		startActivityForResult(i, 100);
		overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
		return true;
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// Any other result, such as backing out of the welcome screen, leaves the intro open.
		if(resultCode == RESULT_OK) {
			setResult(RESULT_OK);
			finish();
		}
	}
}
