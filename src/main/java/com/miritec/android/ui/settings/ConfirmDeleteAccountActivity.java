/*
 * Asks the user why the account is being deleted, confirms with a dialog, then deletes the active
 * member's account through the bound service in a background task. On success it logs out and
 * returns to the main screen. The service is bound in onStart and unbound in onStop. On connect it
 * hands the service a broadcast PendingIntent, registers UpdateReceiver for the same action and
 * builds the member preferences, which the receiver rebuilds when a broadcast flags a family
 * change. Both onStop and onServiceDisconnected cancel that PendingIntent and unregister the
 * receiver.
 */
package com.miritec.android.ui.settings;

import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.preference.Preference;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.miritec.android.data.family.FamilyMember;
import com.miritec.android.safetymap.R;
import com.miritec.android.safetymap.service.Life360Service;
import com.miritec.android.ui.BadgeDrawable;
import com.miritec.android.ui.BaseActivity;
import com.miritec.android.ui.MainActivity;
import com.miritec.android.ui.ProgressAsyncTask;
import com.miritec.android.ui.family.FamilyPhotoCache;
import com.miritec.android.utils.Log;
import com.miritec.android.utils.Metrics;
import com.miritec.android.utils.Utils;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class ConfirmDeleteAccountActivity extends BaseActivity implements ServiceConnection {
	private static final String LOG_TAG = "ConfirmDeleteAccountActivity";
	private static final String FAMILY_UPDATE_ACTION = "com.miritec.ui.FAMILY_SETTINGS_UPDATE";

	private FamilyPhotoCache photoCache;
	private UpdateReceiver updateReceiver;
	private DeleteAccountTask deleteAccountTask;
	
	private RadioGroup radioGroup;
	/**
	 * Arrays.asList in initUI is backed by this array, so the shuffle reorders the array itself;
	 * each instance gets a fresh copy from this initializer.
	 */
	private String[] reasonArray = new String[] {
			"App drains the battery too quickly",
			"Locations are not accurate",
			"App does not update enough",
			"Prefer a different application",
			"This is a duplicate account"
	};
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState, R.layout.settings_confirm_delete_account);
		
		initUI();
		// One receiver per activity instance, reused by every register and unregister pair across
		// reconnects.
		updateReceiver = new UpdateReceiver();
	}
	
	
	@Override
	protected void onStart() {
		super.onStart();
		
		// Add a ServiceConnection to the life360 shared service
		Intent i = new Intent();
		i.setAction(Life360Service.getServiceFullName(this)).setPackage(getPackageName());
		this.bindService(i, this, BIND_AUTO_CREATE);
		
		Metrics.startFlurry(this);
	}
	
	
	
	@Override
	protected void onStop() {
		// FLAG_NO_CREATE only looks up an existing PendingIntent and returns null if none exists,
		// so this cancels only one that an earlier connection registered.
		PendingIntent pIntent = getUpdatePendingIntent(PendingIntent.FLAG_NO_CREATE);
		if (pIntent != null) {
			pIntent.cancel();
		}
		
		try {
			unregisterReceiver(updateReceiver);
		} catch (IllegalArgumentException e) {
			// Not registered, or already unregistered in onServiceDisconnected
		}
		
		this.unbindService(this);
		super.onStop();
		Metrics.stopFlurry(this);
	}
	
	
	private PendingIntent getUpdatePendingIntent(int flag) {
		Intent i = new Intent(FAMILY_UPDATE_ACTION);
		// Request code 0 and a fixed action make every call resolve to the same PendingIntent, so
		// the flag alone decides whether it is looked up, replaced or created.
		return PendingIntent.getBroadcast(this, 0, i, flag);
	}


	@Override
	public void onServiceConnected(ComponentName name, IBinder service) {
		super.onServiceConnected(name, service);
		
		// Replaced on every connection; onBindView below reads the field when it runs, so views
		// bound later use the newest cache.
		this.photoCache = new FamilyPhotoCache(); 
		
		// Listen for updates from the service
		try {
			// FLAG_CANCEL_CURRENT drops any earlier PendingIntent for this action and creates a
			// fresh one, so the service receives a new token on each connect.
			PendingIntent pIntent = getUpdatePendingIntent(PendingIntent.FLAG_CANCEL_CURRENT);
			this.getService().addUpdateListener(pIntent);
		} catch (RemoteException e) {
			Log.e(LOG_TAG, "Could not listener for updates", e);
		}
		
		IntentFilter filter = new IntentFilter(FAMILY_UPDATE_ACTION);
		// Registered on each connect and unregistered in onStop or onServiceDisconnected, so register
		// and unregister must stay paired across reconnects.
		registerReceiver(updateReceiver, filter);		
		
		updateFamily();
	}
	
	
	
	
	/**
	 * Builds one preference per family member. A member returned as null is skipped, and a
	 * RemoteException aborts the remaining members.
	 */
	private void updateFamily() {
		try {
			// One remote call fetches the IDs and one more runs per ID, so a family of 4 costs 5
			// calls to the service.
			final String[] familyUids = getService().getFamilyUserIDs();
			for (String uid : familyUids) {
				final FamilyMember member = this.getService().getFamilyMember(uid);
				if (member == null)
					continue;
				
				Preference preference = new Preference(ConfirmDeleteAccountActivity.this) {
					@Override
					protected void onBindView(View view) {
						super.onBindView(view);
						
						// The photo is looked up by the preference key, which is set to the
						// member's uid below.
						Bitmap memberPic = photoCache.getFamilyPhoto(ConfirmDeleteAccountActivity.this, getKey());
						
						ImageView imageView = (ImageView) view.findViewById(R.id.img_avatar);
						Drawable d = null;
						
						if (memberPic == null) {
							d = getResources().getDrawable(R.drawable.member_photo);
						} else {
							d = new BitmapDrawable(memberPic);
						}
						
						// Badge members without a location unless their instant update status is 1
						if (member.location == null) {
							if (!(member.getInstantUpdateStatus() == 1)) {
							   d = new LayerDrawable(new Drawable[] {d, new BadgeDrawable(ConfirmDeleteAccountActivity.this, member)});
							}
						}
						imageView.setImageDrawable(d);						
						
						// The admin label is shown or hidden from the member's isAdmin field on
						// every bind.
						view.findViewById(R.id.txt_admin).setVisibility(member.isAdmin ? View.VISIBLE : View.GONE);					
					}			
				};
				preference.setKey(uid);
				preference.setTitle(member.getFullName());
				preference.setLayoutResource(R.layout.preference_member);
				
				// Instant update status 2 means the invitation is still pending
				if (member.getInstantUpdateStatus() == 2) {
					preference.setSummary("Waiting for invitation to be accepted");
				} else if (member.getLastLocationUpdate() > 0) {
					String time = Utils.formatDateToAgoString(member.getLastLocationUpdate());
					if (!TextUtils.isEmpty(time)) {
						preference.setSummary("Last Updated: " + time);
					}
				} else {
					preference.setSummary("Is not being tracked");
				}				
				
				preference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
					
					@Override
					public boolean onPreferenceClick(Preference preference) {
						try {
							// The member is re-fetched by key at click time rather than taken from
							// the captured one, so current data is sent, and a member the service
							// no longer has is ignored.
							String uid = preference.getKey();
							FamilyMember member = getService().getFamilyMember(uid);
							if (member != null) {
								Intent intent = new Intent(ConfirmDeleteAccountActivity.this, MemberPreferencesActivity.class);
								intent.putExtra("com.miritec.ui.FAMILY_MEMBER", getService().getFamilyMember(preference.getKey()));
								startActivity(intent);
							}
							
						} catch (RemoteException e) {
							Log.e(LOG_TAG, "Could not get family member", e);
						}
						// Returns true in every case, so the click counts as handled even when the
						// lookup failed.
						return true;
					}
				});
				
				
			}
		} catch (RemoteException e) {
			Log.e(LOG_TAG, "Could not ge family information", e);
		}
	}
	
	
	
	
	
	@Override
	public void onServiceDisconnected(ComponentName name) {
		// The same as onStop, but may have never gotten called
		PendingIntent pIntent = getUpdatePendingIntent(PendingIntent.FLAG_NO_CREATE);
		if (pIntent != null) {
			pIntent.cancel();
		}
		
		unregisterReceiver(updateReceiver);
		super.onServiceDisconnected(name);
	}





	
	private class UpdateReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// A missing extra reads as false, so only broadcasts that explicitly flag a family
			// change trigger a rebuild.
			boolean updateFamilyInfo = intent.getBooleanExtra("com.miritec.service.FAMILY_INFO_CHANGED", false);
			if (updateFamilyInfo) {
				updateFamily();				
			}
		}
	}
	
	private void initUI() {
	    // The shuffle varies the reason order between visits, and "Other" is always appended after
	    // the shuffled reasons.
	    List<String> shuffledList = Arrays.asList(reasonArray);
	    Collections.shuffle(shuffledList);
	    
	    this.radioGroup = (RadioGroup) findViewById(R.id.cancelAccountRadioGroup);
	    for (final String reason : shuffledList) {
		    RadioButton radioButton = new RadioButton(this);
		    radioButton.setText(reason);
		    this.radioGroup.addView(radioButton);
	    }
	    
    	RadioButton radioButton = new RadioButton(this);
    	radioButton.setText("Other");
	    this.radioGroup.addView(radioButton);
	    
	    findViewById(R.id.deleteAccountButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				int radioButtonId = radioGroup.getCheckedRadioButtonId();
				// RadioGroup reports -1 when no button is checked, so deletion cannot proceed
				// until a reason is picked.
				if (radioButtonId == -1) {
					Toast.makeText(ConfirmDeleteAccountActivity.this, "You must select one of the reasons above", Toast.LENGTH_LONG).show();
				} else {
				    RadioButton radioButton = (RadioButton) radioGroup.findViewById(radioButtonId);
				    // The button's visible text is the reason string passed to the delete call.
				    final String reason = radioButton.getText().toString();
				    Log.i(LOG_TAG, reason);
				    
				    AlertDialog.Builder builder = new AlertDialog.Builder(ConfirmDeleteAccountActivity.this);
				    builder.setTitle("Are you sure?");
					builder.setMessage("Your account will be deleted.");
					builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							// The task is created only when the user taps Yes; Cancel has a null
							// listener and just dismisses the dialog.
							deleteAccountTask = new DeleteAccountTask();
							deleteAccountTask.execute(new String[] {reason});
						}
					});
					builder.setNegativeButton("Cancel", null);
					builder.show();
					
					// The event is recorded when the dialog is shown, before the user answers it.
					Metrics.event("account-settings-delete");
				}
			}
		});
	    
	}
	
	
	
	private class DeleteAccountTask extends ProgressAsyncTask<String, Void, Exception> {

		public DeleteAccountTask() {
			super(ConfirmDeleteAccountActivity.this, "Deleting account...");
		}
		
		@Override
		protected Exception doInBackground(String... result) {
			// Only the first argument is read; execute above always passes exactly one reason.
			String reason = result[0];
			
			try {
				getService().deleteAccount(getService().getActiveFamilyMemberID(), reason);
				getService().sync();
				// Any failure is returned as a value rather than thrown; null means both the
				// delete and the sync succeeded.
				return null;
			} catch (Exception e) {
				Log.e(LOG_TAG, "Failed to delete account", e);
				return e;
			}
			
		}

		@Override
		protected void onComplete(Exception e) {
			// If the activity is already finishing, the result is dropped with no toast and no
			// navigation.
			if (ConfirmDeleteAccountActivity.this.isFinishing()) {
				// do nothing
			} else {
				if (e != null) {
					String errMsg = e.getMessage();
					if (TextUtils.isEmpty(errMsg))
						errMsg = getString(R.string.server_fail);
					Toast toast = Toast.makeText(ConfirmDeleteAccountActivity.this, errMsg, Toast.LENGTH_LONG);
					toast.show();				
				} else {
					try {
						// A failed logout is only logged, and navigation to the main screen still
						// happens.
						getService().logout();
					} catch (RemoteException e2) {
						Log.e(LOG_TAG, "Could not log out currently active user", e2);
					}
					Intent intent = new Intent(ConfirmDeleteAccountActivity.this, MainActivity.class);
					// CLEAR_TOP finishes the activities above an existing MainActivity in the
					// task, including this one, instead of stacking a new screen on top.
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(intent);
				}
			}
			
		}
		

	}	
}
