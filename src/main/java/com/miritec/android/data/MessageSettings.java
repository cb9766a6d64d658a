package com.miritec.android.data;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * How the user wants to be told of family messages: by email, SMS and push.
 */
public class MessageSettings implements Parcelable {

    public boolean sendEmail;
    public boolean sendSMS;
    public boolean sendPush;

    public MessageSettings() {
    }

    public MessageSettings(Parcel in) {
        // Each boolean travels as an int, 1 for true and 0 for false; any positive value reads as
        // true.
        sendEmail = in.readInt() > 0;
        sendSMS = in.readInt() > 0;
        sendPush = in.readInt() > 0;
    }

    public int describeContents() {
        return 0;
    }

    /**
     * Field order must match the MessageSettings(Parcel) constructor.
     */
    public void writeToParcel(Parcel out, int flags) {
        // Same order as the constructor reads them; a new flag goes at the same place in both.
        out.writeInt(sendEmail ? 1 : 0);
        out.writeInt(sendSMS ? 1 : 0);
        out.writeInt(sendPush ? 1 : 0);
    }

    public static final Parcelable.Creator<MessageSettings> CREATOR
            = new Parcelable.Creator<MessageSettings>() {
        public MessageSettings createFromParcel(Parcel in) {
            return new MessageSettings(in);
        }

        public MessageSettings[] newArray(int size) {
            return new MessageSettings[size];
        }
    };
}
