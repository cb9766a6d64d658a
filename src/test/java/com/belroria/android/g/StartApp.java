package com.belroria.android.g;

import android.app.Activity;
import android.view.ViewGroup;
import android.widget.ListView;

import com.miritec.android.safetymap.R;
import com.miritec.android.ui.reg.PickMemberActivity;
import com.miritec.android.ui.signin.IntroActivity;

import backend.Backend;

import java.io.File;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start (README): the app under Robolectric as a phone would start it, from the manifest's
 * launcher, with the real service bound and the backend stand-in started (filled from the JSON
 * file that -Dfamily names, if any). Given -Dlogin (and -Dpassword), it signs in through the intro,
 * welcome, login and password screens (and the member list, -Dmember) to the map. Prints the screen's texts and saves its picture as a PNG
 * (-Dscreen=path, target/screen.png by default). Not part of the test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        Backend backend = Backend.start();
        if (System.getProperty("family") != null) {
            backend.load(Paths.get(System.getProperty("family")));
        }
        AppHost.bindRealService();
        Activity screen = AppHost.launchLauncher();
        // This follows every screen started in turn from the launcher, so the screen shown is the
        // last one opened.
        for (Activity next = AppHost.followStartedActivity(); next != null; next = AppHost.followStartedActivity()) {
            screen = next;
        }
        String login = System.getProperty("login");
        // Sign-in runs only from the intro screen. A phone that lands on any other screen is shown
        // as it is.
        if (login != null && screen instanceof IntroActivity) {
            screen = signIn(screen, login, System.getProperty("password", ""));
        }
        File png = new File(System.getProperty("screen", "target/screen.png"));
        AppHost.savePng(screen, png);
        System.out.println("== " + screen.getClass().getName() + " ==");
        System.out.print(AppHost.screenText(screen));
        System.out.println("== picture: " + png.getAbsolutePath() + " ==");
    }

    /** The user's way in: a tap on the intro, the welcome screen's login, the email, the password. */
    private static Activity signIn(Activity intro, String login, String password) {
        AppHost.tapScreen(intro);
        Activity welcome = AppHost.next();
        AppHost.tap(welcome, R.id.login_btn);
        Activity loginScreen = AppHost.next();
        AppHost.type(loginScreen, R.id.edit_id, login);
        AppHost.tap(loginScreen, R.id.btn_connect);
        Activity passwordScreen = AppHost.next();
        AppHost.type(passwordScreen, R.id.edit_password, password);
        AppHost.tap(passwordScreen, R.id.btn_login);
        Activity main = AppHost.next();
        if (main instanceof PickMemberActivity) {
            // an administrator picks who uses this phone: the first of the list, or -Dmember
            ListView members = main.findViewById(R.id.spinner_members);
            int picked = 0;
            // The last item equal to -Dmember wins. Without -Dmember nothing equals it, so
            // position 0 is picked.
            for (int i = 0; i < members.getCount(); i++) {
                if (members.getItemAtPosition(i).equals(System.getProperty("member"))) {
                    picked = i;
                }
            }
            // No view is passed, and the position doubles as the id.
            members.performItemClick(null, picked, picked);
            main = AppHost.next();
        }
        Activity map = main;
        // the family arrives with the service's first sync
        AppHost.waitUntil("the family", 30000, () -> {
            ViewGroup strip = map.findViewById(R.id.family_members_photos);
            return strip != null && strip.getChildCount() > 1;
        });
        return map;
    }
}
