package com.belroria.android.g.signin;

import static com.belroria.android.g.AppHost.next;
import static com.belroria.android.g.signin.SignInSteps.waitForFamily;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import com.belroria.android.g.AppHost;
import com.miritec.android.database.SettingsProvider;
import com.miritec.android.ui.MainActivity;
import com.miritec.android.ui.signin.IntroActivity;

import backend.Backend;
import backend.Model.LoginLink;
import backend.Model.Member;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * A login link (life360://login/HASH/SECRET) opens MainActivity, whose exchange-token task
 * signs in without a password; a link the server does not take returns to the intro. The phone
 * delivers a connection once (ShadowBindOnce).
 */
@RunWith(RobolectricTestRunner.class)
public class LoginLinkTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private Backend backend;
    private Member ann;

    @Before
    public void setUp() {
        backend = Backend.start();
        backend.reset();
        ann = backend.addAccount("ann@example.com", "secret1", "Ann", "Lee");
        AppHost.bindRealService();
    }

    /** Opens the link as the phone does: the manifest's activity that takes it. */
    private <T extends Activity> T open(String link) {
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(link)).addCategory(Intent.CATEGORY_BROWSABLE);
        ResolveInfo target = app.getPackageManager().resolveActivity(view, 0);
        view.setComponent(new ComponentName(app, target.activityInfo.name));
        return AppHost.launch(view);
    }

    @Test
    public void aLoginLinkSignsInWithoutAPassword() throws Exception {
        LoginLink link = backend.loginLink(ann);

        MainActivity main = open("life360://login/" + link.hash + "/" + link.secret);

        AppHost.waitUntil("the sign-in", 15000, () -> SettingsProvider.isAuthorized(app));
        waitForFamily(main, ann);
        assertEquals(ann.id, main.getService().getActiveFamilyMemberID());
        assertFalse(main.isFinishing());
    }

    @Test
    public void aBadLinkReturnsToTheIntro() {
        MainActivity main = open("life360://login/0123/4567");

        Activity intro = next();
        assertTrue(intro instanceof IntroActivity);
        assertTrue(main.isFinishing());
        assertFalse(SettingsProvider.isAuthorized(app));
    }
}
