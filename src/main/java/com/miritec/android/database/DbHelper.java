/*
 * Opens the main app database, which holds a contacts table and a user table. A new install
 * creates only the contacts table. Upgrading from any version below 31 rebuilds contacts empty and
 * migrates the user table. The migration renames the old table, recreates it with the current
 * schema, and copies back only the columns both tables share. recordExists offers a one-row
 * existence check on any table.
 */
package com.miritec.android.database;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import com.miritec.android.utils.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

final class DbHelper extends SQLiteOpenHelper
{

    public static final String T_USER = "core_user";
    public static final String T_CONTACTS = "core_contacts";
    private static final String CREATE_CONTACTS = "CREATE TABLE IF NOT EXISTS core_contacts (uid TEXT PRIMARY KEY,l_name TEXT,f_name TEXT,admin INTENT,pin TEXT,account_id TEXT,email TEXT,email_is_login INTEGER,phone TEXT,map_offenders INTEGER,map_hospitals INTEGER,map_police INTEGER,map_fire INTEGER,map_advisor INTEGER,contact_status TEXT,contact_status_time INTEGER,contact_address1 TEXT,contact_address2 TEXT,contact_location_time INTEGER,contact_med_condition TEXT,contact_med_alergies TEXT,contact_med_medications TEXT,contact_med_doctors_hdr TEXT,contact_med_doctors TEXT,contact_data TEXT,contact_type TEXT,contact_channel TEXT,contact_img_link TEXT,show_advisor INTEGER,primary_device_type INTEGER,odl INTEGER,instant_enabled INTEGER,device_enabled INTEGER,accuracy INTEGER,lat INTEGER DEFAULT '-1',lon INTEGER DEFAULT '-1')";
    /**
     * The user table an upgrade copies the old rows into: the columns UserDataAdapter reads.
     */
    private static final String CREATE_USER = "CREATE TABLE IF NOT EXISTS core_user (uid TEXT PRIMARY KEY,oauth_token TEXT,oauth_secret TEXT)";
    private static final String LOG_TAG = "DBHelper";
    private static final String DATABASE_NAME = "Life360.db";

    /**
     * onUpgrade's migration runs for every old version below this value.
     */
    private static final int DATABASE_VERSION = 31;


    /**
     * Public ctor.
     */
    public DbHelper(Context context)
    {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }


    /**
     * Create the database
     */
    @Override
    public void onCreate(SQLiteDatabase db)
    {
        try {
            // Only core_contacts is created here. core_user is created only during an upgrade.
            db.execSQL(CREATE_CONTACTS);
        } catch (Exception e) {
            Log.e(LOG_TAG, "Unable to create db", e);
        }
    }


    /**
     * Upgrade the database
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {
        Log.v(LOG_TAG, "Upgrading database from version " + oldVersion + " to " + newVersion);
        String tableUsersTmp = "core_user_tmp";
        String tableContactsTmp = "core_contacts_tmp";


        // Contacts data is thrown away. Only core_user rows are carried forward.
        if (oldVersion < 31) {
            // Clears leftover temporary tables so the rename below has a free name.
            db.execSQL("DROP TABLE IF EXISTS " + tableUsersTmp);
            db.execSQL("DROP TABLE IF EXISTS " + tableContactsTmp);


            db.execSQL("DROP TABLE IF EXISTS " + T_CONTACTS);
            db.execSQL(CREATE_CONTACTS);

            try {
                // If the rename throws, the SQLException is logged and core_user is neither
                // recreated nor copied.
                db.execSQL("ALTER table " + T_USER + " RENAME TO " + tableUsersTmp);
                db.execSQL(CREATE_USER);

                try {

                    db.beginTransaction();

                    List<String> columns = getColumns(db, tableUsersTmp);
                    // Copies into T_USER, created above under the new schema.
                    upgradeTable(db, columns, T_USER, tableUsersTmp);
                    // If the copy throws, the transaction ends without this mark and the copy is
                    // rolled back.
                    db.setTransactionSuccessful();
                }catch (Exception e) {
                    Log.v(LOG_TAG, "onUpgrade exception", e);
                }

                finally {
                    db.endTransaction();
                }

            }catch (SQLException sql) {
                Log.v(LOG_TAG, "onUpgrade exception", sql);
            }
        }

    }





    /**
     * The table name and selection are formatted straight into the SQL. Only selectionArgs are
     * bound. Returns true when at least one row matches.
     */
    public static boolean recordExists(SQLiteDatabase db, String tableName, String selection, String[] selectionArgs)
    {
        Cursor current = db.rawQuery(String.format("SELECT 1 FROM %s WHERE %s", tableName, selection), selectionArgs);
        boolean r = current.getCount() > 0;
        current.close();
        return r;
    }


    public static void clear(Context context)
    {
        context.deleteDatabase(DATABASE_NAME);
    }


    private static List<String> getColumns(SQLiteDatabase db, String tableName)
    {

        List<String> r = null;
        // Column names are available even when the table has no rows, because "limit 1" still
        // returns the table's columns.
        Cursor cursor = db.rawQuery("select * from " + tableName + " limit 1", null);
        if (cursor != null) {
            r = new ArrayList<String>(Arrays.asList(cursor.getColumnNames()));
        }
        if (cursor != null) {
            cursor.close();
        }
        return r;
    }


    /**
     * Copies only the old column names that also exist in the new table, keeping their old order.
     * For example, old [uid, oauth_token, oauth_secret, name] and new [uid, oauth_token,
     * oauth_secret] give "uid,oauth_token,oauth_secret". The source table is then dropped.
     */
    private static void upgradeTable(SQLiteDatabase db, List<String> columns, String tableName, String tableFrom)
    {
        // ensure that all columns to copy are in new table in case columns were deleted
        List<String> columnsNew = getColumns(db, tableName);
        columns.retainAll(columnsNew);

        String cols = TextUtils.join(",", columns);
        db.execSQL(String.format("INSERT INTO %s (%s) SELECT %s from %s",
                tableName, cols, cols, tableFrom));
        // drop the table
        db.execSQL("DROP TABLE IF EXISTS " + tableFrom);
    }


}
