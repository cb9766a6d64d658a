package com.miritec.android.data;

/**
 * Build settings: the backend host the app talks to and whether this is a production build.
 */
public class Config {

    /**
     * The bare host name of the backend; URLs.HOST and HttpRunner's target use it.
     */
    public static final String HOST = "android.app.example";

    /**
     * The https base that content paths such as "/api/mobile/uploadImage" are appended to.
     */
    public static final String HOST_CONTENT = "https://" + HOST;

    /**
     * A production build turns off logging in utils.Log; this is a development build, so logs
     * stay on.
     */
    public static final boolean IS_PRODUCTION = false;
}
