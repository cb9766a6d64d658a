package com.miritec.android.data;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The order of a GPS device: quantity, card, billing and shipping address.
 */
public class CheckoutGpsInfo implements Parcelable {

    /**
     * Every field is a String, null allowed; writeString and readString carry nulls through
     * unchanged.
     */
    public String billing_name;
    public String billing_zip;
    public String card_exp_month;
    public String card_exp_year;
    public String card_number;
    public String city;
    public String qty;
    public String state;
    public String street;
    public String suite;
    public String zip;

    public CheckoutGpsInfo() {
    }

    /**
     * Same order as writeToParcel, field by field; a new field has to go at the same place in
     * both, or every later field shifts.
     */
    public CheckoutGpsInfo(Parcel in) {
        billing_name = in.readString();
        billing_zip = in.readString();
        card_exp_month = in.readString();
        card_exp_year = in.readString();
        card_number = in.readString();
        city = in.readString();
        qty = in.readString();
        state = in.readString();
        street = in.readString();
        suite = in.readString();
        zip = in.readString();
    }

    public int describeContents() {
        return 0;
    }

    /**
     * Field order must match the CheckoutGpsInfo(Parcel) constructor.
     */
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(billing_name);
        out.writeString(billing_zip);
        out.writeString(card_exp_month);
        out.writeString(card_exp_year);
        out.writeString(card_number);
        out.writeString(city);
        out.writeString(qty);
        out.writeString(state);
        out.writeString(street);
        out.writeString(suite);
        out.writeString(zip);
    }

    /**
     * Android finds this creator by the field name CREATOR.
     */
    public static final Parcelable.Creator<CheckoutGpsInfo> CREATOR
            = new Parcelable.Creator<CheckoutGpsInfo>() {
        public CheckoutGpsInfo createFromParcel(Parcel in) {
            return new CheckoutGpsInfo(in);
        }

        public CheckoutGpsInfo[] newArray(int size) {
            return new CheckoutGpsInfo[size];
        }
    };
}
