/*
 * Shows the account settings screen from a preference resource. Once the bound service connects,
 * it wires the password preference to the active member and hides the cancel entry for members who
 * are not admins. The service is bound in onStart and unbound in onStop, so the connection
 * callbacks and this setup run again on every start. The stored service reference is cleared when
 * the connection drops.
 */
package com.miritec.android.ui.settings;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.preference.Preference;
import android.preference.PreferenceActivity;

import com.miritec.android.data.Settings;
import com.miritec.android.data.family.FamilyMember;
import com.miritec.android.safetymap.R;
import com.miritec.android.safetymap.service.Life360Service;
import com.miritec.android.safetymap.service.Life360ServiceInterface;
import com.miritec.android.utils.Log;
import com.miritec.android.utils.Metrics;

public class AccountSettingsActivity extends PreferenceActivity implements ServiceConnection {
	private static final String LOG_TAG = "AccountSettingsActivity";
	
	public static int LOGOUT = 1;
	public static int DONE = 2;
	
	public static final String EXTRA_ACTIVE_NAME = "com.miritec.ui.ADMIN_NAME";
	private Life360ServiceInterface lifeService;
	private Settings settings;

	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		
		addPreferencesFromResource(R.xml.account_settings);

		
	}
	
	
	@Override
	protected void onStart() {
		super.onStart();
		
		// Add a ServiceConnection to the life360 shared service
		Intent i = new Intent();
		// The explicit package limits the bind to a service implemented inside this app.
		i.setAction(Life360Service.getServiceFullName(this)).setPackage(getPackageName());
		this.bindService(i, this, BIND_AUTO_CREATE);
		
		Metrics.startFlurry(this);
		Metrics.event("settings");
	}


	@Override
	protected void onStop() {
		super.onStop();
		
		this.unbindService(this);
		Metrics.stopFlurry(this);
	}
	
	
	
	@Override
	public void onServiceConnected(ComponentName name, IBinder service) {
		this.lifeService = Life360ServiceInterface.Stub.asInterface(service);
		
		// The cast throws ClassCastException unless the preference resource declares the
		// "password" key as a PasswordPreference.
		PasswordPreference passwordPref = (PasswordPreference) findPreference("password");
		try {
			// setUserId runs first, so if fetching the member ID throws, setLifeService is skipped
			// and the preference never receives the service.
			passwordPref.setUserId(lifeService.getActiveFamilyMemberID());
			passwordPref.setLifeService(lifeService);
		} catch (RemoteException e) {
			Log.e(LOG_TAG, "Could not set up password button", e);
		}
		
		// Defaults to admin, so a null member or a failed remote call leaves the cancel entry
		// visible.
		boolean isAdmin = true;
		try {
			FamilyMember fm = this.lifeService.getActiveFamilyMember();
			if (fm != null) {
				isAdmin = fm.isAdmin();
			}
		} catch (RemoteException e) {
			Log.e(LOG_TAG, "Could not get admin status for active family member", e);
		}
		
		Preference pref = findPreference("cancel");
		if (!isAdmin) {
			getPreferenceScreen().removePreference(pref);
		}
		
	}
	
	
	@Override
	public void onServiceDisconnected(ComponentName name) {
		this.lifeService = null;		
	}


	
	
	
	
	
}
