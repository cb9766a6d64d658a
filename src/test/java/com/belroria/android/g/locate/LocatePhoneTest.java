package com.belroria.android.g.locate;

import static com.belroria.android.g.AppHost.next;
import static com.belroria.android.g.AppHost.tap;
import static com.belroria.android.g.AppHost.waitFinished;
import static com.belroria.android.g.locate.LocateSteps.BEN_PHONE;
import static com.belroria.android.g.locate.LocateSteps.accepted;
import static com.belroria.android.g.locate.LocateSteps.afterLocate;
import static com.belroria.android.g.locate.LocateSteps.annAndBen;
import static com.belroria.android.g.locate.LocateSteps.bensPhone;
import static com.belroria.android.g.locate.LocateSteps.pineSt;
import static com.belroria.android.g.members.MemberSteps.openProfile;
import static com.belroria.android.g.members.MemberSteps.signedInMap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ViewAnimator;

import com.belroria.android.g.AppHost;
import com.miritec.android.safetymap.R;
import com.miritec.android.ui.MainActivity;
import com.miritec.android.ui.addmember.other.CouldNotLocateAlert;
import com.miritec.android.ui.addmember.other.LocateUserAlert;
import com.miritec.android.ui.addmember.other.OtherPhoneRequestedActivity;
import com.miritec.android.ui.addmember.other.OtherPhoneSuccessAlert;
import com.miritec.android.ui.addmember.other.OtherPhoneSupportedCarrierAlert;
import com.miritec.android.ui.addmember.other.OtherPhoneTrackActivity;
import com.miritec.android.ui.instantupdate.TryOnDemandLocation;

import backend.Backend;
import backend.Model.Member;
import backend.Model.Phone;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Locating a family member's phone that has no app, from the member's profile, through the
 * tracking request and the locate to where the phone is, against the backend stand-in (which
 * finds the phone at the location the test gives it, or not at all).
 */
@RunWith(RobolectricTestRunner.class)
public class LocatePhoneTest {

    private Backend backend;
    private Member ann;
    private Member ben;

    @Before
    public void setUp() {
        backend = Backend.start();
        Member[] family = annAndBen(backend);
        ann = family[0];
        ben = family[1];
    }

    @After
    public void tearDown() {
        AppHost.endApp();
    }

    @Test
    public void locatesBensPhoneAfterHeAcceptsTheRequest() {
        bensPhone(backend, true);
        MainActivity main = signedInMap();

        Activity profile = openProfile(main, ben.id);
        tap(profile, R.id.btnUpdate);
        TryOnDemandLocation offer = next();
        tap(offer, R.id.btn_continue);
        OtherPhoneTrackActivity track = next();
        assertEquals(BEN_PHONE, digits(((EditText) track.findViewById(R.id.phone_number)).getText().toString()));
        tap(track, R.id.continue_btn);
        OtherPhoneRequestedActivity requested = next();
        assertEquals(BEN_PHONE, ben.instantPhone);

        // Ben's phone answered the request at once (the stand-in's answer "A")
        tap(requested, R.id.btn_try_locate);
        waitFinished(requested);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        LocateUserAlert locating = next();
        OtherPhoneSuccessAlert located = afterLocate();
        assertTrue(locating.isFinishing());
        ViewAnimator map = (ViewAnimator) located.findViewById(R.id.viewanim);
        AppHost.waitUntil("the static map", 15000, () -> map.getDisplayedChild() == 1);
        // the alert shows Ben's new place once the service has synced it
        AppHost.waitUntil("Ben's new place", 40000,
                () -> AppHost.screenText(located).contains("9 Pine St\nSan Francisco, CA\nAccuracy: 131 feet\n"));

        String shown = AppHost.screenText(located);
        assertTrue(shown, shown.contains("Ben has been located\n"));
        assertTrue(shown, shown.contains("2 free locates left\n"));
        assertEquals("A", backend.transactions().get(0).status);
        assertEquals(2, ann.family.instantLeft);
    }

    @Test
    public void tryAgainAfterACouldNotLocateNotificationLocatesThePhone() {
        accepted(ben);
        Phone phone = bensPhone(backend, false);
        MainActivity main = signedInMap();

        // the user leaves the locating screen; a notification tells how the locate ended
        tap(openProfile(main, ben.id), R.id.btnUpdate);
        leave(next(), 1);
        CouldNotLocateAlert failed = open(notification("Ben could not be located"));
        assertEquals("E", backend.transactions().get(0).status);
        String shown = AppHost.screenText(failed);
        assertTrue(shown, shown.contains("Ben's phone could not be located.\n"));

        tap(failed, R.id.txt_bullet3);
        OtherPhoneSupportedCarrierAlert carriers = next();
        tap(carriers, R.id.btn_back);
        assertTrue(carriers.isFinishing());

        // Ben's phone is back in coverage
        phone.location = pineSt();
        tap(failed, R.id.btn_try_again);
        assertTrue(failed.isFinishing());
        leave(next(), 2);
        assertTrue(open(notification("Ben has been located")) instanceof MainActivity);
        OtherPhoneSuccessAlert located = next();
        assertEquals(2, backend.transactions().size());
        assertEquals("A", backend.transactions().get(1).status);
        assertTrue(AppHost.screenText(located).startsWith("Ben has been located\n"));
    }

    /** Once the locate is asked of the stand-in (the app's nth), the user closes the locating screen. */
    private void leave(LocateUserAlert locating, int nth) {
        AppHost.waitUntil("the locate request", 15000, () -> backend.transactions().size() == nth);
        tap(locating, R.id.btn_close);
        waitFinished(locating);
    }

    /** The notification with this text, once the service has posted it. */
    private Notification notification(String text) {
        NotificationManager manager = (NotificationManager)
                RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        AppHost.waitUntil("the notification \"" + text + "\"", 40000, () -> {
            Notification n = shadowOf(manager).getNotification("com.miritec.service.LOCATED." + ben.id, 1001);
            return n != null && text.contentEquals(n.tickerText);
        });
        return shadowOf(manager).getNotification("com.miritec.service.LOCATED." + ben.id, 1001);
    }

    /** A tap on the notification: the screen it names opens. */
    private static <T extends Activity> T open(Notification notification) {
        try {
            notification.contentIntent.send();
        } catch (PendingIntent.CanceledException e) {
            throw new AssertionError(e);
        }
        return next();
    }

    private static String digits(String phone) {
        return phone.replaceAll("[^0-9]", "");
    }
}
