/*
 * A map point that pairs an Android Location with an optional two-part street address, converts it
 * to integer microdegree coordinates for Google Maps, and travels between components as a
 * Parcelable. The address starts empty and is filled through setAddress. markDeadAddress and
 * canUpdateAddress throttle retries after an address lookup comes back empty. Equality covers the
 * location fields and both address parts but not the retry timestamp.
 */
package com.miritec.android.data.map;

import android.location.Location;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.google.android.maps.GeoPoint;
import com.miritec.android.utils.Utils;

public class MapLocation implements Parcelable {

    /**
     * Fifteen minutes in milliseconds: 15 * 60 * 1000 = 900000.
     */
    private static final long DEAD_ADDRESS_TIMEOUT = 15 * 60 * 1000;

    /**
     * Protected so subclasses such as PublicOffice can set it while restoring from a Parcel.
     */
    protected Location loc;
    private String address1 = "";
    private String address2 = "";
    /**
     * Zero means markDeadAddress has never been called, so canUpdateAddress's wait has already
     * passed.
     */
    private long deadAddressTime = 0;

    protected MapLocation() {
    }

    public MapLocation(Location loc) {
        this.loc = loc;
    }

    /**
     * Reads the fields in the order writeToParcel writes them: location, then address1, then
     * address2. deadAddressTime is not in the parcel, so a restored copy starts at 0.
     */
    public MapLocation(Parcel in) {
        loc = (Location) in.readParcelable(Location.class.getClassLoader());
        address1 = in.readString();
        address2 = in.readString();
    }
    
    public GeoPoint getPoint() {
        // Degrees are scaled to microdegrees and truncated toward zero: latitude 37.7749 gives
        // 37774900.
        return new GeoPoint((int) (loc.getLatitude() * 1000000),
                (int) (loc.getLongitude() * 1000000));
    }

    /**
     * Joins the parts as "address1, address2". address2 is shown only when address1 is present.
     * When address1 is empty, the result is the placeholder from Utils.notknown().
     */
    public String getAddress() {
        String res = address1;
        if (TextUtils.isEmpty(res))
            res = Utils.notknown();
        else if (!TextUtils.isEmpty(address2))
            res += ", " + address2;
        return res;
    }

    public String getAddress1() {
        return address1;
    }

    public String getAddress2() {
        return address2;
    }

    public boolean isAddressSpecified() {
        return !TextUtils.isEmpty(address1);
    }

    public void setAddress(String address1, String address2) {
        this.address1 = address1;
        this.address2 = address2;
    }

    public void markDeadAddress() {
        deadAddressTime = System.currentTimeMillis();
    }

    /**
     * True only while no address1 is set and more than 900000 ms have passed since the last
     * markDeadAddress. With the default time of 0, this is true as soon as the address is empty.
     */
    public boolean canUpdateAddress() {
        return !isAddressSpecified() && System.currentTimeMillis() - deadAddressTime > DEAD_ADDRESS_TIMEOUT;
    }

    public double getAccuracy() {
        return loc.getAccuracy();
    }

    public int getLatitudeE6() {
        return (int) (loc.getLatitude() * 1000000);
    }

    public int getLongitudeE6() {
        return (int) (loc.getLongitude() * 1000000);
    }

    public Location getLocation() {
        return loc;
    }

    /**
     * Two objects with null locations are compared on addresses alone. If only one location is
     * null, they are unequal. Otherwise latitude, longitude, accuracy, time and provider must all
     * match before the addresses are checked.
     */
    @Override
    public boolean equals(Object o) {
        boolean result = true;
        if (o != this) {
            if (!(o instanceof MapLocation))
                result = false;
            else {
                MapLocation other = (MapLocation) o;
                if ((other.loc != null || loc != null)
                        && (other.loc == null || loc == null
                        || other.loc.getLatitude() != loc.getLatitude()
                        || other.loc.getLongitude() != loc.getLongitude()
                        || other.loc.getAccuracy() != loc.getAccuracy()
                        || other.loc.getTime() != loc.getTime()
                        || !Utils.equals(other.loc.getProvider(), loc.getProvider()))) {
                    result = false;
                } else if (!Utils.equals(other.address1, address1) ||
                        !Utils.equals(other.address2, address2)) {
                    result = false;
                }
            }
        }
        return result;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        // The order here must match the Parcel constructor.
        parcel.writeParcelable(loc, 1);
        parcel.writeString(address1);
        parcel.writeString(address2);
    }

    public static final Parcelable.Creator<MapLocation> CREATOR = new Parcelable.Creator<MapLocation>() {
        @Override
        public MapLocation createFromParcel(Parcel parcel) {
            return new MapLocation(parcel);
        }

        @Override
        public MapLocation[] newArray(int i) {
            return new MapLocation[i];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public String toString() {
        return "MapLocation [loc=" + loc + ", address1=" + address1
                + ", address2=" + address2 + ", deadAddressTime="
                + deadAddressTime + "]";
    }

}
