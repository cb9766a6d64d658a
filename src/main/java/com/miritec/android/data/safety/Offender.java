package com.miritec.android.data.safety;

import android.location.Location;
import android.os.Parcel;
import android.os.Parcelable;

import com.miritec.android.data.map.MapLocation;

import java.io.File;

/**
 * A registered offender shown on the map: where they live and, once known, who they are.
 */
public class Offender extends MapLocation implements Parcelable {

    public String _uid = "";
    /**
     * Null until the person's details are known; the parcel writes a 0 or a 1 for it.
     */
    private OffenderInfo personInfo;

    public Offender(String uid, Location loc) {
        super(loc);
        _uid = uid;
    }

    /**
     * personInfo stays null unless the parcel carries the 1 flag.
     */
    public Offender(Parcel in) {
        readFromParcel(in);
    }

    public OffenderInfo getPersonInfo() {
        return personInfo;
    }

    public void setPersonInfo(OffenderInfo personInfo) {
        this.personInfo = personInfo;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Field order must match writeToParcel exactly; the person info follows a 1, or a 0 stands
     * for none.
     */
    public void readFromParcel(Parcel in) {
        _uid = in.readString();
        setAddress(in.readString(), in.readString());
        loc = (Location) in.readParcelable(Location.class.getClassLoader());
        // A 0 leaves personInfo as it already was; a 1 is followed by twelve strings in the order
        // writeToParcel writes them.
        if (in.readInt() > 0) {
            personInfo = new OffenderInfo();
            personInfo.fullName = in.readString();
            personInfo.photoLocation = in.readString();
            personInfo.age = in.readString();
            personInfo.dob = in.readString();
            personInfo.eyes = in.readString();
            personInfo.gender = in.readString();
            personInfo.hair = in.readString();
            personInfo.height = in.readString();
            personInfo.race = in.readString();
            personInfo.weight = in.readString();
            personInfo.offence = in.readString();
            // The File travels as its path; a null path reads back as a null file.
            String photoPath = in.readString();
            personInfo.photoFile = photoPath == null ? null : new File(photoPath);
        }
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(_uid);
        dest.writeString(getAddress1());
        dest.writeString(getAddress2());
        dest.writeParcelable(loc, 1);
        // This flag must stay before the person's strings, since readFromParcel decides from it
        // whether to read them.
        if (personInfo == null) {
            dest.writeInt(0);
        } else {
            dest.writeInt(1);
            dest.writeString(personInfo.fullName);
            dest.writeString(personInfo.photoLocation);
            dest.writeString(personInfo.age);
            dest.writeString(personInfo.dob);
            dest.writeString(personInfo.eyes);
            dest.writeString(personInfo.gender);
            dest.writeString(personInfo.hair);
            dest.writeString(personInfo.height);
            dest.writeString(personInfo.race);
            dest.writeString(personInfo.weight);
            dest.writeString(personInfo.offence);
            // Only the path is written, so the cached photo must still be at that path when the
            // parcel is read.
            dest.writeString(personInfo.photoFile == null ? null : personInfo.photoFile.getPath());
        }
    }

    public static final Parcelable.Creator<Offender> CREATOR
            = new Parcelable.Creator<Offender>() {
        public Offender createFromParcel(Parcel in) {
            return new Offender(in);
        }

        public Offender[] newArray(int size) {
            return new Offender[size];
        }
    };
}
