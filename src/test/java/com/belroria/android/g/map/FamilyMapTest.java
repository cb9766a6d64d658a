package com.belroria.android.g.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Binder;
import android.os.IInterface;
import android.widget.LinearLayout;

import com.belroria.android.g.AppHost;
import com.belroria.android.g.service.Life360Service;
import com.miritec.android.data.family.FamilyMember;
import com.miritec.android.safetymap.R;
import com.miritec.android.safetymap.service.Life360ServiceInterface;
import com.miritec.android.ui.MainActivity;
import com.miritec.android.ui.map.BalloonOverlayView;
import com.miritec.android.ui.map.SafetyMapView;
import com.miritec.android.ui.settings.MemberPreferencesActivity;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.util.concurrent.atomic.AtomicInteger;

import backend.Backend;
import backend.Model;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * The family map: the family from getFamilyInfo on the map (with a member's photo) and in the
 * strip (also when an update comes before the service connects), zoom, a pin's balloon and its
 * profile button, an address lookup that finds nothing, and sync moving a pin.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FamilyMapTest {

    @After
    public void endApp() {
        AppHost.endApp();
    }

    @Test
    public void signedInStartShowsTheFamilyAndATappedPinOpensTheProfile() {
        Model.Family family = MapSteps.family(Backend.start());
        Model.Member bob = MapSteps.member(family, "Bob");
        MainActivity main = MapSteps.openMap(3);

        // Bob's pin shows his photo once it is fetched; Cid's, who has none, the placeholder
        AppHost.waitUntil("Bob's photo", 15000, () -> MapSteps.pinColour(MapSteps.pin(main, bob.id)) == MapSteps.PHOTO_COLOUR);
        assertTrue(MapSteps.pinColour(MapSteps.pin(main, MapSteps.member(family, "Cid").id)) != MapSteps.PHOTO_COLOUR);

        // the strip: each member, then "+"
        LinearLayout strip = (LinearLayout) main.findViewById(R.id.family_members_photos);
        assertEquals(4, strip.getChildCount());
        assertEquals("+", strip.getChildAt(3).getTag());

        // zoom in and out
        main.findViewById(R.id.zoomin).performClick();
        assertEquals(SafetyMapView.DEFAULT_ZOOM + 1, MapSteps.map(main).getZoomLevel());
        main.findViewById(R.id.zoomout).performClick();
        assertEquals(SafetyMapView.DEFAULT_ZOOM, MapSteps.map(main).getZoomLevel());

        MapSteps.tapMap(main, MapSteps.pin(main, bob.id).getPoint());
        BalloonOverlayView balloon = MapSteps.map(main).getFamilyOverlay().getBalloonView();
        assertNotNull(balloon);
        String shown = MapSteps.text(balloon);
        assertTrue(shown, shown.contains("2 Oak St"));
        assertTrue(shown, shown.contains("San Francisco, CA"));
        assertTrue(shown, shown.contains("98 feet"));

        balloon.findViewById(R.id.btnFullProfile).performClick();
        Intent profile = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(MemberPreferencesActivity.class.getName(), profile.getComponent().getClassName());
        FamilyMember member = profile.getParcelableExtra("com.miritec.ui.FAMILY_MEMBER");
        assertEquals(bob.id, member.getUserID());
    }

    @Test
    public void aFamilyUpdateThatComesBeforeTheServiceConnectsStillFillsTheStrip() {
        MapSteps.family(Backend.start());
        Life360Service service = AppHost.bindRealService();
        AppHost.signIn(MapSteps.LOGIN, MapSteps.PASSWORD);
        service.syncAndWait();
        // the map binds its service when it starts, so an update sent once it is created comes first
        Application app = RuntimeEnvironment.getApplication();
        ActivityController<MainActivity> map = Robolectric.buildActivity(MainActivity.class,
                app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).create();
        app.sendBroadcast(new Intent(MainActivity.UPDATE_ACTION).putExtra("com.miritec.service.FAMILY_INFO_CHANGED", true));
        map.start().postCreate(null).resume().visible().topActivityResumed(true);
        AppHost.waitUntil("the strip", 15000,
                () -> map.get().findViewById(R.id.family_members_photos).findViewWithTag("+") != null);
    }

    @Test
    public void aBalloonAsksOnceForAnAddressThatCannotBeFound() throws Exception {
        Model.Family family = MapSteps.family(Backend.start());
        Model.Member bob = MapSteps.member(family, "Bob");
        Backend.get().setLocation(bob, Backend.location(37.7820, -122.4080, 30, null, null));
        // the screens bind the real service through an interface that counts the address lookups
        Application app = RuntimeEnvironment.getApplication();
        Intent bind = new Intent(Life360Service.getServiceFullName(app)).setPackage(app.getPackageName());
        Life360ServiceInterface real = Life360ServiceInterface.Stub.asInterface(AppHost.bindRealService().onBind(bind));
        AtomicInteger lookups = new AtomicInteger();
        Life360ServiceInterface counting = (Life360ServiceInterface) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {Life360ServiceInterface.class}, (proxy, method, args) -> {
                    if (method.getName().equals("updateAddress")) {
                        lookups.incrementAndGet();
                    }
                    try {
                        return method.invoke(real, args);
                    } catch (InvocationTargetException e) {
                        throw e.getCause();
                    }
                });
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, Life360Service.class), new Binder() {
            @Override
            public IInterface queryLocalInterface(String descriptor) {
                return counting;
            }
        });
        MainActivity main = MapSteps.openBoundMap(3);

        MapSteps.tapMap(main, MapSteps.pin(main, bob.id).getPoint());
        AppHost.waitUntil("the address lookup", 10000, () -> lookups.get() > 0);
        settle();
        int asked = lookups.get();
        settle();
        assertEquals("a lookup that found nothing starts no other", asked, lookups.get());
    }

    /** Lets the app's background work and the screens' answers to it run for a while. */
    private static void settle() throws InterruptedException {
        for (int i = 0; i < 10; i++) {
            Thread.sleep(50);
            AppHost.idle();
        }
    }

    @Test
    public void syncMovesAPinWhenTheMemberMoves() throws Exception {
        Model.Family family = MapSteps.family(Backend.start());
        Model.Member bob = MapSteps.member(family, "Bob");
        MainActivity main = MapSteps.openMap(3);
        assertEquals(37782000, MapSteps.pin(main, bob.id).getPoint().getLatitudeE6());

        Backend.get().setLocation(bob, Backend.location(37.7900, -122.4000, 30, "9 Elm St", "San Francisco, CA"));
        main.getService().sync();
        // a wake that comes while a pass runs is lost, so the next pass may be 15 s away
        AppHost.waitUntil("Bob's pin to move", 40000,
                () -> MapSteps.pin(main, bob.id).getPoint().getLatitudeE6() == 37790000);
        assertEquals(-122400000, MapSteps.pin(main, bob.id).getPoint().getLongitudeE6());
    }
}
