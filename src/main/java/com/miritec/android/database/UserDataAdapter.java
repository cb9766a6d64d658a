/*
 * Reads and writes the user id and OAuth token pair kept in the core_user table of the database
 * reached through the given DbHelper. getActiveUserID takes the first row with no filter, while
 * the token methods select by uid. clear drops the whole table rather than deleting its rows.
 */
package com.miritec.android.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.text.TextUtils;

import com.miritec.android.communication.http.requests.OAuth;
import com.miritec.android.utils.Log;

public class UserDataAdapter {
    private static final String LOG_TAG = "UserDataAdapter";

    private DbHelper dbHelper;

    public UserDataAdapter(DbHelper dbHelper) {
        this.dbHelper = dbHelper;
    }

    public String getActiveUserID() {
        String userID = null;
        Cursor c;
        try {
            SQLiteDatabase db = dbHelper.getReadableDatabase();
            // With no selection, whichever row comes first is treated as the active user. If the
            // table cannot be queried, the error is logged and null is returned.
            c = db.query("core_user", new String[]{"uid"}, null, null, null, null, null);
        } catch (SQLiteException sqlE) {
            Log.e(LOG_TAG, "User table unavailable", sqlE);
            return userID;
        }

        // With no rows, moveToFirst leaves the cursor past the end, so userID stays null.
        c.moveToFirst();
        if (!c.isAfterLast()) {
            userID = c.getString(0);
        }
        c.close();

        return userID;
    }


    public void clear() {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        String query = "DROP TABLE IF EXISTS core_user";
        // The table itself is removed, not just its rows, and the database is closed afterwards.
        db.execSQL(query);
        db.close();
    }

    public OAuth.OAuthToken getAccessToken(String userId) {
    	SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor c = db.query("core_user",new String[]{"oauth_token", "oauth_secret"}, "uid=?",new String[]{userId},null, null, null);

        c.moveToFirst();

        OAuth.OAuthToken t = null;
        if (!c.isAfterLast()) {
            String oauthToken = c.getString(0);
            String oauthSecret = c.getString(1);
            // Both parts must be non-empty; otherwise null is returned, as if no token were
            // stored.
            if (!TextUtils.isEmpty(oauthToken) && !TextUtils.isEmpty(oauthSecret)) {
                t = new OAuth.OAuthToken(oauthToken,oauthSecret);
            }
        }

        c.close();
        return t;
    }

    public void setAccessToken(String userId, OAuth.OAuthToken token) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        ContentValues val = new ContentValues();
        val.put("oauth_token", token.getToken());
        val.put("oauth_secret", token.getTokenSecret());

        // If no row has this uid, nothing is written and no error is raised.
        db.update("core_user", val, "uid=?", new String[] {userId});

        db.close();
    }

    private boolean userExists(String userId) {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        return DbHelper.recordExists(db, "core_user", "uid=?",new String[] {userId});
    }
}
