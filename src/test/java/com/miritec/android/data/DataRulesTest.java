package com.miritec.android.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.location.Location;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The rules the data classes carry for the history job.
 */
@RunWith(RobolectricTestRunner.class)
public class DataRulesTest {

    private static Location location(double lat, double lon) {
        Location loc = new Location("gps");
        loc.setLatitude(lat);
        loc.setLongitude(lon);
        loc.setAccuracy(25);
        return loc;
    }

    @Test
    public void historyRecordsSortNewestFirstAndTellTheirPeriod() {
        long hour = 3600 * 1000L;
        // Both records lie in the past relative to now.
        long now = System.currentTimeMillis();
        // Only the older record gets a non-zero fourth argument. Its period text is the one
        // expected to hold a range.
        HistoryRecord older = new HistoryRecord(location(37.1, -122.1), "1 Main St", "Town", hour, now - 5 * hour);
        HistoryRecord newer = new HistoryRecord(location(37.2, -122.2), "2 Side St", "Town", 0, now - hour);
        List<HistoryRecord> records = new ArrayList<HistoryRecord>();
        records.add(older);
        records.add(newer);
        // Sorting uses HistoryRecord's own ordering, which must put the newest record first.
        Collections.sort(records);
        assertEquals(newer, records.get(0));

        assertTrue(older.getPeriodText().contains(" - "));
        assertTrue(!newer.getPeriodText().contains(" - "));
    }
}
