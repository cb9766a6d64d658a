// Stand-in for the Flurry analytics SDK (com.flurry.android.FlurryAgent), which no package
// serves; written from this app's callers. It sends nothing: it only logs.
package com.flurry.android;

import android.content.Context;
import android.util.Log;

/**
 * Analytics sessions and events, logged to logcat instead of being sent.
 */
public class FlurryAgent {

	private static final String LOG_TAG = "FlurryAgent";

	/**
	 * Empty here. Flurry itself then reports uncaught exceptions.
	 */
	public static void setCaptureUncaughtExceptions(boolean capture) {
	}

	public static void setVersionName(String versionName) {
	}

	public static void setContinueSessionMillis(long millis) {
	}

	public static void setUserId(String userId) {
	}

	public static void onStartSession(Context context, String apiKey) {
		Log.v(LOG_TAG, "start session");
	}

	public static void onEndSession(Context context) {
		Log.v(LOG_TAG, "end session");
	}

	public static void logEvent(String eventName) {
		Log.v(LOG_TAG, "event " + eventName);
	}
}
