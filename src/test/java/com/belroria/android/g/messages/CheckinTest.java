package com.belroria.android.g.messages;

import static com.belroria.android.g.AppHost.tap;
import static com.belroria.android.g.messages.FamilyChannel.ann;
import static com.belroria.android.g.messages.FamilyChannel.backend;
import static com.belroria.android.g.messages.FamilyChannel.ben;
import static com.belroria.android.g.messages.FamilyChannel.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.Transformation;
import android.widget.ListView;

import com.belroria.android.g.AppHost;
import com.miritec.android.push.C2DMReceiver;
import com.miritec.android.safetymap.R;
import com.miritec.android.ui.MainActivity;
import com.miritec.android.ui.checkin.CheckinSelectActivity;
import com.miritec.android.ui.checkin.CountingAlert;
import com.miritec.android.ui.checkin.SendingAlert;
import com.miritec.android.ui.checkin.SuccessSentAlert;

import backend.Model.Message;

import java.time.Duration;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSystemClock;

/**
 * Check in and panic: from the map screen's top bar through the sending screen to the
 * stand-in and the success screen; and a check-in request arriving by push.
 */
@RunWith(RobolectricTestRunner.class)
public class CheckinTest {

    @Before
    public void signedIn() {
        FamilyChannel.seed();
        FamilyChannel.signIn();
    }

    @After
    public void endApp() {
        AppHost.endApp();
    }

    @Test
    public void checkInFromTheTopBarTellsTheFamily() {
        MainActivity main = AppHost.launchLauncher();
        tap(main.findViewById(R.id.checkin));
        assertTrue(AppHost.followStartedActivity() instanceof SendingAlert);

        SuccessSentAlert done = AppHost.followStartedActivity();
        assertEquals("We let your family know that you are OK!", text(done.getWindow().getDecorView(), R.id.title));
        assertStatus("S", "I am safe");
        assertEquals("Check in sent", notification().tickerText.toString());
    }

    @Test
    public void panicCountsDownThenAlertsTheFamily() {
        MainActivity main = AppHost.launchLauncher();
        tap(main.findViewById(R.id.help));
        CountingAlert counting = AppHost.followStartedActivity();
        frames(counting, 0);
        assertEquals("10", text(counting.getWindow().getDecorView(), R.id.txt_countdown));
        assertTrue(backend.checkins().isEmpty());

        frames(counting, 12000);
        assertTrue(counting.isFinishing());
        assertTrue(AppHost.followStartedActivity() instanceof SendingAlert);
        SuccessSentAlert done = AppHost.followStartedActivity();
        assertEquals("We sent a phone call, email and text message to your family",
                text(done.getWindow().getDecorView(), R.id.title));
        assertStatus("H", "I need help");
        assertEquals("Panic sent", notification().tickerText.toString());
    }

    @Test
    public void checkInRequestByPushAnswersImOkay() {
        Context app = RuntimeEnvironment.getApplication();
        app.sendBroadcast(new Intent(C2DMReceiver.C2DM_RECEIVE_ACTION).addCategory(app.getPackageName())
                .putExtra("t", "r").putExtra("u", ben.id).putExtra("h", "Ben Lee").putExtra("m", "Are you okay?"));
        AppHost.idle();
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification request = shadowOf(nm).getAllNotifications().get(0);
        Intent open = shadowOf(request.contentIntent).getSavedIntent();
        ResolveInfo screen = app.getPackageManager().resolveActivity(open, 0);
        open.setClassName(app, screen.activityInfo.name);

        Activity select = AppHost.launch(open);
        assertTrue(select instanceof CheckinSelectActivity);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Ben wants to know if you are safe", shadowOf(dialog).getTitle().toString());
        ListView answers = dialog.getListView();
        answers.performItemClick(answers.getAdapter().getView(2, null, answers), 2, 2);
        assertTrue(AppHost.followStartedActivity() instanceof SendingAlert);
        assertTrue(AppHost.followStartedActivity() instanceof SuccessSentAlert);
        assertStatus("S", "I am safe");
    }

    /**
     * Plays the countdown's frames for the given time, ten frames a second, as the phone's
     * drawing does (Robolectric draws none).
     */
    static void frames(CountingAlert counting, long millis) {
        Animation countdown = counting.findViewById(R.id.txt_countdown).getAnimation();
        for (long t = 0; t <= millis; t += 100) {
            countdown.getTransformation(AnimationUtils.currentAnimationTimeMillis(), new Transformation());
            AppHost.idle();
            ShadowSystemClock.advanceBy(Duration.ofMillis(100));
        }
    }

    private static void assertStatus(String status, String text) {
        List<Message> sent = backend.checkins();
        assertEquals(1, sent.size());
        assertEquals(status, sent.get(0).status);
        assertEquals(text, sent.get(0).text);
        assertEquals(ann.id, sent.get(0).senderId);
    }

    /** The service's check-in and panic result notification. */
    static Notification notification() {
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(nm).getNotification("com.miritec.service.STATUS_SENT", 1052);
    }
}
