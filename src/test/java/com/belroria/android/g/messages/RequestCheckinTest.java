package com.belroria.android.g.messages;

import static com.belroria.android.g.AppHost.tap;
import static com.belroria.android.g.messages.FamilyChannel.ann;
import static com.belroria.android.g.messages.FamilyChannel.backend;
import static com.belroria.android.g.messages.FamilyChannel.ben;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.belroria.android.g.AppHost;
import com.miritec.android.safetymap.R;
import com.miritec.android.ui.MainActivity;
import com.miritec.android.ui.settings.MemberPreferencesActivity;

import backend.Model.Request;

import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Request a member's check-in: the member's profile asks the service, the stand-in records
 * the request, and the service's notification says so and opens the map.
 */
@RunWith(RobolectricTestRunner.class)
public class RequestCheckinTest {

    @After
    public void endApp() {
        AppHost.endApp();
    }

    @Test
    public void profileRequestsBensCheckIn() {
        FamilyChannel.seed();
        FamilyChannel.signIn();
        Context app = RuntimeEnvironment.getApplication();
        Activity profile = AppHost.launch(new Intent(app, MemberPreferencesActivity.class)
                .putExtra("com.miritec.ui.FAMILY_MEMBER", FamilyChannel.service.getFamilyMember(ben.id)));

        tap(profile.findViewById(R.id.btnRequest));
        List<Request> requests = backend.requests();
        assertEquals(1, requests.size());
        assertEquals(ann, requests.get(0).from);
        assertEquals(ben, requests.get(0).to);

        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification sent = shadowOf(nm).getNotification("com.miritec.service.REQUEST_CHECKIN_SENT." + ben.id, 1050);
        assertEquals("Checkin request sent to Ben", sent.tickerText.toString());
        Intent open = shadowOf(sent.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(),
                app.getPackageManager().resolveActivity(open, 0).activityInfo.name);
        assertEquals(ben.id, open.getStringExtra("com.miritec.push.USER_ID"));
    }
}
