package com.belroria.android.g.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.widget.TextView;

import com.belroria.android.g.AppHost;
import com.belroria.android.g.ShadowPlacesGeocoder;
import com.miritec.android.data.map.PublicOffice;
import com.miritec.android.safetymap.R;
import com.miritec.android.ui.MainActivity;
import com.miritec.android.ui.OffenderOffAlert;
import com.miritec.android.ui.alerts.OffenderAlert;
import com.miritec.android.ui.alerts.OfficeAlert;
import com.miritec.android.ui.map.HelpOverlay;
import com.miritec.android.ui.map.SafetyMapView;

import backend.Backend;
import backend.Model;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * The public-place and offender layers, switched by the user's map options from getFamilyInfo:
 * places from the phone's geocoder open OfficeAlert; offenders from the stand-in open OffenderAlert
 * with their details, whose close tells once how to turn the layer off.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MapLayersTest {

    @After
    public void endApp() {
        AppHost.endApp();
    }

    /** Opens the map with police and offenders on and fire and hospitals off, and lets the layers load. */
    private static MainActivity openMapWithLayers() {
        Model.Family family = MapSteps.family(Backend.start());
        Model.Member ann = MapSteps.member(family, "Ann");
        ann.mapPrefs.put("sf", 0);
        ann.mapPrefs.put("sh", 0);
        ShadowPlacesGeocoder.put("police station", "Mission Police", 37.7790, -122.4080, "415-555-0111");
        ShadowPlacesGeocoder.put("fire station", "Station 7", 37.7790, -122.4120, "415-555-0122");
        ShadowPlacesGeocoder.put("hospital", "General Hospital", 37.7810, -122.4125, "415-555-0133");
        Model.Offender o = Backend.get().addOffender("o1", "John Doe", 37.7795, -122.4110);
        o.fields.put("dob", "1970-01-01");
        o.fields.put("sex", "M");
        o.fields.put("race", "W");
        o.fields.put("height", "6'0\"");
        o.fields.put("Street1", "5 Hill St");
        o.fields.put("City", "San Francisco");
        o.fields.put("State", "CA");
        o.fields.put("photo", "/offenders/o1.png");
        o.charge = "Burglary";

        MainActivity main = MapSteps.openMap(3);
        // the layers load once the map has been still for two seconds (the phone's clock and the
        // looper's clock move on together)
        SafetyMapView map = MapSteps.map(main);
        AppHost.waitUntil("the layers", 15000, () -> {
            ShadowLooper.idleMainLooper(100, java.util.concurrent.TimeUnit.MILLISECONDS);
            return map.getHelpOverlay().size() == 1 && map.getOffendersOverlay().size() == 1;
        });
        return main;
    }

    @Test
    public void aShownPlaceOpensOfficeAlert() {
        MainActivity main = openMapWithLayers();
        HelpOverlay places = MapSteps.map(main).getHelpOverlay();
        assertEquals("Mission Police", places.getItem(0).getTitle());

        MapSteps.tapMap(main, places.getItem(0).getPoint());
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(OfficeAlert.class.getName(), started.getComponent().getClassName());
        PublicOffice office = started.getParcelableExtra(OfficeAlert.EXTRA_OFFICE);
        assertEquals(PublicOffice.POLICE_OFFICE_TYPE, office.type);

        Activity alert = AppHost.launch(started);
        assertEquals("Mission Police", ((TextView) alert.findViewById(R.id.title)).getText().toString());
        assertEquals("Mission Police Rd\nSan Francisco, CA", ((TextView) alert.findViewById(R.id.txt_address)).getText().toString());
        assertEquals("415-555-0111", ((TextView) alert.findViewById(R.id.phone)).getText().toString());
        alert.findViewById(R.id.close_btn).performClick();
        assertTrue(alert.isFinishing());
    }

    @Test
    public void anOffenderOpensItsDetailsAndTheLayerHintShowsOnce() {
        MainActivity main = openMapWithLayers();
        MapSteps.tapMap(main, MapSteps.map(main).getOffendersOverlay().getItem(0).getPoint());
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(OffenderAlert.class.getName(), started.getComponent().getClassName());

        Activity alert = AppHost.launch(started);
        TextView charges = (TextView) alert.findViewById(R.id.charges);
        AppHost.waitUntil("the offender's details", 15000, () -> charges.getText().toString().startsWith("Burglary"));
        assertEquals("John Doe", ((TextView) alert.findViewById(R.id.full_name)).getText().toString());
        assertEquals("5 Hill St", ((TextView) alert.findViewById(R.id.address_str1)).getText().toString());
        assertEquals("San Francisco, CA", ((TextView) alert.findViewById(R.id.address_str2)).getText().toString());

        alert.findViewById(R.id.close_btn).performClick();
        Dialog hint = ShadowDialog.getLatestDialog();
        assertTrue(hint instanceof OffenderOffAlert);
        hint.findViewById(R.id.btn_close).performClick();
        AppHost.idle();
        assertTrue(alert.isFinishing());

        Activity again = AppHost.launch(started);
        again.findViewById(R.id.close_btn).performClick();
        assertTrue(again.isFinishing());
        assertFalse(ShadowDialog.getLatestDialog() != hint);
    }
}
