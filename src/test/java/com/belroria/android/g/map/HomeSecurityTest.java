package com.belroria.android.g.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;
import android.widget.ListView;
import android.widget.ViewAnimator;

import com.belroria.android.g.AppHost;
import com.miritec.android.safetymap.R;
import com.miritec.android.ui.MainActivity;

import backend.Backend;
import backend.Model;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

/**
 * The home-security offer of the slide menu: the lead reaches the stand-in; an empty name or
 * email is refused before any call.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HomeSecurityTest {

    @After
    public void endApp() {
        AppHost.endApp();
    }

    /** Opens the map of a family that is offered home security, then the offer from the menu. */
    private static MainActivity openOffer() {
        MapSteps.family(Backend.start()).homeShow = true;
        MainActivity main = MapSteps.openMap(3);
        main.findViewById(R.id.btn_side_menu).performClick();
        ListView menu = (ListView) main.findViewById(R.id.list_menu);
        AppHost.idle();
        assertEquals("Home Security", MapSteps.text(menu.getChildAt(3)).trim());
        menu.performItemClick(menu.getChildAt(3), 3, 3);
        AppHost.idle();
        return main;
    }

    private static String shownView(MainActivity main) {
        return (String) ((ViewAnimator) main.findViewById(R.id.viewanim_main)).getCurrentView().getTag();
    }

    @Test
    public void theLeadIsSavedAndTheSubmittedViewShows() {
        MainActivity main = openOffer();
        assertEquals(MainActivity.VIEW_HOME_SECURITY, shownView(main));
        assertEquals("Ann Lee", ((EditText) main.findViewById(R.id.editText_name)).getText().toString());
        assertEquals(MapSteps.LOGIN, ((EditText) main.findViewById(R.id.editText_email)).getText().toString());
        ((EditText) main.findViewById(R.id.editText_phone)).setText("415-555-0100");

        main.findViewById(R.id.submitBtn).performClick();
        AppHost.waitUntil("the submitted view", 15000, () -> MainActivity.VIEW_HOME_SECURITY_SUBMITTED.equals(shownView(main)));
        Model.Lead lead = Backend.get().leads().get(0);
        assertEquals("Ann Lee", lead.name);
        assertEquals(MapSteps.LOGIN, lead.email);
        assertEquals("415-555-0100", lead.phone);
        assertEquals("Ann", lead.member.firstName);
    }

    @Test
    public void anEmptyNameOrEmailIsRefused() {
        MainActivity main = openOffer();
        ((EditText) main.findViewById(R.id.editText_name)).setText("");
        main.findViewById(R.id.submitBtn).performClick();
        AppHost.idle();
        assertEquals("Name is required", ShadowToast.getTextOfLatestToast());

        ((EditText) main.findViewById(R.id.editText_name)).setText("Ann Lee");
        ((EditText) main.findViewById(R.id.editText_email)).setText("");
        main.findViewById(R.id.submitBtn).performClick();
        AppHost.idle();
        assertEquals("Email is required", ShadowToast.getTextOfLatestToast());

        assertTrue(Backend.get().leads().isEmpty());
        assertEquals(MainActivity.VIEW_HOME_SECURITY, shownView(main));
    }
}
