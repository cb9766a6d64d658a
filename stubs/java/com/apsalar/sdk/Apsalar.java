// Stand-in for the Apsalar analytics SDK (com.apsalar.sdk.Apsalar), which no package serves;
// written from this app's callers. It sends nothing: it only logs.
package com.apsalar.sdk;

import android.content.Context;
import android.util.Log;

import java.util.Arrays;

/**
 * Analytics sessions and events, logged to logcat instead of being sent.
 */
public class Apsalar {

	private static final String LOG_TAG = "Apsalar";

	public static void startSession(Context context, String apiKey, String secret) {
		Log.v(LOG_TAG, "start session");
	}

	/**
	 * An event with its attributes given as name, value, name, value...
	 */
	public static void event(String eventName, Object... attributes) {
		Log.v(LOG_TAG, "event " + eventName + " " + Arrays.toString(attributes));
	}
}
