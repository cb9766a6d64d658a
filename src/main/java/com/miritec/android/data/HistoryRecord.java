package com.miritec.android.data;

import android.location.Location;
import android.os.Parcel;
import android.os.Parcelable;

import com.miritec.android.data.map.MapLocation;
import com.miritec.android.utils.DateFormatter;

/**
 * One stay of a member's location history: where, from when, and for how long. Records sort
 * newest first.
 */
public class HistoryRecord extends MapLocation implements Parcelable, Comparable<HistoryRecord> {

    /**
     * Extra server text about the record, shown as HTML on the debug history map.
     */
    public String debugInfo;

    /**
     * Start of the stay in milliseconds; delta is its length in milliseconds, and 0 means no end
     * time is shown.
     */
    private long startTime;
    private long delta;

    /**
     * debugInfo is not set here and stays null until assigned.
     */
    public HistoryRecord(Location loc, String address1, String address2, long deltaMs, long startMs) {
        super(loc);
        setAddress(address1, address2);
        delta = deltaMs;
        startTime = startMs;
    }

    public HistoryRecord(Parcel in) {
        readFromParcel(in);
    }

    public long getStartTime() {
        return startTime;
    }

    /**
     * When the stay began and, if it lasted, when it ended, each as DateFormatter's history
     * date, for example "Mon 09:15 AM - Mon 11:40 AM".
     */
    public String getPeriodText() {
        String text = new DateFormatter(startTime).formatAsHistoryDate();
        // A delta of 0 or less shows only the start. A start of 09:15 with a delta of 8,700,000 ms
        // (2 h 25 min) ends at 11:40.
        if (delta > 0) {
            text += " - " + new DateFormatter(startTime + delta).formatAsHistoryDate();
        }
        return text;
    }

    /**
     * The later start comes first.
     */
    public int compareTo(HistoryRecord other) {
        // Other and this are swapped to sort newest first; Long.compare does not overflow as
        // subtracting two longs can.
        return Long.compare(other.startTime, startTime);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Field order must match writeToParcel exactly.
     */
    public void readFromParcel(Parcel in) {
        startTime = in.readLong();
        delta = in.readLong();
        debugInfo = in.readString();
        // Arguments are evaluated left to right, so address1 is read before address2, matching
        // writeToParcel.
        setAddress(in.readString(), in.readString());
        loc = (Location) in.readParcelable(Location.class.getClassLoader());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(startTime);
        dest.writeLong(delta);
        dest.writeString(debugInfo);
        dest.writeString(getAddress1());
        dest.writeString(getAddress2());
        dest.writeParcelable(loc, 1);
    }

    public static final Parcelable.Creator<HistoryRecord> CREATOR
            = new Parcelable.Creator<HistoryRecord>() {
        public HistoryRecord createFromParcel(Parcel in) {
            return new HistoryRecord(in);
        }

        public HistoryRecord[] newArray(int size) {
            return new HistoryRecord[size];
        }
    };
}
