package com.belroria.android.g.signin;

import static com.belroria.android.g.AppHost.next;
import static com.belroria.android.g.AppHost.tap;
import static com.belroria.android.g.AppHost.toast;
import static com.belroria.android.g.AppHost.type;
import static com.belroria.android.g.signin.SignInSteps.openLogin;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.widget.EditText;

import com.belroria.android.g.AppHost;
import com.miritec.android.database.SettingsProvider;
import com.miritec.android.safetymap.R;
import com.miritec.android.ui.reg.CreateAccountActivity;
import com.miritec.android.ui.reg.LoginActivity;
import com.miritec.android.ui.reg.PasswordActivity;

import backend.Backend;
import backend.Model.Call;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Sign-in's error paths: a wrong password, an empty login, an error reply of the server, and a
 * login the server does not know (which goes to account creation, filled in from the phone's
 * contacts).
 */
@RunWith(RobolectricTestRunner.class)
public class SignInErrorsTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private Backend backend;

    @Before
    public void setUp() {
        backend = Backend.start();
        backend.reset();
        backend.addAccount("ann@example.com", "secret1", "Ann", "Lee");
        AppHost.bindRealService();
    }

    @Test
    public void aWrongPasswordShowsTheServersMessageAndStays() {
        LoginActivity login = openLogin();
        type(login, R.id.edit_id, "ann@example.com");
        tap(login, R.id.btn_connect);
        PasswordActivity password = next();
        type(password, R.id.edit_password, "wrong");
        tap(password, R.id.btn_login);

        assertEquals("The password is incorrect.", toast());
        assertFalse(password.isFinishing());
        assertNull(shadowOf(app).getNextStartedActivity());
        assertFalse(SettingsProvider.isAuthorized(app));
    }

    @Test
    public void anEmptyLoginIsRefusedWithoutAskingTheServer() {
        LoginActivity login = openLogin();
        tap(login, R.id.btn_connect);

        assertEquals("Please enter an email or pin", toast());
        for (Call c : backend.calls()) {
            assertFalse(c.path, c.path.endsWith("getLoginType"));
        }
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void anErrorReplyOfTheServerIsShownAndTheLoginStays() {
        LoginActivity login = openLogin();
        backend.refuse("/api/mobile/v2/getLoginType", true);
        type(login, R.id.edit_id, "ann@example.com");
        tap(login, R.id.btn_connect);

        assertEquals("The server is busy. Please try again later.", toast());
        assertFalse(login.isFinishing());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void anUnknownLoginGoesToAccountCreationFilledInFromTheContacts() {
        ContactsStandIn.register()
                .contact("nora", "Nora Vale", 0, false)
                .name("nora", "Nora", "Vale")
                .email("nora", "nora@example.com")
                .phone("nora", "5550100");

        LoginActivity login = openLogin();
        type(login, R.id.edit_id, "nora@example.com");
        tap(login, R.id.btn_connect);
        CreateAccountActivity create = next();

        assertEquals("nora@example.com", text(create, R.id.edit_email));
        assertEquals("Nora", text(create, R.id.edit_first_name));
        assertEquals("Vale", text(create, R.id.edit_last_name));
        assertEquals("555-0100", text(create, R.id.edit_phone));
    }

    private static String text(Activity activity, int id) {
        return ((EditText) activity.findViewById(id)).getText().toString();
    }
}
