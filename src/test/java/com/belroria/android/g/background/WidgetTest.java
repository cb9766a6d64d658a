package com.belroria.android.g.background;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.belroria.android.g.AppHost;
import com.belroria.android.g.service.Life360Service;
import com.miritec.android.LifeWidget;
import com.miritec.android.LifeWidgetMap;
import com.miritec.android.LifeWidgetMapConfigure;
import com.miritec.android.safetymap.R;
import com.miritec.android.ui.MainActivity;
import com.miritec.android.ui.QuickNoteActivity;
import com.miritec.android.ui.WidgetActionActivity;
import com.miritec.android.ui.alerts.FamilyMemberNotTrackedAlert;
import com.miritec.android.ui.checkin.CountingAlert;
import com.miritec.android.ui.checkin.SendingAlert;
import com.miritec.android.ui.family.AddFamilyActivity;
import com.miritec.android.ui.help.TroubleshootingStaleLocationActivity;
import com.miritec.android.ui.history.HistoryActivity;
import com.miritec.android.ui.reg.LoginActivity;

import backend.Backend;
import backend.Model.Call;
import backend.Model.Location;
import backend.Model.Member;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAppWidgetManager;

/**
 * The home-screen widgets as a launcher's widget host runs them: LifeWidget pages through the
 * family two members at a time, its buttons and member rows open their screens, and signed out it
 * shows its sign-in row; LifeWidgetMap shows the member LifeWidgetMapConfigure picked.
 */
@RunWith(RobolectricTestRunner.class)
public class WidgetTest {

    private Backend backend;
    private Member ann;
    private Member bob;
    private Member cid;
    private Member dee;
    private Member eve;
    private Life360Service service;

    @Before
    public void setUp() {
        Phone.setUp();
        backend = Backend.start();
        backend.reset();
        ann = backend.addAccount("ann@example.com", "secret1", "Ann", "Lee");
        cid = locatedMember("Cid", 3600, "3 Pine St");
        bob = locatedMember("Bob", 300, "2 Oak St");
        bob.phone = "4155550100";
        dee = locatedMember("Dee", 2 * 86400, "4 Elm St");
        eve = backend.addMember(ann.family, "Eve", "Lee");
        service = AppHost.bindRealService();
        AppHost.signIn("ann@example.com", "secret1");
    }

    @After
    public void tearDown() {
        AppHost.endApp();
    }

    /** A member of Ann's family, located that many seconds ago in San Francisco. */
    private Member locatedMember(String name, long secondsAgo, String street) {
        Member m = backend.addMember(ann.family, name, "Lee");
        Location at = Backend.location(37.79, -122.40, 30, street, "San Francisco, CA");
        at.time -= secondsAgo;
        backend.setLocation(m, at);
        return m;
    }

    private static ShadowAppWidgetManager widgets() {
        return shadowOf(AppWidgetManager.getInstance(Phone.app()));
    }

    private static String text(View widget, int id) {
        return ((TextView) widget.findViewById(id)).getText().toString();
    }

    /** The user taps the widget's view: the screen it opens, or null. */
    private static <T extends Activity> T tap(View widget, int id) {
        widget.findViewById(id).performClick();
        return AppHost.followStartedActivity();
    }

    @Test
    public void theWidgetShowsTwoMembersAPageNewestFirst() {
        int id = widgets().createWidget(LifeWidget.class, R.layout.lifewidget);
        AppHost.idle();
        View widget = widgets().getViewFor(id);

        assertEquals("2 Oak St", text(widget, R.id.txt_member1_address1));
        assertEquals("San Francisco, CA", text(widget, R.id.txt_member1_address2));
        assertTrue(text(widget, R.id.txt_member1_when).startsWith("Within "));
        assertEquals("3 Pine St", text(widget, R.id.txt_member2_address1));
        assertTrue(text(widget, R.id.txt_last_update).startsWith("Last sync: "));

        tap(widget, R.id.btn_next);
        widget = widgets().getViewFor(id);
        assertEquals("4 Elm St", text(widget, R.id.txt_member1_address1));
        assertEquals("No location yet", text(widget, R.id.txt_member2_address1));

        tap(widget, R.id.btn_prev);
        widget = widgets().getViewFor(id);
        assertEquals("2 Oak St", text(widget, R.id.txt_member1_address1));
    }

    @Test
    public void theWidgetsButtonsOpenTheirScreens() {
        int id = widgets().createWidget(LifeWidget.class, R.layout.lifewidget);
        AppHost.idle();
        View widget = widgets().getViewFor(id);

        int syncs = calls("/api/mobile/getFamilyInfo");
        tap(widget, R.id.btn_refresh);
        assertEquals(syncs + 1, calls("/api/mobile/getFamilyInfo"));
        assertTrue(text(widgets().getViewFor(id), R.id.txt_last_update).startsWith("Last sync: "));

        assertTrue(tap(widget, R.id.btn_checkin) instanceof SendingAlert);
        assertTrue(tap(widget, R.id.btn_panic) instanceof CountingAlert);
        assertTrue(tap(widget, R.id.btn_quicknote) instanceof QuickNoteActivity);
        assertTrue(tap(widget, R.id.btn_logo) instanceof MainActivity);
    }

    /** Taps the widget's first member row and picks the menu's item. */
    private static void pick(int widgetId, String item) {
        WidgetActionActivity menu = tap(widgets().getViewFor(widgetId), R.id.row_member1);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ListView items = dialog.getListView();
        for (int i = 0; i < items.getCount(); i++) {
            if (item.equals(items.getItemAtPosition(i))) {
                shadowOf(dialog).clickOnItem(i);
                AppHost.idle();
                assertTrue(menu.isFinishing());
                return;
            }
        }
        throw new AssertionError("no menu item " + item);
    }

    @Test
    public void aMemberRowOpensTheMembersMenuAndItsActions() {
        int id = widgets().createWidget(LifeWidget.class, R.layout.lifewidget);
        AppHost.idle();

        pick(id, "Update now");
        assertEquals(null, shadowOf(Phone.app()).peekNextStartedActivity());

        pick(id, "Request checkin");
        AppHost.waitUntil("the check-in request", 10000, () -> calls("/api/mobile/v2/startRequestCheckin") == 1);

        pick(id, "History");
        Intent history = shadowOf(Phone.app()).getNextStartedActivity();
        assertEquals(HistoryActivity.class.getName(), history.getComponent().getClassName());
        assertEquals(bob.id, history.getStringExtra("com.miritec.ui.USER_ID"));

        pick(id, "View on map");
        Intent toMap = shadowOf(Phone.app()).peekNextStartedActivity();
        assertEquals(bob.id, toMap.getStringExtra("com.miritec.push.USER_ID"));
        assertTrue(AppHost.followStartedActivity() instanceof MainActivity);

        pick(id, "Call");
        Intent dial = shadowOf(Phone.app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:4155550100", dial.getDataString());

        pick(id, "Driving Directions");
        Intent directions = shadowOf(Phone.app()).getNextStartedActivity();
        assertEquals("http://maps.google.com/maps?daddr=2+Oak+St+San+Francisco%2C+CA", directions.getDataString());
    }

    @Test
    public void staleAndUnlocatedMembersOpenTheirAlertsAndSignedOutItAsksToSignIn() {
        int id = widgets().createWidget(LifeWidget.class, R.layout.lifewidget);
        AppHost.idle();
        tap(widgets().getViewFor(id), R.id.btn_next);

        assertTrue(tap(widgets().getViewFor(id), R.id.row_member1) instanceof FamilyMemberNotTrackedAlert);
        assertTrue(tap(widgets().getViewFor(id), R.id.row_member2) instanceof TroubleshootingStaleLocationActivity);

        service.logout();
        AppHost.idle();
        View widget = widgets().getViewFor(id);
        assertEquals(View.VISIBLE, widget.findViewById(R.id.row_signin).getVisibility());
        assertEquals(View.GONE, widget.findViewById(R.id.row_member1).getVisibility());
        assertTrue(tap(widget, R.id.row_signin) instanceof LoginActivity);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void theMapWidgetShowsTheMemberPickedOnTheStaticMap() throws InterruptedException {
        int id = widgets().createWidget(LifeWidgetMap.class, R.layout.lifewidget_map);
        AppHost.idle();

        Intent configure = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE)
                .setClass(Phone.app(), LifeWidgetMapConfigure.class)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
        LifeWidgetMapConfigure picker = AppHost.launch(configure);
        ListView list = picker.findViewById(R.id.list_family);
        int bobAt = -1;
        for (int i = 0; i < list.getCount(); i++) {
            if ("Bob Lee".equals(list.getItemAtPosition(i))) {
                bobAt = i;
            }
        }
        list.performItemClick(list.getAdapter().getView(bobAt, null, list), bobAt, bobAt);
        AppHost.idle();
        assertTrue(picker.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());

        // the map is read off the main thread, and shows when it has come
        ImageView map = widgets().getViewFor(id).findViewById(R.id.img_map);
        AppHost.waitUntil("the map", 10000, () -> map.getDrawable() != null);
        Bitmap shown = ((BitmapDrawable) map.getDrawable()).getBitmap();
        int size = (int) (150 * RuntimeEnvironment.getApplication().getResources().getDisplayMetrics().density);
        assertEquals(size, shown.getWidth());
        assertEquals(0xFFE8E4D8, shown.getPixel(2, 2));
        assertNotEquals(0xFFE8E4D8, shown.getPixel(size / 2, size / 2 - 5));

        int syncs = calls("/api/mobile/getFamilyInfo");
        widgets().getViewFor(id).findViewById(R.id.btn_refresh).performClick();
        AppHost.idle();
        assertEquals(syncs + 1, calls("/api/mobile/getFamilyInfo"));
        AppHost.waitUntil("the new map", 10000, () -> ((BitmapDrawable) map.getDrawable()).getBitmap() != shown);

        Bitmap refreshed = ((BitmapDrawable) map.getDrawable()).getBitmap();
        service.logout();
        AppHost.idle();
        Thread.sleep(300);
        assertEquals(refreshed, ((BitmapDrawable) map.getDrawable()).getBitmap());
    }

    @Test
    public void theFamilySyncUpdatesTheWidget() {
        int id = widgets().createWidget(LifeWidget.class, R.layout.lifewidget);
        AppHost.idle();
        backend.setLocation(bob, Backend.location(37.80, -122.41, 20, "9 Bay St", "San Francisco, CA"));

        AppHost.launchLauncher();

        AppHost.waitUntil("Bob's new place", 10000,
                () -> text(widgets().getViewFor(id), R.id.txt_member1_address1).equals("9 Bay St"));
    }

    @Test
    public void aPagePastTheEndGoesBackToTheFirstAndAnEmptyFamilyAsksForAMember() {
        int id = widgets().createWidget(LifeWidget.class, R.layout.lifewidget);
        AppHost.idle();
        tap(widgets().getViewFor(id), R.id.btn_next);
        ann.family.members.remove(dee);
        ann.family.members.remove(eve);
        ann.family.members.remove(cid);

        tap(widgets().getViewFor(id), R.id.btn_refresh);
        View widget = widgets().getViewFor(id);
        assertEquals("2 Oak St", text(widget, R.id.txt_member1_address1));
        assertEquals(View.INVISIBLE, widget.findViewById(R.id.row_member2).getVisibility());

        ann.family.members.remove(bob);
        tap(widget, R.id.btn_refresh);
        widget = widgets().getViewFor(id);
        assertEquals(View.GONE, widget.findViewById(R.id.row_member1).getVisibility());
        assertEquals(View.GONE, widget.findViewById(R.id.btn_next).getVisibility());
        assertTrue(tap(widget, R.id.row_add_member) instanceof AddFamilyActivity);
    }

    private int calls(String path) {
        int n = 0;
        for (Call call : backend.calls()) {
            if (call.path.equals(path)) {
                n++;
            }
        }
        return n;
    }
}
