// A stand-in of the phone's contacts provider (test code), for the tests that need contacts.
package com.belroria.android.g.signin;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.GroupMembership;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;

/**
 * A stand-in for the phone's contacts provider (test code): the contacts, their data rows
 * (names, emails, phones, group memberships) and groups that a test gives, kept in an in-memory
 * SQLite database with the column names of ContactsContract, and answered for the URIs the app
 * queries: contacts, contacts/lookup/KEY[/ID], data, data/emails/lookup/EMAIL, groups. No contact
 * has a photo.
 */
public class ContactsStandIn extends ContentProvider {

    /**
     * In-memory database made in onCreate; each register() gets a new, empty one, so no contact
     * outlives a test.
     */
    private SQLiteDatabase db;

    /** Registers an empty stand-in as the phone's contacts provider. */
    public static ContactsStandIn register() {
        return Robolectric.setupContentProvider(ContactsStandIn.class, ContactsContract.AUTHORITY);
    }

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        // The columns carry the ContactsContract names the app asks for. A contact has no phone
        // number until phone() sets has_phone_number, and it is in a visible group by default.
        db.execSQL("CREATE TABLE contacts (_id INTEGER PRIMARY KEY, lookup TEXT, display_name TEXT,"
                + " has_phone_number INTEGER DEFAULT 0, in_visible_group INTEGER DEFAULT 1,"
                + " times_contacted INTEGER DEFAULT 0, starred INTEGER DEFAULT 0)");
        // A data row copies lookup, display_name and in_visible_group from its contact when the
        // row is added. Later changes to the contact do not reach rows already added.
        db.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY, contact_id INTEGER, lookup TEXT,"
                + " display_name TEXT, in_visible_group INTEGER, mimetype TEXT, data1 TEXT, data2 TEXT,"
                + " data3 TEXT, group_sourceid TEXT)");
        // Groups are visible and not deleted unless set otherwise.
        db.execSQL("CREATE TABLE groups (_id INTEGER PRIMARY KEY, sourceid TEXT, title TEXT,"
                + " group_visible INTEGER DEFAULT 1, deleted INTEGER DEFAULT 0)");
        return true;
    }

    /** A contact with a display name; times contacted and starred as the phone counts them. */
    public ContactsStandIn contact(String lookup, String displayName, int timesContacted, boolean starred) {
        ContentValues v = new ContentValues();
        v.put("lookup", lookup);
        v.put("display_name", displayName);
        v.put("times_contacted", timesContacted);
        v.put("starred", starred ? 1 : 0);
        db.insert("contacts", null, v);
        return this;
    }

    /** The contact's structured name. */
    public ContactsStandIn name(String lookup, String given, String family) {
        // Example: ("Otto", "Vale") gives data1 "Otto Vale", data2 "Otto", data3 "Vale". trim()
        // drops the space when one part is empty.
        return data(lookup, StructuredName.CONTENT_ITEM_TYPE, (given + " " + family).trim(), given, family);
    }

    public ContactsStandIn email(String lookup, String email) {
        // data2 holds the email type as its decimal string, as the phone stores it in text.
        return data(lookup, Email.CONTENT_ITEM_TYPE, email, String.valueOf(Email.TYPE_HOME), null);
    }

    /** A mobile phone number; the contact then has a phone number. */
    public ContactsStandIn phone(String lookup, String number) {
        // If no contact has this lookup key, nothing changes and no data row is added.
        db.execSQL("UPDATE contacts SET has_phone_number = 1 WHERE lookup = ?", new Object[] {lookup});
        return data(lookup, Phone.CONTENT_ITEM_TYPE, number, String.valueOf(Phone.TYPE_MOBILE), null);
    }

    /** A visible group with this title and source id; returns its id. Members name it by id. */
    public long group(String title, String sourceId) {
        ContentValues v = new ContentValues();
        v.put("title", title);
        v.put("sourceid", sourceId);
        // The returned id is the group's _id, which member() expects.
        return db.insert("groups", null, v);
    }

    /** The contact is a member of the group. */
    public ContactsStandIn member(String lookup, long groupId) {
        // Membership stores the group's _id, as text, in data1.
        return data(lookup, GroupMembership.CONTENT_ITEM_TYPE, String.valueOf(groupId), null, null);
    }

    /** A data row of the contact, which carries the contact's lookup key, name and visibility. */
    private ContactsStandIn data(String lookup, String mimetype, String data1, String data2, String data3) {
        // INSERT ... SELECT adds one row for each contact with this lookup key, and none if there
        // is no such contact. Add the contact before its names, emails, phones or groups.
        db.execSQL("INSERT INTO data (contact_id, lookup, display_name, in_visible_group, mimetype, data1,"
                + " data2, data3) SELECT _id, lookup, display_name, in_visible_group, ?, ?, ?, ? FROM contacts"
                + " WHERE lookup = ?",
                new Object[] {mimetype, data1, data2, data3, lookup});
        return this;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        List<String> path = uri.getPathSegments();
        // Any URI ending in the photo directory gets an empty cursor in the asked projection, so
        // no contact has a photo.
        if (path.get(path.size() - 1).equals(ContactsContract.Contacts.Photo.CONTENT_DIRECTORY)) {
            return new MatrixCursor(projection);
        }
        if (path.get(0).equals("data") && path.size() == 4) {
            // data/emails/lookup/EMAIL
            return db.query("data", projection, "mimetype = ? AND data1 = ? COLLATE NOCASE",
                    new String[] {Email.CONTENT_ITEM_TYPE, path.get(3)}, null, null, sortOrder);
        }
        // Only the lookup key, the third segment, is used; a trailing ID and the caller's
        // selection are ignored.
        if (path.get(0).equals("contacts") && path.size() > 2) {
            // contacts/lookup/KEY[/ID]
            return db.query("contacts", projection, "lookup = ?", new String[] {path.get(2)}, null, null,
                    sortOrder);
        }
        // Any second segment other than "emails" is treated as phones.
        if (path.get(0).equals("data") && path.size() == 2) {
            // data/emails or data/phones: only the rows of that kind
            String kind = path.get(1).equals("emails") ? Email.CONTENT_ITEM_TYPE : Phone.CONTENT_ITEM_TYPE;
            // The kind comes first because "mimetype = ?" comes before the caller's placeholders.
            // The parentheses keep an OR in the caller's selection inside the mimetype filter.
            List<String> args = new ArrayList<>(List.of(kind));
            if (selectionArgs != null) {
                args.addAll(List.of(selectionArgs));
            }
            return db.query("data", projection, "mimetype = ?" + (selection == null ? "" : " AND (" + selection + ")"),
                    args.toArray(new String[0]), null, null, sortOrder);
        }
        // Otherwise the first segment is the table name (contacts, data, groups), and the caller's
        // selection is passed through unchanged.
        return db.query(path.get(0), projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    /**
     * Tests fill the provider only through the builder methods; every write through a resolver
     * throws.
     */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }
}
