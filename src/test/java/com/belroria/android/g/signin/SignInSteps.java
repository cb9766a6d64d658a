package com.belroria.android.g.signin;

import static com.belroria.android.g.AppHost.next;
import static com.belroria.android.g.AppHost.tap;
import static com.belroria.android.g.AppHost.tapScreen;

import android.app.Activity;
import android.view.View;

import com.belroria.android.g.AppHost;
import com.miritec.android.safetymap.R;
import com.miritec.android.ui.MainActivity;
import com.miritec.android.ui.reg.LoginActivity;
import com.miritec.android.ui.signin.IntroActivity;

import backend.Model.Member;

/**
 * The user's steps on the sign-in screens, shared by the sign-in tests: the way to the login
 * screen and the wait for the family on the map. Typing and tapping are AppHost's.
 */
final class SignInSteps {

    /**
     * Static steps only.
     */
    private SignInSteps() {
    }

    /** From the launcher, signed out, to the login screen: the intro, a tap, the welcome screen's login button. */
    static LoginActivity openLogin() {
        // This reaches the intro only when signed out.
        AppHost.launchLauncher();
        IntroActivity intro = next();
        // The intro moves on from a tap anywhere on it.
        tapScreen(intro);
        Activity welcome = next();
        tap(welcome, R.id.login_btn);
        return next();
    }

    /** Waits until the map's family strip shows each of the members. */
    static void waitForFamily(MainActivity main, Member... members) {
        // The label names the member count so a timeout says what was awaited.
        AppHost.waitUntil(members.length + " members on the map", 30000, () -> {
            View strip = main.findViewById(R.id.family_members_photos);
            for (Member m : members) {
                // strip is null until the map's layout exists. Tags are matched with equals, so a
                // tag must be the member's id itself.
                if (strip == null || strip.findViewWithTag(m.id) == null) {
                    return false;
                }
            }
            return true;
        });
    }
}
