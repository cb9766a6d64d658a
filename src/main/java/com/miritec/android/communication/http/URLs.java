/*
 * Holds the fixed connection settings and endpoint paths used to build requests to the backend.
 * Paths are joined at class load from two prefixes, the original API base and its v2 base, so each
 * constant is a plain path to set as a request bean's URL. HOST and HOST_CONTENT are copied from
 * Config, and the log notice URL is built once when the class initialises.
 */
package com.miritec.android.communication.http;

import com.miritec.android.data.Config;

public abstract class URLs {


	/**
	 * Used both for the runner's target host and for registering the https scheme in its
	 * connection manager.
	 */
	public static final int PORT = 443;
	public static final String PROTOCOL = "https";

    /**
     * Not final, but the log notice URL at the end is built from this value during class
     * initialisation, which runs in declaration order, so reassigning HOST later does not change
     * that URL, while HttpRunner reads HOST anew each time it is constructed.
     */
    public static String HOST = Config.HOST;

    public static String HOST_CONTENT = Config.HOST_CONTENT;

	public static final String URL_API = "/api/mobile";

    public static final String URL_API_V2 = "/api/mobile/v2";


    /**
     * Resolves to "/api/mobile/v2/signup"; every v2 constant follows this pattern.
     */
    public static final String URL_SIGNUP = URL_API_V2 + "/signup";

	// LOGIN
	public static final String LOGIN = URL_API_V2 + "/login";
    public static final String LOGIN_TYPE = URL_API_V2 + "/getLoginType";
    public static final String ASSOCIATE_PASSWORD = URL_API_V2 + "/associatePassword";
	/**
	 * On the original base, giving "/api/mobile/checkLogin".
	 */
	public static final String LOGIN_CHECK_LOGIN = URL_API + "/checkLogin";
	
	// Device registration
	public static final String REGISTER_DEVICE = URL_API + "/registerDevice";
	
	// Forgot pwd
	public static final String FORGOT_PWD = URL_API + "/forgotPassword";
	
	// Invite require action
	public static final String SEND_CONFIRM_INVITE = URL_API_V2 + "/sendConfirmInvite";
	
	// Get familyinfo
	public static final String GET_FAMILYINFO = URL_API + "/getFamilyInfo";
	
	/**
	 * Unlike its neighbours it carries no API prefix, so it stays "/offenders".
	 */
	public static final String SEXOFFENDERS = "/offenders";

	public static final String PROFILE_IMAGE_UPLOAD = URL_API + "/uploadImage";
	
	public static final String ON_DEMAND_LOCATION_POLL = URL_API_V2 + "/pollLocationUpdate";
	
	public static final String ON_DEMAND_LOCATION_START = URL_API_V2 + "/startLocationUpdate";

	public static final String SEND_PANIC = URL_API_V2 + "/sendPanic";

	public static final String SEND_CHECKIN = URL_API_V2 + "/sendCheckin";

	public static final String SAVE_LOCATION = URL_API + "/saveLocation";

    public static final String ON_STAR = URL_API_V2 + "/onStar";

    public static final String REQUEST_CHECKIN = URL_API_V2 + "/startRequestCheckin";

    public static final String SEND_STALE_LOCATION_EMAIL = URL_API_V2 + "/sendStaleLocationEmail";
	
	// Location History
	public static final String GET_LOCATION_HISTORY = URL_API + "/getLocationHistory";

    // Place Invite member
    public static final String INVITE_MEMBER = URL_API_V2 + "/inviteFamilyMember";

    // Place Invite members
    public static final String INVITE_MEMBERS = URL_API_V2 + "/inviteNewFamilyMembers";

    // Save home lead
    public static final String SAVE_HOME_LEAD = URL_API_V2 + "/saveHomeLead";
	
	// Exchange token
	public static final  String EXCHANGE_TOKEN = URL_API_V2 + "/exchangeToken";

    // Edit Place Member
    public static final String EDIT_MEMBER = URL_API_V2 + "/editFamilyMember";


    // Delete Place Member
    public static final String DELETE_MEMBER = URL_API_V2 + "/deleteFamilyMember";

    // Delete account
    public static final String DELETE_ACCOUNT = URL_API_V2 + "/deleteAccount";


    // Circle Messaging
	public static final String GET_MESSAGES = URL_API_V2 + "/getMessages";
    public static final String GET_MESSAGE_PREFS = URL_API_V2 + "/getFCPrefs";
    public static final String SAVE_MESSAGE_PREFS = URL_API_V2 + "/saveFCPrefs";

	public static final String SEND_MESSAGE = URL_API_V2 + "/sendMessage";

    // Instant Update Add-on
    // Send instant update invite
    public static final String INSTANT_UPDATE_INVITE = URL_API + "/sendInstantUpdateInvite";

    // Resend instant update invite
    public static final String INSTANT_UPDATE_RESEND = URL_API + "/resendInstantUpdateInvite";

    //Upgrade to instant update add-on
    public static final String INSTANT_UPDATE_UPGRADE = URL_API + "/purchaseInstantUpdate";

	/**
	 * Built on the original base, giving "/api/mobile/purchaseZoombak".
	 */
	public static final String CHECKOUT_GPS =  URL_API + "/purchaseZoombak";

    // Logging notices
    public static String URL_LOG_NOTICE = URLs.PROTOCOL + "://" + URLs.HOST + URLs.URL_API + "/logAndroidNotice";

}
