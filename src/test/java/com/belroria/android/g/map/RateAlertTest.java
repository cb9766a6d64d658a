package com.belroria.android.g.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.belroria.android.g.AppHost;
import com.miritec.android.safetymap.R;
import com.miritec.android.ui.MainActivity;
import com.miritec.android.ui.alerts.RateAlert;

import backend.Backend;
import backend.Model;

import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

/**
 * RateHelper's count: each opening of the map counts once it has shown for five seconds; from the
 * fourth, a pin's balloon asks for a rating, once a run, and never again once answered.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RateAlertTest {

    @After
    public void endApp() {
        AppHost.endApp();
    }

    private static MainActivity openAgain() {
        MainActivity main = AppHost.launchLauncher();
        AppHost.waitUntil("the map", 15000, () -> MapSteps.map(main) != null && MapSteps.map(main).getFamilyOverlay().size() == 3);
        return main;
    }

    private static Intent tapPin(MainActivity main, Model.Member member) {
        MapSteps.tapMap(main, MapSteps.pin(main, member.id).getPoint());
        return shadowOf((Application) RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    @Test
    public void theFourthMapAsksForARatingOnceUntilAnswered() {
        Model.Family family = MapSteps.family(Backend.start());
        Model.Member bob = MapSteps.member(family, "Bob");
        MainActivity main = MapSteps.openMap(3);
        for (int opened = 1; opened < 4; opened++) {
            assertNull(tapPin(main, bob));
            ShadowLooper.idleMainLooper(6, TimeUnit.SECONDS);
            main = openAgain();
        }
        ShadowLooper.idleMainLooper(6, TimeUnit.SECONDS);

        Intent rate = tapPin(main, bob);
        assertEquals(RateAlert.class.getName(), rate.getComponent().getClassName());
        assertNull(tapPin(main, MapSteps.member(family, "Cid")));

        ActivityController<RateAlert> alert = Robolectric.buildActivity(RateAlert.class, rate).setup();
        alert.get().findViewById(R.id.bt_no).performClick();
        alert.pause().stop().destroy();
        assertNull(tapPin(main, bob));
    }
}
