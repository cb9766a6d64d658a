package com.belroria.android.g.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.location.LocationManager;
import android.provider.Settings;
import android.view.View;
import android.widget.ImageView;

import com.belroria.android.g.AppHost;
import com.miritec.android.safetymap.R;
import com.miritec.android.ui.MainActivity;

import backend.Backend;

import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * The banners over the map (can't connect with "Try again", airplane mode, finding the user's
 * location) and the location-accuracy dialog, each under the condition that shows it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = ShadowNetworkSwitch.class)
public class MapBannersTest {

    @After
    public void endApp() {
        AppHost.endApp();
    }

    /** The banner's texts once it has slid in or out; "" while none shows. */
    private static String banner(MainActivity main) {
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        View banner = main.findViewById(R.id.banner);
        return banner.getVisibility() == View.VISIBLE ? MapSteps.text(banner) : "";
    }

    /** Waits (letting the looper's clock follow the phone's) until a banner holds the view. */
    private static void waitForBanner(MainActivity main, int view) {
        AppHost.waitUntil("a banner", 20000, () -> {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            return main.findViewById(view) != null;
        });
    }

    @Test
    public void cantConnectOffersTryAgainUntilTheServerAnswers() throws Exception {
        MapSteps.family(Backend.start());
        MainActivity main = MapSteps.openMap(3);
        assertEquals("", banner(main));

        // two failed syncs in a row
        ShadowNetworkSwitch.setOff(true);
        main.getService().sync();
        waitForBanner(main, R.id.btn_try_again);
        assertTrue(banner(main).startsWith("Can't connect to the server."));

        // trying again while still offline brings the banner back
        main.findViewById(R.id.btn_try_again).performClick();
        assertEquals("", banner(main));
        waitForBanner(main, R.id.btn_try_again);

        ShadowNetworkSwitch.setOff(false);
        main.findViewById(R.id.btn_try_again).performClick();
        assertEquals("", banner(main));
        int calls = Backend.get().calls().size();
        AppHost.waitUntil("a sync", 10000, () -> Backend.get().calls().size() > calls);
        assertEquals("", banner(main));
        assertEquals(3, MapSteps.map(main).getFamilyOverlay().size());
    }

    @Test
    public void airplaneModeShowsItsBannerWithSettings() {
        MapSteps.family(Backend.start());
        Application app = RuntimeEnvironment.getApplication();
        AppHost.bindRealService();
        AppHost.signIn(MapSteps.LOGIN, MapSteps.PASSWORD);
        Settings.System.putInt(app.getContentResolver(), Settings.System.AIRPLANE_MODE_ON, 1);
        ShadowNetworkSwitch.setOff(true);
        MainActivity main = AppHost.launchLauncher();
        assertTrue(banner(main).startsWith("Airplane mode is on"));
        main.findViewById(R.id.banner).findViewById(R.id.btn_settings).performClick();
        assertEquals(Settings.ACTION_AIRPLANE_MODE_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());
    }

    @Test
    public void findingLocationShowsUntilThePhoneHasAFix() {
        MapSteps.family(Backend.start());
        AppHost.bindRealService();
        AppHost.signIn(MapSteps.LOGIN, MapSteps.PASSWORD);
        MainActivity main = AppHost.launchLauncher();
        waitForBanner(main, R.id.btn_hide);
        assertTrue(banner(main).startsWith("Finding your location"));
        assertEquals(2, MapSteps.map(main).getFamilyOverlay().size());

        MapSteps.fix(37.7800, -122.4100);
        assertEquals("", banner(main));
    }

    @Test
    public void locationAccuracyDialogShowsForSourcesOffUntilClosed() {
        // the phone's network location is off, GPS and Wi-Fi are on
        MapSteps.family(Backend.start());
        MainActivity main = MapSteps.openMap(3);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(R.drawable.x, shadowOf(((ImageView) dialog.findViewById(R.id.img_status_networks)).getDrawable()).getCreatedFromResId());
        assertEquals(R.drawable.check, shadowOf(((ImageView) dialog.findViewById(R.id.img_status_gps)).getDrawable()).getCreatedFromResId());
        assertEquals(R.drawable.check, shadowOf(((ImageView) dialog.findViewById(R.id.img_status_wifi)).getDrawable()).getCreatedFromResId());
        dialog.findViewById(R.id.btn_settings).performClick();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS,
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getAction());
        dialog.findViewById(R.id.btn_close).performClick();
        AppHost.idle();

        // closed: not shown again for the same sources
        int shown = ShadowDialog.getShownDialogs().size();
        AppHost.launchLauncher();
        assertEquals(shown, ShadowDialog.getShownDialogs().size());

        // with GPS off too it shows again
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        AppHost.launchLauncher();
        assertEquals(shown + 1, ShadowDialog.getShownDialogs().size());
    }
}
