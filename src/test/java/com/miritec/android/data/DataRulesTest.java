package com.miritec.android.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.location.Location;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The rules the data classes carry for the history and message jobs.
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

    @SuppressWarnings("unchecked")
    private static <T extends Parcelable> T throughParcel(T value, Parcelable.Creator<T> creator) {
        Parcel parcel = Parcel.obtain();
        value.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        T copy = creator.createFromParcel(parcel);
        parcel.recycle();
        return copy;
    }

    @Test
    public void historyRecordsSortNewestFirstAndTellTheirPeriod() {
        long hour = 3600 * 1000L;
        long now = System.currentTimeMillis();
        HistoryRecord older = new HistoryRecord(location(37.1, -122.1), "1 Main St", "Town", hour, now - 5 * hour);
        HistoryRecord newer = new HistoryRecord(location(37.2, -122.2), "2 Side St", "Town", 0, now - hour);
        List<HistoryRecord> records = new ArrayList<HistoryRecord>();
        records.add(older);
        records.add(newer);
        Collections.sort(records);
        assertEquals(newer, records.get(0));

        assertTrue(older.getPeriodText().contains(" - "));
        assertTrue(!newer.getPeriodText().contains(" - "));
    }

    @Test
    public void parcelablesSurviveAParcel() {
        ChatMessage message = new ChatMessage(location(37.5, -122.5));
        message.messageId = "m1";
        message.senderUserId = "u1";
        message.message = "On my way";
        message.type = 1;
        message.flag = 2;
        message.timestamp = 1234567L;
        message.setAddress("1 Main St", "Town");
        ChatMessage chat = throughParcel(message, ChatMessage.CREATOR);
        assertEquals("m1", chat.messageId);
        assertEquals("On my way", chat.message);
        assertEquals(1, chat.type);
        assertEquals(2, chat.flag);
        assertEquals(1234567L, chat.timestamp);
        assertEquals("1 Main St", chat.getAddress1());
        assertEquals(37.5, chat.getLocation().getLatitude(), 1e-9);

        HistoryRecord record = throughParcel(new HistoryRecord(location(1, 2), "a1", "a2", 60000, 120000),
                HistoryRecord.CREATOR);
        assertEquals(120000, record.getStartTime());
        assertEquals("a2", record.getAddress2());

        MessageSettings settings = new MessageSettings();
        settings.sendSMS = true;
        MessageSettings prefs = throughParcel(settings, MessageSettings.CREATOR);
        assertTrue(prefs.sendSMS && !prefs.sendEmail && !prefs.sendPush);

        CheckoutGpsInfo info = new CheckoutGpsInfo();
        info.card_number = "4111";
        info.zip = "94000";
        CheckoutGpsInfo checkout = throughParcel(info, CheckoutGpsInfo.CREATOR);
        assertEquals("4111", checkout.card_number);
        assertEquals("94000", checkout.zip);
    }
}
