/*
 * Sends app analytics to two SDKs. startSession and event report to Apsalar, while event,
 * startFlurry, stopFlurry and setUser drive Flurry. Callers pair startFlurry with stopFlurry on
 * the same Context.
 */
package com.miritec.android.utils;

import android.app.Activity;
import android.content.Context;

import com.apsalar.sdk.Apsalar;
import com.flurry.android.FlurryAgent;
import com.miritec.android.data.Constants;

public class Metrics {

    private static String LOG_TAG="Metrics";

    public static void startSession(Activity paramActivity) {
        Log.v(LOG_TAG, "start_session");
        Apsalar.startSession(paramActivity, Constants.APSALAR_KEY,Constants.APSALAR_SECRET);
    }
    
    public static void event(String eventName, Object...paramArrayOfObject) {
        Log.v(LOG_TAG, eventName);
        // An over-long name is only logged; the event is still sent to both SDKs unchanged.
        if (eventName.length() > 32) {
            Log.e(LOG_TAG, "XXX Warning invalid event name: " + eventName);
        }
        Apsalar.event(eventName, paramArrayOfObject);
        FlurryAgent.logEvent(eventName);
    }
    
    public static void startFlurry(Context ctx) {
        FlurryAgent.setCaptureUncaughtExceptions(true);
        FlurryAgent.setVersionName(Utils.getVersionNumber(ctx));
        // 2 × 60 × 1000 = 120,000 ms: a new start within two minutes of an end continues the same
        // Flurry session.
        FlurryAgent.setContinueSessionMillis(2 * 60 * 1000);
        FlurryAgent.onStartSession(ctx, Constants.FLURRY_API_KEY);
    }
    
    public static void stopFlurry(Context ctx) {
        FlurryAgent.onEndSession(ctx);
    }
    
    public static void setUser(String user) {
        FlurryAgent.setUserId(user);
    }
}
