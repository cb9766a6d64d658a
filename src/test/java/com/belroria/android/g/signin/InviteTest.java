package com.belroria.android.g.signin;

import static com.belroria.android.g.AppHost.next;
import static com.belroria.android.g.AppHost.returnResult;
import static com.belroria.android.g.AppHost.tap;
import static com.belroria.android.g.AppHost.type;
import static com.belroria.android.g.signin.SignInSteps.openLogin;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.TextView;

import com.belroria.android.g.AppHost;
import com.miritec.android.safetymap.R;
import com.miritec.android.ui.family.InviteSentActivity;
import com.miritec.android.ui.reg.InviteFoundActivity;
import com.miritec.android.ui.reg.LoginActivity;

import backend.Backend;
import backend.Model.Email;
import backend.Model.Invite;
import backend.Model.Member;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * A login the server holds a pending invite for shows the invite (its date and who sent it);
 * confirming has the server send the invite again.
 */
@RunWith(RobolectricTestRunner.class)
public class InviteTest {

    @Test
    public void anInvitedLoginConfirmsTheInvite() {
        Backend backend = Backend.start();
        backend.reset();
        Member ann = backend.addAccount("ann@example.com", "secret1", "Ann", "Lee");
        Member cara = backend.addMember(ann.family, "Cara", "Lee");
        cara.email = "cara@example.com";
        Invite invite = backend.addInvite(cara, ann);
        AppHost.bindRealService();

        LoginActivity login = openLogin();
        type(login, R.id.edit_id, "cara@example.com");
        tap(login, R.id.btn_connect);
        InviteFoundActivity found = next();

        String date = new SimpleDateFormat("MMMMMMM d").format(new Date(invite.time * 1000));
        assertEquals("On " + date + ", Ann Lee invited you to join their family.", text(found, R.id.txt_title1));
        assertEquals("Would you like to join the Lee family?", text(found, R.id.txt_title2));
        tap(found, R.id.btn_continue);
        InviteSentActivity sent = next();

        assertEquals("The invite for Cara has been sent by email.", text(sent, R.id.txt_title1));
        assertFalse(found.isFinishing());
        Email email = backend.emails().get(backend.emails().size() - 1);
        assertEquals("cara@example.com", email.to);

        tap(sent, R.id.txt_link_gomap);
        returnResult(found, sent);
        assertTrue(found.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(found).getResultCode());
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
