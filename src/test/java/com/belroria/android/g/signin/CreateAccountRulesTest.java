package com.belroria.android.g.signin;

import static com.belroria.android.g.AppHost.next;
import static com.belroria.android.g.AppHost.tap;
import static com.belroria.android.g.AppHost.tapScreen;
import static com.belroria.android.g.AppHost.toast;
import static com.belroria.android.g.AppHost.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.widget.ListView;

import com.belroria.android.g.AppHost;
import com.miritec.android.database.SettingsProvider;
import com.miritec.android.safetymap.R;
import com.miritec.android.ui.reg.CreateAccountActivity;
import com.miritec.android.ui.reg.SuggestFamilyActivity;

import backend.Backend;
import backend.Model.Call;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The rules account creation rests on: the form refuses an empty password or email, the server's
 * refusal is shown, and which of the phone's contacts are suggested as family.
 */
@RunWith(RobolectricTestRunner.class)
public class CreateAccountRulesTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private Backend backend;
    private ContactsStandIn contacts;

    @Before
    public void setUp() {
        // reset() clears accounts and recorded calls left by earlier tests.
        backend = Backend.start();
        backend.reset();
        // A new provider for each test, so the phone starts with no contacts.
        contacts = ContactsStandIn.register();
        AppHost.bindRealService();
    }

    /** The welcome screen's "new user" button. */
    private CreateAccountActivity openCreateAccount() {
        // Launcher, then the intro screen (tapped anywhere), then the welcome screen, then the
        // account form.
        AppHost.launchLauncher();
        Activity intro = next();
        tapScreen(intro);
        Activity welcome = next();
        tap(welcome, R.id.new_user_btn);
        return next();
    }

    @Test
    public void anEmptyPasswordOrEmailIsRefused() {
        CreateAccountActivity create = openCreateAccount();
        type(create, R.id.edit_email, "nora@example.com");
        tap(create, R.id.btn_continue);
        assertEquals("Please enter a password.", dialogMessage());

        // The email is cleared and a password typed, so only the empty email is at fault.
        type(create, R.id.edit_email, "");
        type(create, R.id.edit_password, "secret9");
        tap(create, R.id.btn_continue);
        assertEquals("Please enter an email address.", dialogMessage());

        // Neither refusal may reach the server: no recorded call ends in "signup".
        for (Call c : backend.calls()) {
            assertFalse(c.path, c.path.endsWith("signup"));
        }
        assertFalse(create.isFinishing());
    }

    @Test
    public void aSignupTheServerRefusesShowsItsMessage() {
        // The email already has an account, so the server refuses the signup.
        backend.addAccount("ann@example.com", "secret1", "Ann", "Lee");
        CreateAccountActivity create = openCreateAccount();
        type(create, R.id.edit_email, "ann@example.com");
        type(create, R.id.edit_password, "secret9");
        tap(create, R.id.btn_continue);

        assertEquals("An account with ann@example.com already exists.", toast());
        assertFalse(create.isFinishing());
        // After a refused signup the app must not be signed in.
        assertFalse(SettingsProvider.isAuthorized(app));
    }

    @Test
    public void familyIsSuggestedFromGroupsTitlesSurnameAndUseButNotTheUserThemself() {
        // Only the "My Family" group should count. Walt, a member of "Work" only, is not expected.
        long family = contacts.group("My Family", "g1");
        long work = contacts.group("Work", "g2");
        contacts.contact("gina", "Gina Hart", 0, true).phone("gina", "5550001").member("gina", family);
        contacts.contact("walt", "Walt Work", 0, false).member("walt", work);
        // The user's own email, in other case, keeps this contact out even though it is in the
        // family group.
        contacts.contact("self", "Nora V", 0, false).email("self", "NORA@example.com").member("self", family);
        contacts.contact("rose", "Grandma Rose", 0, false).phone("rose", "5550002");
        // Expected to be left out, unlike "Grandma Rose": this contact has no data rows.
        contacts.contact("mom", "Mom", 0, false);
        contacts.contact("otto", "Otto Vale", 0, false).name("otto", "Otto", "Vale");
        // Same surname as the user brings Otto in, but the user's full name keeps Nora Vale out.
        contacts.contact("nora2", "Nora Vale", 0, false).name("nora2", "Nora", "Vale");
        // Contacted 5 times is expected to count and 2 times not; starred Sam counts with 0.
        contacts.contact("fay", "Fay Often", 5, false).phone("fay", "5550003");
        contacts.contact("tim", "Tim Seldom", 2, false).phone("tim", "5550004");
        contacts.contact("sam", "Sam Star", 0, true).phone("sam", "5550005");

        CreateAccountActivity create = openCreateAccount();
        type(create, R.id.edit_first_name, "Nora");
        type(create, R.id.edit_last_name, "Vale");
        type(create, R.id.edit_email, "nora@example.com");
        type(create, R.id.edit_password, "secret9");
        tap(create, R.id.btn_continue);
        SuggestFamilyActivity suggest = next();

        ListView list = (ListView) suggest.findViewById(R.id.list_suggestions);
        List<Object> names = new ArrayList<>();
        // Footer rows are not suggestions; the items are the display names.
        for (int i = 0; i < list.getCount() - list.getFooterViewsCount(); i++) {
            names.add(list.getItemAtPosition(i));
        }
        assertEquals(Arrays.asList("Gina Hart", "Grandma Rose", "Otto Vale", "Fay Often", "Sam Star"), names);
    }

    private static String dialogMessage() {
        // Null when no dialog was shown, so the assertion fails on the value and does not throw.
        return ShadowAlertDialog.getLatestAlertDialog() == null ? null
                : shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }
}
