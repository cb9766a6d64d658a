/*
 * Runs a slideshow of the drawables in SCREENS inside an ImageSwitcher. currSlidePos is the single
 * index that swipes and the left/right buttons move through showNextSlide and showPreviousSlide.
 * changeSlide pairs each move with a slide-in and a slide-out translation and logs a metrics
 * event. Tapping the image fades in the top and bottom bars, which fade out again three seconds
 * after they finish appearing. Reaching the last slide fades in a continue button whose label and
 * target depend on whether the service reports the user as authorized.
 */
package com.miritec.android.ui.tour;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.RemoteException;
import android.view.Display;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageSwitcher;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ViewSwitcher;

import com.miritec.android.safetymap.R;
import com.miritec.android.ui.BaseActivity;
import com.miritec.android.ui.MainActivity;
import com.miritec.android.ui.reg.LoginActivity;
import com.miritec.android.ui.signin.IntroActivity;
import com.miritec.android.utils.Log;
import com.miritec.android.utils.Metrics;

public class TourActivity extends BaseActivity implements ViewSwitcher.ViewFactory {
	
	protected final String LOG_TAG = "TourActivity";
	
	// Change values here to add additional tour screens.
	private static final int[] SCREENS = {
        R.drawable.tour_1,
        R.drawable.tour_2,
        R.drawable.tour_3,
        R.drawable.tour_4,
        R.drawable.tour_5,
        R.drawable.tour_6,
        R.drawable.tour_7,
        R.drawable.tour_8,
        R.drawable.tour_9,
        R.drawable.tour_10,
        R.drawable.tour_11,
        R.drawable.tour_12
    };
	
	ImageSwitcher tour_screen	= null;
	GestureDetector gestureDetector = null;
	GestureDetectorListener gestureListener = null;
	LinearLayout topbar = null;
	FrameLayout bottombar = null;
	
	Animation inFromRight 	= null;
	Animation inFromLeft 	= null;
	
    Animation outToRight 	= null;
    Animation outToLeft 	= null;
    
    Animation appear		= null;
    Animation disappear		= null;
    
    /**
     * Stored position in the array of the iterator.
     */
    int currSlidePos = 0;
    /**
     * Index of the last slide: 11 for the twelve entries in SCREENS.
     */
    int MAX_SLIDE_POS = SCREENS.length - 1;
	
	/**
	 * Required implementation of ImageSwitcher.ViewFactory
	 */
	public View makeView() {
	    // The ImageSwitcher calls this for each of its two child views; every image is stretched
	    // to fill the switcher.
	    ImageView i = new ImageView(this);
	    i.setScaleType(ImageView.ScaleType.FIT_XY);
	    i.setLayoutParams(new ImageSwitcher.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
	    return i;
	}
    /**
     * Shows the next slide in sequence.
     */
    void showNextSlide() {
    	// Increments first and then clamps, so on the last slide 11 becomes 12 and is pulled back
    	// to 11 with no transition or metrics event.
    	currSlidePos++;
        if( currSlidePos > MAX_SLIDE_POS ) {
        	currSlidePos = MAX_SLIDE_POS;
        } else {
        	changeSlide(inFromRight, outToLeft);
        	// The continue button fades in only when the show arrives at the last slide, not when
        	// a move is clamped there.
        	if( currSlidePos == MAX_SLIDE_POS ) {
                Animation anim = new AlphaAnimation(0, 1);
                anim.setDuration(500);
                anim.setInterpolator(new AccelerateInterpolator());
                anim.setAnimationListener(new Animation.AnimationListener() {
                    public void onAnimationEnd(Animation arg0) {
                        Button login = (Button) findViewById(R.id.continue_btn);
                        findViewById(R.id.continue_btn).setVisibility(View.VISIBLE);
                        try {
                            // Unauthorized users get an invitation label and authorized users an
                            // exit label; if the remote check fails, the label is left as the
                            // layout set it.
                            if( getService().isAuthorized() == false)
                                login.setText("Let's get started");
                            else
                                login.setText("Exit Tour");
                        } catch(RemoteException e) {
                            Log.e(LOG_TAG, "Unable to determine if the user is logged in or not");
                        }
                    }
                    public void onAnimationRepeat(Animation arg0) {}
                    public void onAnimationStart(Animation arg0) {}
                });
                findViewById(R.id.continue_btn).setAnimation(anim);
                anim.start();
            }
        }
    }

    /**
     * Shows the previous slide in sequence.
     */
    void showPreviousSlide() {
    	// Leaving the last slide hides the continue button before the index changes.
    	if( currSlidePos == MAX_SLIDE_POS )
    		findViewById(R.id.continue_btn).setVisibility(View.GONE);
    	// On slide 0 the decrement gives -1, which is clamped back to 0 with no transition.
    	currSlidePos--;                	
        if (currSlidePos < 0) {
        	currSlidePos = 0;
        } else {
        	changeSlide(inFromLeft, outToRight);
       		findViewById(R.id.continue_btn).setVisibility(View.GONE);
        }
    }
    
    /**
     * Fades the bars in only when appear is idle (never started, or finished) and the top bar is
     * not already visible, so taps during a fade or while the bars show do nothing.
     */
    void animateBars() {
    	//We don't want to re-animate the bars again if the animation is already going / or visible.
    	if( ( appear.hasStarted() == false || appear.hasEnded() == true ) && topbar.getVisibility() != View.VISIBLE) {
	    	Log.e(LOG_TAG, "Animate bars");
	    	
	    	/*
	    	 * Bring the bars above the slides before animating them.
	    	 */
			topbar.bringToFront();
			// Raising the bars keeps them drawn above the switcher's images during the fade.
			bottombar.bringToFront();
			
			// The bars start INVISIBLE, and appear's onAnimationStart switches them to VISIBLE.
			topbar.setVisibility(View.INVISIBLE);
	    	bottombar.setVisibility(View.INVISIBLE);
	    	
	    	
	    	// Both bars share one animation object, so they fade together and the appear listener
	    	// runs once for each fade.
	    	topbar.setAnimation(appear);
	    	bottombar.setAnimation(appear);
	    	
	    	
			appear.startNow();

    	}
    }
    
    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle, R.layout.tour_screen);
        
        // Fades take 750 ms and slide moves take 500 ms, all with an accelerating interpolator.
        disappear = new AlphaAnimation(1, 0);
        disappear.setDuration(750);
        disappear.setInterpolator(new AccelerateInterpolator());
        
        appear = new AlphaAnimation(0, 1);
        appear.setDuration(750);
        appear.setInterpolator(new AccelerateInterpolator());
        
		// Translations are relative to the parent width: +1.0 starts one full width to the right
		// and ends at 0, so the new slide enters from the right.
		inFromRight 	= new TranslateAnimation(Animation.RELATIVE_TO_PARENT,  +1.0f, Animation.RELATIVE_TO_PARENT,  0.0f,
				Animation.RELATIVE_TO_PARENT,  0.0f, Animation.RELATIVE_TO_PARENT,   0.0f
				);
		inFromRight.setInterpolator(new AccelerateInterpolator());
		inFromRight.setDuration(500);

		inFromLeft 	= new TranslateAnimation(Animation.RELATIVE_TO_PARENT,  -1.0f, Animation.RELATIVE_TO_PARENT,  0.0f,
				Animation.RELATIVE_TO_PARENT,  0.0f, Animation.RELATIVE_TO_PARENT,   0.0f	
				);
		inFromLeft.setInterpolator(new AccelerateInterpolator());
		inFromLeft.setDuration(500);

        outToRight 	= new TranslateAnimation(Animation.RELATIVE_TO_PARENT,  0.0f, Animation.RELATIVE_TO_PARENT, +1.0f,
				Animation.RELATIVE_TO_PARENT,  0.0f, Animation.RELATIVE_TO_PARENT,   0.0f	
				);
        outToRight.setInterpolator(new AccelerateInterpolator());
        outToRight.setDuration(500);        

        outToLeft 	= new TranslateAnimation(Animation.RELATIVE_TO_PARENT,  0.0f, Animation.RELATIVE_TO_PARENT, -1.0f,
				Animation.RELATIVE_TO_PARENT,  0.0f, Animation.RELATIVE_TO_PARENT,   0.0f	
				);
        outToLeft.setInterpolator(new AccelerateInterpolator());
        outToLeft.setDuration(500);
        
        tour_screen = (ImageSwitcher) findViewById(R.id.tour_screen);
        tour_screen.setFactory(this);
        // Starts on tour_1 to match currSlidePos 0.
        tour_screen.setImageResource(R.drawable.tour_1);
        
        /*Add a gesture detector*/
		tour_screen.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				// The field is read when each touch arrives, so assigning the detector further
				// down is enough. When the listener returns false, the touch goes on to the
				// switcher's own handling, which includes the click listener that shows the bars.
				return gestureDetector.onTouchEvent(event);
			}
		});
		
		tour_screen.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				animateBars();	
			}
		});
		
		gestureListener = new GestureDetectorListener();
		gestureDetector = new GestureDetector( this , gestureListener );
		
		/*The bars at the top and bottom of the screen*/
		topbar = (LinearLayout) findViewById( R.id.exit_bar );
		bottombar= (FrameLayout)findViewById(R.id.bottom_bar);

		findViewById(R.id.exit_tour_btn).setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
            	Metrics.event("tour-exit");
				finish();        			
			}
		});
		
		findViewById(R.id.left).setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				showPreviousSlide();
			}
		});
		
		findViewById(R.id.right).setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				showNextSlide();
			}
		});
		
		Display dply = getWindowManager().getDefaultDisplay(); 		
		/*We need to adjust button based on the screen height*/
		int height = dply.getHeight();
		// The continue button's top margin is 30% of the display height, e.g. 800 px gives 240.
		float fheight = Integer.valueOf(height).floatValue() * 0.30f; 
		
		Button continue_btn = (Button)findViewById(R.id.continue_btn);
		ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) continue_btn.getLayoutParams();
		
		// Edits the button's existing layout params in place and keeps its left, right and bottom
		// margins.
		lp.setMargins(
		lp.leftMargin, 
		Float.valueOf(fheight).intValue(), 
		lp.rightMargin,
		lp.bottomMargin);
		
		findViewById(R.id.continue_btn).setOnClickListener( new View.OnClickListener() {
			public void onClick(View arg0) {
				finish();				
        		try {
					// Unauthorized users go to LoginActivity and authorized users to MainActivity,
					// both with the same slide transition; a failed remote check is only logged.
					if(getService().isAuthorized() == false) {
						Intent i = createIntent(LoginActivity.class);
						startActivityForResult(i, 100);
						overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
					} else {
						
						Intent intent = new Intent(TourActivity.this, MainActivity.class);
						startActivity(intent);
						overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
					}
        		} catch(RemoteException e) {
        			Log.e(LOG_TAG, "Exception occurred trying to access the Life360 Service");
        		}

			}
		});
		
		// The bars stay hidden until a tap on the image calls animateBars.
		topbar.setVisibility(View.GONE);
		bottombar.setVisibility(View.GONE);
		
		appear.setAnimationListener( new Animation.AnimationListener() {
			public void onAnimationStart(Animation animation) {

				Log.e(LOG_TAG, "Appear start");
				topbar.setVisibility(View.VISIBLE);
				bottombar.setVisibility(View.VISIBLE);
			}
			
			public void onAnimationRepeat(Animation animation) {
				
			}
			
			public void onAnimationEnd(Animation animation) {

				Log.e(LOG_TAG, "Appear End");
				// Three seconds after the fade-in ends, a task posted on the switcher's handler
				// starts the shared fade-out on both bars.
				tour_screen.postDelayed(new Runnable() {
				     public void run() {
							Log.e(LOG_TAG, "onDelay...");
						    topbar.setAnimation(disappear);
						    bottombar.setAnimation(disappear);

						    disappear.startNow();	
							topbar.invalidate();
							bottombar.invalidate();
				     }
				}, 3000);
			}
		});
		
		disappear.setAnimationListener( new Animation.AnimationListener() {
			public void onAnimationStart(Animation animation) {
				Log.e(LOG_TAG, "Disappear start");
				

			}
			
			public void onAnimationRepeat(Animation animation) {
				
			}
			
			public void onAnimationEnd(Animation animation) {
				Log.e(LOG_TAG, "Disappear end");
				// Setting GONE after the fade-out lets animateBars pass its visibility check on
				// the next tap.
				topbar.setVisibility(View.GONE);
				bottombar.setVisibility(View.GONE);
			}
		});
    }
    
    @Override
	protected void onStart()
	{
		super.onStart();
		Metrics.event("tour");
	}

    @Override
    protected void  onStop() {
    	super.onStop();
    	Metrics.event("tour-end");
    }
    
    private void changeSlide(Animation in, Animation out) {
        // Events are numbered from 1, e.g. index 2 logs "tour-3".
        Metrics.event(String.format("tour-%d", currSlidePos + 1));
    	int imageResId = SCREENS[currSlidePos];
        tour_screen.setInAnimation(in);
        tour_screen.setOutAnimation(out);
        tour_screen.setImageResource(imageResId);
    }
    
    /**
     * Returns true when the user is authorized, or when the launching intent's data has host
     * "login" or a path containing "merge/android". Otherwise it finishes, opens IntroActivity and
     * returns false. A RemoteException is logged and the method returns true.
     */
    private boolean checkAuthorized() {
        Uri uri = getIntent().getData();
        try {
			if(getService().isAuthorized() == false) {
				if(uri == null ||
				   !("login".equals(uri.getHost()) || uri.getPath().contains("merge/android"))) {
					finish();
					
					Intent intent = new Intent(getApplicationContext(), IntroActivity.class);
					startActivity(intent);
					return false;
				}
			}
		} catch (RemoteException e) {
			Log.e(LOG_TAG, "Couldn't check authorized state", e);
		}
		
        return true;
	}	
	
     
    /**
     * Detects horizontal swipes and moves to the next or previous slide.
     */
    class GestureDetectorListener extends GestureDetector.SimpleOnGestureListener {
    	
        /**
         * Distances are in pixels and velocity in pixels per second, the units MotionEvent and
         * GestureDetector report.
         */
        final int SWIPE_MIN_DISTANCE = 120;
        final int SWIPE_MAX_OFF_PATH = 250;
        final int SWIPE_THRESHOLD_VELOCITY = 200;
        
        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
                               float velocityY) {
            boolean result = false;
                // A leftward fling of more than 120 px at over 200 px/s (e.g. x 400 to 200 at 500
                // px/s) advances, and the mirror rightward fling goes back. The result is true
                // only when one of these two cases runs.
                if( (e1.getX() - e2.getX()) > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
                	// Swiping Left
                    result = true;
                	showNextSlide();
                } else if ((e2.getX() - e1.getX()) > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
                	// Swiping Right
                   result = true;
                    showPreviousSlide();
                }
            return result;
        }
    }
}
