package com.miritec.android.data;

/**
 * Keys of the analytics services and the market link of the app. The keys are placeholders.
 */
public class Constants {

    public static final String APSALAR_KEY = "YOUR_APSALAR_KEY";
    public static final String APSALAR_SECRET = "YOUR_APSALAR_SECRET";
    public static final String FLURRY_API_KEY = "YOUR_FLURRY_API_KEY";

    /**
     * A format with one %s, filled with the app's package name.
     */
    public static final String APP_MARKET_LINK = "market://details?id=%s";
}
