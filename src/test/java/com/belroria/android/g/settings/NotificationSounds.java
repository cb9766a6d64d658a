package com.belroria.android.g.settings;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.MediaStore;

import org.robolectric.Robolectric;

/**
 * A stand-in for the phone's media provider (test code): the audio files a test gives, kept in an
 * in-memory SQLite table with MediaStore's column names, and answered for the internal audio
 * query that the message preferences make (their projection, selection and order as given).
 */
public class NotificationSounds extends ContentProvider {

    private SQLiteDatabase db;

    /** Registers an empty stand-in as the phone's media provider. */
    public static NotificationSounds register() {
        // Registered under MediaStore's authority, so the app's media queries reach this table.
        return Robolectric.setupContentProvider(NotificationSounds.class, MediaStore.AUTHORITY);
    }

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        // Only the columns the message preferences' query uses.
        db.execSQL("CREATE TABLE audio (title TEXT, title_key TEXT, _data TEXT, is_notification INTEGER)");
        return true;
    }

    /** A notification sound with this title, stored at this path. */
    public NotificationSounds add(String title, String path) {
        ContentValues v = new ContentValues();
        v.put(MediaStore.Audio.AudioColumns.TITLE, title);
        // title_key holds the lowercased title, so an order on it ignores case.
        v.put("title_key", title.toLowerCase());
        v.put(MediaStore.Audio.AudioColumns.DATA, path);
        v.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, 1);
        db.insert("audio", null, v);
        return this;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // The uri is ignored: every query is answered from the one audio table.
        return db.query("audio", projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public String getType(Uri uri) {
        // Nothing is written through the provider; rows come in only through add().
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
