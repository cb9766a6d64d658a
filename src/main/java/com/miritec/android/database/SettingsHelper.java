package com.miritec.android.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Opens settings.db for the SettingsProvider: one table of name/value pairs, a name at most once.
 */
final class SettingsHelper extends SQLiteOpenHelper
{
    private static final String DATABASE_NAME = "settings.db";
    /**
     * Raising the version runs onUpgrade on existing databases.
     */
    private static final int DATABASE_VERSION = 1;

    public SettingsHelper(Context context)
    {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db)
    {
        // The UNIQUE name means a second plain insert of the same name fails; the untyped value
        // column keeps whatever SQLite type is stored.
        db.execSQL("CREATE TABLE settings (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT UNIQUE, value)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {
        // Upgrading drops the table, so every stored setting is lost and the table starts empty.
        db.execSQL("DROP TABLE IF EXISTS settings");
        onCreate(db);
    }
}
