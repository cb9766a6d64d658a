package com.belroria.android.g.messages;

import static com.belroria.android.g.AppHost.tap;
import static com.belroria.android.g.messages.FamilyChannel.backend;
import static com.belroria.android.g.messages.FamilyChannel.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.widget.ViewAnimator;

import com.belroria.android.g.AppHost;
import com.miritec.android.safetymap.R;
import com.miritec.android.ui.MainActivity;
import com.miritec.android.ui.checkin.CountingAlert;
import com.miritec.android.ui.checkin.FailedSentAlert;
import com.miritec.android.ui.checkin.SendingAlert;
import com.miritec.android.ui.checkin.SuccessSentAlert;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The rules that check-ins rest on: a refused check-in fails and its retry sends it, airplane mode
 * fails at once, a cancelled countdown sends nothing, and the service's notifications open what
 * they name.
 */
@RunWith(RobolectricTestRunner.class)
public class CheckinRulesTest {

    private static final String SEND_CHECKIN = "/api/mobile/v2/sendCheckin";

    private MainActivity main;

    @Before
    public void signedIn() {
        FamilyChannel.seed();
        FamilyChannel.signIn();
        main = AppHost.launchLauncher();
    }

    @After
    public void endApp() {
        AppHost.endApp();
    }

    @Test
    public void aRefusedCheckInFailsAndTryAgainSendsIt() {
        backend.refuse(SEND_CHECKIN, true);
        tap(main.findViewById(R.id.checkin));
        assertTrue(AppHost.followStartedActivity() instanceof SendingAlert);
        FailedSentAlert failed = AppHost.followStartedActivity();
        assertEquals("Your check-in could not be sent.", text(failed.getWindow().getDecorView(), R.id.base_alert_message));
        assertTrue(backend.checkins().isEmpty());
        Notification note = CheckinTest.notification();
        assertEquals("Check in failed", note.tickerText.toString());
        assertEquals(FailedSentAlert.class.getName(), shadowOf(note.contentIntent).getSavedIntent().getComponent().getClassName());

        backend.refuse(SEND_CHECKIN, false);
        tap(failed.findViewById(R.id.base_alert_btn));
        assertTrue(AppHost.followStartedActivity() instanceof SendingAlert);
        assertTrue(AppHost.followStartedActivity() instanceof SuccessSentAlert);
        assertEquals(1, backend.checkins().size());
    }

    @Test
    public void inAirplaneModeACheckInFailsWithoutSending() {
        Settings.System.putInt(main.getContentResolver(), Settings.System.AIRPLANE_MODE_ON, 1);
        tap(main.findViewById(R.id.checkin));
        Activity sending = AppHost.followStartedActivity();
        assertTrue(sending.isFinishing());
        FailedSentAlert failed = AppHost.followStartedActivity();
        assertTrue(text(failed.getWindow().getDecorView(), R.id.base_alert_message).endsWith("Airplane mode is on. Turn it off and try again."));
        assertTrue(backend.checkins().isEmpty());
    }

    @Test
    public void cancellingTheCountdownSendsNoPanic() {
        tap(main.findViewById(R.id.help));
        CountingAlert counting = AppHost.followStartedActivity();
        CheckinTest.frames(counting, 3000);
        tap(counting.findViewById(R.id.cancel_btn));
        assertTrue(counting.isFinishing());
        CheckinTest.frames(counting, 12000);
        assertNull(AppHost.followStartedActivity());
        assertTrue(backend.checkins().isEmpty());
    }

    @Test
    public void theServicesNotificationsOpenWhatTheyName() {
        backend.refuse("/api/mobile/v2/sendPanic", true);
        tap(main.findViewById(R.id.help));
        CheckinTest.frames(AppHost.followStartedActivity(), 12000);
        AppHost.followStartedActivity();
        AppHost.followStartedActivity();
        FailedSentAlert failed = AppHost.launch(saved(CheckinTest.notification().contentIntent));
        assertEquals("Your alert could not be sent.", text(failed.getWindow().getDecorView(), R.id.base_alert_message));

        backend.refuse("/api/mobile/v2/sendPanic", false);
        Context app = RuntimeEnvironment.getApplication();
        PendingIntent sendingNote = PendingIntent.getActivity(app, 0, new Intent(app, MainActivity.class), PendingIntent.FLAG_NO_CREATE);
        AppHost.launch(saved(sendingNote));
        SendingAlert sending = AppHost.followStartedActivity();
        assertEquals(2, sending.getIntent().getIntExtra(SendingAlert.EXTRA_TYPE, 1));
        assertTrue(AppHost.followStartedActivity() instanceof SuccessSentAlert);
        assertEquals("H", backend.checkins().get(0).status);

        MainActivity sent = AppHost.launch(saved(CheckinTest.notification().contentIntent));
        ViewAnimator views = (ViewAnimator) sent.findViewById(R.id.viewanim_main);
        assertEquals(MainActivity.VIEW_MESSAGES, views.getCurrentView().getTag());
    }

    private static Intent saved(PendingIntent pending) {
        return shadowOf(pending).getSavedIntent();
    }
}
