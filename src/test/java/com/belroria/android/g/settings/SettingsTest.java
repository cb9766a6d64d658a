package com.belroria.android.g.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.RemoteException;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.view.Menu;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.belroria.android.g.AppHost;
import com.miritec.android.data.family.FamilyMember;
import com.miritec.android.database.SettingsProvider;
import com.miritec.android.safetymap.R;
import com.miritec.android.ui.MainActivity;
import com.miritec.android.ui.addmember.AddMemberFromListActivity;
import com.miritec.android.ui.reg.LoginActivity;
import com.miritec.android.ui.settings.AccountSettingsActivity;
import com.miritec.android.ui.settings.ConfirmDeleteAccountActivity;
import com.miritec.android.ui.settings.DeleteAccountActivity;
import com.miritec.android.ui.settings.FamilyPreferencesActivity;
import com.miritec.android.ui.settings.MemberPreferencesActivity;
import com.miritec.android.ui.settings.SettingsActivity;
import com.miritec.android.ui.signin.IntroActivity;

import backend.Backend;
import backend.Model;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * Settings from the slide menu: log out, map options, message preferences, tracking
 * options, the password, cancelling the account and the family list.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    @After
    public void endApp() {
        AppHost.endApp();
    }

    @Test
    public void logOutSignsOutAndOpensTheLoginScreen() {
        SettingsSteps.ann();
        MainActivity main = SettingsSteps.openMap(SettingsSteps.LOGIN, SettingsSteps.PASSWORD, 2);
        SettingsSteps.slideMenu(main, "Settings");
        SettingsActivity settings = AppHost.next();

        Preference logout = settings.findPreference("logout");
        assertEquals("Logged in as ann@example.com", logout.getSummary().toString());
        SettingsSteps.tapPreference(settings, "logout");

        Application app = RuntimeEnvironment.getApplication();
        assertFalse(SettingsProvider.isAuthorized(app));
        assertTrue(settings.isFinishing());
        List<String> started = SettingsSteps.startedScreens();
        assertTrue(started.toString(), started.contains(LoginActivity.class.getName()));
        // the map, told of the change, leaves for the intro too
        assertTrue(main.isFinishing());
        assertTrue(started.toString(), started.contains(IntroActivity.class.getName()));
    }

    @Test
    public void mapOptionsAreSavedAndTheAppsMemberFollows() {
        Model.Member ann = SettingsSteps.ann();
        ann.mapPrefs.put("sh", 0);
        MainActivity main = SettingsSteps.openMap(SettingsSteps.LOGIN, SettingsSteps.PASSWORD, 2);

        SettingsSteps.slideMenu(main, "Settings");
        SettingsActivity settings = AppHost.next();
        SettingsSteps.tapPreference(settings, "map");
        AlertDialog dialog = SettingsSteps.dialog();
        CheckBox offenders = (CheckBox) dialog.findViewById(R.id.chk_map_offenders);
        AppHost.waitUntil("the options", 15000, offenders::isChecked);
        assertFalse(((CheckBox) dialog.findViewById(R.id.chk_map_hospitals)).isChecked());
        assertTrue(((CheckBox) dialog.findViewById(R.id.chk_map_police)).isChecked());

        dialog.findViewById(R.id.txt_map_offenders).performClick(); // the label toggles its box
        dialog.findViewById(R.id.chk_map_police).performClick();
        SettingsSteps.ok(dialog);

        AppHost.waitUntil("the options saved", 15000, () -> ann.mapPrefs.get("so") == 0);
        assertEquals(Map.of("so", 0, "sh", 0, "sp", 0, "sf", 1, "sa", 1), ann.mapPrefs);
        // the app's own member, which the map's layers follow, has them after the sync
        AppHost.waitUntil("the sync", 15000, () -> !active(main).mapOffenders);
        FamilyMember me = active(main);
        assertFalse(me.mapPolice);
        assertTrue(me.mapFire);
    }

    @Test
    public void messagePreferencesComeFromTheServerAndAreSavedWithTheSound() {
        Model.Member ann = SettingsSteps.ann();
        ann.notifyPrefs.put("s", 0);
        Uri chime = Uri.parse("/system/media/audio/notifications/Chime.ogg");
        NotificationSounds.register().add("Bell", "/system/media/audio/notifications/Bell.ogg").add("Chime", chime.toString());
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(RuntimeEnvironment.getApplication(), chime),
                new ShadowMediaPlayer.MediaInfo(1000, 0));
        MainActivity main = SettingsSteps.openMap(SettingsSteps.LOGIN, SettingsSteps.PASSWORD, 2);
        SettingsSteps.slideMenu(main, "Settings");
        SettingsActivity settings = AppHost.next();

        SettingsSteps.tapPreference(settings, "messages");
        AlertDialog dialog = SettingsSteps.dialog();
        CheckBox email = (CheckBox) dialog.findViewById(R.id.chk_email);
        CheckBox sms = (CheckBox) dialog.findViewById(R.id.chk_sms);
        CheckBox push = (CheckBox) dialog.findViewById(R.id.chk_push);
        assertTrue(email.isChecked());
        assertFalse(sms.isChecked());
        assertTrue(push.isChecked());

        Spinner sounds = (Spinner) dialog.findViewById(R.id.spinner_sound);
        assertEquals(3, sounds.getCount()); // "Default", then the phone's notification sounds by title
        sounds.setSelection(2);
        AppHost.idle();
        assertEquals(chime.toString(), SettingsProvider.getString(RuntimeEnvironment.getApplication(), "messageNotifySound", null));

        sms.performClick();
        dialog.findViewById(R.id.txt_push).performClick();
        SettingsSteps.ok(dialog);
        AppHost.waitUntil("the preferences saved", 15000, () -> ann.notifyPrefs.get("p") == 0);
        assertEquals(Map.of("e", 1, "s", 1, "p", 0), ann.notifyPrefs);
    }

    @Test
    public void trackingOptionsTurnBackgroundUpdatesOffAndOn() {
        SettingsSteps.ann();
        MainActivity main = SettingsSteps.openMap(SettingsSteps.LOGIN, SettingsSteps.PASSWORD, 2);
        SettingsSteps.slideMenu(main, "Settings");
        SettingsActivity settings = AppHost.next();
        Application app = RuntimeEnvironment.getApplication();

        SettingsSteps.tapPreference(settings, "tracking");
        AlertDialog dialog = SettingsSteps.dialog();
        assertTrue(((CheckBox) dialog.findViewById(R.id.cbx_background)).isChecked());
        assertEquals("15 Min", ((TextView) dialog.findViewById(R.id.txt_time)).getText().toString());
        dialog.findViewById(R.id.txt_background).performClick(); // the label toggles its box
        SettingsSteps.ok(dialog);
        assertFalse(SettingsProvider.getBoolean(app, "background_enable", true));
        assertNull(updateAlarm());

        SettingsSteps.tapPreference(settings, "tracking");
        dialog = SettingsSteps.dialog();
        dialog.findViewById(R.id.cbx_background).performClick();
        SettingsSteps.ok(dialog);
        assertTrue(SettingsProvider.getBoolean(app, "background_enable", false));
        assertEquals(15 * 60 * 1000, updateAlarm().getIntervalMs());
    }

    @Test
    public void eachTrackingFrequencySetsTheUpdateAlarmsInterval() {
        SettingsSteps.ann();
        MainActivity main = SettingsSteps.openMap(SettingsSteps.LOGIN, SettingsSteps.PASSWORD, 2);
        SettingsSteps.slideMenu(main, "Settings");
        SettingsActivity settings = AppHost.next();

        String[] labels = {"15 Min", "30 Min", "One Hour", "Half a Day"};
        long[] minutes = {15, 30, 60, 12 * 60};
        for (int step : new int[] {3, 1, 2, 0}) {
            SettingsSteps.tapPreference(settings, "tracking");
            AlertDialog dialog = SettingsSteps.dialog();
            ((SeekBar) dialog.findViewById(R.id.seek_frequency)).setProgress(step);
            assertEquals(labels[step], ((TextView) dialog.findViewById(R.id.txt_time)).getText().toString());
            SettingsSteps.ok(dialog);
            assertEquals(minutes[step] * 60 * 1000, updateAlarm().getIntervalMs());
        }
    }

    @Test
    public void passwordChangeReachesTheServer() {
        Model.Member ann = SettingsSteps.ann();
        AccountSettingsActivity account = openAccount();

        changePassword(account, "secret1", "secret2");

        AppHost.waitUntil("the new password", 15000, () -> "secret2".equals(ann.password));
    }

    @Test
    public void aWrongPasswordShowsTheServersMessageAndReopensTheDialog() {
        Model.Member ann = SettingsSteps.ann();
        AccountSettingsActivity account = openAccount();

        AlertDialog dialog = changePassword(account, "guess", "secret2");

        AppHost.waitUntil("the server's answer", 15000, () -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("The current password is incorrect.", ShadowToast.getTextOfLatestToast());
        assertEquals("secret1", ann.password);
        AlertDialog again = SettingsSteps.dialog();
        assertTrue(again != dialog && again.findViewById(R.id.edit_current_password) != null);
    }

    @Test
    public void anAdminCancelsTheAccountWithAReasonAndIsSignedOut() {
        Model.Member ann = SettingsSteps.ann();
        AccountSettingsActivity account = openAccount();
        SettingsSteps.tapPreference(account, "cancel");

        DeleteAccountActivity delete = AppHost.next();
        String names = AppHost.screenText(delete);
        assertTrue(names, names.contains("Ann Lee") && names.contains("Bob Lee"));
        delete.findViewById(R.id.yesContinueButton).performClick();

        ConfirmDeleteAccountActivity confirm = AppHost.next();
        RadioGroup reasons = (RadioGroup) confirm.findViewById(R.id.cancelAccountRadioGroup);
        assertEquals(6, reasons.getChildCount());
        assertEquals("Other", ((RadioButton) reasons.getChildAt(5)).getText().toString());
        confirm.findViewById(R.id.deleteAccountButton).performClick();
        assertEquals("You must select one of the reasons above", ShadowToast.getTextOfLatestToast());

        reasons.getChildAt(5).performClick();
        confirm.findViewById(R.id.deleteAccountButton).performClick();
        AlertDialog sure = SettingsSteps.dialog();
        sure.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        AppHost.waitUntil("the deletion", 15000, () -> !Backend.get().deletions().isEmpty());
        assertEquals("Other", Backend.get().deletions().get(0).reason);
        assertEquals(ann.id, Backend.get().deletions().get(0).userId);
        Application app = RuntimeEnvironment.getApplication();
        List<String> started = new ArrayList<>();
        AppHost.waitUntil("the map", 15000, () -> started.addAll(SettingsSteps.startedScreens())
                && started.contains(MainActivity.class.getName()));
        assertFalse(SettingsProvider.isAuthorized(app));
    }

    @Test
    public void onlyAnAdminMayCancelTheAccount() {
        Model.Member ann = SettingsSteps.ann();
        Model.Member bob = ann.family.members.get(1);
        bob.email = "bob@example.com";
        bob.password = "secret3";
        MainActivity main = SettingsSteps.openMap("bob@example.com", "secret3", 2);
        SettingsSteps.slideMenu(main, "Settings");
        SettingsActivity settings = AppHost.next();
        SettingsSteps.tapPreference(settings, "account");
        AccountSettingsActivity account = AppHost.next();
        AppHost.idle();

        assertNotNull(account.findPreference("password"));
        assertNull(account.findPreference("cancel"));
    }

    @Test
    public void theFamilyListOpensAProfileAddsAMemberAndFollowsTheFamily() throws RemoteException {
        Model.Member ann = SettingsSteps.ann();
        Model.Member bob = ann.family.members.get(1);
        MainActivity main = SettingsSteps.openMap(SettingsSteps.LOGIN, SettingsSteps.PASSWORD, 2);
        SettingsSteps.slideMenu(main, "Settings");
        SettingsActivity settings = AppHost.next();
        SettingsSteps.tapPreference(settings, "family");
        FamilyPreferencesActivity family = AppHost.next();
        assertEquals(List.of("Ann Lee", "Bob Lee"), titles(family));
        assertTrue(family.findPreference(bob.id).getSummary().toString().startsWith("Last Updated: "));

        SettingsSteps.tapPreference(family, bob.id);
        Intent profile = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(MemberPreferencesActivity.class.getName(), profile.getComponent().getClassName());
        assertEquals(bob.id, ((FamilyMember) profile.getParcelableExtra("com.miritec.ui.FAMILY_MEMBER")).getUserID());

        // the phone's menu key: the window has the activity fill its options panel, then a tap on Add
        Menu menu = new PopupMenu(family, family.getListView()).getMenu();
        family.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
        menu.performIdentifierAction(R.id.btn_add, 0);
        Intent add = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(AddMemberFromListActivity.class.getName(), add.getComponent().getClassName());
        assertEquals(10, add.getIntExtra("com.miritec.ui.REQUEST_CODE", 0));

        Backend.get().addMember(ann.family, "Cid", "Lee");
        main.getService().sync();
        // a wake that comes while a pass is running is lost, so the next pass may be a whole interval (15 s) away
        AppHost.waitUntil("the new member in the list", 40000, () -> titles(family).size() == 3);
        assertEquals("Is not being tracked", family.findPreference(ann.family.members.get(2).id).getSummary());
    }

    @Test
    public void theFamilyListShowsMeThenFreshMembersThenStaleOnesNewestFirst() {
        Model.Member ann = SettingsSteps.ann();
        Backend b = Backend.get();
        b.setLocation(ann.family.members.get(1), SettingsSteps.seen(37.7820, -122.4080, 3600)); // Bob, an hour ago
        b.setLocation(b.addMember(ann.family, "Cid", "Lee"), SettingsSteps.seen(37.7830, -122.4090, 300));
        b.setLocation(b.addMember(ann.family, "Dee", "Lee"), SettingsSteps.seen(37.7840, -122.4100, 3 * 86400));
        b.setLocation(b.addMember(ann.family, "Eve", "Lee"), SettingsSteps.seen(37.7850, -122.4110, 2 * 86400));
        b.addMember(ann.family, "Fay", "Lee");
        MainActivity main = SettingsSteps.openMap(SettingsSteps.LOGIN, SettingsSteps.PASSWORD, 6);
        SettingsSteps.slideMenu(main, "Settings");
        SettingsActivity settings = AppHost.next();
        SettingsSteps.tapPreference(settings, "family");
        FamilyPreferencesActivity family = AppHost.next();

        assertEquals(List.of("Ann Lee", "Cid Lee", "Bob Lee", "Eve Lee", "Dee Lee", "Fay Lee"), titles(family));
    }

    private static AccountSettingsActivity openAccount() {
        MainActivity main = SettingsSteps.openMap(SettingsSteps.LOGIN, SettingsSteps.PASSWORD, 2);
        SettingsSteps.slideMenu(main, "Settings");
        SettingsActivity settings = AppHost.next();
        SettingsSteps.tapPreference(settings, "account");
        AccountSettingsActivity account = AppHost.next();
        AppHost.idle();
        return account;
    }

    /** The password preference's dialog, filled in and confirmed; returns that dialog. */
    private static AlertDialog changePassword(AccountSettingsActivity account, String current, String next) {
        SettingsSteps.tapPreference(account, "password");
        AlertDialog dialog = SettingsSteps.dialog();
        ((EditText) dialog.findViewById(R.id.edit_current_password)).setText(current);
        ((EditText) dialog.findViewById(R.id.edit_new_password)).setText(next);
        SettingsSteps.ok(dialog);
        return dialog;
    }

    private static List<String> titles(PreferenceActivity activity) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < activity.getPreferenceScreen().getPreferenceCount(); i++) {
            titles.add(activity.getPreferenceScreen().getPreference(i).getTitle().toString());
        }
        return titles;
    }

    /**
     * The repeating alarm that sends the phone's location, or null when none is set. Only this
     * test's app counts: the alarm list is shared with what earlier tests left running.
     */
    private static ShadowAlarmManager.ScheduledAlarm updateAlarm() {
        Application app = RuntimeEnvironment.getApplication();
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms()) {
            if (alarm.operation != null && shadowOf(alarm.operation).getSavedContext().getApplicationContext() == app
                    && shadowOf(alarm.operation).getSavedIntent().getAction().endsWith(".update.SEND_UPDATE")) {
                return alarm;
            }
        }
        return null;
    }

    private static FamilyMember active(MainActivity main) {
        try {
            return main.getService().getActiveFamilyMember();
        } catch (RemoteException e) {
            throw new AssertionError(e);
        }
    }
}
