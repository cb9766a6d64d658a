package com.belroria.android.g.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.belroria.android.g.AppHost;
import com.miritec.android.data.family.FamilyMember;
import com.miritec.android.safetymap.R;
import com.miritec.android.ui.MainActivity;
import com.miritec.android.ui.addmember.AddMemberFromListActivity;
import com.miritec.android.ui.alerts.FamilyMemberNotTrackedAlert;
import com.miritec.android.ui.help.HelpActivity;
import com.miritec.android.ui.help.TroubleshootingStaleLocationActivity;
import com.miritec.android.ui.map.SafetyMapView;
import com.miritec.android.ui.settings.MemberPreferencesActivity;
import com.miritec.android.ui.settings.SettingsActivity;

import backend.Backend;
import backend.Model;

import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

/**
 * The rules the family map rests on: who gets a pin, the strip's order, the first fit, what a tap
 * in the strip opens (a member who has a pin, a stale one, one never located, "+"), and the slide
 * menu's rows.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MapRulesTest {

    @After
    public void endApp() {
        AppHost.endApp();
    }

    /** The family plus Dee, last located two days ago, and Eve, never located. */
    private static Model.Family familyWithStaleAndUnlocated() {
        Backend b = Backend.start();
        Model.Family family = MapSteps.family(b);
        Model.Location old = Backend.location(37.7000, -122.3000, 20, "8 Old Rd", "Oakland, CA");
        old.time -= 2 * 24 * 3600;
        b.setLocation(b.addMember(family, "Dee", "Lee"), old);
        b.addMember(family, "Eve", "Lee");
        return family;
    }

    @Test
    public void freshMembersGetPinsAndTheFirstFitCentresOnTheUser() {
        Model.Family family = familyWithStaleAndUnlocated();
        MainActivity main = MapSteps.openMap(3);

        for (String name : new String[] {"Ann", "Bob", "Cid"}) {
            assertNotNull(name, MapSteps.pin(main, MapSteps.member(family, name).id));
        }
        assertNull(MapSteps.pin(main, MapSteps.member(family, "Dee").id));
        assertNull(MapSteps.pin(main, MapSteps.member(family, "Eve").id));

        // the user first, then the fresh members (latest first), then the stale ones, then "+"
        LinearLayout strip = (LinearLayout) main.findViewById(R.id.family_members_photos);
        String[] order = {"Ann", "Bob", "Cid", "Dee", "Eve"};
        for (int i = 0; i < order.length; i++) {
            assertEquals(order[i], MapSteps.member(family, order[i]).id, strip.getChildAt(i).getTag());
        }
        assertEquals("+", strip.getChildAt(5).getTag());

        // the spread of the pins needs a wider view than the default zoom: the default zoom,
        // centred on the user
        SafetyMapView map = MapSteps.map(main);
        assertEquals(SafetyMapView.DEFAULT_ZOOM, map.getZoomLevel());
        assertEquals(37780000, map.getMapCenter().getLatitudeE6());
        assertEquals(-122410000, map.getMapCenter().getLongitudeE6());
    }

    @Test
    public void theStripOpensTheBalloonTheStaleGuideTheNotConnectedAlertOrAddMember() {
        Model.Family family = familyWithStaleAndUnlocated();
        MainActivity main = MapSteps.openMap(3);
        Application app = RuntimeEnvironment.getApplication();
        LinearLayout strip = (LinearLayout) main.findViewById(R.id.family_members_photos);

        strip.getChildAt(1).performClick();
        AppHost.idle();
        assertEquals(MapSteps.member(family, "Bob").id, MapSteps.map(main).getFamilyOverlay().getSelectedItem().getUserID());
        assertNotNull(MapSteps.map(main).getFamilyOverlay().getBalloonView());
        assertNull(shadowOf(app).getNextStartedActivity());

        strip.getChildAt(3).performClick();
        Intent stale = shadowOf(app).getNextStartedActivity();
        assertEquals(TroubleshootingStaleLocationActivity.class.getName(), stale.getComponent().getClassName());

        strip.getChildAt(4).performClick();
        Intent untracked = shadowOf(app).getNextStartedActivity();
        assertEquals(FamilyMemberNotTrackedAlert.class.getName(), untracked.getComponent().getClassName());

        strip.getChildAt(5).performClick();
        assertEquals(AddMemberFromListActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void theSlideMenuListsItsViewsThenTheFamily() {
        Model.Family family = MapSteps.family(Backend.start());
        MainActivity main = MapSteps.openMap(3);
        Application app = RuntimeEnvironment.getApplication();
        main.findViewById(R.id.btn_side_menu).performClick();
        AppHost.idle();
        ListView menu = (ListView) main.findViewById(R.id.list_menu);
        String[] rows = {"Life360 Menu", "Map", "Messages", "Settings", "Help", "Family Members", "Ann", "Bob", "Cid"};
        for (int i = 0; i < rows.length; i++) {
            assertEquals(rows[i], MapSteps.text(menu.getChildAt(i)).split("\n")[0]);
        }

        menu.performItemClick(menu.getChildAt(3), 3, 3);
        assertEquals(SettingsActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        menu.performItemClick(menu.getChildAt(4), 4, 4);
        assertEquals(HelpActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        menu.performItemClick(menu.getChildAt(7), 7, 7);
        Intent profile = shadowOf(app).getNextStartedActivity();
        assertEquals(MemberPreferencesActivity.class.getName(), profile.getComponent().getClassName());
        assertEquals(MapSteps.member(family, "Bob").id,
                ((FamilyMember) profile.getParcelableExtra("com.miritec.ui.FAMILY_MEMBER")).getUserID());

        menu.performItemClick(menu.getChildAt(1), 1, 1);
        AppHost.idle();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertTrue(!main.isSideMenuShowing());
        assertTrue(main.isMapVisible());
    }
}
