package com.belroria.android.g.background;

import static com.belroria.android.g.background.Phone.calls;
import static com.belroria.android.g.background.Phone.lastSave;
import static com.belroria.android.g.background.Phone.saves;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.location.LocationManager;
import android.view.View;
import android.view.ViewGroup;

import com.belroria.android.g.AppHost;
import com.miritec.android.database.SettingsProvider;
import com.miritec.android.managers.LocationDispatch;
import com.miritec.android.managers.UpdateDispatch;
import com.miritec.android.safetymap.service.Life360Service;
import com.miritec.android.ui.map.FamilyOverlay;
import com.miritec.android.ui.map.FamilyOverlayItem;
import com.miritec.android.ui.map.SafetyMapView;

import backend.Backend;
import backend.Model.Call;
import backend.Model.Member;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The service reports the phone's own location on UpdateDispatch's alarm, with the fix that
 * LocationDispatch hands it; with no fix in time it reports the failure; a 401 signs the phone
 * out; a boot restarts the updates.
 */
@RunWith(RobolectricTestRunner.class)
public class LocationReportTest {

    private Backend backend;
    private Member ann;

    @Before
    public void setUp() {
        Phone.setUp();
        backend = Backend.start();
        backend.reset();
        ann = backend.addAccount("ann@example.com", "secret1", "Ann", "Lee");
        Member bob = backend.addMember(ann.family, "Bob", "Lee");
        backend.setLocation(bob, Backend.location(37.79, -122.40, 30, "2 Oak St", "San Francisco, CA"));
        AppHost.bindRealService();
        AppHost.signIn("ann@example.com", "secret1");
    }

    @After
    public void tearDown() {
        AppHost.endApp();
    }

    /** UpdateDispatch's alarm goes off, the network provider finds the phone, and the service's check follows. */
    private static void reportFix() {
        Phone.fireAlarm(UpdateDispatch.SEND_UPDATE_EXT);
        Phone.fix(LocationManager.NETWORK_PROVIDER, 37.7749, -122.4194, 30f);
        Phone.fireAlarm(Life360Service.START_UPDATING_EXT);
    }

    @Test
    public void aFixOnTheAlarmsRoundReachesTheServerAndTheMap() {
        reportFix();

        Call save = lastSave();
        assertEquals("37.7749", save.params.get("lat"));
        assertEquals("-122.4194", save.params.get("lon"));
        assertEquals("30.0", save.params.get("accuracy"));
        assertEquals("net", save.params.get("loctype"));
        assertEquals(37.7749, backend.member(ann.id).location.lat, 1e-9);

        Activity main = AppHost.launchLauncher();
        assertFalse("the launcher shows the map, signed in", main.isFinishing());
        AppHost.waitUntil("Ann's pin", 10000, () -> pin(main, ann.id) != null);
        assertEquals(37774900, pin(main, ann.id).getPoint().getLatitudeE6());
        assertEquals(-122419400, pin(main, ann.id).getPoint().getLongitudeE6());
    }

    @Test
    public void withNoFixInTimeTheFailureIsReported() {
        Phone.fireAlarm(UpdateDispatch.SEND_UPDATE_EXT);
        int saves = saves();

        Phone.fireAlarm(LocationDispatch.NETWORK_PROVIDER_CHECK_EXT);
        Phone.fireAlarm(LocationDispatch.GPS_PROVIDER_CHECK_EXT);

        assertEquals(saves + 1, saves());
        assertNull(lastSave().params.get("lat"));
        assertEquals("1", lastSave().params.get("gpson"));
        assertNull("the service stopped waiting", Phone.alarm(Life360Service.START_UPDATING_EXT));
    }

    @Test
    public void a401SignsThePhoneOut() {
        backend.reset();

        reportFix();

        assertFalse(SettingsProvider.isAuthorized(Phone.app()));
        assertNull(Phone.alarm(UpdateDispatch.SEND_UPDATE_EXT));
    }

    @Test
    public void bootRestartsTheUpdatesWhenBackgroundUpdatesAreOn() {
        int registrations = calls("/api/mobile/registerDevice");
        AppHost.bindRealService();
        Phone.reboot();

        assertNotNull(Phone.alarm(UpdateDispatch.SEND_UPDATE_EXT));
        assertEquals(registrations + 1, calls("/api/mobile/registerDevice"));

        SettingsProvider.set(Phone.app(), "background_enable", false);
        AppHost.bindRealService();
        Phone.reboot();

        assertNull(Phone.alarm(UpdateDispatch.SEND_UPDATE_EXT));
        assertEquals(registrations + 2, calls("/api/mobile/registerDevice"));
    }


    private static SafetyMapView findMap(View view) {
        if (view instanceof SafetyMapView) {
            return (SafetyMapView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                SafetyMapView map = findMap(((ViewGroup) view).getChildAt(i));
                if (map != null) {
                    return map;
                }
            }
        }
        return null;
    }

    private static FamilyOverlayItem pin(Activity main, String uid) {
        FamilyOverlay pins = findMap(main.getWindow().getDecorView()).getFamilyOverlay();
        for (int i = 0; pins != null && i < pins.size(); i++) {
            if (uid.equals(pins.getItem(i).getUserID())) {
                return pins.getItem(i);
            }
        }
        return null;
    }
}
