package com.belroria.android.g.locate;

import static com.belroria.android.g.AppHost.next;
import static com.belroria.android.g.AppHost.returnResult;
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

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.TextView;

import com.belroria.android.g.AppHost;
import com.miritec.android.data.family.FamilyMember;
import com.miritec.android.safetymap.R;
import com.miritec.android.ui.MainActivity;
import com.miritec.android.ui.addmember.other.CouldNotLocateAlert;
import com.miritec.android.ui.addmember.other.LocateUserAlert;
import com.miritec.android.ui.addmember.other.OtherPhoneRequestedActivity;
import com.miritec.android.ui.addmember.other.OtherPhoneSuccessAlert;
import com.miritec.android.ui.addmember.other.OtherPhoneTrackActivity;
import com.miritec.android.ui.alerts.FamilyMemberNotTrackedAlert;
import com.miritec.android.ui.instantupdate.InstantUpdateAlert;
import com.miritec.android.ui.instantupdate.OnDemandLocationSoon;
import com.miritec.android.ui.instantupdate.OtherPhoneInstantActivity;
import com.miritec.android.ui.instantupdate.TryOnDemandLocation;
import com.miritec.android.ui.settings.MemberPreferencesActivity;

import backend.Backend;
import backend.Model.Call;
import backend.Model.Device;
import backend.Model.Member;
import backend.Model.Phone;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The rules that locating a phone rests on: what update offers for the member's phone, the tracking
 * request sent again to the same number, the paid gate on the request screen, a retry after a
 * failed locate, and the instant update member's choice screen.
 */
@RunWith(RobolectricTestRunner.class)
public class LocateRulesTest {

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
    public void aLocateComingSoonOffersTheTrialFirst() {
        Device phone = new Device();
        phone.member = ben;
        ben.devices.add(phone);
        ben.odl = "S";

        tap(openProfile(signedInMap(), ben.id), R.id.btnUpdate);
        OnDemandLocationSoon soon = next();
        assertEquals("Locating Ben's phone on demand is coming soon.",
                ((TextView) soon.findViewById(R.id.txt_info)).getText().toString());
        tap(soon, R.id.txt_link);
        assertTrue(soon.isFinishing());
        TryOnDemandLocation offer = next();
        assertTrue(AppHost.screenText(offer).contains("costs $2.99."));
    }

    @Test
    public void aPendingRequestIsSentAgainAndTheAcceptedPhoneMeetsThePaidGate() {
        ann.family.instantLeft = 0;
        Phone phone = bensPhone(backend, true);
        phone.answer = null;

        tap(openProfile(signedInMap(), ben.id), R.id.btnUpdate);
        tap(next(), R.id.btn_continue);
        OtherPhoneTrackActivity track = next();
        tap(track, R.id.continue_btn);
        OtherPhoneRequestedActivity requested = next();
        // no answer from Ben's phone yet
        tap(requested, R.id.btn_try_locate);
        AppHost.waitUntil("the answer check", 15000,
                () -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        assertEquals(FamilyMemberNotTrackedAlert.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
        requested.onBackPressed();
        returnResult(track, requested);

        // the same number again: the request is sent again, and this time Ben accepts it
        phone.answer = "A";
        tap(track, R.id.continue_btn);
        OtherPhoneRequestedActivity again = next();
        assertEquals(List.of("/api/mobile/sendInstantUpdateInvite", "/api/mobile/resendInstantUpdateInvite"),
                invites());
        assertEquals("A", ben.instantStatus);
        tap(again, R.id.btn_try_locate);
        InstantUpdateAlert upgrade = next();
        assertEquals("2.99", upgrade.getIntent().getStringExtra("com.miritec.ui.INSTANT_UPDATE_COST"));
        assertTrue(backend.transactions().isEmpty());
    }

    @Test
    public void tryAgainAfterAFailedRunningLocateStartsANewOne() {
        accepted(ben);
        Phone phone = bensPhone(backend, false);
        MainActivity main = signedInMap();
        tap(openProfile(main, ben.id), R.id.btnUpdate);
        LocateUserAlert first = next();
        AppHost.waitUntil("the locate request", 15000, () -> !backend.transactions().isEmpty());
        tap(first, R.id.btn_close);
        waitFinished(first);

        // the map is asked to show the running locate: the alert waits for it, sending nothing
        AppHost.launch(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
                .putExtra("com.miritec.service.USER_ID", ben.id)
                .putExtra("com.miritec.service.FIRST_NAME", "Ben")
                .putExtra("com.miritec.service.LOCATING", backend.transactions().get(0).id));
        LocateUserAlert running = next();
        CouldNotLocateAlert failed = afterLocate();
        assertTrue(running.isFinishing());
        assertEquals(1, backend.transactions().size());

        phone.location = pineSt();
        tap(failed, R.id.btn_try_again);
        LocateUserAlert again = next();
        OtherPhoneSuccessAlert located = afterLocate();
        assertTrue(again.isFinishing());
        assertEquals(2, backend.transactions().size());
        assertEquals("A", backend.transactions().get(1).status);
        assertTrue(located.getIntent().getStringExtra(LocateUserAlert.EXTRA_LOCATING) == null);
    }

    @Test
    public void theInstantMembersChoiceLocatesOrOpensTheProfile() {
        accepted(ben);
        bensPhone(backend, true);
        signedInMap();

        OtherPhoneInstantActivity choice = openChoice();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Ben's phone is located by instant update",
                ((TextView) shadowOf(dialog).getCustomTitleView().findViewById(R.id.txt_message)).getText().toString());
        shadowOf(dialog).clickOnItem(1);
        AppHost.idle();
        assertTrue(choice.isFinishing());
        MemberPreferencesActivity profile = next();
        assertEquals(ben.id, ((FamilyMember) profile.getIntent().getParcelableExtra("com.miritec.ui.FAMILY_MEMBER")).getUserID());

        openChoice();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        AppHost.idle();
        LocateUserAlert locating = next();
        AppHost.waitUntil("the locate request", 15000, () -> !backend.transactions().isEmpty());
        assertEquals(ben.id, backend.transactions().get(0).member.id);
        tap(locating, R.id.btn_close);
        waitFinished(locating);
    }

    /** OtherPhoneInstantActivity, opened with the extras the map gives it. */
    private OtherPhoneInstantActivity openChoice() {
        OtherPhoneInstantActivity choice = AppHost.launch(new Intent(RuntimeEnvironment.getApplication(),
                OtherPhoneInstantActivity.class)
                .putExtra("com.miritec.ui.FIRST_NAME", "Ben")
                .putExtra("com.miritec.ui.USER_ID", ben.id));
        AppHost.idle();
        return choice;
    }

    private List<String> invites() {
        List<String> paths = new ArrayList<>();
        for (Call call : backend.calls()) {
            if (call.path.contains("InstantUpdateInvite")) {
                assertEquals(BEN_PHONE, call.params.get("phoneNumber"));
                paths.add(call.path);
            }
        }
        return paths;
    }
}
