package com.miritec.android.push;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.PowerManager;
import android.telephony.SmsMessage;
import android.text.TextUtils;

import com.miritec.android.database.SettingsProvider;
import com.miritec.android.managers.UpdateDispatch;
import com.miritec.android.safetymap.R;
import com.miritec.android.utils.Log;

import org.json.JSONException;

public class PushNotificationReceiver extends BroadcastReceiver {

    private static final String LOG_TAG = "PushNotificationReceiver";
    public static final String ACTION_SMS = "android.provider.Telephony.SMS_RECEIVED";

    public static final String EXTRA_TYPE = "com.miritec.push.TYPE";
    public static final String EXTRA_USER_ID = "com.miritec.push.USER_ID";
    public static final int NOTIFICATION_ID = 5000;

    private static final long WAKE_LIMIT = 10 * 1000;

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.getAction().equals(ACTION_SMS)) {
            onSmsReceived(context, intent);
        }
    }

    public SmsMessage getSMSMessage(Object[] pdusObj) {
        SmsMessage[] msgs = new SmsMessage[pdusObj.length];
        for (int i = 0; i < pdusObj.length; i++) {
            msgs[i] = SmsMessage.createFromPdu((byte[]) pdusObj[i]);
        }

        if (msgs.length > 0) {
            return msgs[0];
        } else {
            return null;
        }
    }

    private void onSmsReceived(Context context, Intent intent) {

        Bundle bundle = intent.getExtras();
        if (bundle == null) {
            return;
        }

        Object messages[] = (Object[]) bundle.get("pdus");
        SmsMessage smsMessage = getSMSMessage(messages);

        if (smsMessage == null) {
            return;
        }

        String address = smsMessage.getOriginatingAddress();
        String msg = smsMessage.getMessageBody();
        for (int i = 1; msg != null && i < messages.length; i++) {
            String part = SmsMessage.createFromPdu((byte[]) messages[i]).getMessageBody();
            if (part != null) {
                msg += part;
            }
        }

        if (address == null || msg == null) {
            return;
        }

        address = address.replaceAll("^\\+", "");
        address = address.replaceAll("^1", "");
        address = address.replaceAll("\\D", "");

        if (address.equalsIgnoreCase(context.getResources().getString(R.string.sms_sender_checking))) {
            PushNotificationMessage parsedMessage;
            try {
                parsedMessage = PushNotificationMessage.parse(msg);
            } catch (JSONException e) {
                Log.e(LOG_TAG, "Failed to parse incoming sms", e);
                return;
            }

            if (parsedMessage != null) {
                if (parsedMessage.getType() == PushNotificationMessage.TYPE_LOCATION_UPDATE) {
                    PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
                    PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "Life360_PUSH_LOCATE_NOW");
                    wl.acquire(WAKE_LIMIT);
                    UpdateDispatch.startUpdates(context, true);
                } else if (parsedMessage.getType() == PushNotificationMessage.TYPE_USER_LOCATED
                        || parsedMessage.getType() == PushNotificationMessage.TYPE_USER_LOCATE_FAILED) {
                    PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
                    PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "Life360_PUSH_USER_LOCATED");
                    wl.acquire(WAKE_LIMIT);

                    Intent userLocated = new Intent(context.getPackageName() + ".service.USER_LOCATED").setPackage(context.getPackageName());
                    userLocated.putExtra("com.miritec.service.USER_ID", parsedMessage.getUid());
                    userLocated.putExtra("com.miritec.service.LOCATING_FAILED",
                            parsedMessage.getType() == PushNotificationMessage.TYPE_USER_LOCATE_FAILED);
                    context.startService(userLocated);                    

                } else if (parsedMessage.getType() != PushNotificationMessage.TYPE_UNKNOWN) {
                    setupStatusBarNotification(context, parsedMessage);
                }
                C2DMReceiver.setupC2DM(context);
            }

            abortBroadcast();
        }
    }

    public static void setupStatusBarNotification(Context context, PushNotificationMessage message) {
        String ns = Context.NOTIFICATION_SERVICE;
        NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(ns);

        int icon = R.drawable.status_bar_checkin;

        String tickerText;
        if (message.getType() == PushNotificationMessage.TYPE_REQUEST_CHECKIN) {
            tickerText = "Life360 checkin request";
        } else {
            if (!TextUtils.isEmpty(message.getHeader())) {
                if (!TextUtils.isEmpty(message.getMessage())) {
                    tickerText = message.getHeader() + ": " + message.getMessage();
                } else {
                    tickerText = message.getHeader();
                }
            } else {
                tickerText = "Life360";
            }
        }
        long when = System.currentTimeMillis();

        Notification notification = new Notification(icon, tickerText, when);
        notification.flags |= Notification.FLAG_AUTO_CANCEL;
        Context ctxApp = context.getApplicationContext();

        Intent notificationIntent = new Intent(Intent.ACTION_VIEW);
        notificationIntent.setData(Uri.parse("life360://"
                + context.getString(R.string.sms_sender_checking)
                + (message.getType() == PushNotificationMessage.TYPE_REQUEST_CHECKIN ?
                    ":20" : ":10")));
        notificationIntent.putExtra(EXTRA_TYPE, message.getType());
        notificationIntent.putExtra(EXTRA_USER_ID, message.getUid());
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

        if (message.getType() == PushNotificationMessage.TYPE_FAMILY_CHANNEL) {
            notificationIntent.putExtra("com.miritec.ui.OPEN_MESSAGES", true);
        }

        String notifySound = SettingsProvider.getString(context, "messageNotifySound", null);
        if (!TextUtils.isEmpty(notifySound)) {
            notification.sound = Uri.parse(notifySound);
        } else {
            notification.defaults |= Notification.DEFAULT_SOUND;
        }

        int requestCode = message.getUid() != null ? message.getUid().hashCode() : 0;
        PendingIntent contentIntent = PendingIntent.getActivity(ctxApp, requestCode, notificationIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        CharSequence contentTitle = !TextUtils.isEmpty(message.getHeader()) ?
                message.getHeader() : tickerText;
        CharSequence contentDetail = message.getMessage();

        notification.setLatestEventInfo(ctxApp, contentTitle, contentDetail, contentIntent);
        notification.defaults |= Notification.DEFAULT_VIBRATE;
        notification.defaults |= Notification.DEFAULT_LIGHTS;

        mNotificationManager.notify(message.getUid(), NOTIFICATION_ID, notification);
    }

}
