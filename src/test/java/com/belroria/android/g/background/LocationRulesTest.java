package com.belroria.android.g.background;

import static com.belroria.android.g.background.Phone.calls;
import static com.belroria.android.g.background.Phone.lastSave;
import static com.belroria.android.g.background.Phone.saves;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.location.Location;
import android.location.LocationManager;

import com.belroria.android.g.AppHost;
import com.belroria.android.g.service.Life360Service;
import com.miritec.android.database.SettingsProvider;
import com.miritec.android.managers.LocationDispatch;
import com.miritec.android.managers.UpdateDispatch;
import com.miritec.android.utils.FileProvider;

import backend.Backend;
import backend.Model.Member;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The rules that reporting the phone's location rests on: when a fix is good enough to send, the
 * service's checks while it waits for one, the 401 of the family sync and what the sync keeps.
 */
@RunWith(RobolectricTestRunner.class)
public class LocationRulesTest {

    private static final long NOW = System.currentTimeMillis();

    private Backend backend;
    private Member ann;
    private Member bob;

    @Before
    public void setUp() {
        Phone.setUp();
        backend = Backend.start();
        backend.reset();
        ann = backend.addAccount("ann@example.com", "secret1", "Ann", "Lee");
        bob = backend.addMember(ann.family, "Bob", "Lee");
        backend.setPhoto(bob, new byte[] {(byte) 0x89, 'P', 'N', 'G'});
        AppHost.bindRealService();
        AppHost.signIn("ann@example.com", "secret1");
    }

    @After
    public void tearDown() {
        AppHost.endApp();
    }

    private static Location at(long time, float accuracy, double lat) {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(-122.4);
        l.setAccuracy(accuracy);
        l.setTime(time);
        return l;
    }

    @Test
    public void aFixIsGoodEnoughWhenFreshAndWithinFiftyMetres() {
        assertTrue(LocationDispatch.isLocationAcceptable(at(NOW - 80000, 50f, 37.7)));
        assertFalse(LocationDispatch.isLocationAcceptable(at(NOW - 100000, 10f, 37.7)));
        assertFalse(LocationDispatch.isLocationAcceptable(at(NOW, 51f, 37.7)));

        Location old = at(NOW - 60000, 20f, 37.7);
        Location sameButWorse = at(NOW, 40f, 37.7);
        Location movedAway = at(NOW, 40f, 37.71);
        Location muchNewer = at(NOW + 31000, 40f, 37.7);
        assertSame(old, LocationDispatch.bestLocation(sameButWorse, old));
        assertSame(movedAway, LocationDispatch.bestLocation(movedAway, old));
        assertSame(muchNewer, LocationDispatch.bestLocation(muchNewer, old));
        assertSame(sameButWorse, LocationDispatch.bestLocation(sameButWorse, at(NOW - 1000, 45f, 37.7)));
    }

    @Test
    public void anInaccurateFixWaitsUpToThreeChecksThenGoesAsItIs() {
        Phone.fireAlarm(UpdateDispatch.SEND_UPDATE_EXT);
        Phone.fix(LocationManager.NETWORK_PROVIDER, 37.7749, -122.4194, 200f);
        int saves = saves();

        Phone.fireAlarm(Life360Service.START_UPDATING_EXT);
        Phone.fireAlarm(Life360Service.START_UPDATING_EXT);
        assertEquals(saves, saves());

        Phone.fireAlarm(Life360Service.START_UPDATING_EXT);
        assertEquals(saves + 1, saves());
        assertEquals("200.0", lastSave().params.get("accuracy"));
        assertNull(Phone.alarm(Life360Service.START_UPDATING_EXT));
    }

    @Test
    public void theFamilySyncKeepsTheFamilyAndPhotosAndSignsOutOn401() {
        AppHost.waitUntil("Bob's photo", 10000, () -> FileProvider.getPhotoFile(Phone.app(), bob.id).exists());

        int syncs = calls("/api/mobile/getFamilyInfo");
        Life360Service restarted = AppHost.bindRealService();
        AppHost.idle();
        assertEquals("Bob", restarted.getFamilyMember(bob.id).firstName);
        assertEquals(syncs, calls("/api/mobile/getFamilyInfo"));

        backend.reset();
        AppHost.launchLauncher();
        AppHost.waitUntil("the sign-out", 10000, () -> !SettingsProvider.isAuthorized(Phone.app()));
    }
}
