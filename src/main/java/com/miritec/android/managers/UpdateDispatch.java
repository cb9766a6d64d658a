package com.miritec.android.managers;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.PowerManager;
import android.os.SystemClock;

import com.miritec.android.database.SettingsProvider;
import com.miritec.android.utils.Log;

/**
 * Receiver that drives periodic location updates. A repeating alarm fires the SEND_UPDATE
 * broadcast back here, and system events (connectivity, power, dock, screen, location providers)
 * trigger a check for an overdue update.
 */
public class UpdateDispatch extends BroadcastReceiver {

    private static final String LOG_TAG = "UpdateDispatch";

    /**
     * Intervals are in milliseconds. The largest, 12 h = 43,200,000, still fits in an int.
     */
    public static final int INTERVAL_FIFTEEN_MINUTES = 15 * 60 * 1000;
    public static final int INTERVAL_HALF_HOUR = 30 * 60 * 1000;
    public static final int INTERVAL_HOUR = 60 * 60 * 1000;
    public static final int INTERVAL_HALF_DAY = 12 * 60 * 60 * 1000;
    public static final int DEFAULT_FREQUENCY = INTERVAL_FIFTEEN_MINUTES;

    private static final int WAKE_LIMIT = 10 * 1000;
    public static final String SEND_UPDATE_EXT = ".update.SEND_UPDATE";
    public static final String UPDATE_FAILED_EXT = ".update.UPDATE_FAILED";
    public static final String UPDATE_SENT_EXT = ".update.UPDATE_SENT";

    @Override
    public void onReceive(Context context, Intent intent) {

        Log.v(LOG_TAG, "Action: " + intent.getAction());
        boolean backgroundDisabled = false;
        try {
            // If settings cannot be read, the broadcast is dropped and the alarm is left as it is.
            backgroundDisabled = !SettingsProvider.getBoolean(context, "background_enable", true);
        } catch (RuntimeException e) {
            return;
        }

        // Matched by suffix because the alarm's action is the package name followed by this
        // suffix.
        if (intent.getAction().endsWith(SEND_UPDATE_EXT)) {
            if (backgroundDisabled) {
                stopUpdates(context);
            } else {
                startUpdates(context, intent.getBooleanExtra("com.miritec.service.LOCATION_URGENT", false));
            }
        } else if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)
                || intent.getAction().equals(Intent.ACTION_POWER_CONNECTED)
                || intent.getAction().equals(Intent.ACTION_POWER_DISCONNECTED)
                || intent.getAction().equals(Intent.ACTION_DOCK_EVENT)
                || intent.getAction().equals(Intent.ACTION_SCREEN_ON)
                || "android.location.PROVIDERS_CHANGED".equals(intent.getAction())) {
            // when online, update now if overdue, otherwise reschedule the alarm
            ConnectivityManager cm =
                    (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

            NetworkInfo activeNetInfo = cm.getActiveNetworkInfo();
            if (activeNetInfo != null && activeNetInfo.isConnectedOrConnecting()) {
                // With no saved timestamp the default is now, so timeDiff is about 0 and the
                // device counts as up to date.
                long timeDiff = System.currentTimeMillis() -
                        SettingsProvider.getLong(context, "lastSavedLocation",
                                System.currentTimeMillis());
                // Example: with a 15 min frequency, a last save 20 min ago means an update runs
                // now; 5 min ago only reschedules the alarm.
                if (timeDiff > SettingsProvider.getLong(context, "frequency", DEFAULT_FREQUENCY)) {
                    startUpdates(context, false);
                } else {
                    resetUpdates(context);
                }
            }
        }
    }

    public static void startUpdates(Context context, boolean highAccuracy) {
        Log.v(LOG_TAG, "startUpdates");
        try {
            if (!SettingsProvider.isAuthorized(context)) {
                stopUpdates(context);
                return;
            }
        } catch (RuntimeException e) {
            return;
        }
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP,
                "Life360 - Update");
        // The timed wake lock releases itself after 10 s, which keeps the CPU up while the service
        // starts; no explicit release is needed.
        wl.acquire(WAKE_LIMIT);

        Intent sendUpdateEvent = new Intent(context.getPackageName() + ".service.SEND_UPDATE").setPackage(context.getPackageName());
        sendUpdateEvent.putExtra("com.miritec.service.LOCATION_URGENT", highAccuracy);
        context.startService(sendUpdateEvent);

        if (SettingsProvider.getBoolean(context, "background_enable", true)) {
            long frequency = SettingsProvider.getLong(context, "frequency", DEFAULT_FREQUENCY);
            PendingIntent toFire = getStartUpdatingIntent(context, PendingIntent.FLAG_UPDATE_CURRENT);
            // Cancelling before setting restarts the schedule, so the next fire is a full interval
            // after this update.
            alarmManager.cancel(toFire);
            alarmManager.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                    SystemClock.elapsedRealtime() + frequency, frequency, toFire);
        }
    }

    public static void stopUpdates(Context context) { 
        Log.v(LOG_TAG, "Stop updates");
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // FLAG_NO_CREATE returns null when no matching PendingIntent exists, so stopping with
        // nothing scheduled does nothing.
        PendingIntent toCancel = getStartUpdatingIntent(context, PendingIntent.FLAG_NO_CREATE);
        if (toCancel != null) {
            alarmManager.cancel(toCancel);
            // Cancelling the PendingIntent itself as well means a later FLAG_NO_CREATE lookup also
            // returns null.
            toCancel.cancel();
        }
    }

    public static void resetUpdates(Context context) {
        Log.v(LOG_TAG, "Reset updates");
        try {
            if (!SettingsProvider.isAuthorized(context)) {
                stopUpdates(context);
                return;
            }
        } catch (RuntimeException e) {
            return;
        }
        if (SettingsProvider.getBoolean(context, "background_enable", true)) {
            long timeDiff = System.currentTimeMillis() -
                    SettingsProvider.getLong(context, "lastSavedLocation",
                            System.currentTimeMillis());

            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            long frequency = SettingsProvider.getLong(context, "frequency", DEFAULT_FREQUENCY);
            // Clamps the first fire to [0, frequency]. Example with 15 min: saved 10 min ago fires
            // in 5 min; 20 min ago gives 0 and fires now; a timestamp in the future gives a
            // negative diff and is capped at 15 min.
            long offset = Math.min(Math.max(0, frequency - timeDiff), frequency);
            alarmManager.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                    SystemClock.elapsedRealtime() + offset, frequency,
                    getStartUpdatingIntent(context, PendingIntent.FLAG_UPDATE_CURRENT));
        }
    }

    private static PendingIntent getStartUpdatingIntent(Context context, int flags) {
        // The same action and request code 0 make every call resolve to one PendingIntent, so
        // setRepeating replaces the earlier alarm and cancel matches it.
        Intent toFire = new Intent(context.getPackageName() + SEND_UPDATE_EXT);
        return PendingIntent.getBroadcast(context, 0, toFire, flags);
    }
}
