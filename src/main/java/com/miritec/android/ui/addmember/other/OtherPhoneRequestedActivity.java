/*
 * Shows the phone number an invite was sent to and lets the user check whether the member can now
 * be located. Try Locate runs a one-shot progress task that syncs with the service. The task then
 * checks the member's instant-update status and free or paid allowance. A failed check shows an
 * alert and arms a new task; a passed check closes this screen and opens the locating screen for
 * result. Close, or a RESULT_OK from the locating screen, finishes this one with RESULT_OK.
 */
package com.miritec.android.ui.addmember.other;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.RemoteException;
import android.telephony.PhoneNumberUtils;
import android.text.Html;
import android.text.Spanned;
import android.view.View;
import android.widget.TextView;

import com.miritec.android.safetymap.R;
import com.miritec.android.ui.BaseFamilyMemberActivity;
import com.miritec.android.ui.ProgressAsyncTask;
import com.miritec.android.ui.alerts.FamilyMemberNotTrackedAlert;
import com.miritec.android.ui.instantupdate.InstantUpdateAlert;
import com.miritec.android.utils.Log;
import com.miritec.android.utils.Metrics;

/**
 * Phone number was entered, need user to check the "invite" text
 * 
 * Incoming intents:
 * @extra com.miritec.ui.PHONE_NUMBER [ null ]
 */
public class OtherPhoneRequestedActivity extends BaseFamilyMemberActivity {

    private static final String LOG_TAG = "OtherPhoneRequestedActivity";


    private ProgressDialog progressAlert;
    private SyncBeforeTryTask syncBeforeTryTask;


    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle, R.layout.other_phone_requested);

        Intent i = getIntent();
        // The number defaults to an empty string when the extra is absent, so formatNumber
        // receives a non-null value.
        String phoneNumber = "";
        if (i.hasExtra("com.miritec.ui.PHONE_NUMBER")) {
            phoneNumber = i.getStringExtra("com.miritec.ui.PHONE_NUMBER");
        }

        Resources res = getResources();

        String phoneFormatted = PhoneNumberUtils.formatNumber(phoneNumber);
        ((TextView)findViewById(R.id.phone_number)).setText(phoneFormatted);

        // An AsyncTask can run only once, so this field holds the next runnable task and the click
        // handler starts it only while PENDING; taps during a run are ignored.
        syncBeforeTryTask = new SyncBeforeTryTask();
        findViewById(R.id.btn_try_locate).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
            	if (syncBeforeTryTask.getStatus() == AsyncTask.Status.PENDING) {
                    syncBeforeTryTask.execute();
                    Metrics.event("instant-check-invite");
            	}
            }
        });
        
        findViewById(R.id.btn_close).setOnClickListener(new View.OnClickListener() {
        	public void onClick(View view) {
        		setResult(RESULT_OK);
        		finish();
        	}
        });

        String tryLocateText = String.format(
                res.getString(R.string.add_member_other_phone_try_locate_now, getFirstName()));
        Spanned span = Html.fromHtml(tryLocateText);
        ((TextView)findViewById(R.id.txt_try_locate)).setText(span);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // 102 is the request code used for LocateUserAlert below; only a RESULT_OK from that
        // screen is passed back to this screen's caller.
        if (requestCode == 102 && resultCode == RESULT_OK) {
            setResult(resultCode);
            finish();
        }
    }


	/**
     * Updates the user's status.
     */
    private class SyncBeforeTryTask extends ProgressAsyncTask<Void, Void, Void> {

        public SyncBeforeTryTask() {
			super(OtherPhoneRequestedActivity.this, "Checking invite...");
		}

		@Override
        protected Void doInBackground(Void... voids) {
            // A failed sync is only logged, so onComplete still runs its checks on whatever member
            // data is already loaded.
            try {
            	if (lifeInterface != null) {
            		lifeInterface.syncAndWait();
            	}
            } catch (Exception e) {
                Log.e(LOG_TAG, "Could not sync before check");
            }
            return null;
        }

        @Override
        protected void onComplete(Void v) {
            try {
		        // Status 1 counts as tracked; any other value shows the not-tracked alert. The
		        // task is then replaced so Try Locate can be pressed again.
		        if (getFamilyMember().getInstantUpdateStatus() != 1) {
		            FamilyMemberNotTrackedAlert.show(OtherPhoneRequestedActivity.this,
		                    getFamilyMember());
		            syncBeforeTryTask = new SyncBeforeTryTask();
		        }
		        else if (lifeInterface.getInstantUpdateFreeLeft() < 1
		                && !lifeInterface.isInstantUpdatePaid()) {
		            Intent i = createIntent(InstantUpdateAlert.class);
		            i.putExtra("com.miritec.ui.INSTANT_UPDATE_COST", lifeInterface.getInstantUpdatePrice());
		            startActivity(i);
		            syncBeforeTryTask = new SyncBeforeTryTask();
		        }
		        else {
		            // close out
		            setResult(RESULT_OK);
		            finish();
		
		            // start locating after a short delay
		            findViewById(R.id.btn_try_locate).postDelayed(new Runnable() {
		                public void run() {
		                    Intent i = createIntent(LocateUserAlert.class);
		                    startActivityForResult(i, 102);
		                }
		            }, 1000);
		        }
            }
            catch (RemoteException e) {
                Log.e(LOG_TAG, "Could not get instant update status.", e);
            }
        }
    }
}
