package com.belroria.android.g.signin;

import static com.belroria.android.g.AppHost.next;
import static com.belroria.android.g.AppHost.tap;
import static com.belroria.android.g.AppHost.type;
import static com.belroria.android.g.signin.SignInSteps.openLogin;
import static com.belroria.android.g.signin.SignInSteps.waitForFamily;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.belroria.android.g.AppHost;
import com.miritec.android.database.SettingsProvider;
import com.miritec.android.safetymap.R;
import com.miritec.android.ui.MainActivity;
import com.miritec.android.ui.reg.LoginActivity;
import com.miritec.android.ui.reg.PasswordActivity;
import com.miritec.android.ui.reg.PickMemberActivity;

import backend.Backend;
import backend.Model.Call;
import backend.Model.Member;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * From the launcher, signed out, through the intro, welcome, login and password screens (and
 * the member list for an administrator with a family) to the map, against the backend stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class SignInTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private Backend backend;

    @Before
    public void setUp() {
        backend = Backend.start();
        backend.reset();
        AppHost.bindRealService();
    }

    @Test
    public void emailAndPasswordLeadToTheMap() throws Exception {
        Member ann = backend.addAccount("ann@example.com", "secret1", "Ann", "Lee");

        LoginActivity login = openLogin();
        type(login, R.id.edit_id, "ann@example.com");
        tap(login, R.id.btn_connect);
        PasswordActivity password = next();
        assertEquals("Hi Ann, enter your password to continue",
                ((TextView) password.findViewById(R.id.txt_title)).getText().toString());
        type(password, R.id.edit_password, "secret1");
        tap(password, R.id.btn_login);
        MainActivity main = next();

        waitForFamily(main, ann);
        assertTrue(SettingsProvider.isAuthorized(app));
        assertEquals(ann.id, main.getService().getActiveFamilyMemberID());
        assertFalse("the device is registered", ann.devices.isEmpty());
    }

    @Test
    public void anAdministratorPicksTheMemberAndSignsInWithTheFamilyPin() throws Exception {
        Member ann = backend.addAccount("ann@example.com", "secret1", "Ann", "Lee");
        Member bob = backend.addMember(ann.family, "Bob", "Lee");

        LoginActivity login = openLogin();
        type(login, R.id.edit_id, "ann@example.com");
        tap(login, R.id.btn_connect);
        PasswordActivity password = next();
        type(password, R.id.edit_password, "secret1");
        tap(password, R.id.btn_login);
        PickMemberActivity pick = next();

        ListView members = (ListView) pick.findViewById(R.id.spinner_members);
        assertEquals(2, members.getCount());
        assertEquals("Ann Lee", members.getItemAtPosition(0));
        assertEquals("Bob Lee", members.getItemAtPosition(1));
        members.performItemClick(null, 1, 1);
        MainActivity main = next();

        waitForFamily(main, ann, bob);
        assertEquals(bob.id, main.getService().getActiveFamilyMemberID());
        Call signin = lastCall("/api/mobile/v2/login");
        assertEquals(ann.family.pin, signin.params.get("login"));
        assertEquals(bob.personalPin, signin.params.get("password"));
    }

    @Test
    public void aFamilyPinAsksForThePersonalPin() throws Exception {
        Member ann = backend.addAccount("ann@example.com", "secret1", "Ann", "Lee");
        Member bob = backend.addMember(ann.family, "Bob", "Lee");

        LoginActivity login = openLogin();
        type(login, R.id.edit_id, ann.family.pin);
        tap(login, R.id.btn_connect);
        PasswordActivity password = next();
        assertEquals("PIN number", ((EditText) password.findViewById(R.id.edit_password)).getHint().toString());
        type(password, R.id.edit_password, bob.personalPin);
        tap(password, R.id.btn_login);
        MainActivity main = next();

        waitForFamily(main, ann, bob);
        assertEquals(bob.id, main.getService().getActiveFamilyMemberID());
    }

    private Call lastCall(String path) {
        Call last = null;
        for (Call c : backend.calls()) {
            if (c.path.equals(path)) {
                last = c;
            }
        }
        return last;
    }
}
