package com.belroria.android.g.help;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.belroria.android.g.AppHost;
import com.belroria.android.g.settings.SettingsSteps;
import com.miritec.android.data.family.FamilyMember;
import com.miritec.android.safetymap.R;
import com.miritec.android.ui.MainActivity;
import com.miritec.android.ui.alerts.FamilyMemberNotTrackedAlert;
import com.miritec.android.ui.help.CheckTheBasicsActivity;
import com.miritec.android.ui.help.ConfirmProperSettingsActivity;
import com.miritec.android.ui.help.ContactSupportActivity;
import com.miritec.android.ui.help.FaqActivity;
import com.miritec.android.ui.help.HelpActivity;
import com.miritec.android.ui.help.LimitedFunctionalityDeviceActivity;
import com.miritec.android.ui.help.RestartAndReinstallActivity;
import com.miritec.android.ui.help.TroubleshootingStaleLocationActivity;
import com.miritec.android.ui.settings.MemberPreferencesActivity;
import com.miritec.android.ui.tour.TourActivity;

import backend.Backend;
import backend.Model;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * Help and troubleshooting: the help hub with the FAQ and the tour, and the screen for a
 * member whose location is stale, with its email and its guides; then which screen a member tap
 * opens.
 */
@RunWith(RobolectricTestRunner.class)
public class HelpTest {

    private static final long DAY = 86400;

    @After
    public void endApp() {
        AppHost.endApp();
    }

    @Test
    public void theHelpHubOpensTheFaqAndTheTour() {
        SettingsSteps.ann();
        MainActivity main = SettingsSteps.openMap(SettingsSteps.LOGIN, SettingsSteps.PASSWORD, 2);
        SettingsSteps.slideMenu(main, "Help");
        HelpActivity help = AppHost.next();
        assertEquals("Help", ((TextView) help.findViewById(R.id.txt_backtitle)).getText().toString());

        help.findViewById(R.id.faq_btn).performClick();
        FaqActivity faq = AppHost.next();
        assertEquals("FAQ", ((TextView) faq.findViewById(R.id.txt_backtitle)).getText().toString());
        ViewGroup questions = (ViewGroup) faq.findViewById(R.id.faq_menu1);
        assertEquals(11, questions.getChildCount());
        View first = questions.getChildAt(0);
        String answer = faq.getString(R.string.faq01_data);
        assertFalse(AppHost.screenText(faq).contains(answer));
        first.findViewById(R.id.flip_menu_title).performClick();
        assertTrue(AppHost.screenText(faq).contains(answer));
        first.findViewById(R.id.flip_menu_title).performClick();
        assertFalse(AppHost.screenText(faq).contains(answer));

        help.findViewById(R.id.tour_btn).performClick();
        assertTrue(AppHost.next() instanceof TourActivity);
    }

    @Test
    public void aStaleMemberGetsTheReconnectEmailAndTheGuides() {
        Model.Member ann = SettingsSteps.ann();
        Model.Member bob = ann.family.members.get(1);
        bob.contactEmail = "bob@example.com";
        Backend.get().setLocation(bob, SettingsSteps.seen(37.7820, -122.4080, 2 * DAY));
        MainActivity main = SettingsSteps.openMap(SettingsSteps.LOGIN, SettingsSteps.PASSWORD, 2);

        SettingsSteps.slideMenu(main, bob.id);
        TroubleshootingStaleLocationActivity stale = AppHost.next();
        View send = stale.findViewById(R.id.sendInstructionsBtn);
        AppHost.waitUntil("the service", 10000, send::isEnabled);
        String shown = AppHost.screenText(stale);
        assertTrue(shown, shown.contains("We have lost the connection to Bob's phone."));
        assertTrue(shown, shown.contains("View Bob's profile"));
        assertTrue(shown, shown.contains("Send Bob an email with the steps to reconnect?"));
        assertNotNull(((ImageView) stale.findViewById(R.id.img_avatar)).getBackground());

        send.performClick();
        AppHost.waitUntil("the email", 15000, () -> !Backend.get().emails().isEmpty());
        Model.Email email = Backend.get().emails().get(0);
        assertEquals("bob@example.com", email.to);
        AppHost.waitUntil("the toast", 15000, () -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Your email was sent successfully", ShadowToast.getTextOfLatestToast());
        bob.contactEmail = null;
        ShadowToast.reset();
        send.performClick();
        AppHost.waitUntil("the toast", 15000, () -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(bob.fullName() + " has no email address.", ShadowToast.getTextOfLatestToast());

        assertOpens(stale, R.id.check_the_basics_layout, CheckTheBasicsActivity.class, bob.id);
        assertOpens(stale, R.id.confirm_proper_settings_layout, ConfirmProperSettingsActivity.class, bob.id);
        assertOpens(stale, R.id.restart_and_reinstall_layout, RestartAndReinstallActivity.class, bob.id);
        assertOpens(stale, R.id.contact_support_layout, ContactSupportActivity.class, bob.id);
        assertOpens(stale, R.id.txt_view_this_person, MemberPreferencesActivity.class, bob.id);
        assertOpens(stale, R.id.viewThisPersonProfileLinearLayout, MemberPreferencesActivity.class, bob.id);
    }

    @Test
    public void aMemberTapOpensTheProfileUntilADayHasPassedThenTheTroubleshooting() {
        Model.Member ann = SettingsSteps.ann();
        Backend b = Backend.get();
        Model.Member bob = ann.family.members.get(1);
        b.setLocation(bob, SettingsSteps.seen(37.7820, -122.4080, DAY - 3600));
        Model.Member cid = b.addMember(ann.family, "Cid", "Lee");
        b.setLocation(cid, SettingsSteps.seen(37.7830, -122.4090, DAY + 3600));
        Model.Member dee = b.addMember(ann.family, "Dee", "Lee");
        MainActivity main = SettingsSteps.openMap(SettingsSteps.LOGIN, SettingsSteps.PASSWORD, 4);

        SettingsSteps.slideMenu(main, bob.id);
        assertStarted(MemberPreferencesActivity.class, bob.id);
        SettingsSteps.slideMenu(main, cid.id);
        assertStarted(TroubleshootingStaleLocationActivity.class, cid.id);
        SettingsSteps.slideMenu(main, dee.id); // no location at all
        assertStarted(FamilyMemberNotTrackedAlert.class, dee.id);

        // the member strip on the map, the same way
        main.findViewById(R.id.btn_side_menu).performClick();
        AppHost.idle();
        main.findViewById(R.id.family_members_photos).findViewWithTag(cid.id).performClick();
        assertStarted(TroubleshootingStaleLocationActivity.class, cid.id);
    }

    @Test
    public void aPhoneWithoutTheAppShowsItsLimitsFromTheProfile() {
        Model.Member ann = SettingsSteps.ann();
        Model.Member bob = ann.family.members.get(1);
        bob.instantPhone = "5550102";
        bob.instantStatus = "A";
        MainActivity main = SettingsSteps.openMap(SettingsSteps.LOGIN, SettingsSteps.PASSWORD, 2);

        SettingsSteps.slideMenu(main, bob.id);
        MemberPreferencesActivity profile = AppHost.next();
        AppHost.waitUntil("the profile", 10000,
                () -> profile.findViewById(R.id.limited_functionality_relative_layout).getVisibility() == View.VISIBLE);
        profile.findViewById(R.id.limitedFunctionalityButton).performClick();

        LimitedFunctionalityDeviceActivity limited = AppHost.next();
        String shown = AppHost.screenText(limited);
        assertTrue(shown, shown.contains("Limited Functionality"));
        assertTrue(shown, shown.contains("You can locate this person for free 3 times"));
        assertTrue(shown, shown.contains("push the Update button"));
    }

    /** Taps the view and checks the screen it starts, for the member. */
    private static void assertOpens(TroubleshootingStaleLocationActivity stale, int view, Class<?> screen, String uid) {
        stale.findViewById(view).performClick();
        assertStarted(screen, uid);
    }

    private static void assertStarted(Class<?> screen, String uid) {
        AppHost.idle();
        Application app = RuntimeEnvironment.getApplication();
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(screen.getName(), started.getComponent().getClassName());
        FamilyMember member = started.getParcelableExtra("com.miritec.ui.FAMILY_MEMBER");
        assertEquals(uid, member.getUserID());
    }
}
