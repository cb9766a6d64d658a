/*
 * Stores app settings as name/value rows in a SQLite "settings" table and exposes them through a
 * content provider whose address is built from the package name. The static set overloads write
 * rows through the ContentResolver, and the typed getters read the "value" column for one name,
 * falling back to a caller-supplied default. isAuthorized, isEmpty, remove and clear each run
 * their own selection. Every static helper goes through getContentUri, so the provider must be
 * registered under that authority. The provider methods ignore the URI and pass projection,
 * selection and values straight to the database opened through SettingsHelper.
 */
package com.miritec.android.database;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

public class SettingsProvider extends ContentProvider {
    public static final String CONTENT_URI_EXT = ".settings";
    private static final String LOG_TAG = "SettingsProvider";

    /**
     * These three keys are the ones isAuthorized requires to hold non-empty values.
     */
    public static final String PREF_ACTIVE_USER_ID = "active_user_id";
    public static final String PREF_ACCESS_TOKEN = "access_token";
    public static final String PREF_TOKEN_SECRET = "token_secret";



    public static final String PREF_LAST_VIEW_IN_MAIN = "lastViewInMain";
    public static final String PREF_HOME_SECURITY_VISIBLE = "homeSecurityVisible";
    public static final String PREF_HOME_SECURITY_SUBMITTED = "homeSecuritySubmitted";
    public static final String PREF_DEBUG_HISTORY = "debug_history";


    public static final String PREF_BACKGROUND_ENABLE = "background_enable";
    public static final String PREF_LAST_SAVED_LOCATION = "lastSavedLocation"; //The last saved location
    public static final String PREF_FREQUENCY = "frequency";

    public static final String PREF_LAST_MESSAGE_SYNC = "lastMessageSync";

    public static final String PREF_OFFENDERS_OFF_SHOWN = "offender_off_shown";
    public static final String PREF_QUICKNOTE_1 = "quicknote1";
    public static final String PREF_QUICKNOTE_2 = "quicknote2";
    public static final String PREF_QUICKNOTE_3 = "quicknote3";

    public static final String PREF_INSTANT_PAID = "instant_paid";
    public static final String PREF_C2DM = "c2dm";
    public static final String PREF_LAST_VERSION_REG = "lastVersionReg";
    public static final String PREF_SHOW_MESSAGE_ALERT = "show_message_alert";

    public static final String PREF_MESSAGE_NOTIFY_SOUNDS = "messageNotifySound";

    private SettingsHelper helper;
    private static int itest = 0;

    @Override
    public boolean onCreate() {
        // Only the helper is built here; each later call opens the database through
        // getReadableDatabase or getWritableDatabase.
        helper = new SettingsHelper(getContext());
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // The uri is not examined: every query goes to the "settings" table with the caller's
        // projection, selection and order, and the caller must close the returned cursor.
        SQLiteDatabase db = helper.getReadableDatabase();
        Cursor c = db.query("settings", projection, selection, selectionArgs, null, null, sortOrder);
        return c;
    }

    @Override
    public String getType(Uri uri) {
        // No MIME type is reported for any URI.
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        SQLiteDatabase db = helper.getWritableDatabase();
        // replace issues INSERT OR REPLACE, so a row clashing on a unique or primary key is
        // replaced instead of failing; a return of -1 signals an error.
        long id = db.replace("settings", null, values);
        if (id != -1) {
            return Uri.withAppendedPath(uri, Long.toString(id));
        } else {
            return null;
        }
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        SQLiteDatabase db = helper.getWritableDatabase();
        // The selection is passed on unchanged, so a null selection removes every row.
        int cnt = db.delete("settings", selection, selectionArgs);
        return cnt;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        SQLiteDatabase db = helper.getWritableDatabase();
        int cnt = db.update("settings", values, selection, selectionArgs);
        return cnt;
    }


    /**
     * Each typed set writes one name/value row through the provider's insert, so writing the same
     * name again goes through replace.
     */
    public static void set(Context context, String name, boolean value) {
        ContentValues val = new ContentValues();
        val.put("name", name);
        val.put("value", value);
        context.getContentResolver().insert(getContentUri(context), val);
    }

    public static boolean getBoolean(Context context, String name, boolean defaultValue) {
        Cursor c = context.getContentResolver().query(getContentUri(context),
                new String[]{"value"},
                "name = ?",
                new String[]{name},
                null);
        try {
            // The finally block closes the cursor even when the default is returned early.
            if (!c.moveToFirst()) {
                // no settings returned
                return defaultValue;
            }
            try {
                // A stored value above zero reads as true and zero or below as false; if reading
                // the column throws, the default is used instead.
                return c.getInt(0) > 0;
            } catch (Exception ex) {
                return defaultValue;
            }
        } finally {
            c.close();
        }
    }

    public static void set(Context context, String name, long value) {
        ContentValues val = new ContentValues();
        val.put("name", name);
        val.put("value", value);
        context.getContentResolver().insert(getContentUri(context), val);
    }

    public static long getLong(Context context, String name, long defaultValue) {
        Cursor c = context.getContentResolver().query(getContentUri(context),
                new String[]{"value"},
                "name = ?",
                new String[]{name},
                null);
        try {
            if (!c.moveToFirst()) {
                // no settings returned
                return defaultValue;
            }
            try {
                // Same pattern as getBoolean: no matching row or a failed read both give the
                // default.
                return c.getLong(0);
            } catch (Exception ex) {
                return defaultValue;
            }
        } finally {
            c.close();
        }
    }
	
	public static void set(Context context, String name, int value) {
        ContentValues val = new ContentValues();
        val.put("name", name);
        val.put("value", value);
        context.getContentResolver().insert(getContentUri(context), val);
    }

    public static int getInt(Context context, String name, int defaultValue) {
        Cursor c = context.getContentResolver().query(getContentUri(context),
                new String[]{"value"},
                "name = ?",
                new String[]{name},
                null);
        try {
            if (!c.moveToFirst()) {
                // no settings returned
                return defaultValue;
            }
            try {
                return c.getInt(0);
            } catch (Exception ex) {
                return defaultValue;
            }
        } finally {
            c.close();
        }
    }

    public static void set(Context context, String name, float value) {
        ContentValues val = new ContentValues();
        val.put("name", name);
        val.put("value", value);
        context.getContentResolver().insert(getContentUri(context), val);
    }

    public static float getFloat(Context context, String name, float defaultValue) {
        Cursor c = context.getContentResolver().query(getContentUri(context),
                new String[]{"value"},
                "name = ?",
                new String[]{name},
                null);
        try {
            if (!c.moveToFirst()) {
                // no settings returned
                return defaultValue;
            }
            try {
                return c.getFloat(0);
            } catch (Exception ex) {
                return defaultValue;
            }
        } finally {
            c.close();
        }
    }

    /**
     * Takes alternating name and value strings, e.g. ("a","1","b","2") inserts a=1 and then b=2 as
     * two separate rows. One ContentValues is reused, and each pair overwrites its name and value.
     * An odd count throws on the last missing value after the earlier pairs have already been
     * written.
     */
    public static void set(Context context, String ... values) {
        ContentValues val = new ContentValues();
        for (int i = 0; i < values.length; i += 2) {
            val.put("name", values[i]);
            val.put("value", values[i + 1]);
            context.getContentResolver().insert(getContentUri(context), val);
        }
    }


    public static String getString(Context context, String name, String defaultValue) {
        Cursor c = context.getContentResolver().query(getContentUri(context),
                new String[]{"value"},
                "name = ?",
                new String[]{name},
                null);
        try {
            if (!c.moveToFirst()) {
                // no settings returned
                return defaultValue;
            }
            try {
                return c.getString(0);
            } catch (Exception ex) {
                return defaultValue;
            }
        } finally {
            c.close();
        }
    }

    public static boolean isAuthorized(Context context) {
        // Counts rows whose name is one of the three credential keys and whose value has non-zero
        // length.
        Cursor c = context.getContentResolver().query(getContentUri(context),
                new String[]{"value"},
                "(name = ? OR name = ? OR name = ?) AND length(value) > 0",
                new String[]{PREF_ACTIVE_USER_ID, PREF_ACCESS_TOKEN, PREF_TOKEN_SECRET},
                null
        );
        try {
            // Exactly three matches means all the keys are set; e.g. an empty token_secret leaves
            // 2 matches and returns false.
            return c.getCount() == 3;
        } finally {
            c.close();
        }
    }

    private static Uri getContentUri(Context context) {
        // Rebuilt on every call from the caller's package name.
        return Uri.parse("content://" + context.getPackageName() + CONTENT_URI_EXT);
    }

    public static int remove(Context context, String name) {
        // Returns the number of deleted rows, which is 0 when the name was not stored.
        return context.getContentResolver().delete(getContentUri(context),
                "name = ?",
                new String[]{name});
    }

    public static void clear(Context context) {
        context.getContentResolver().delete(getContentUri(context),
                "1=1",
                null);
    }

    /**
     * Returns True if the given field doesn't exist or is empty
     */
    public static boolean isEmpty(Context context, String name) {
        // length() measures the text form of a value, so a stored number such as 0 has length 1
        // and does not count as empty.
        Cursor c = context.getContentResolver().query(getContentUri(context),
                new String[]{"value"},
                "name = ? AND length(value) > 0",
                new String[]{name},
                null
        );
        try {
            return c.getCount() == 0;
        } finally {
            c.close();
        }
    }
}
