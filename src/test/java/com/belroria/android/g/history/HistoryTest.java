package com.belroria.android.g.history;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Point;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.belroria.android.g.AppHost;
import com.google.android.maps.MapView;
import com.google.android.maps.OverlayItem;
import com.miritec.android.data.HistoryRecord;
import com.miritec.android.database.SettingsProvider;
import com.miritec.android.safetymap.R;
import com.miritec.android.ui.MainActivity;
import com.miritec.android.ui.history.DebugHistoryActivity;
import com.miritec.android.ui.history.DebugHistoryMapActivity;
import com.miritec.android.ui.history.DebugHistoryNavDialog;
import com.miritec.android.ui.history.DebugHistoryView;
import com.miritec.android.ui.history.DebugHistoryViewCell;
import com.miritec.android.ui.history.HistoryActivity;
import com.miritec.android.ui.history.HistoryItemizedOverlay;
import com.miritec.android.ui.map.FamilyOverlay;
import com.miritec.android.ui.map.SafetyMapView;

import backend.Backend;
import backend.Model.Location;
import backend.Model.Member;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * A member's location history from the profile, as a numbered list and numbered pins; and,
 * with the debug_history setting, the day grid and the map of a tapped stay. Against the backend
 * stand-in, signed in as Ann, looking at Ben.
 */
@RunWith(RobolectricTestRunner.class)
public class HistoryTest {

    private Backend backend;
    private Member ben;

    @Before
    public void setUp() {
        backend = Backend.start();
        backend.reset();
        Member ann = backend.addAccount("ann@example.com", "secret1", "Ann", "Lee");
        backend.setLocation(ann, Backend.location(37.78, -122.41, 20, "1 Main St", "San Francisco, CA"));
        ben = backend.addMember(ann.family, "Ben", "Lee");
    }

    @Test
    public void historyFromAProfileListsAndPinsTenStaysFromTheSlider() {
        // twelve stays an hour apart, about a kilometre from each other; the last is where Ben is now
        for (int i = 0; i < 12; i++) {
            stay(37.70 + i * 0.01, "Street " + i, (12 - i) * 3600);
        }
        HistoryActivity history = openHistory(false);
        AppHost.waitUntil("the history", 15000, () -> list(history).getAdapter() != null);

        // the map first, with ten numbered pins from the newest stay
        assertEquals("Switch to List View", text(history, R.id.txt_top_bar));
        assertEquals(View.VISIBLE, history.findViewById(R.id.mapview).getVisibility());
        HistoryItemizedOverlay pins = pins(history);
        assertEquals(10, pins.size());
        assertEquals("1", pins.getItem(0).getTitle());
        assertEquals("Street 11, San Francisco, CA", pins.getItem(0).getSnippet());
        assertEquals("10", pins.getItem(9).getTitle());
        assertEquals("1 Hour", text(history, R.id.period_text_min));
        assertEquals("12 Hours", text(history, R.id.period_text_max));

        // the top bar switches to the list: the same ten, numbered, with period and address
        history.findViewById(R.id.txt_top_bar).performClick();
        assertEquals("Switch to Map View", text(history, R.id.txt_top_bar));
        assertEquals(View.GONE, history.findViewById(R.id.mapview).getVisibility());
        ListView list = list(history);
        assertEquals(10, list.getAdapter().getCount());
        HistoryRecord newest = (HistoryRecord) list.getAdapter().getItem(0);
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("1.", text(row, R.id.number));
        assertEquals(newest.getPeriodText(), text(row, R.id.text_period));
        assertEquals("Street 11, San Francisco, CA", text(row, R.id.text_address));

        // the slider moves the ten: from the 6th stay there are seven left
        SeekBar slider = (SeekBar) history.findViewById(R.id.period_selector);
        slider.setProgress(5);
        shadowOf(slider).getOnSeekBarChangeListener().onProgressChanged(slider, 5, true);
        AppHost.idle();
        assertEquals(7, list.getAdapter().getCount());
        assertEquals("6.", text(list.getAdapter().getView(0, null, list), R.id.number));
        assertEquals(7, pins.size());
        assertEquals("Street 6, San Francisco, CA", pins.getItem(0).getSnippet());

        // a tapped row centres the map on its stay, back in map mode
        HistoryRecord second = (HistoryRecord) list.getAdapter().getItem(1);
        list.performItemClick(null, 1, 1);
        AppHost.idle();
        MapView map = (MapView) history.findViewById(R.id.mapview);
        assertEquals(View.VISIBLE, map.getVisibility());
        assertEquals("Street 5, San Francisco, CA", second.getAddress());
        assertEquals(second.getPoint(), map.getMapCenter());
        assertEquals(16, map.getZoomLevel());

        // a tapped pin does the same and tells its stay
        OverlayItem third = pins.getItem(2);
        Point at = map.getProjection().toPixels(third.getPoint(), null);
        long t = SystemClock.uptimeMillis();
        map.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, at.x, at.y - 5, 0));
        map.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, at.x, at.y - 5, 0));
        AppHost.idle();
        assertEquals(third.getPoint(), map.getMapCenter());
        View popup = ShadowToast.getLatestToast().getView();
        assertEquals("Street 4, San Francisco, CA", text(popup, R.id.text_address));
    }

    @Test
    public void debugHistoryFromAProfileShowsTheDayAndATappedStayOnTheMap() {
        // home, the shop, home again: the two stays at home share a colour
        stay(37.700, "1 Home St", 3 * 3600);
        stay(37.750, "9 Shop Rd", 2 * 3600);
        stay(37.701, "1 Home St", 3600);
        DebugHistoryActivity debug = openHistory(true);
        DebugHistoryView day = (DebugHistoryView) debug.findViewById(R.id.history_first);
        AppHost.waitUntil("the day grid", 15000, () -> day.getChildCount() > 0);
        assertEquals("Today", text(debug, R.id.txt_timeframe));
        assertFalse(debug.findViewById(R.id.btn_next_day).isEnabled());
        assertEquals(3, day.getRecords().size());

        // a day back and forth
        debug.findViewById(R.id.btn_prev_day).performClick();
        assertEquals("Yesterday", text(debug, R.id.txt_timeframe));
        assertTrue(debug.findViewById(R.id.btn_next_day).isEnabled());
        debug.findViewById(R.id.btn_next_day).performClick();
        assertEquals("Today", text(debug, R.id.txt_timeframe));

        // the day label opens the month picker; cancel keeps the day
        debug.findViewById(R.id.txt_timeframe).performClick();
        DebugHistoryNavDialog picker = (DebugHistoryNavDialog) ShadowDialog.getLatestDialog();
        picker.findViewById(R.id.btn_cancel).performClick();
        AppHost.idle();
        assertEquals("Today", text(debug, R.id.txt_timeframe));

        // the newest cell, the last stay at home: its map, with Ben's pin and both home visits
        DebugHistoryViewCell last = (DebugHistoryViewCell) day.getChildAt(0);
        assertEquals("1 Home St", last.getRecord().getAddress1());
        assertTrue(last.getColor() != 0);
        last.performClick();
        DebugHistoryMapActivity map = AppHost.followStartedActivity();
        assertEquals("1 Home St", text(map, R.id.txt_address1));
        assertEquals("San Francisco, CA", text(map, R.id.txt_address2));
        assertEquals(View.GONE, map.findViewById(R.id.scroll_debug).getVisibility());
        List<HistoryRecord> records = day.getRecords();
        ListView visits = (ListView) map.findViewById(R.id.list_other_visits);
        assertEquals(2, visits.getAdapter().getCount());
        assertEquals(records.get(2).getPeriodText(), visits.getAdapter().getItem(0));
        assertEquals(records.get(0).getPeriodText(), visits.getAdapter().getItem(1));
        FamilyOverlay family = ((SafetyMapView) map.findViewById(R.id.mapview)).getFamilyOverlay();
        AppHost.waitUntil("Ben's pin", 15000, () -> family.getSelectedItem() != null);
        assertEquals(ben.id, family.getSelectedItem().getUserID());
        assertEquals(last.getRecord().getPoint(), family.getSelectedItem().getPoint());
    }

    /** Ben stayed at the place from that many seconds ago; the last stay is where he is now. */
    private void stay(double lat, String address1, long secondsAgo) {
        Location l = Backend.location(lat, -122.40, 20, address1, "San Francisco, CA");
        l.time -= secondsAgo;
        backend.setLocation(ben, l);
    }

    /**
     * Ann signs in (and turns debug_history on, as PasswordPreference's hidden code does); Ben's
     * photo in the map's strip, his balloon's full profile, then History.
     */
    private <T extends Activity> T openHistory(boolean debug) {
        AppHost.bindRealService();
        AppHost.signIn("ann@example.com", "secret1");
        SettingsProvider.set(RuntimeEnvironment.getApplication(), "debug_history", debug);
        MainActivity main = AppHost.launchLauncher();
        ViewGroup strip = (ViewGroup) main.findViewById(R.id.family_members_photos);
        AppHost.waitUntil("Ben in the strip", 15000, () -> strip.findViewWithTag(ben.id) != null);
        strip.findViewWithTag(ben.id).performClick();
        AppHost.idle();
        main.findViewById(R.id.btnFullProfile).performClick();
        Activity profile = AppHost.followStartedActivity();
        profile.findViewById(R.id.btnHistory).performClick();
        return AppHost.followStartedActivity();
    }

    private static HistoryItemizedOverlay pins(HistoryActivity history) {
        return (HistoryItemizedOverlay) ((MapView) history.findViewById(R.id.mapview)).getOverlays().get(0);
    }

    private static ListView list(HistoryActivity history) {
        return (ListView) history.findViewById(R.id.history_list);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }
}
