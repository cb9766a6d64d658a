package com.belroria.android.g.background;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.belroria.android.g.AppHost;
import com.belroria.android.g.service.Life360Service;
import com.miritec.android.database.SettingsProvider;
import com.miritec.android.managers.MessagesManager;
import com.miritec.android.push.PushNotificationReceiver;
import com.miritec.android.ui.MainActivity;
import com.miritec.android.ui.addmember.other.CouldNotLocateAlert;
import com.miritec.android.ui.checkin.CheckinSelectActivity;

import backend.Backend;
import backend.Model.Call;
import backend.Model.Device;
import backend.Model.Member;
import backend.Model.Message;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * C2DM's registration reaches the server with registerDevice; each push type does its part;
 * a text message from the check-in number acts as a push, and others pass by.
 */
@RunWith(RobolectricTestRunner.class)
public class PushTest {

    private Backend backend;
    private Member ann;
    private Member bob;
    private Life360Service service;

    @Before
    public void setUp() {
        Phone.setUp();
        backend = Backend.start();
        backend.reset();
        ann = backend.addAccount("ann@example.com", "secret1", "Ann", "Lee");
        bob = backend.addMember(ann.family, "Bob", "Lee");
        backend.setLocation(bob, Backend.location(37.79, -122.40, 30, "2 Oak St", "San Francisco, CA"));
        service = AppHost.bindRealService();
        AppHost.signIn("ann@example.com", "secret1");
    }

    @After
    public void tearDown() {
        AppHost.endApp();
    }

    private static NotificationManager notifications() {
        return (NotificationManager) Phone.app().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /** The user taps the notification: the screen it opens. */
    private static <T extends Activity> T tap(Notification notification) throws PendingIntent.CanceledException {
        notification.contentIntent.send();
        return AppHost.followStartedActivity();
    }

    /** The member's push notification (PushNotificationReceiver's tag and id). */
    private Notification pushNotification(String uid) {
        return shadowOf(notifications()).getNotification(uid, PushNotificationReceiver.NOTIFICATION_ID);
    }

    @Test
    public void aRegistrationStoresTheIdAndRegistersTheDeviceWithIt() {
        Phone.registration("c2dm-reg-42");

        assertEquals("c2dm-reg-42", SettingsProvider.getString(Phone.app(), "c2dm", null));
        Device phone = backend.member(ann.id).devices.get(0);
        assertEquals("c2dm-reg-42", phone.c2dmId());
        assertEquals("android", phone.params.get("device_type"));

        Phone.registration(null);
        assertNull(SettingsProvider.getString(Phone.app(), "c2dm", null));
    }

    @Test
    public void aLocateNowPushSendsAnUrgentUpdate() {
        int saves = calls("/api/mobile/saveLocation");

        Phone.push("l", null, null, "Locate", null);

        assertEquals(saves + 1, calls("/api/mobile/saveLocation"));
        Intent check = shadowOf(Phone.alarm(Life360Service.START_UPDATING_EXT).operation).getSavedIntent();
        assertTrue(check.getBooleanExtra(Life360Service.EXTRA_LOCATION_URGENT, false));
    }

    @Test
    public void aLocatedPushOpensTheMapAndAFailedOneTheAlert() throws Exception {
        Phone.push("lu", bob.id, "Bob", "Bob was located", null);
        Notification located = shadowOf(notifications())
                .getNotification(Life360Service.NOTIFICATION_TAG_LOCATED_PREFIX + bob.id, Life360Service.NOTIFICATION_ID_LOCATED);
        assertEquals("Bob has been located", located.tickerText.toString());
        located.contentIntent.send();
        AppHost.idle();
        Intent toMap = shadowOf(Phone.app()).peekNextStartedActivity();
        assertEquals(bob.id, toMap.getStringExtra("com.miritec.ui.USER_ID"));
        assertTrue(AppHost.followStartedActivity() instanceof MainActivity);

        Phone.push("le", bob.id, "Bob", "Bob could not be located", null);
        Notification failed = shadowOf(notifications())
                .getNotification(Life360Service.NOTIFICATION_TAG_LOCATED_PREFIX + bob.id, Life360Service.NOTIFICATION_ID_LOCATED);
        assertEquals("Bob could not be located", failed.tickerText.toString());
        assertTrue(tap(failed) instanceof CouldNotLocateAlert);
    }

    @Test
    public void aFamilyMessageIsStoredAndNotifiedOrHandedToTheOpenChat() throws Exception {
        Message dinner = backend.addMessage(bob, "Dinner at six", null);
        Phone.push("fc", bob.id, "Bob", "Dinner at six", dinner.id);

        assertEquals(1, MessagesManager.getUnreadCount(Phone.app()));
        Notification message = pushNotification(bob.id);
        assertEquals("Bob: Dinner at six", message.tickerText.toString());
        MainActivity chat = tap(message);
        assertTrue(chat.getIntent().getBooleanExtra("com.miritec.ui.OPEN_MESSAGES", false));
        assertNull("the open chat took the notification away", pushNotification(bob.id));

        Message bread = backend.addMessage(bob, "Bring bread", null);
        shadowOf(Phone.app()).clearBroadcastIntents();
        Phone.push("fc", bob.id, "Bob", "Bring bread", bread.id);
        assertNull(pushNotification(bob.id));
        assertTrue(shadowOf(Phone.app()).getBroadcastIntents().stream()
                .anyMatch(sent -> sent.getAction().endsWith(MessagesManager.CHAT_TRAP_ACTION_EXT)));
    }

    @Test
    public void aCheckinRequestOpensCheckinSelectAndAFailedOneClearsTheRequest() throws Exception {
        Phone.push("r", bob.id, "Bob", "Please check in", null);
        Notification request = pushNotification(bob.id);
        assertEquals("Life360 checkin request", request.tickerText.toString());
        assertTrue(tap(request) instanceof CheckinSelectActivity);

        Phone.app().startService(new Intent(Phone.app().getPackageName() + Life360Service.REQUEST_CHECKIN_EXT)
                .setPackage(Phone.app().getPackageName()).putExtra(Life360Service.EXTRA_USER_ID, bob.id));
        AppHost.idle();
        assertEquals(1, requestNotifications());

        Phone.push("re", bob.id, "Bob", "Bob could not be reached", null);
        assertEquals(0, requestNotifications());
        assertEquals("Bob: Bob could not be reached", pushNotification(bob.id).tickerText.toString());
    }

    @Test
    public void aMessagePushNotifiesAnUpgradePushDoesNothingAndSignedOutNothingHappens() throws Exception {
        Phone.push("m", bob.id, "Family Map", "Welcome", null);
        assertEquals("Family Map: Welcome", pushNotification(bob.id).tickerText.toString());
        assertTrue(tap(pushNotification(bob.id)) instanceof MainActivity);
        notifications().cancelAll();

        Phone.push("t", "https://android.app.example/upgrade", "Upgrade", "A new version", null);
        assertEquals(0, shadowOf(notifications()).size());

        service.logout();
        AppHost.idle();
        Phone.push("m", bob.id, "Family Map", "Welcome", null);
        assertNull(pushNotification(bob.id));
    }

    @Test
    public void anSmsFromTheCheckinNumberActsAsAPushAndOthersPassBy() throws Exception {
        List<String> smsApp = new ArrayList<>();
        IntentFilter filter = new IntentFilter(PushNotificationReceiver.ACTION_SMS);
        filter.setPriority(0);
        Phone.app().registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                smsApp.add("sms");
            }
        }, filter);
        String request = "{\"h\":\"Bob\",\"m\":\"Please check in\",\"t\":\"r\",\"u\":\"" + bob.id + "\"}";

        Phone.sms("+1 555 123 4567", request);
        assertNull(pushNotification(bob.id));
        assertEquals(1, smsApp.size());

        Phone.sms("55512", request);
        assertEquals(1, smsApp.size());
        assertTrue(tap(pushNotification(bob.id)) instanceof CheckinSelectActivity);

        // a text too long for one message arrives in two parts
        notifications().cancelAll();
        Phone.sms("55512", request.substring(0, 40), request.substring(40));
        assertNotNull(pushNotification(bob.id));
    }

    private int requestNotifications() {
        int n = 0;
        for (Notification notification : shadowOf(notifications()).getAllNotifications()) {
            if (notification.tickerText.toString().startsWith("Checkin request sent")) {
                n++;
            }
        }
        return n;
    }

    private int calls(String path) {
        int n = 0;
        for (Call call : backend.calls()) {
            if (call.path.equals(path)) {
                n++;
            }
        }
        return n;
    }
}
