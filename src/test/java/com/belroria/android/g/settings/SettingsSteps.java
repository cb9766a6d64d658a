package com.belroria.android.g.settings;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.belroria.android.g.AppHost;
import com.miritec.android.data.family.FamilyMember;
import com.miritec.android.safetymap.R;
import com.miritec.android.ui.MainActivity;

import backend.Backend;
import backend.Model;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * The steps the settings and help tests share: a family in the backend stand-in, signing in and
 * opening the map, the slide menu's entries (also the messages tests'), and taps on preferences
 * and their dialogs.
 */
public final class SettingsSteps {

    /**
     * Must match the account that ann() creates.
     */
    public static final String LOGIN = "ann@example.com";
    public static final String PASSWORD = "secret1";

    private SettingsSteps() {
    }

    /** A fresh stand-in holding Ann (the account, admin) and Bob, both seen a minute ago. */
    public static Model.Member ann() {
        Backend b = Backend.start();
        b.reset();
        Model.Member ann = b.addAccount(LOGIN, PASSWORD, "Ann", "Lee");
        b.setLocation(ann, Backend.location(37.7800, -122.4100, 20, "1 Main St", "San Francisco, CA"));
        Model.Member bob = b.addMember(ann.family, "Bob", "Lee");
        b.setLocation(bob, Backend.location(37.7820, -122.4080, 30, "2 Oak St", "San Francisco, CA"));
        return ann;
    }

    /** A location taken the given number of seconds ago. */
    public static Model.Location seen(double lat, double lon, long secondsAgo) {
        Model.Location l = Backend.location(lat, lon, 30, "9 Elm St", "San Francisco, CA");
        // Location times are in seconds, so this moves the fix back by secondsAgo.
        l.time -= secondsAgo;
        return l;
    }

    /** Signs in as the account through the service and opens the launcher once the family is there. */
    public static MainActivity openMap(String login, String password, int members) {
        AppHost.bindRealService();
        AppHost.signIn(login, password);
        MainActivity main = AppHost.launchLauncher();
        // Waits up to 15 s until the service reports exactly this many family members.
        AppHost.waitUntil(members + " members", 15000, () -> {
            try {
                return main.getService() != null && main.getService().getFamilyUserIDs().length == members;
            } catch (android.os.RemoteException e) {
                // Turned into a failure so the lambda can serve as a plain condition.
                throw new AssertionError(e);
            }
        });
        return main;
    }

    /** Opens the slide menu (unless open) and taps the entry with this label, or the member with this id. */
    public static void slideMenu(MainActivity main, String labelOrUid) {
        ToggleButton menuButton = (ToggleButton) main.findViewById(R.id.btn_side_menu);
        // The toggle's checked state is the menu's open state; a click on an open menu would close
        // it.
        if (!menuButton.isChecked()) {
            menuButton.performClick();
            AppHost.idle();
        }
        ListView menu = (ListView) main.findViewById(R.id.list_menu);
        ListAdapter items = menu.getAdapter();
        for (int i = 0; i < items.getCount(); i++) {
            // A fresh view per row (null convertView), read only for its label.
            View item = items.getView(i, null, menu);
            TextView label = (TextView) item.findViewById(R.id.txt_primary);
            Object member = items.getItem(i);
            // Entry rows match by their label text, member rows by the member's user id.
            if ((label != null && labelOrUid.contentEquals(label.getText()))
                    || (member instanceof FamilyMember && labelOrUid.equals(((FamilyMember) member).getUserID()))) {
                menu.performItemClick(item, i, items.getItemId(i));
                AppHost.idle();
                return;
            }
        }
        // Fails rather than returning, so a missing entry stops the test here.
        throw new AssertionError("No " + labelOrUid + " in the slide menu");
    }

    /** The screens the app started since the last look, by class name. */
    public static List<String> startedScreens() {
        AppHost.idle();
        List<String> started = new ArrayList<>();
        Intent next;
        // Each call removes the intent it returns, so a later call sees only screens started after
        // this one.
        while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            started.add(next.getComponent().getClassName());
        }
        return started;
    }

    /** Taps the preference's row in the preference screen's list, as a finger would. */
    public static void tapPreference(PreferenceActivity activity, String key) {
        AppHost.idle();
        ListView list = activity.getListView();
        ListAdapter items = list.getAdapter();
        for (int i = 0; i < items.getCount(); i++) {
            Object item = items.getItem(i);
            if (item instanceof Preference && key.equals(((Preference) item).getKey())) {
                // Clicked through the list with the row's own view, position and id, so the
                // preference's own click handling runs.
                list.performItemClick(items.getView(i, null, list), i, items.getItemId(i));
                AppHost.idle();
                return;
            }
        }
        throw new AssertionError("No preference " + key);
    }

    /** The dialog on top, once it shows (not a progress dialog). */
    public static AlertDialog dialog() {
        // A ProgressDialog is also an AlertDialog, so it is excluded by name until the real dialog
        // shows, for up to 15 s.
        AppHost.waitUntil("a dialog", 15000, () -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && !(ShadowDialog.getLatestDialog() instanceof ProgressDialog) && ShadowDialog.getLatestDialog().isShowing());
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** Taps the dialog's OK button. */
    public static void ok(AlertDialog dialog) {
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.idle();
    }
}
