package com.miritec.android.push;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Immutable push payload, parcelable so it can be passed in intents.
 */
public class PushNotificationMessage implements Parcelable {

    public static final int TYPE_UNKNOWN = -1;

    public static final int TYPE_FAMILY_CHANNEL = 1;
    public static final int TYPE_REQUEST_CHECKIN = 2;
    public static final int TYPE_REQUEST_CHECKIN_FAILED = 3;

    public static final int TYPE_LOCATION_UPDATE = 4;

    public static final int TYPE_USER_LOCATED = 5;
    public static final int TYPE_USER_LOCATE_FAILED = 6;

    public static final int TYPE_MESSAGE = 7;

    public static final int TYPE_PROMPT_UPGRADE = 8;

    private final String header;
    private final String message;
    private final int type;
    private final String uid;
    private final String extra;

    public PushNotificationMessage(String header, String message, int type, String uid, String extra) {
        this.header = header;
        this.message = message;
        this.type = type;
        this.uid = uid;
        this.extra = extra;
    }

    private PushNotificationMessage(Parcel parcel) {
        header = parcel.readString();
        message = parcel.readString();
        type = parcel.readInt();
        uid = parcel.readString();
        extra = parcel.readString();
    }

    /**
     * Throws JSONException on malformed text or when "h", "m", "t" or "u" is missing; returns null
     * for an unrecognised type.
     */
    public static PushNotificationMessage parse(String message) throws JSONException {
        return parse(new JSONObject(message));
    }

    public static PushNotificationMessage parse(JSONObject json) throws JSONException {

        String header = json.getString("h");
        String message = json.getString("m");
        String typeStr = json.getString("t");
        String uid = json.getString("u");

        int msgType = getTypeCode(typeStr);

        if (msgType == TYPE_UNKNOWN) {
            return null;
        } else {
            // "e" is never read from JSON, so messages parsed here always have a null extra.
            return new PushNotificationMessage(header, message, msgType, uid, null);
        }

    }

    /**
     * Case-insensitive exact match, so "l" does not match "lu". Null or any other string gives
     * TYPE_UNKNOWN.
     */
    public static int getTypeCode(String typeStr) {

        if ("r".equalsIgnoreCase(typeStr)) {
            return TYPE_REQUEST_CHECKIN;
        } else if ("re".equalsIgnoreCase(typeStr)) {
            return TYPE_REQUEST_CHECKIN_FAILED;
        } else if ("fc".equalsIgnoreCase(typeStr)) {
            return TYPE_FAMILY_CHANNEL;
        } else if ("lu".equalsIgnoreCase(typeStr)) {
            return TYPE_USER_LOCATED;
        } else if ("l".equalsIgnoreCase(typeStr)) {
            return TYPE_LOCATION_UPDATE;
        } else if ("le".equalsIgnoreCase(typeStr)) {
            return TYPE_USER_LOCATE_FAILED;
        } else if ("m".equalsIgnoreCase(typeStr)) {
            return TYPE_MESSAGE;
        } else if ("t".equalsIgnoreCase(typeStr)) {
            return TYPE_PROMPT_UPGRADE;
        } else {
            return TYPE_UNKNOWN;
        }

    }
    public String getHeader() {
        return header;
    }

    public String getMessage() {
        return message;
    }

    public int getType() {
        return type;
    }

    public String getUid() {
        return uid;
    }

    public String getExtra() {
        return extra;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        // The write order must match the Parcel constructor's read order; changing one side alone
        // corrupts every field after the change.
        parcel.writeString(header);
        parcel.writeString(message);
        parcel.writeInt(type);
        parcel.writeString(uid);
        parcel.writeString(extra);
    }

    public static final Parcelable.Creator<PushNotificationMessage>
        CREATOR = new Parcelable.Creator<PushNotificationMessage>() {
        @Override
        public PushNotificationMessage createFromParcel(Parcel parcel) {
            return new PushNotificationMessage(parcel);
        }

        @Override
        public PushNotificationMessage[] newArray(int size) {
            return new PushNotificationMessage[size];
        }
    };
}
