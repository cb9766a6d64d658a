/*
 * Maps FamilyMember objects to and from rows of SQLite tables laid out like core_contacts, through
 * the databases that DbHelper opens. loadPeople reads a fixed column list by position and decodes
 * it: integer flags become booleans, comma-joined text becomes lists, status text becomes an
 * integer code, and integer coordinates become a MapLocation. save writes the same fields back to
 * core_contacts, updating the row with the member's uid if one exists and inserting otherwise.
 * Only save takes the static lock; delete and the loads run without it.
 */
package com.miritec.android.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.location.Location;
import android.text.TextUtils;

import com.miritec.android.data.family.FamilyMember;
import com.miritec.android.data.map.MapLocation;
import com.miritec.android.utils.Log;
import com.miritec.android.utils.Utils;

import java.util.ArrayList;
import java.util.List;

public class FamilyDataAdapter {
    private static final String LOG_TAG = "FamilyDataAdapter";
    private DbHelper dbHelper;
    /**
     * Static, so every adapter instance shares it; save holds it across its exists check and its
     * write, so two saves for one new uid cannot both take the insert path.
     */
    private static final Object familyDBLock = new Object();

    /**
     * Column names used both in the loadPeople projection and as ContentValues keys in save, so
     * the two stay in step.
     */
    public static final String MAP_OFFENDERS = "map_offenders";
    public static final String MAP_HOSPITALS = "map_hospitals";
    public static final String MAP_POLICE = "map_police";
    public static final String MAP_FIRE = "map_fire";
    public static final String MAP_ADVISOR = "map_advisor";
    public static final String EMAIL_IS_LOGIN = "email_is_login";
    public static final String EMAIL = "email";
    public static final String ACCOUNT_ID = "account_id";
    public static final String PRIMARY_DEVICE_TYPE = "primary_device_type";
    public static final String ON_DEMAND_LOCATION = "odl";
    public static final String SHOW_ADVISOR = "show_advisor";
    public static final String ADMIN = "admin";
    public static final String PHONE = "phone";
    public static final String ADVISOR_ENABLED = "advisor_enabled";
    public static final String DEVICE_ENABLED = "device_enabled";
    public static final String INSTANT_ENABLED = "instant_enabled";

    public FamilyDataAdapter(DbHelper dbHelper) {
        this.dbHelper = dbHelper;
    }
	
	/**
	 * Reads every row of core_contacts, with no filter and no sort order.
	 */
	public List<FamilyMember> loadFamily() {
        return loadPeople("core_contacts", null, null);
	}

    /**
     * Works on any table with these columns; selection and selectionArgs go straight to the query.
     * An empty result gives an empty list, and an SQLiteException gives an empty list with any
     * rows read so far dropped.
     */
    public List<FamilyMember> loadPeople(String tableName, String selection, String[] selectionArgs) {
        List<FamilyMember> members;
        try {
            members = new ArrayList<FamilyMember>();
            SQLiteDatabase db = dbHelper.getReadableDatabase();
            // The loop below reads columns by index, so a column added here must be read at the
            // same position in the loop, or every later field shifts.
            Cursor c = db.query(tableName,
                    new String[]{
                            "uid",
                            "l_name",
                            "f_name",
                            "pin",
                            ACCOUNT_ID,
                            ADMIN,
                            "contact_med_condition",
                            "contact_med_alergies",
                            "contact_med_medications",
                            "contact_med_doctors_hdr",
                            "contact_med_doctors",
                            "contact_data",
                            "contact_type",
                            "contact_channel",
                            "contact_img_link",
                            "contact_status",
                            "contact_status_time",
                            PRIMARY_DEVICE_TYPE,
                            ON_DEMAND_LOCATION,
                            DEVICE_ENABLED,
                            INSTANT_ENABLED,
                            "contact_address1",
                            "contact_address2",
                            "contact_location_time",
                            "lat", "lon", "accuracy",
                            SHOW_ADVISOR,
                            MAP_OFFENDERS,
                            MAP_HOSPITALS,
                            MAP_POLICE,
                            MAP_FIRE,
                            MAP_ADVISOR,
                            EMAIL,
                            EMAIL_IS_LOGIN,
                            PHONE
                    },
                    selection, selectionArgs, null, null, null
            );

            int field;
            c.moveToFirst();
            while (!c.isAfterLast()) {
                // The index restarts at the first projected column for each row.
                field = 0;
                String id = c.getString(field++);
                String lname = c.getString(field++);
                String fname = c.getString(field++);
                String pin = c.getString(field++);

                String accountId = c.getString(field++);
                // Flags are stored as integers; any value above zero reads as true, so 1 gives
                // true and 0 gives false.
                boolean admin = c.getInt(field++) > 0 ? true : false;

                String contact_med_condition = c.getString(field++);
                String contact_med_alergies = c.getString(field++);
                String contact_med_medications = c.getString(field++);
                String contact_med_doctors_hdr = c.getString(field++);
                String contact_med_doctors = c.getString(field++);
                String contact_data = c.getString(field++);
                String contact_type = c.getString(field++);
                String contact_channel = c.getString(field++);
                String contact_img_link = c.getString(field++);
                String contact_status = c.getString(field++);
                // A status time in milliseconds or seconds is kept exactly as stored; no unit
                // conversion happens here or in save.
                long contact_status_time = c.getLong(field++);

                int primary_device_type = c.getInt(field++);
                int on_demand_location = c.getInt(field++);
                boolean deviceEnabled = c.getInt(field++) > 0 ? true : false;
                int instantEnabled = c.getInt(field++);
                String contact_address1 = Utils.replaceNotNull(c.getString(field++), "\"", "'");
                String contact_address2 = Utils.replaceNotNull(c.getString(field++), "\"", "'");
                long contact_location_time = c.getLong(field++);
                // Coordinates are stored as integer millionths of a degree; for example 40712800
                // becomes 40.7128 at the division below.
                int lat = c.getInt(field++);
                int lon = c.getInt(field++);
                int accuracy = c.getInt(field++);
                boolean showAdvisor = c.getInt(field++) > 0 ? true : false;
                boolean mapOffenders = c.getInt(field++) > 0 ? true : false;
                boolean mapHospitals = c.getInt(field++) > 0 ? true : false;
                boolean mapPolice = c.getInt(field++) > 0 ? true : false;
                boolean mapFire = c.getInt(field++) > 0 ? true : false;
                boolean mapAdvisor = c.getInt(field++) > 0 ? true : false;
                String email = c.getString(field++);
                boolean emailIsLogin = c.getInt(field++) > 0 ? true : false;
                String phone = c.getString(field++);

                FamilyMember fm = new FamilyMember(fname, lname, id, pin);
                fm.accountId = accountId;
                fm.isAdmin = admin;
                fm.email = email;
                fm.isEmailLogin = emailIsLogin;
                fm.phoneNumber = phone;
                // Maps the stored status text to 0, 1 or 2 through txtToStatus.
                fm.status = txtToStatus(contact_status);
                fm.statusUpdatedTime = contact_status_time;
                fm.primaryDevice = primary_device_type;
                fm.odl = on_demand_location;
                fm.deviceEnabled = deviceEnabled;
                fm.instantEnabled = instantEnabled;
                fm.locationUpdatedTime = contact_location_time;
                // An empty link becomes null, so callers need to check only for null.
                if (contact_img_link == null || contact_img_link.length() == 0) contact_img_link = null;
                fm.photoLink = contact_img_link;
                fm.showLiveAdvisor = showAdvisor;
                fm.mapOffenders = mapOffenders;
                fm.mapHospitals = mapHospitals;
                fm.mapPolice = mapPolice;
                fm.mapFire = mapFire;
                fm.mapAdvisor = mapAdvisor;

                // fillList appends to the lists the FamilyMember already holds rather than
                // replacing them.
                fillList(fm.emergencyContact_channel, contact_channel);
                fillList(fm.emergencyContact_data, contact_data);
                fillList(fm.emergencyContact_type, contact_type);

                fillList(fm.medicalInformation_allergies, contact_med_alergies);
                fillList(fm.medicalInformation_medicalConditions, contact_med_condition);
                fillList(fm.medicalInformation_medications, contact_med_medications);

                fillList(fm.doc_content, contact_med_doctors);
                fillList(fm.doc_header, contact_med_doctors_hdr);

                // A value of -1 in either coordinate means no stored location, and fm.location is
                // then left untouched.
                if (lat != -1 && lon != -1) {
                    // The provider name marks this Location as rebuilt from the local table rather
                    // than taken from a live fix.
                    Location loc = new Location("FAMILY_CACHE");
                    loc.setLatitude(lat / 1E6);
                    loc.setLongitude(lon / 1E6);
                    // Accuracy comes back as a whole number, because save truncates it to an int
                    // before writing.
                    loc.setAccuracy((float)accuracy);
                    MapLocation newLoc = new MapLocation(loc);
                    newLoc.setAddress(contact_address1, contact_address2);
                    fm.location = newLoc;
                }
                Log.v(LOG_TAG, "getUserContacts: fm - " + fm);
                members.add(fm);
                c.moveToNext();
            }
            c.close();
        } catch (SQLiteException sqlE) {
            // Replaces any partial list, so a caller never sees some rows from a failed read.
            members = new ArrayList<FamilyMember>();
        }
        return members;
    }


    /**
     * Deletes the core_contacts row whose uid matches; if none matches, nothing changes.
     */
    public void delete(String userId) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        db.delete("core_contacts", "uid=?", new String[]{userId});
    }

    /**
     * Upserts the member into core_contacts, keyed on uid.
     */
    public void save(FamilyMember fm) {
        synchronized (familyDBLock) {
            SQLiteDatabase db = dbHelper.getWritableDatabase();

            String selection = "uid=?";
            String[] selectionArgs = new String[]{fm.uid};

            ContentValues val;
            val = new ContentValues();
            val.put("uid", fm.uid);
            val.put("l_name", fm.lastName);
            val.put("f_name", fm.firstName);
            val.put("pin", fm.personalPin);

            val.put(ACCOUNT_ID, fm.accountId);
            // ContentValues stores booleans as 1 or 0, which loadPeople reads back through its
            // greater-than-zero test.
            val.put(ADMIN, fm.isAdmin);

            // Each list is joined into one comma-separated text value that fillList splits again
            // on load.
            val.put("contact_med_condition", joinToString(fm.medicalInformation_medicalConditions));
            val.put("contact_med_alergies", joinToString(fm.medicalInformation_allergies));
            val.put("contact_med_medications", joinToString(fm.medicalInformation_medications));
            val.put("contact_med_doctors_hdr", joinToString(fm.doc_header));
            val.put("contact_med_doctors", joinToString(fm.doc_content));

            val.put("contact_data", joinToString(fm.emergencyContact_data));
            val.put("contact_type", joinToString(fm.emergencyContact_type));
            val.put("contact_channel", joinToString(fm.emergencyContact_channel));
            val.put("contact_img_link", fm.photoLink);
            // Codes other than 0 and 1 are written as STATUS_UNKNOWN, which loads back as 2.
            val.put("contact_status", statusToTxt(fm.status));
            val.put(PRIMARY_DEVICE_TYPE, fm.primaryDevice);
            val.put(ON_DEMAND_LOCATION, fm.odl);
            val.put(SHOW_ADVISOR, fm.showLiveAdvisor);
            val.put(MAP_OFFENDERS, fm.mapOffenders);
            val.put(MAP_HOSPITALS, fm.mapHospitals);
            val.put(MAP_POLICE, fm.mapPolice);
            val.put(MAP_FIRE, fm.mapFire);
            val.put(MAP_ADVISOR, fm.mapAdvisor);
            val.put(EMAIL, fm.email);
            val.put(EMAIL_IS_LOGIN, fm.isEmailLogin);
            val.put(PHONE, fm.phoneNumber);
            val.put(DEVICE_ENABLED, fm.deviceEnabled);
            val.put(INSTANT_ENABLED, fm.instantEnabled);

            val.put("contact_status_time", fm.statusUpdatedTime);

            // With no location, the location columns are left out of the values: an update keeps
            // the row's stored location, and an insert leaves those columns to the table's
            // defaults.
            if (fm.location != null) {
                val.put("contact_address1", fm.location.getAddress1());
                val.put("contact_address2", fm.location.getAddress2());
                val.put("contact_location_time", fm.locationUpdatedTime);
                // These integers are divided by 1E6 in loadPeople to give degrees again.
                val.put("lat", fm.location.getLatitudeE6());
                val.put("lon", fm.location.getLongitudeE6());
                // The cast truncates, so an accuracy of 12.9 is stored as 12.
                val.put("accuracy", (int) fm.location.getAccuracy());
            }

            // Chooses update or insert by whether a row with this uid is already present.
            if (DbHelper.recordExists(db, "core_contacts", selection, selectionArgs)) {
                db.update("core_contacts", val, selection, selectionArgs);
            } else {
                db.insert("core_contacts", null, val);
            }
        }
    }

    /**
     * STATUS_OK maps to 0 and STATUS_HELP to 1; null or any other text, including STATUS_UNKNOWN,
     * maps to 2.
     */
    private static int txtToStatus(String txt) {
        if (txt != null) {
            if (txt.equals("STATUS_HELP")) {
                return 1;
            } else if (txt.equals("STATUS_OK")) {
                return 0;
            }
        }
        return 2;
    }

    /**
     * The inverse of txtToStatus for 0 and 1; any other code, for example 5, is written as
     * STATUS_UNKNOWN and so reloads as 2.
     */
    private static String statusToTxt(int status) {
        String txt = "STATUS_UNKNOWN";
        switch (status) {
            case 0:
                txt = "STATUS_OK";
                break;
            case 1:
                txt = "STATUS_HELP";
                break;
        }
        return txt;
    }

    private static String joinToString(List<String> lst) {
        // A null or empty list is stored as the empty string, which fillList reads back as no
        // items.
        if (lst == null || lst.size() == 0) {
            return "";
        }
        // A comma inside an item is stored as a backslash and a comma, so that it does not split
        // the item on reload
        List<String> escaped = new ArrayList<String>();
        for (String item : lst) {
            escaped.add(item.replace(",", "\\,"));
        }
        // For example the items "a,b" and "c" are stored as a\,b,c and reload as the same two
        // items.
        return TextUtils.join(",", escaped);
    }

    // Accepts items separated by "," with or without following whitespace; a comma after a
    // backslash is part of the item
    private static void fillList(List<String> lst, String values) {
        // A null or empty value leaves the list as it was.
        if (!TextUtils.isEmpty(values)) {
            // The split takes only commas not preceded by a backslash, together with any
            // whitespace after them; "x\,y, z" gives "x\,y" and "z". Leading whitespace on an item
            // after the first is lost, and String.split drops trailing empty items, so "a," gives
            // only "a".
            for (String item : values.split("(?<!\\\\),\\s*")) {
                // Turns each escaped comma back into a plain comma, undoing the escaping done in
                // joinToString.
                lst.add(item.replace("\\,", ","));
            }
        }
    }
}
