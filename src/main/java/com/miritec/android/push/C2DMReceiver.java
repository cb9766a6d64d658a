package com.miritec.android.push;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.text.TextUtils;

import com.miritec.android.database.SettingsProvider;
import com.miritec.android.managers.MessagesManager;
import com.miritec.android.managers.UpdateDispatch;
import com.miritec.android.safetymap.R;
import com.miritec.android.utils.Log;

/**
 * Handles C2DM registration replies and incoming push messages, dispatching on the message's "t"
 * type code.
 */
public class C2DMReceiver extends BroadcastReceiver {

    public static final String EXTRA_C2DM_REG_ID = "com.miritec.c2dm.REG_KEY";
    public static final String C2DM_REGISTRATION_ACTION = "com.google.android.c2dm.intent.REGISTRATION";
    public static final String C2DM_RECEIVE_ACTION = "com.google.android.c2dm.intent.RECEIVE";

    private static final String LOG_TAG = "C2DMReceiver";
    private static final String SERVICE_UNAVAILABLE = "SERVICE_NOT_AVAILABLE";

    private static final long WAKE_LIMIT = 10 * 1000;

    public static void setupC2DM(Context ctx)  {

        try {
            Intent registrationIntent = new Intent("com.google.android.c2dm.intent.REGISTER").setPackage("com.google.android.gsf");
            // C2DM takes an "app" PendingIntent to identify the calling package; its empty target
            // intent is never sent.
            registrationIntent.putExtra("app", PendingIntent.getBroadcast(ctx, 0, new Intent(), 0)); // boilerplate
            registrationIntent.putExtra("sender", ctx.getString(R.string.c2dmid));
            ctx.startService(registrationIntent);
        } catch (Exception e) {
            // A registration failure is logged and swallowed, so callers such as the SMS path
            // carry on.
            Log.e(LOG_TAG, "Could not set up C2DM", e);
        }
    }

    public static void unregister(Context ctx) {

        Intent unregIntent = new Intent("com.google.android.c2dm.intent.UNREGISTER").setPackage("com.google.android.gsf");
        unregIntent.putExtra("app", PendingIntent.getBroadcast(ctx, 0, new Intent(), 0)); // boilerplate
        ctx.startService(unregIntent);
    }


    @Override
    public void onReceive(Context context, Intent intent) {
        Log.v(LOG_TAG, "Action: " + intent.getAction());
        if (C2DM_REGISTRATION_ACTION.equals(intent.getAction())) {
            String error = intent.getStringExtra("error");
            String reg_id = intent.getStringExtra("registration_id");
            // A reply without a registration id, from an error or an unregistration, clears the
            // stored id.
            if (reg_id != null) {
                PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
                PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "Life360_C2DM_REG");
                // Held for 10 s so the registration service can start before the device sleeps.
                wl.acquire(WAKE_LIMIT);

                // Stored under "c2dm", the same key removed below when no id arrives.
                SettingsProvider.set(context, new String[]{"c2dm", reg_id});
                Intent regIntent = new Intent(context.getPackageName() + ".service.REGISTER").setPackage(context.getPackageName());
                regIntent.putExtra(EXTRA_C2DM_REG_ID, reg_id);
                context.startService(regIntent);
            } else {
                SettingsProvider.remove(context, "c2dm");
            }
        } else if (C2DM_RECEIVE_ACTION.equals(intent.getAction())) {


            // bail on everything if we're not logged in
            if (!SettingsProvider.isAuthorized(context)) {
                return;
            }

            String header = intent.getStringExtra("h");
            String message = intent.getStringExtra("m");
            String type = intent.getStringExtra("t");
            String uid = intent.getStringExtra("u");
            String extra = intent.getStringExtra("e");

            // Header, uid and extra may be null; only message and type are required.
            if (message == null
                    || type == null) {
                return;
            }

            int handledType = PushNotificationMessage.getTypeCode(type);

            // A server-requested locate runs an urgent, high-accuracy update, which also restarts
            // the repeating alarm.
            if (handledType == PushNotificationMessage.TYPE_LOCATION_UPDATE) {
                PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
                PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "Life360_C2DM_LOCATE_NOW");
                wl.acquire(WAKE_LIMIT);
                UpdateDispatch.startUpdates(context, true);
            } else if (handledType == PushNotificationMessage.TYPE_USER_LOCATED
                    || handledType == PushNotificationMessage.TYPE_USER_LOCATE_FAILED) {
                PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
                PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "Life360_C2DM_USER_LOCATED");
                wl.acquire(WAKE_LIMIT);

                Intent userLocated = new Intent(context.getPackageName() + ".service.USER_LOCATED").setPackage(context.getPackageName());
                userLocated.putExtra("com.miritec.service.USER_ID", uid);

                if (handledType == PushNotificationMessage.TYPE_USER_LOCATE_FAILED) {
                    userLocated.putExtra("com.miritec.service.LOCATING_FAILED", true);
                }

                context.startService(userLocated);
            } else if (handledType == PushNotificationMessage.TYPE_PROMPT_UPGRADE) { 
                // Upgrade prompts are only logged, with uid carrying the URL; no notification is
                // shown for them.
                Log.d(LOG_TAG, "Message: " + message);
                Log.d(LOG_TAG, "URL: " + uid);
            } else if (handledType != PushNotificationMessage.TYPE_UNKNOWN) {
            
                // Every other recognised type (check-in request, failed check-in, family channel,
                // message) ends in a status-bar notification below.
                final PushNotificationMessage parsedMessage =
                        new PushNotificationMessage(header, message, handledType, uid, extra);
                if (parsedMessage.getType() == PushNotificationMessage.TYPE_REQUEST_CHECKIN_FAILED) {
                    // A failed check-in clears that user's pending request notification before the
                    // new one is posted.
                    MessagesManager.clearRequestNotification(context, uid);
                } else if (parsedMessage.getType() == PushNotificationMessage.TYPE_FAMILY_CHANNEL) {
                    PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
                    // Messages are only refreshed right away while the screen is on.
                    if (pm.isScreenOn()) {
                        Intent checkMessagesService = 
                                new Intent(context.getPackageName() + ".service.UPDATE_MESSAGES").setPackage(context.getPackageName());
                        context.startService(checkMessagesService);
                    }

                    Intent trapIntent = new Intent(context.getPackageName() + ".CHAT_TRAP");
                    // With FLAG_NO_CREATE this is non-null only while the CHAT_TRAP PendingIntent
                    // exists. If it is sent, the message is handed over and no message is stored
                    // and no notification is shown.
                    PendingIntent chatTrap = PendingIntent.getBroadcast(context, 0, trapIntent, PendingIntent.FLAG_NO_CREATE);
                    if (chatTrap != null) {
                        try {
                          chatTrap.send();
                          return;
                        } catch (PendingIntent.CanceledException e) {
                            // ok, keep on going;
                        }
                    }
                    
                    // Only messages with an extra are stored.
                    if (!TextUtils.isEmpty(parsedMessage.getExtra())) {
                        try {
                            MessagesManager.addMessage(context, parsedMessage.getUid(),
                                    parsedMessage.getMessage(), parsedMessage.getExtra(),
                                    System.currentTimeMillis());
                        } catch (Exception e) {
                            Log.e(LOG_TAG, "Could not post message", e);
                        }
                    }
                    MessagesManager.clearRequestNotification(context, uid);
                }

                PushNotificationReceiver.setupStatusBarNotification(context, parsedMessage);
            }
        }
    }

}
