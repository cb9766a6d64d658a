package com.belroria.android.g.history;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.belroria.android.g.AppHost;
import com.miritec.android.communication.http.requests.LocalHistoryRequest;
import com.miritec.android.data.HistoryRecord;
import com.miritec.android.safetymap.R;
import com.miritec.android.ui.history.DebugHistoryNavDialog;
import com.miritec.android.ui.history.DebugHistoryView;
import com.miritec.android.ui.history.DebugHistoryViewCell;
import com.miritec.android.ui.history.HistoryActivity;

import backend.Backend;
import backend.Model.Member;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

/**
 * The rules the history screens rest on: a stay given twice is kept once, what the screen does
 * with no history or a failed call, which stays become cells of the day grid and that it draws its
 * hours, and which days of a month the month picker offers. (HistoryRecord's order and period
 * text: DataRulesTest.)
 */
@RunWith(RobolectricTestRunner.class)
public class HistoryRulesTest {

    private static final long MINUTE = 60 * 1000L;

    @Test
    public void aStayGivenTwiceIsKeptOnceAndNoHistoryIsNull() throws Exception {
        LocalHistoryRequest request = new LocalHistoryRequest(AppHost.bindRealService());
        List<HistoryRecord> records = request.parseResult(new JSONObject("{\"Status\": 200, \"LocationHistory\": ["
                + "{\"lat\": 37.1, \"lon\": -122.1, \"locTimestamp\": 7200, \"locDelta\": 600, \"address1\": \"2 Oak St\"},"
                + "{\"lat\": 37.2, \"lon\": -122.2, \"locTimestamp\": 7200, \"locDelta\": 60, \"address1\": \"9 Elm St\"},"
                + "{\"lat\": 37.3, \"lon\": -122.3, \"locTimestamp\": 3600, \"locDelta\": 0, \"address2\": null,"
                + " \"debug\": \"<b>wifi</b>\"}]}"));
        assertEquals(2, records.size());
        assertEquals("2 Oak St", records.get(0).getAddress1());
        assertEquals(7200 * 1000L, records.get(0).getStartTime());
        assertEquals("", records.get(1).getAddress1());
        assertEquals("", records.get(1).getAddress2());
        assertEquals("<b>wifi</b>", records.get(1).debugInfo);

        assertNull(request.parseResult(new JSONObject("{\"Status\": 200, \"LocationHistory\": null}")));
    }

    @Test
    public void noHistoryOrAFailedCallClosesTheHistory() {
        Backend backend = Backend.start();
        backend.reset();
        Member ann = backend.addAccount("ann@example.com", "secret1", "Ann", "Lee");
        Member ben = backend.addMember(ann.family, "Ben", "Lee");
        ben.location = Backend.location(37.79, -122.40, 30, "2 Oak St", "San Francisco, CA");
        AppHost.bindRealService();
        AppHost.signIn("ann@example.com", "secret1");

        HistoryActivity none = history(ben.id);
        AppHost.waitUntil("the history", 15000, none::isFinishing);
        assertEquals("This person does not have history",
                ((TextView) none.findViewById(R.id.message)).getText().toString());
        assertEquals(View.INVISIBLE, none.findViewById(R.id.period_container).getVisibility());

        HistoryActivity failed = history("someone-else");
        AppHost.waitUntil("the history", 15000, failed::isFinishing);
        assertEquals("Failed to read history records", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theDayGridShowsTheDaysStaysMergingShortOnesIntoTheOlder() {
        Calendar day = new GregorianCalendar(2024, Calendar.JUNE, 12);
        long midnight = day.getTimeInMillis();
        List<HistoryRecord> records = new ArrayList<HistoryRecord>();
        // oldest first, as DebugHistoryActivity hands them over
        records.add(record("the day before", midnight - 6 * 60 * MINUTE));
        records.add(record("the evening before", midnight - 4 * 60 * MINUTE));
        records.add(record("breakfast", midnight + 8 * 60 * MINUTE));
        records.add(record("short stop", midnight + 8 * 60 * MINUTE + 5 * MINUTE));
        records.add(record("school", midnight + 8 * 60 * MINUTE + 20 * MINUTE));
        records.add(record("lunch", midnight + 12 * 60 * MINUTE));
        records.add(record("the next day", midnight + 30 * 60 * MINUTE));

        DebugHistoryView grid = new DebugHistoryView(RuntimeEnvironment.getApplication());
        grid.setRecords("ben", records);
        grid.setDay(day);

        // newest first; the stay from before midnight opens the day; the short stop joins breakfast
        String[] cells = {"lunch", "school", "breakfast", "the evening before"};
        assertEquals(cells.length, grid.getChildCount());
        for (int i = 0; i < cells.length; i++) {
            assertEquals(cells[i], ((DebugHistoryViewCell) grid.getChildAt(i)).getRecord().getAddress1());
        }
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void theDayGridDrawsItsHourLinesWithNoBackgroundBehindIt() {
        DebugHistoryView grid = new DebugHistoryView(RuntimeEnvironment.getApplication());
        grid.setDay(new GregorianCalendar(2024, Calendar.JUNE, 12));
        FrameLayout parent = new FrameLayout(RuntimeEnvironment.getApplication());
        parent.addView(grid, new FrameLayout.LayoutParams(300, FrameLayout.LayoutParams.WRAP_CONTENT));
        parent.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        parent.layout(0, 0, 300, parent.getMeasuredHeight());
        Bitmap drawn = Bitmap.createBitmap(300, parent.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
        parent.draw(new Canvas(drawn));

        // the hour lines cross the grid's right-hand edge
        boolean lines = false;
        for (int y = 0; y < drawn.getHeight(); y++) {
            lines |= drawn.getPixel(298, y) != 0;
        }
        assertTrue(lines);
    }

    @Test
    public void theMonthPickerOffersTheDaysOfEachMonthWithinTheRange() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Calendar low = new GregorianCalendar(2024, Calendar.FEBRUARY, 10);
        Calendar high = new GregorianCalendar(2024, Calendar.MARCH, 31);

        DebugHistoryNavDialog picker = picker(activity, low, high);
        assertEquals("February", header(picker));
        tapDay(picker, 2024, Calendar.FEBRUARY, 5);
        assertTrue("a day before the range is not offered", picker.isShowing());
        assertNull(picker.getSelectedDay());
        tapDay(picker, 2024, Calendar.FEBRUARY, 29);
        assertFalse(picker.isShowing());
        assertEquals(new GregorianCalendar(2024, Calendar.FEBRUARY, 29).getTimeInMillis(),
                picker.getSelectedDay().getTimeInMillis());

        picker = picker(activity, low, high);
        picker.findViewById(R.id.btn_prev_day).performClick();
        assertEquals("January", header(picker));
        tapDay(picker, 2024, Calendar.JANUARY, 20);
        assertTrue(picker.isShowing());
        picker.findViewById(R.id.btn_next_day).performClick();
        picker.findViewById(R.id.btn_next_day).performClick();
        assertEquals("March", header(picker));
        tapDay(picker, 2024, Calendar.MARCH, 30);
        assertEquals(new GregorianCalendar(2024, Calendar.MARCH, 30).getTimeInMillis(),
                picker.getSelectedDay().getTimeInMillis());
    }

    @Test
    public void theMonthPickerStartsOnSundayCrossesNewYearAndItsLeadingBlanksAreTheMonthBefore() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Calendar low = new GregorianCalendar(2022, Calendar.DECEMBER, 10);
        Calendar high = new GregorianCalendar(2023, Calendar.JANUARY, 20);

        // January 2023 begins on a Sunday, in the first cell
        DebugHistoryNavDialog picker = picker(activity, low, high, new GregorianCalendar(2023, Calendar.JANUARY, 15));
        tapCell(picker, 0, 0);
        assertEquals(new GregorianCalendar(2023, Calendar.JANUARY, 1).getTimeInMillis(),
                picker.getSelectedDay().getTimeInMillis());
        picker = picker(activity, low, high, new GregorianCalendar(2023, Calendar.JANUARY, 15));
        picker.findViewById(R.id.btn_prev_day).performClick();
        tapDay(picker, 2022, Calendar.DECEMBER, 12);
        assertEquals(new GregorianCalendar(2022, Calendar.DECEMBER, 12).getTimeInMillis(),
                picker.getSelectedDay().getTimeInMillis());

        // the blank before Friday March 1st 2024 is February 29th
        picker = picker(activity, new GregorianCalendar(2024, Calendar.FEBRUARY, 10),
                new GregorianCalendar(2024, Calendar.MARCH, 31), new GregorianCalendar(2024, Calendar.MARCH, 15));
        tapCell(picker, 0, 4);
        assertEquals(new GregorianCalendar(2024, Calendar.FEBRUARY, 29).getTimeInMillis(),
                picker.getSelectedDay().getTimeInMillis());
    }

    private static HistoryActivity history(String userId) {
        return AppHost.launch(new Intent(RuntimeEnvironment.getApplication(), HistoryActivity.class)
                .putExtra("com.miritec.ui.USER_ID", userId));
    }

    private static HistoryRecord record(String address1, long start) {
        Location loc = new Location("history");
        loc.setLatitude(37.7);
        loc.setLongitude(-122.4);
        return new HistoryRecord(loc, address1, "San Francisco, CA", 0, start);
    }

    /** The picker as DebugHistoryActivity opens it, on February 15th 2024. */
    private static DebugHistoryNavDialog picker(Activity activity, Calendar low, Calendar high) {
        return picker(activity, low, high, new GregorianCalendar(2024, Calendar.FEBRUARY, 15));
    }

    private static DebugHistoryNavDialog picker(Activity activity, Calendar low, Calendar high, Calendar day) {
        DebugHistoryNavDialog picker = new DebugHistoryNavDialog(activity, low, high, day);
        picker.show();
        AppHost.idle();
        return picker;
    }

    private static String header(DebugHistoryNavDialog picker) {
        return ((TextView) picker.findViewById(R.id.txt_timeframe)).getText().toString();
    }

    /** A finger on the day's cell: seven columns from Sunday, a row a week, six rows. */
    private static void tapDay(DebugHistoryNavDialog picker, int year, int month, int dayOfMonth) {
        Calendar first = new GregorianCalendar(year, month, 1);
        int column = new GregorianCalendar(year, month, dayOfMonth).get(Calendar.DAY_OF_WEEK) - 1;
        int row = (dayOfMonth - 1 + first.get(Calendar.DAY_OF_WEEK) - 1) / 7;
        tapCell(picker, row, column);
    }

    private static void tapCell(DebugHistoryNavDialog picker, int row, int column) {
        View grid = picker.findViewById(R.id.calendar);
        float cellWidth = (grid.getWidth() - 6) / 7f;
        float cellHeight = (grid.getHeight() - 4) / 6f;
        float x = column * (cellWidth + 1) + cellWidth / 2;
        float y = row * (cellHeight + 1) + cellHeight / 2;
        long t = SystemClock.uptimeMillis();
        grid.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        grid.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        AppHost.idle();
    }
}
