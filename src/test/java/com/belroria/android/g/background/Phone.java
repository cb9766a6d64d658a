package com.belroria.android.g.background;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;

import com.belroria.android.g.AppHost;
import com.miritec.android.LifeWidget;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

import backend.Backend;
import backend.Model.Call;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

/**
 * The phone's part in the background jobs, done as the phone does it: its location providers,
 * alarms going off, location fixes, boot, C2DM pushes and text messages.
 */
final class Phone {

    static final String C2DM_SEND = "com.google.android.c2dm.permission.SEND";

    private Phone() {
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * A phone with its location providers (GPS and network) on, and Google's C2DM service. Robolectric
     * registers the manifest's receivers by their actions alone, so LifeWidget's paging filter,
     * which also names its data (life360://widget), is registered here as the manifest gives it.
     */
    static void setUp() {
        LocationManager lm = (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        shadowOf(app()).grantPermissions(C2DM_SEND);

        IntentFilter paging = new IntentFilter(app().getPackageName() + LifeWidget.SET_ACTION_EXT);
        paging.addDataScheme("life360");
        paging.addDataAuthority("widget", null);
        app().registerReceiver(new LifeWidget(), paging);
    }

    static AlarmManager alarmManager() {
        return (AlarmManager) app().getSystemService(Context.ALARM_SERVICE);
    }

    /** The scheduled alarm whose intent's action ends with the suffix, or null. */
    static ScheduledAlarm alarm(String actionSuffix) {
        for (ScheduledAlarm alarm : shadowOf(alarmManager()).getScheduledAlarms()) {
            String action = shadowOf(alarm.operation).getSavedIntent().getAction();
            if (action != null && action.endsWith(actionSuffix)) {
                return alarm;
            }
        }
        return null;
    }

    /** The alarm goes off, as when its time comes. */
    static void fireAlarm(String actionSuffix) {
        ScheduledAlarm alarm = alarm(actionSuffix);
        assertNotNull("an alarm for " + actionSuffix, alarm);
        shadowOf(alarmManager()).fireAlarm(alarm);
        AppHost.idle();
    }

    /** A reboot: every alarm is gone, and the boot broadcast goes out. */
    static void reboot() {
        for (ScheduledAlarm alarm : shadowOf(alarmManager()).getScheduledAlarms()) {
            alarmManager().cancel(alarm.operation);
        }
        app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        AppHost.idle();
    }

    /** A fix taken now by the provider, handed to whoever asked the location manager for one. */
    static Location fix(String provider, double lat, double lon, float accuracy) {
        Location fix = new Location(provider);
        fix.setLatitude(lat);
        fix.setLongitude(lon);
        fix.setAccuracy(accuracy);
        fix.setTime(System.currentTimeMillis());
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        LocationManager lm = (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).simulateLocation(fix);
        AppHost.idle();
        return fix;
    }

    /** A push from C2DM to the app, with the message's fields (h, m, t, u, e; null ones left out). */
    static void push(String type, String uid, String header, String message, String extra) {
        Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE");
        push.addCategory(app().getPackageName());
        put(push, "t", type);
        put(push, "u", uid);
        put(push, "h", header);
        put(push, "m", message);
        put(push, "e", extra);
        app().sendBroadcast(push, C2DM_SEND);
        AppHost.idle();
    }

    /** C2DM's answer to the app's registration: the id, or null for an error. */
    static void registration(String registrationId) {
        Intent reply = new Intent("com.google.android.c2dm.intent.REGISTRATION");
        reply.addCategory(app().getPackageName());
        if (registrationId == null) {
            reply.putExtra("error", "SERVICE_NOT_AVAILABLE");
        } else {
            reply.putExtra("registration_id", registrationId);
        }
        app().sendBroadcast(reply, C2DM_SEND);
        AppHost.idle();
    }

    private static void put(Intent intent, String key, String value) {
        if (value != null) {
            intent.putExtra(key, value);
        }
    }

    /**
     * A text message received from the number, in one part or more, as the phone's ordered
     * SMS_RECEIVED broadcast.
     */
    static Intent sms(String from, String... parts) {
        Intent sms = new Intent("android.provider.Telephony.SMS_RECEIVED");
        Object[] pdus = new Object[parts.length];
        for (int i = 0; i < parts.length; i++) {
            pdus[i] = deliverPdu(from, parts[i]);
        }
        sms.putExtra("pdus", pdus);
        sms.putExtra("format", "3gpp");
        app().sendOrderedBroadcast(sms, null);
        AppHost.idle();
        return sms;
    }

    /** A GSM SMS-DELIVER PDU (3GPP TS 23.040) from the number, its text in UCS-2. */
    private static byte[] deliverPdu(String from, String body) {
        ByteArrayOutputStream pdu = new ByteArrayOutputStream();
        pdu.write(0x00); // no service centre address
        pdu.write(0x04); // SMS-DELIVER, no more messages
        pdu.write(from.length());
        pdu.write(0x81); // unknown numbering plan, ISDN
        String digits = from.length() % 2 == 0 ? from : from + "F";
        for (int i = 0; i < digits.length(); i += 2) {
            pdu.write(Character.digit(digits.charAt(i + 1), 16) << 4 | Character.digit(digits.charAt(i), 16));
        }
        pdu.write(0x00); // protocol identifier
        pdu.write(0x08); // UCS-2
        pdu.writeBytes(new byte[] {0x62, 0x21, 0x41, 0x21, 0x43, 0x65, 0x00}); // time stamp
        byte[] text = body.getBytes(StandardCharsets.UTF_16BE);
        pdu.write(text.length);
        pdu.writeBytes(text);
        return pdu.toByteArray();
    }

    /** The last saveLocation the backend stand-in received. */
    static Call lastSave() {
        Call last = null;
        for (Call call : Backend.get().calls()) {
            if (call.path.equals("/api/mobile/saveLocation")) {
                last = call;
            }
        }
        assertNotNull("a saveLocation", last);
        return last;
    }

    /** How many saveLocation calls the backend stand-in received. */
    static int saves() {
        return calls("/api/mobile/saveLocation");
    }

    /** How many calls of the path the backend stand-in received. */
    static int calls(String path) {
        int n = 0;
        for (Call call : Backend.get().calls()) {
            if (call.path.equals(path)) {
                n++;
            }
        }
        return n;
    }
}
