/*
 * Holds one family member's profile, status, location and safety settings in public fields, and
 * carries them between Android components as a Parcelable. writeToParcel and the Parcel
 * constructor write and read the same fields in the same sequence, so the two must always change
 * together. CREATOR sends all unparcelling through that constructor. The map and connection
 * helpers work their answers out from the wrapped MapLocation, locationUpdatedTime and
 * instantEnabled, and the stale check compares against the current wall-clock time. equals
 * compares field by field and can skip the location data.
 */
package com.miritec.android.data.family;

import android.location.Location;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;
import android.text.TextUtils;

import com.miritec.android.data.map.MapLocation;
import com.miritec.android.utils.Utils;

import java.util.ArrayList;
import java.util.List;

/**
 * Fields are public and mutable, and the list getters hand back the same objects, so any holder
 * can change a member in place.
 */
public class FamilyMember implements Parcelable {

    private static final String LOG_TAG = "FamilyMember";

    // Status codes.
    public static final int STATUS_OK = 0;
    public static final int STATUS_HELP = 1;
    public static final int STATUS_UNKNOWN = 2;

    // ODL types.
    public static final int ODL_UNAVAILABLE = 1;
    public static final int ODL_ACTIVE = 2;
    public static final int ODL_SOON = 3;

    // Instant update codes
    public static final int INSTANT_NEVER = 0;
    public static final int INSTANT_ACCEPTED = 1;
    public static final int INSTANT_PENDING = 2;
    public static final int INSTANT_DECLINED = 3;

    // Parcelled as 'm' for SEX_MALE; any other value is read back as SEX_FEMALE.
    public static enum FamilyMemberSex {
        SEX_MALE,
        SEX_FEMALE,
        SEX_UNKNOWN
    }



    // Primary devices.
    public static final int DEVICE_NONE = 0;
    public static final int DEVICE_ANDROID = 1;
    public static final int DEVICE_IPHONE = 2;
    public static final int DEVICE_ONDEMAND = 3;
    public static final int DEVICE_ZOOMBAK = 4;
    public static final int DEVICE_OTHER = 5;

    // Emergency channel types
    public static final String EMERGENCY_VOICE = "Voice";
    public static final String EMERGENCY_EMAIL = "Email";
    
    /**
     * These defaults stay in place after the no-argument and Location constructors. The
     * four-argument constructor sets only the names, uid and PIN. The Parcel constructor
     * overwrites every field.
     */
    public boolean isAdmin = true;
    public String firstName = "";
    public String lastName = "";
    public String uid = "";
    public String personalPin = "";
    public String accountId = "";
    public String email = "";
    public boolean isEmailLogin = true;
    public FamilyMemberSex sex = FamilyMemberSex.SEX_UNKNOWN;
    public String birthday = "";
    public int status = STATUS_UNKNOWN;
    public long statusUpdatedTime = -1;
    /**
     * The value -1 marks a time that was never set. isStaleLocation compares this field with
     * System.currentTimeMillis, so it holds epoch milliseconds, and with -1 the location reads as
     * stale for any ordinary timeout.
     */
    public long locationUpdatedTime = -1;
    public String homeAddress = "";
    public String workAddress = "";
    public String schoolAddress = "";
    public String phoneNumber = "";
    /**
     * 0 is the same value as DEVICE_NONE.
     */
    public int primaryDevice = 0;
    public int odl = ODL_UNAVAILABLE; //Locate on demand
    /**
     * Any value other than INSTANT_NEVER, including pending or declined, makes hasFeaturePhone
     * true. Only INSTANT_ACCEPTED lets isConnected return true when there is no location.
     */
    public int instantEnabled = INSTANT_NEVER;
    public boolean deviceEnabled = true;
    public boolean showLiveAdvisor = false;
    public String instantPhone = null;

    public boolean mapOffenders = true;
    public boolean mapHospitals = true;
    public boolean mapPolice = true;
    public boolean mapFire = true;
    public boolean mapAdvisor = true;

    /**
     * The three emergency contact lists are written and read as separate string lists, so nothing
     * in this class keeps their lengths in step.
     */
    public ArrayList<String> emergencyContact_data = new ArrayList<String>();
    public ArrayList<String> emergencyContact_channel = new ArrayList<String>();
    public ArrayList<String> emergencyContact_type = new ArrayList<String>();
    public String emergencyInstructions = "";
    
    public ArrayList<String> medicalInformation = new ArrayList<String>(2);
    public ArrayList<String> medicalInformation_allergies = new ArrayList<String>();
    public ArrayList<String> medicalInformation_medicalConditions = new ArrayList<String>();
    public ArrayList<String> medicalInformation_medications = new ArrayList<String>();
    
    public ArrayList<String> doc_header = new ArrayList<String>();
    public ArrayList<String> doc_content = new ArrayList<String>();
    
    /**
     * Null means no known position. getLocation then returns null, the address getters return
     * empty strings, isConnected depends on instant status alone, and isStaleLocation reports
     * stale.
     */
    public MapLocation location;
    public String photoLink;


    /**
     * Every other field keeps its declared default, for example status STATUS_UNKNOWN and a null
     * location.
     */
    public FamilyMember(String pFName, String pLName, String userId, String pPersonalPin) {
        firstName = pFName;
        lastName = pLName;
        uid = userId;
        personalPin = pPersonalPin;
    }

    public FamilyMember() {

    }

    /**
     * Only the location is set, by wrapping the argument in a new MapLocation; every other field
     * keeps its default.
     */
    public FamilyMember(Location loc){
        location = new MapLocation(loc);
    }

    /**
     * The result is the uid, the full name and either "stale" or "active", separated by single
     * spaces.
     */
    public String toString() {
        // A location older than one day counts as stale.
        final String activityString = isStaleLocation(86400000L) ? "stale" : "active";
        return getUserID() + " " + getFullName() + " " + activityString;
    }

    public Location getLocation() {
        return location == null ? null : location.getLocation();
    }

    public String getPersonalPin() {
        return personalPin;
    }

    /**
     * Joins only the parts that are not empty. firstName "X" with an empty lastName gives "X", an
     * empty firstName with lastName "Y" gives "Y", and both give "X Y". A null value counts as
     * empty through TextUtils.isEmpty.
     */
    public String getFullName() {
        return TextUtils.isEmpty(lastName)
            ? firstName
            : (TextUtils.isEmpty(firstName) ? lastName : (firstName + " " + lastName));
    }

    public String getFirstName() {
        return firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public String getUserID() {
        return uid;
    }

    public String getInstantPhone() {
        return instantPhone;
    }

    public int getInstantUpdateStatus() {
        return instantEnabled;
    }

    public long getLastLocationUpdate() {
        return locationUpdatedTime;
    }

    public int getLocateOnDemandType() {
        return odl;
    }

    public int getStatus() {
        return status;
    }

    public long getLastStatusUpdate() {
        return statusUpdatedTime;
    }

    public String getEmail() {
        return email;
    }

    /**
     * Returns the field itself, not a copy, so a caller's edits change this member and what equals
     * and writeToParcel later see.
     */
    public List<String> getMedicalConditions() {
        return medicalInformation_medicalConditions;
    }

    public List<String> getMedications() {
        return medicalInformation_medications;
    }

    public List<String> getAlergies() {
        return medicalInformation_allergies;
    }

    public String getEmergencyInstructions() {
        return emergencyInstructions;
    }

    /**
     * The body never throws, but callers must still catch or declare the checked RemoteException.
     */
    public List<String> getEmergencyContactChannels() throws RemoteException {
        return emergencyContact_channel;
    }

    public List<String> getEmergencyContactTypes() throws RemoteException {
        return emergencyContact_type;
    }

    public List<String> getEmergencyContactData() throws RemoteException {
        return emergencyContact_data;
    }

    public int describeContents() {
        return 0;
    }

    /**
     * Booleans go out as 1 or 0 and sex as "m" or "f", so SEX_UNKNOWN leaves as "f". Each write
     * must match a read in the Parcel constructor in both position and type. Adding or reordering
     * one field here without the same change there shifts every later read.
     */
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(firstName);
        out.writeString(lastName);
        out.writeString(uid);
        out.writeInt(isAdmin ? 1 : 0);
        out.writeString(personalPin);
        out.writeString(accountId);
        out.writeString(email);
        out.writeInt(isEmailLogin ? 1 : 0);
        out.writeString(sex == FamilyMemberSex.SEX_MALE ? "m" : "f");
        out.writeString(birthday);
        out.writeInt(status);
        out.writeString(photoLink);
        out.writeLong(statusUpdatedTime);
        out.writeLong(locationUpdatedTime);
        out.writeString(homeAddress);
        out.writeString(workAddress);
        out.writeString(schoolAddress);
        out.writeString(phoneNumber);
        out.writeInt(primaryDevice);
        out.writeInt(odl);
        out.writeInt(deviceEnabled ? 1 : 0);
        out.writeInt(instantEnabled);
        out.writeInt(showLiveAdvisor ? 1 : 0);
        out.writeString(instantPhone);
        // The nested MapLocation goes in with its class recorded so that readParcelable can
        // rebuild it; a null location is written as null and read back as null.
        out.writeParcelable(location, 1);
        out.writeStringList(emergencyContact_data);
        out.writeStringList(emergencyContact_channel);
        out.writeStringList(emergencyContact_type);
        out.writeString(emergencyInstructions);
        out.writeStringList(medicalInformation);
        out.writeStringList(medicalInformation_allergies);
        out.writeStringList(medicalInformation_medicalConditions);
        out.writeStringList(medicalInformation_medications);
        out.writeStringList(doc_header);
        out.writeStringList(doc_content);
        out.writeInt(mapOffenders ? 1 : 0);
        out.writeInt(mapHospitals ? 1 : 0);
        out.writeInt(mapPolice ? 1 : 0);
        out.writeInt(mapFire ? 1 : 0);
        out.writeInt(mapAdvisor ? 1 : 0);
    }

    /**
     * Called through CREATOR. Each boolean is rebuilt as readInt() > 0, matching the 1 or 0
     * written by writeToParcel.
     */
    public FamilyMember(Parcel p) {
        // order matters
        firstName = p.readString();
        lastName = p.readString();
        uid = p.readString();
        isAdmin = (p.readInt() > 0);
        personalPin = p.readString();
        accountId = p.readString();
        email = p.readString();
        isEmailLogin = (p.readInt() > 0);
        String gender = p.readString();
        if ("m".equals(gender)) {
            sex = FamilyMemberSex.SEX_MALE;
        } else {
            sex = FamilyMemberSex.SEX_FEMALE;
        }
        birthday = p.readString();
        status = p.readInt();
        photoLink = p.readString();
        statusUpdatedTime = p.readLong();
        locationUpdatedTime = p.readLong();
        homeAddress = p.readString();
        workAddress = p.readString();
        schoolAddress = p.readString();
        phoneNumber = p.readString();
        primaryDevice = p.readInt();
        odl = p.readInt();
        deviceEnabled = (p.readInt() > 0);
        instantEnabled = p.readInt();
        showLiveAdvisor = (p.readInt() > 0);
        instantPhone = p.readString();
        // The MapLocation class loader lets the framework find the class when it rebuilds the
        // nested Parcelable.
        location = p.readParcelable(MapLocation.class.getClassLoader());
        // readStringList fills a list the caller supplies. The field initializers have already
        // created these lists before the constructor body runs, so they are not null here.
        p.readStringList(emergencyContact_data);
        p.readStringList(emergencyContact_channel);
        p.readStringList(emergencyContact_type);
        emergencyInstructions = p.readString();
        p.readStringList(medicalInformation);
        p.readStringList(medicalInformation_allergies);
        p.readStringList(medicalInformation_medicalConditions);
        p.readStringList(medicalInformation_medications);
        p.readStringList(doc_header);
        p.readStringList(doc_content);
        mapOffenders = (p.readInt() > 0);
        mapHospitals = (p.readInt() > 0);
        mapPolice = (p.readInt() > 0);
        mapFire = (p.readInt() > 0);
        mapAdvisor = (p.readInt() > 0);
    }

    /**
     * The Parcelable contract requires this field. The framework calls createFromParcel to rebuild
     * a member and newArray to make typed arrays.
     */
    public static final Parcelable.Creator<FamilyMember> CREATOR = new Parcelable.Creator<FamilyMember>() {
        public FamilyMember createFromParcel(Parcel in) {
            return new FamilyMember(in);
        }

        public FamilyMember[] newArray(int size) {
            return new FamilyMember[size];
        }
    };

    /**
     * Runs the full comparison, including the location data.
     */
    public boolean equals(Object that) {
        return equals(that, true);
    }

    /**
     * When testLocation is false, locationUpdatedTime and location are skipped, so two members
     * that differ only in position still compare equal. Primitive fields are compared with ==, and
     * the others go through Utils.equals.
     */
    public boolean equals(Object that, boolean testLocation) {
        if (that == this) {
            return true;
        }

        if (!(that instanceof FamilyMember)) {
            return false;
        }

        FamilyMember other = (FamilyMember)that;
        return Utils.equals(other.uid, uid)
            && Utils.equals(other.firstName, firstName)
            && Utils.equals(other.lastName, lastName)
            && Utils.equals(other.personalPin, personalPin)
            && Utils.equals(other.accountId, accountId)
            && Utils.equals(other.email, email)
            && other.isEmailLogin == isEmailLogin
            && Utils.equals(other.sex, sex)
            && other.isAdmin == isAdmin
            && Utils.equals(other.birthday, birthday)
            && other.status == status
            && Utils.equals(other.photoLink, photoLink)
            && Utils.equals(other.statusUpdatedTime, statusUpdatedTime)
            && (!testLocation || Utils.equals(other.locationUpdatedTime, locationUpdatedTime))
            && Utils.equals(other.homeAddress, homeAddress)
            && Utils.equals(other.workAddress, workAddress)
            && Utils.equals(other.schoolAddress, schoolAddress)
            && Utils.equals(other.phoneNumber, phoneNumber)
            && other.primaryDevice == primaryDevice
            && other.instantEnabled == instantEnabled
            && other.showLiveAdvisor == showLiveAdvisor
            && other.mapOffenders == mapOffenders
            && other.mapHospitals == mapHospitals
            && other.mapPolice == mapPolice
            && other.mapFire == mapFire
            && other.mapAdvisor == mapAdvisor
            && other.deviceEnabled == deviceEnabled
            && Utils.equals(other.instantPhone, instantPhone)
            && Utils.equals(other.emergencyContact_channel, emergencyContact_channel)
            && Utils.equals(other.emergencyContact_data, emergencyContact_data)
            && Utils.equals(other.emergencyContact_type, emergencyContact_type)
            && Utils.equals(other.emergencyInstructions, emergencyInstructions)
            && Utils.equals(other.medicalInformation, medicalInformation)
            && Utils.equals(other.medicalInformation_allergies, medicalInformation_allergies)
            && Utils.equals(other.medicalInformation_medicalConditions, medicalInformation_medicalConditions)
            && Utils.equals(other.medicalInformation_medications, medicalInformation_medications)
            && Utils.equals(other.doc_header, doc_header)
            && (!testLocation || Utils.equals(other.location, location))
            && Utils.equals(other.doc_content, doc_content);
   }

    public boolean isAdmin() {
        return isAdmin;
    }

    /**
     * Each address getter returns an empty string rather than null when there is no location.
     */
    public String getAddress1() {
        return location == null ? "" : location.getAddress1();
    }

    public String getAddress2() {
        return location == null ? "" : location.getAddress2();
    }

    public String getAddress() {
        return location == null ? "" : location.getAddress();
    }

    public boolean isAddressSpecified() {
        return location == null ? false : location.isAddressSpecified();
    }

    public boolean mapOffenders() {
        return mapOffenders;
    }

    public boolean mapHospitals() {
        return mapHospitals;
    }

    public boolean mapPolice() {
        return mapPolice;
    }

    public boolean mapFire() {
        return mapFire;
    }

    public boolean mapAdvisor() {
        return mapAdvisor;
    }
    
    /**
     * Returns true when a location object exists, even with zero coordinates or an old update
     * time, or when instant updates were accepted. A pending or declined instant status with no
     * location gives false.
     */
    public boolean isConnected(){
        if (location != null){
            return true;
        } else if (getInstantUpdateStatus() == INSTANT_ACCEPTED) {
            return true;
        } else {
            return false;
        }
        
    }
    
    public String getPhoneNumber(){
        return phoneNumber;
    }
    
    /**
     * A member with any instant status other than INSTANT_NEVER is shown whatever its location.
     * Otherwise the member is shown only with a valid location that is not stale. The stale branch
     * and the no-valid-location case both leave show false.
     */
    public boolean showOnMap(long staleTimeoutInMilliseconds){
        boolean show = false;
        if (hasFeaturePhone()) {
            show = true;
        } else if ((hasValidLocation())
            && (!isStaleLocation(staleTimeoutInMilliseconds))){
            //Show as valid location
            show = true;
        } else if ((hasValidLocation())
            && (isStaleLocation(staleTimeoutInMilliseconds))){
            //Show as last location time ago
            show = false;
        } 
        return show;
    }

    /**
     * A null location, or one whose latitude or longitude is exactly 0 in E6 units, counts as
     * invalid.
     */
    public boolean hasValidLocation(){
        boolean hasValidLocation = false;
        if  ((location != null)
            && (location.getLatitudeE6() !=0)
            && (location.getLongitudeE6() != 0)) {
            hasValidLocation = true;
        }
        return hasValidLocation;
    }
    
    /**
     * The result is stale unless location and its Location are both non-null and
     * locationUpdatedTime is at least now minus the timeout. For example, now 1,000,000 ms and a
     * timeout of 60,000 give a cutoff of 940,000. An update at 950,000 is fresh, one at 930,000 is
     * stale, and one at exactly 940,000 is fresh.
     */
    public boolean isStaleLocation(long staleTimeoutInMilliseconds){
        boolean isStale = true;
        if (( location != null) && ( location.getLocation() != null)) {
            final long now = System.currentTimeMillis();
            if (locationUpdatedTime >= now - staleTimeoutInMilliseconds){
                isStale = false;
            }
        }

        return isStale;
    }

    /**
     * Pending and declined instant status count here as well as accepted.
     */
    public boolean hasFeaturePhone() {
    	return instantEnabled != INSTANT_NEVER;
    }
    
    /**
     * Reflects only deviceEnabled, which defaults to true.
     */
    public boolean hasSmartPhone() {
    	return deviceEnabled;
    }
    
    public boolean showAdvisorOnMap() {
    	return mapAdvisor;
    }
    
}
