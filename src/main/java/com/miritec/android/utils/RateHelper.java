/*
 * Decides when to open the RateAlert screen. A foreground counter and a rated flag live in private
 * shared preferences, under keys suffixed with the app's versionName, so each version counts
 * afresh. triggerForeground raises the counter, showRate opens the alert, and setRated records the
 * rating.
 */
package com.miritec.android.utils;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.miritec.android.ui.alerts.RateAlert;

public class RateHelper {

	private static final int RATE_COUNTER_MAX = 4;

	private static final String RATE_HELP_PREFS = "RateHelperPrefs";
	private static final String PREF_RATED = "rated";
	private static final String PREF_RATED_TRIGGER_COUNT = "rated_count";

	/**
	 * Static flag, so it limits showRate to one alert per process and resets when the process
	 * restarts.
	 */
	private static boolean RATE_SHOWN = false;

	private static final String LOG_TAG = "RateHelper";

	/**
	 * Falls back to "default" when the package lookup fails, so all such cases share one set of
	 * keys.
	 */
	private static String getVersion(Context ctx) {
		String subText = "default";
		try {
			PackageInfo info = ctx
					.getPackageManager()
					.getPackageInfo(ctx.getPackageName(), 0);
			subText = info.versionName;			
		} catch (PackageManager.NameNotFoundException e) {
		}
		return subText;
	}
	
	public static void triggerForeground(Context ctx){
		// For versionName X the keys become "ratedX" and "rated_countX".
		String prefRated = PREF_RATED + getVersion(ctx);
		String prefCount = PREF_RATED_TRIGGER_COUNT + getVersion(ctx);
		Log.d(LOG_TAG,"triggerForeground " + prefRated);		
		SharedPreferences prefs = ctx.getSharedPreferences(RATE_HELP_PREFS,
				Context.MODE_PRIVATE);
				
		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt(prefCount, prefs.getInt(prefCount, 0) + 1);
		editor.commit();
	}

	public static void showRate(Context ctx) {
		String prefRated = PREF_RATED + getVersion(ctx);
		String prefCount = PREF_RATED_TRIGGER_COUNT + getVersion(ctx);
		Log.d(LOG_TAG,"showRate " + prefRated);
		SharedPreferences prefs = ctx.getSharedPreferences(RATE_HELP_PREFS,
				Context.MODE_PRIVATE);
		// Opens the alert only if it has not been shown in this process, this version is not
		// rated, and the count has reached 4; for example, after the fourth triggerForeground the
		// count is 4 and the alert opens.
		if (!RATE_SHOWN &&
				!prefs.getBoolean(prefRated, false)
				&& prefs.getInt(prefCount, 0) >= RATE_COUNTER_MAX) {
			RATE_SHOWN = true;
			Intent i = new Intent();
			i.setClass(ctx, RateAlert.class);
			ctx.startActivity(i);
		}
	}

	public static void setRated(Context context) {
		String prefRated = PREF_RATED + getVersion(context);
		Log.d(LOG_TAG,"setRated " + prefRated);
		SharedPreferences prefs = context.getSharedPreferences(RATE_HELP_PREFS,
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean(prefRated, true);
		editor.commit();
		// Clearing the flag lets showRate run its checks again, but the stored rated flag now
		// blocks the alert for this version.
		RATE_SHOWN = false;
	}
}
