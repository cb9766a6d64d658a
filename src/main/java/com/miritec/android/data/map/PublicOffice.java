/*
 * A map pin for a fire station, police station or hospital, built on MapLocation and adding a type
 * code, display fields and a derived uid. The type selects both the label text and the drawable
 * used as the marker. It writes its own Parcel layout, which differs from MapLocation's, and
 * readFromParcel reads it back in the same field order.
 */
package com.miritec.android.data.map;

import android.location.Location;
import android.os.Parcel;
import android.os.Parcelable;

import com.miritec.android.safetymap.R;
import com.miritec.android.utils.Utils;

public class PublicOffice extends MapLocation implements Parcelable {
    public static final int FIRE_OFFICE_TYPE = 0;
    public static final int POLICE_OFFICE_TYPE = 1;
    public static final int HOSPITAL_OFFICE_TYPE = 2;

    /**
     * Derived in the two-argument constructor and otherwise restored from a Parcel.
     */
    public String _uid = "";
    /**
     * -1 means no type has been set and matches none of the three constants.
     */
    public int type = -1;
    public String title = "";
    public String city = "";
    public String state = "";
    public String phone = "";

    public PublicOffice(String displayName, Location loc) {
        super(loc);
        // Hashes the name joined with both microdegree coordinates using Utils.md5. For example,
        // "Station A" at 37774900, -122419400 hashes "Station A37774900-122419400".
        _uid = Utils.md5(String.format("%s%d%d", displayName, getLatitudeE6(), getLongitudeE6()));
    }

    /**
     * Uses MapLocation's no-argument constructor, so loc stays null until readFromParcel sets it.
     */
    public PublicOffice(Parcel in) {
        readFromParcel(in);
    }

    /**
     * Unknown types, including the default -1, produce an empty string.
     */
    public String getTypeString() {
        String typeString = "";
        switch(type) {
        case FIRE_OFFICE_TYPE:
            typeString = "Fire Station"; break;
        case POLICE_OFFICE_TYPE:
            typeString = "Police Station";break;
        case HOSPITAL_OFFICE_TYPE:
            typeString = "Hospital";
            break;
        }
        return typeString;
    }

    /**
     * Any type other than fire or police, including -1, gets the hospital pin.
     */
    public int getMarkerResId() {
        int resId;
        if(type == FIRE_OFFICE_TYPE)
            resId = R.drawable.pin_fire;
        else if(type == POLICE_OFFICE_TYPE)
            resId = R.drawable.pin_police;
        else
            resId = R.drawable.pin_hospital;
        return resId;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The field order must match writeToParcel exactly. The two address strings are read in order
     * as the arguments to setAddress.
     */
    public void readFromParcel(Parcel in) {
        _uid = in.readString();
        type = in.readInt();
        title = in.readString();
        setAddress(in.readString(), in.readString());
        city = in.readString();
        state = in.readString();
        phone = in.readString();
        loc = (Location) in.readParcelable(Location.class.getClassLoader());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(_uid);
        dest.writeInt(type);
        dest.writeString(title);
        dest.writeString(getAddress1());
        dest.writeString(getAddress2());
        dest.writeString(city);
        dest.writeString(state);
        dest.writeString(phone);
        dest.writeParcelable(loc, 1);
    }
    
    public static final Parcelable.Creator<PublicOffice> CREATOR
            = new Parcelable.Creator<PublicOffice>() {
        public PublicOffice createFromParcel(Parcel in) {
            return new PublicOffice(in);
        }

        public PublicOffice[] newArray(int size) {
            return new PublicOffice[size];
        }
    };
}
