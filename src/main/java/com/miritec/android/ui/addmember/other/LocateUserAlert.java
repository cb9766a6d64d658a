/*
 * Shows a waiting screen while a member is located, then routes to an outcome screen. Once the
 * service connects, an AsyncTask registers a broadcast receiver and asks the service to start
 * locating, passing a one-shot PendingIntent aimed at that receiver. It then blocks its worker
 * thread until the receiver flags a result. The receiver and the task share locateError and the
 * task's lock and flag. When the task ends it unregisters the receiver, finishes, and shows an
 * error toast, the could-not-locate screen or the success screen; cancelling from Close or onStop
 * only unregisters and finishes.
 */
package com.miritec.android.ui.addmember.other;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.miritec.android.safetymap.R;
import com.miritec.android.ui.BaseFamilyMemberActivity;
import com.miritec.android.utils.Log;
import com.miritec.android.utils.Metrics;

/**
 * Users shown loading animations while waiting for instant update to complete.
 * 
 * Incoming intents:
 * @extra com.miritec.android.ui.LOCATING_TRANSACTION_ID [ null ] - if set, no new locate request is sent
 */
public class LocateUserAlert extends BaseFamilyMemberActivity {

	private static final String LOG_TAG = "LocateUserAlert";


    public static final String EXTRA_LOCATING =
        "com.miritec.android.ui.LOCATING_TRANSACTION_ID";

    private static final String LOCATION_FOUND_ACTION =
        "com.miritec.android.ui.LocateUserAlert.LOCATION_FOUND";

    private InstantUpdateTask instantTask;
    /**
     * The receiver writes this on the main thread and onPostExecute reads it; it is true when the
     * service's broadcast carried the LOCATING_FAILED extra.
     */
    private boolean locateError = false;


    @Override
    protected void onStart() {
        super.onStart();
        Metrics.event("instant-locate-user");
    }

    @Override
    protected void onStop() {
        // Cancelling with interrupt wakes the worker out of wait(), so the thread does not stay
        // blocked once the screen is hidden.
        if (instantTask != null && instantTask.getStatus() == AsyncTask.Status.RUNNING) {
            instantTask.cancel(true);
        }
        super.onStop();
    }

    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle, R.layout.locate_user);

        Resources res = getResources();

        String infoText = res.getString(R.string.add_member_other_phone_location_information);
        Spanned span = Html.fromHtml(infoText);
        ((TextView)findViewById(R.id.information)).setText(span);

        findViewById(R.id.btn_close).setOnClickListener(new View.OnClickListener() {
        	public void onClick(View view) {
        		instantTask.cancel(true);
        	}
        });
        
        // The task is created here but not run. An AsyncTask runs only once, and execution waits
        // for onServiceConnected because the worker calls into lifeInterface.
        instantTask = new InstantUpdateTask();
    }

    @Override
    public void onServiceConnected() {
        // The PENDING check keeps a repeated connection callback from executing the same task
        // twice, which AsyncTask would reject with IllegalStateException.
        if (instantTask != null && instantTask.getStatus() == AsyncTask.Status.PENDING) {
            instantTask.execute(getUid(), getIntent().getStringExtra(EXTRA_LOCATING));
        }
    }


    /**
     * Waits for service response.
     */
    private class LocationResultReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (instantTask != null) {
                locateError =
                    intent.getBooleanExtra("com.miritec.service.LOCATING_FAILED", false);
    
                // The flag is set under the lock before notifyAll, so a broadcast that arrives
                // before the worker starts waiting is still seen by the while loop and the signal
                // is not lost.
                synchronized (instantTask.waitLock) {
                    instantTask.resultReceived = true;
                    instantTask.waitLock.notifyAll();
                }
            }
        }
    }

    private class InstantUpdateTask extends AsyncTask<String, Void, Exception> {
        private final Object waitLock = new Object();
        private boolean resultReceived = false;
        private LocationResultReceiver receiver;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            receiver = new LocationResultReceiver();
            IntentFilter filter = new IntentFilter(LOCATION_FOUND_ACTION);
            // This runs on the main thread before doInBackground, so the receiver is in place
            // before the locate request can trigger the broadcast.
            LocateUserAlert.this.registerReceiver(receiver, filter);
        }

        @Override
        protected Exception doInBackground(String... strings) {
            String userId = strings[0];
            String transactionId = strings.length > 1 ? strings[1] : null;

            Intent i = new Intent(LOCATION_FOUND_ACTION);
            PendingIntent listener =
                PendingIntent.getBroadcast(LocateUserAlert.this, 0,
                                           i, PendingIntent.FLAG_ONE_SHOT);

            try {
                // With a transaction id the request is taken to be under way already, so the task
                // only waits for its broadcast.
                if (transactionId == null) {
                    lifeInterface.startLocating(userId, listener);
                }
                synchronized (waitLock) {
                    // Looping on the flag guards against spurious wakeups; the wait ends only
                    // after the receiver sets the flag, or by interrupt.
                    while (!resultReceived) {
                        waitLock.wait();
                    }
                }
            } catch (InterruptedException e) {
                // An interrupt means the task was cancelled, so the exception is returned without
                // being logged.
                return e;
            } catch (Exception e) {
                Log.e(LOG_TAG, "Instant update request failed", e);
                return e;
            }
            return null;
        }

        @Override
        protected void onCancelled() {
        	if (receiver != null) {
        		try {
    				unregisterReceiver(receiver);
    			} catch (IllegalArgumentException e) {
    				Log.d(LOG_TAG, "LocationResultReceiver not registered");
    			} finally {
    				receiver = null;
    			}
        	}
        	Metrics.event("odl-locating-hide");
        	LocateUserAlert.this.finish();
        }
        
        @Override
        protected void onPostExecute(Exception e) {
        	if (receiver != null) {
        		try {
    				unregisterReceiver(receiver);
    			} catch (IllegalArgumentException e1) {
    				Log.d(LOG_TAG, "LocationResultReceiver not registered");
    			} finally {
    				receiver = null;
    			}
        	}

        	LocateUserAlert.this.finish();

        	if (e instanceof InterruptedException) {
                setResult(RESULT_OK);
        	}
        	else if (e != null) {
   				String errMsg = e.getMessage();
   				// An exception with a null or empty message falls back to the generic
   				// server-failure text.
   				if (TextUtils.isEmpty(errMsg)) {
   					errMsg = getString(R.string.server_fail);
   				}
                Toast toast = Toast.makeText(LocateUserAlert.this, errMsg, Toast.LENGTH_LONG);
                toast.show();
        	}
        	else if (locateError) {
        		Metrics.event("odl-locating-error");
                Intent i = createIntent(CouldNotLocateAlert.class);
                i.putExtra(CouldNotLocateAlert.EXTRA_ODL_APP,
                        getFamilyMember().getLocateOnDemandType() == 2);
                startActivity(i);
        	}
        	else {
        		Metrics.event("odl-locating-success");
                Intent i = new Intent();
                // The incoming extras, including any transaction id, are passed on to the success
                // screen.
                i.putExtras(getIntent().getExtras());
                i.setClass(LocateUserAlert.this, OtherPhoneSuccessAlert.class);
                startActivity(i);
        	}
        }
    }
}
