package com.miritec.android.data;

import android.location.Location;
import android.os.Parcel;
import android.os.Parcelable;

import com.miritec.android.data.map.MapLocation;

/**
 * One message of the family channel: a chat message, a check-in or a panic, with the sender's
 * location and address when it was sent.
 */
public class ChatMessage extends MapLocation implements Parcelable {

    public String messageId;
    public String senderUserId;
    public String message;
    public String source;
    /**
     * 0 chat, 1 check-in, 2 panic.
     */
    public int type = 0;
    /**
     * 0 sent or read, 1 sending, 2 failed, 3 unread.
     */
    public int flag = 0;
    /**
     * When the message was sent, in milliseconds.
     */
    public long timestamp;

    public ChatMessage() {
    }

    public ChatMessage(Location loc) {
        super(loc);
    }

    /**
     * Every field, loc included, comes from the parcel; the MapLocation constructor that takes a
     * Location is not used.
     */
    public ChatMessage(Parcel in) {
        readFromParcel(in);
    }

    /**
     * Replaces only the location; the address already set stays.
     */
    public void setLocation(Location loc) {
        this.loc = loc;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Field order must match writeToParcel exactly.
     */
    public void readFromParcel(Parcel in) {
        messageId = in.readString();
        senderUserId = in.readString();
        message = in.readString();
        source = in.readString();
        type = in.readInt();
        flag = in.readInt();
        timestamp = in.readLong();
        // Java evaluates arguments left to right, so address1 is read before address2, as
        // writeToParcel writes them.
        setAddress(in.readString(), in.readString());
        // Location's class loader is needed to rebuild the Location; a null written by
        // writeToParcel reads back as null.
        loc = (Location) in.readParcelable(Location.class.getClassLoader());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(messageId);
        dest.writeString(senderUserId);
        dest.writeString(message);
        dest.writeString(source);
        dest.writeInt(type);
        dest.writeInt(flag);
        dest.writeLong(timestamp);
        dest.writeString(getAddress1());
        dest.writeString(getAddress2());
        dest.writeParcelable(loc, 1);
    }

    /**
     * Android looks the creator up by the field name CREATOR, so it must stay public, static and
     * so named.
     */
    public static final Parcelable.Creator<ChatMessage> CREATOR
            = new Parcelable.Creator<ChatMessage>() {
        public ChatMessage createFromParcel(Parcel in) {
            return new ChatMessage(in);
        }

        public ChatMessage[] newArray(int size) {
            return new ChatMessage[size];
        }
    };

    @Override
    public String toString() {
        return "ChatMessage [messageId=" + messageId + ", senderUserId=" + senderUserId
                + ", type=" + type + ", flag=" + flag + ", timestamp=" + timestamp
                + ", message=" + message + ", source=" + source + ", " + super.toString() + "]";
    }
}
