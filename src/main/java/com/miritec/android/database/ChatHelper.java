/*
 * SQLite store for chat messages, kept in one table keyed by message id, with optional location
 * and address columns. Reads build ChatMessage objects through readMessage, which depends on a
 * fixed column order in every full query. Writes go through saveMessage. Between
 * beginSaveTransaction and endSaveTransaction, writes share one open database and transaction. A
 * schema version change discards all stored messages and clears the "lastMessageSync" setting.
 */
package com.miritec.android.database;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.location.Location;
import android.text.TextUtils;

import com.miritec.android.data.ChatMessage;
import com.miritec.android.utils.Log;

import java.util.ArrayList;
import java.util.List;

public class ChatHelper extends SQLiteOpenHelper {

    public static final String MESSAGE_ID = "messageId";
    public static final String MESSAGE_TABLE = "messages";
    public static final String SENDER_ID = "senderId";
    public static final String TYPE = "type";
    public static final String MESSAGE = "message";
    public static final String TIMESTAMP = "timestamp";
    public static final String FLAGS = "flags";
    public static final String ADDRESS1 = "address1";
    public static final String ADDRESS2 = "address2";
    public static final String SOURCE = "source";
    private static final String CREATE_SQL =
            "CREATE TABLE IF NOT EXISTS messages (messageId TEXT PRIMARY KEY, senderId TEXT NOT NULL," +
                    "type INTEGER,message TEXT,timestamp INTEGER NOT NULL,flags INTEGER,latitude REAL,longitude REAL,accuracy REAL,address1 TEXT,address2 TEXT,source TEXT)";
    /**
     * Raising this number triggers onUpgrade, which drops the table and its data.
     */
    private static final int DATABASE_VERSION = 4;
    private static final String DATABASE_NAME = "chat.db";
    private static final String LATITUDE = "latitude";
    private static final String LONGITUDE = "longitude";
    private static final String ACCURACY = "accuracy";
    private static final String LOG_TAG = "ChatHelper";
    /**
     * Non-null only between beginSaveTransaction and endSaveTransaction. saveMessage writes
     * through it while it is set.
     */
    private SQLiteDatabase openTransaction;
    private Context context;

    public ChatHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        this.context = context;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(CREATE_SQL);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Rows are dropped rather than migrated. After the table is recreated, the sync key is
        // removed and a service is started by the package's UPDATE_MESSAGES action.
        db.execSQL("DROP TABLE IF EXISTS messages");
        SettingsProvider.remove(context, "lastMessageSync");
        onCreate(db);

        Intent intent = new Intent(context.getPackageName() + ".service.UPDATE_MESSAGES");
        context.startService(intent);
    }

    /**
     * Deletes the whole database file, not just the table.
     */
    public static void clear(Context context) {
        context.deleteDatabase(DATABASE_NAME);
    }

    public ChatMessage getMessage(String messageId) {
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = null;
        try {
            cursor = db.query(MESSAGE_TABLE, new String[]{
                    MESSAGE_ID, SENDER_ID, TYPE, MESSAGE, TIMESTAMP, FLAGS,
                    LATITUDE, LONGITUDE, ACCURACY, ADDRESS1, ADDRESS2, SOURCE
            }, MESSAGE_ID + " = ?", new String[]{
                    messageId
            }, null, null, null);

            // Returns null when no row has this id.
            if(!cursor.moveToFirst())
                return null;

            return readMessage(cursor);
        } finally {
            if(cursor != null)
                cursor.close();
        }
    }

    public int getMessageFlag(String messageId) {
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = null;
        try {
            cursor = db.query(MESSAGE_TABLE, new String[]{FLAGS}, MESSAGE_ID + " = ?", new String[]{messageId}, null, null, null);

            // A missing message reads as flag 0.
            if(!cursor.moveToFirst())
                return 0;

            return cursor.getInt(0);
        } finally {
            if(cursor != null)
                cursor.close();
        }
    }

    public List<ChatMessage> getMessages() {
        SQLiteDatabase db = getReadableDatabase();
        // The column list must stay in the index order readMessage expects. Rows come back oldest
        // first.
        Cursor cursor = db.query(MESSAGE_TABLE, new String[]{
                MESSAGE_ID, SENDER_ID, TYPE, MESSAGE, TIMESTAMP, FLAGS,
                LATITUDE, LONGITUDE, ACCURACY, ADDRESS1, ADDRESS2, SOURCE
        }, null, null, null, null, "timestamp ASC");

        List<ChatMessage> messages = new ArrayList<ChatMessage>(cursor.getCount());
        if(cursor.moveToFirst()) {
            do {
                ChatMessage message = readMessage(cursor);
                messages.add(message);
            } while(cursor.moveToNext());
        }
        cursor.close();

        return messages;
    }   //getMessages

    /**
     * Expects the column order of getMessages. A location is built only when both latitude and
     * longitude are non-null. Coordinates are read back as float, and the location's time is not
     * set.
     */
    private ChatMessage readMessage(Cursor cursor) {
        Location loc = null;
        if(!cursor.isNull(6) && !cursor.isNull(7)) {
            final float latitude = cursor.getFloat(6);
            final float longitude = cursor.getFloat(7);
            final float accuracy = cursor.getFloat(8);
            // Every restored location gets the provider name "family_channel".
            loc = new Location("family_channel");
            loc.setLatitude(latitude);
            loc.setLongitude(longitude);
            loc.setAccuracy(accuracy);
        }

        ChatMessage message = new ChatMessage(loc);
        message.messageId = cursor.getString(0);
        message.senderUserId = cursor.getString(1);
        message.type = cursor.getInt(2);
        message.message = cursor.getString(3);
        message.timestamp = cursor.getLong(4);
        message.flag = cursor.getInt(5);
        message.setAddress(cursor.getString(9), cursor.getString(10));
        message.source = cursor.getString(11);

        return message;
    }   //readMessage

    /**
     * Defaults to replace mode, where a row with the same messageId is overwritten.
     */
    public long saveMessage(ChatMessage message) {
        return saveMessage(message, true);
    }

    public long saveMessage(ChatMessage message, boolean replace) {
        // Joins the open batch transaction when there is one.
        SQLiteDatabase db = (openTransaction == null) ? getWritableDatabase() : openTransaction;

        ContentValues values = new ContentValues();
        values.put(MESSAGE_ID, message.messageId);
        values.put(SENDER_ID, message.senderUserId);
        values.put(TYPE, message.type);
        values.put(MESSAGE, message.message);
        values.put(TIMESTAMP, message.timestamp);
        values.put(FLAGS, message.flag);
        if(message.getLocation() != null) {
            values.put(LATITUDE, message.getLocation().getLatitude());
            values.put(LONGITUDE, message.getLocation().getLongitude());
            values.put(ACCURACY, message.getLocation().getAccuracy());
        }
        // Empty address parts are left out, so they read back as null.
        if(!TextUtils.isEmpty(message.getAddress1()))
            values.put(ADDRESS1, message.getAddress1());
        if(!TextUtils.isEmpty(message.getAddress2()))
            values.put(ADDRESS2, message.getAddress2());
        values.put(SOURCE, message.source);


        // Stays -1 when the write fails. On success it holds the row id.
        long resultId = -1;
        try {
            if(replace)
                resultId = db.replace(MESSAGE_TABLE, null, values);
            else {
                Log.d(LOG_TAG, "values before insert: " + message.toString());
                resultId = db.insert(MESSAGE_TABLE, null, values);
            }
        } catch(SQLiteConstraintException e) {
            Log.e(LOG_TAG, "Exception thrown attempting to replace or insert chat message: " + e.getMessage());
        }
        return resultId;
    }   //saveMessage

    /**
     * Must be followed by endSaveTransaction. Until then, every saveMessage call writes inside
     * this transaction.
     */
    public void beginSaveTransaction() {
        openTransaction = getWritableDatabase();
        openTransaction.beginTransaction();
    }

    /**
     * Always marks the batch successful, then closes the database and clears the field. Calling
     * this without beginSaveTransaction throws NullPointerException.
     */
    public void endSaveTransaction() {
        openTransaction.setTransactionSuccessful();
        openTransaction.endTransaction();
        openTransaction.close();
        openTransaction = null;
    }

    public void deleteMessage(String messageId) {
        SQLiteDatabase db = getWritableDatabase();
        db.delete(MESSAGE_TABLE, MESSAGE_ID + " = ?", new String[]{messageId});
    }

    /**
     * Keeps only the newest pending status message (flag 1, type 1 or 2) and deletes the older
     * ones. Rows are sorted by timestamp ascending. The loop skips past all but the last row and
     * collects each skipped id. With 3 rows, ids 1 and 2 are collected and the cursor ends on row
     * 3. Returns null when nothing matches.
     */
    public ChatMessage getPendingStatusMessage() {
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.query(MESSAGE_TABLE, new String[]{MESSAGE_ID, TYPE, TIMESTAMP, SENDER_ID},
                "flags = 1 AND (type = 2 OR type = 1)", null, null, null, TIMESTAMP);

        ChatMessage message = null;
        if(cursor.moveToFirst()) {
            List<String> messagesToDelete = null;
            for(int i = 0; i + 1 < cursor.getCount(); i++) {
                String messageId = cursor.getString(0);
                if(messagesToDelete==null)
                    messagesToDelete = new ArrayList<String>();
                messagesToDelete.add(messageId);
                cursor.moveToNext();
            }

            String messageId = cursor.getString(0);
            int type = cursor.getInt(1);
            long timestamp = cursor.getLong(2);
            String senderId = cursor.getString(3);

            // Only id, type, timestamp, flag and sender are filled in. This message carries no
            // location, address or text.
            message = new ChatMessage();
            message.messageId = messageId;
            message.type = type;
            message.timestamp = timestamp;
            message.flag = 1;
            message.senderUserId = senderId;

            if(messagesToDelete!=null) {
                for(String msgId : messagesToDelete)
                    deleteMessage(msgId);
            }
        }
        cursor.close();

        return message;
    }

    public String getMessageText(String messageId) {
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.query(MESSAGE_TABLE, new String[]{MESSAGE}, MESSAGE_ID + " = ?", new String[]{messageId}, null, null, null);
        try {
            // Unlike getMessage, a missing id throws instead of returning null.
            if(!cursor.moveToFirst())
                throw new IllegalArgumentException("Invalid message ID: " + messageId);

            return cursor.getString(0);
        } finally {
            cursor.close();
        }
    }
}
