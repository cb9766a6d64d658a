/*
 * Shows the settings screen from an XML preference hierarchy and holds a binding to the background
 * service while the screen is visible: it binds in onStart and unbinds in onStop. Once connected,
 * the map preference receives the active member's id. Changing the logout preference logs out
 * through the service, returns LOGOUT to the caller and opens the login screen.
 */
package com.miritec.android.ui.settings;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.text.TextUtils;

import com.miritec.android.data.Settings;
import com.miritec.android.safetymap.R;
import com.miritec.android.safetymap.service.Life360Service;
import com.miritec.android.safetymap.service.Life360ServiceInterface;
import com.miritec.android.ui.reg.LoginActivity;
import com.miritec.android.utils.Log;
import com.miritec.android.utils.Metrics;

public class SettingsActivity extends PreferenceActivity implements ServiceConnection {
	private static final String LOG_TAG = "SettingsActivity";
	public static final String EXTRA_ACTIVE_NAME = "com.miritec.ui.ADMIN_NAME";
	/**
	 * Result codes for the starting activity. LOGOUT is set when the user logs out.
	 */
	public static int LOGOUT = 1;
	public static int DONE = 2;
	private static final int ACCOUNT_SETTINGS_PATH = 20;
	
	private Life360ServiceInterface lifeService;
	private Settings settings;
	
	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		
		addPreferencesFromResource(R.xml.settings);
		
		final Preference pref = findPreference("logout");
		String name = getIntent().getStringExtra(EXTRA_ACTIVE_NAME);
		// The summary names the signed-in user only when the starting intent supplies a non-empty
		// name.
		if (!TextUtils.isEmpty(name)) {
			pref.setSummary(String.format(getString(R.string.logged_in_as), name));
		}
		// lifeService is null until onServiceConnected runs, so logout depends on the binding made
		// in onStart. A RemoteException is only logged, and the activity stays open.
		pref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference,
					Object newValue) {
				try {
					lifeService.logout();
					setResult(LOGOUT);
					finish();
					Intent welcomeIntent = new Intent(SettingsActivity.this, LoginActivity.class);
					// Forwards this activity's extras so the login screen receives the same
					// inputs.
					welcomeIntent.putExtras(getIntent());
					startActivityForResult(welcomeIntent, 100);
				} catch (RemoteException e) {
					Log.e(LOG_TAG, "Could not log out");
				}
				return true;
			}
		});
	}	

	@Override
	protected void onStart() {
		super.onStart();
		Intent i = new Intent();
		i.setAction(Life360Service.getServiceFullName(this)).setPackage(getPackageName());
		bindService(i, this, Context.BIND_AUTO_CREATE);
		
		Metrics.startFlurry(this);
		Metrics.event("settings");
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		// Pairs with bindService in onStart, so each visible period holds one binding.
		unbindService(this);
		
		Metrics.stopFlurry(this);
	}

	@Override
	public void onServiceConnected(ComponentName name, IBinder service) {
		lifeService = Life360ServiceInterface.Stub.asInterface(service);
		
		MapOptionsPreference mapPrefs = (MapOptionsPreference)findPreference("map");
		
		try {
			// If the remote call fails, the map preference keeps whatever user id it had before.
			mapPrefs.setUserId(lifeService.getActiveFamilyMemberID());
		} catch (RemoteException e) {
			Log.e(LOG_TAG, "Could not get current user ID", e);
		}
	}

	@Override
	public void onServiceDisconnected(ComponentName name) {
		lifeService = null;
	}
}
