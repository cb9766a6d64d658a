package com.belroria.android.g.signin;

import static com.belroria.android.g.AppHost.next;
import static com.belroria.android.g.AppHost.tap;
import static com.belroria.android.g.AppHost.toast;
import static com.belroria.android.g.AppHost.type;
import static com.belroria.android.g.signin.SignInSteps.openLogin;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import com.belroria.android.g.AppHost;
import com.miritec.android.safetymap.R;
import com.miritec.android.ui.reg.LoginActivity;
import com.miritec.android.ui.reg.PasswordActivity;
import com.miritec.android.ui.signin.ForgotPasswordActivity;

import backend.Backend;
import backend.Model.Email;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The password screen's "forgot" link, the forgot-password screen, and the server's answer.
 */
@RunWith(RobolectricTestRunner.class)
public class ForgotPasswordTest {

    private Backend backend;

    @Before
    public void setUp() {
        backend = Backend.start();
        backend.reset();
        backend.addAccount("ann@example.com", "secret1", "Ann", "Lee");
        AppHost.bindRealService();
    }

    private ForgotPasswordActivity openForgotPassword() {
        LoginActivity login = openLogin();
        type(login, R.id.edit_id, "ann@example.com");
        tap(login, R.id.btn_connect);
        PasswordActivity password = next();
        tap(password, R.id.txt_forgotpasswd);
        return next();
    }

    @Test
    public void forgotPasswordSendsTheResetEmail() {
        ForgotPasswordActivity forgot = openForgotPassword();
        assertEquals("ann@example.com", ((EditText) forgot.findViewById(R.id.email)).getText().toString());
        tap(forgot, R.id.submit);

        assertEquals("Email sent to ann@example.com", toast());
        assertTrue(forgot.isFinishing());
        assertEquals(1, backend.emails().size());
        Email sent = backend.emails().get(0);
        assertEquals("ann@example.com", sent.to);
        assertEquals("Your password", sent.subject);
    }

    @Test
    public void anUnknownEmailShowsTheServersMessage() {
        ForgotPasswordActivity forgot = openForgotPassword();
        type(forgot, R.id.email, "nobody@example.com");
        tap(forgot, R.id.submit);

        assertEquals("No account was found for nobody@example.com.", toast());
        assertFalse(forgot.isFinishing());
        assertTrue(backend.emails().isEmpty());
    }
}
