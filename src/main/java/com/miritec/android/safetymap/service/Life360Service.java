/*
 * Android background service that keeps the signed-in session and the cached family, collects this
 * device's location and uploads it, and serves a binder interface to the UI and widgets. onCreate
 * restores the OAuth token and loads the family from the database. onStartCommand dispatches on
 * the action suffix: LOCATION_UPDATE merges a fix into bestLoc, START_UPDATING either uploads
 * through sendSaveLocation or keeps locating and re-arms a 30-second alarm, and USER_LOCATED
 * closes an on-demand locate transaction. Callers register PendingIntents in updateListeners and
 * locateListeners and receive family and location changes, and an ongoing notification mirrors
 * locatingTransactions.
 */
package com.miritec.android.safetymap.service;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;
import android.os.RemoteException;
import android.os.SystemClock;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.telephony.CellLocation;
import android.telephony.TelephonyManager;
import android.telephony.cdma.CdmaCellLocation;
import android.telephony.gsm.GsmCellLocation;
import android.text.TextUtils;
import android.widget.Toast;

import com.miritec.android.LifeWidget;
import com.miritec.android.communication.http.FileUpload;
import com.miritec.android.communication.http.HttpRunner;
import com.miritec.android.communication.http.URLs;
import com.miritec.android.communication.http.requests.CheckoutGps;
import com.miritec.android.communication.http.requests.DeleteAccount;
import com.miritec.android.communication.http.requests.FamilyMemberEditor;
import com.miritec.android.communication.http.requests.HomeSecuritySignUp;
import com.miritec.android.communication.http.requests.LocalHistoryRequest;
import com.miritec.android.communication.http.requests.OAuth;
import com.miritec.android.communication.http.requests.OnDemandLocation;
import com.miritec.android.communication.http.requests.SignIn;
import com.miritec.android.communication.http.requests.SignUp;
import com.miritec.android.communication.http.requests.StaleLocation;
import com.miritec.android.data.ChatMessage;
import com.miritec.android.data.CheckoutGpsInfo;
import com.miritec.android.data.HistoryRecord;
import com.miritec.android.data.MessageSettings;
import com.miritec.android.data.family.FamilyMember;
import com.miritec.android.data.map.MapLocation;
import com.miritec.android.database.DBCache;
import com.miritec.android.database.SettingsProvider;
import com.miritec.android.managers.InfoUpdateManager;
import com.miritec.android.managers.LocationDispatch;
import com.miritec.android.managers.MessagesManager;
import com.miritec.android.managers.UpdateDispatch;
import com.miritec.android.push.C2DMReceiver;
import com.miritec.android.safetymap.R;
import com.miritec.android.ui.MainActivity;
import com.miritec.android.ui.addmember.other.CouldNotLocateAlert;
import com.miritec.android.utils.CompatUtils;
import com.miritec.android.utils.FileProvider;
import com.miritec.android.utils.GeocoderHelper;
import com.miritec.android.utils.Log;
import com.miritec.android.utils.Metrics;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A service that provides common logic between extensions and the rest of the application
 */
public class Life360Service extends Service {
    private static final String LOG_TAG = "Life360Service";

    /**
     * The locating notification always uses NOTIFICATION_ID_LOCATING with one fixed tag, so each
     * rebuild replaces it in place. Located notifications use NOTIFICATION_ID_LOCATED with a
     * per-user tag, so each member keeps a separate entry.
     */
    public static final int NOTIFICATION_ID_LOCATING = 1000;
    public static final int NOTIFICATION_ID_LOCATED = 1001;

    public static final int NOTIFICATION_ID_ADD_MEMBER = 1002;

    public static final String NOTIFICATION_TAG_LOCATING = "com.miritec.service.LOCATING_NOTIFICATION";
    /**
     * A user id is appended to this prefix to form the tag, so notify calls for different users
     * never replace each other, while a second result for the same user replaces the first.
     */
    public static final String NOTIFICATION_TAG_LOCATED_PREFIX = "com.miritec.service.LOCATED.";

    // how many milliseconds of no location update until we start looking for clarity
    public static final long STALE_DATA_TIMEOUT = 24 * 60 * 60 * 1000; 

    /**
     * Get the full path to the service class name
     * 
     * @param ctx
     * @return
     */
    public static String getServiceFullName(Context ctx) {
        // Built from the runtime package name. onBind hands out the binder only when an intent's
        // action equals this exact string.
        return ctx.getPackageName() + ".service.Life360Service";
    }

    /**
     * The pseudo-member id. getFamilyMember resolves it to life360Member when no cached member has
     * this uid.
     */
    public static final String LIFE360_USER_ID = "Life360";

    /**
     * Keys for extras on the intents this service receives and on the reply intents it sends
     * through listener PendingIntents. EXTRA_LISTENER_INTENT carries the PendingIntent to reply
     * to.
     */
    public final static String EXTRA_ACTIVE_ID = "com.miritec.service.ACTIVE_ID";
    public final static String EXTRA_FAMILY = "com.miritec.service.FAMILY";
    public final static String EXTRA_FIRST_NAME = "com.miritec.service.FIRST_NAME";
    public final static String EXTRA_LISTENER_INTENT = "com.miritec.service.LISTENER_INTENT";
    public final static String EXTRA_LISTENER_TEST = "com.miritec.service.LISTENER_TEST";
    public final static String EXTRA_LOCATING = "com.miritec.service.LOCATING";
    public final static String EXTRA_LOCATING_FAILED = "com.miritec.service.LOCATING_FAILED";
    public final static String EXTRA_FAMILY_INFO_CHANGED = "com.miritec.service.FAMILY_INFO_CHANGED";
    public final static String EXTRA_FAMILY_PHOTOS_CHANGED = "com.miritec.service.FAMILY_PHOTO_CHANGED";
    public final static String EXTRA_LOCATION_ERROR = "com.miritec.service.LOCATION_ERROR";
    public final static String EXTRA_LOCATION_URGENT = "com.miritec.service.LOCATION_URGENT";
    public final static String EXTRA_LOCATION_TRY_AGAIN = "com.miritec.service.TRY_AGAIN";
    public final static String EXTRA_MESSAGE = "com.miritec.service.MESSAGE";
    public final static String EXTRA_MESSAGE_ID = "com.miritec.service.MESSAGE_ID";
    public final static String EXTRA_USER_ID = "com.miritec.service.USER_ID";
    public final static String EXTRA_DELETE_ON_FAIL = "com.miritec.service.DELETE_ON_FAIL";
    public static final String EXTRA_UPDATE_ERROR = "com.miritec.service.UPDATE_ERROR";
    public final static String EXTRA_SYNC_FIRST = "com.miritec.service.SYNC_FIRST";

    /**
     * Action suffixes. onStartCommand tests them with endsWith, so senders build the full action
     * as the package name plus the suffix, e.g. getPackageName() + LOCATION_UPDATE_EXT.
     * START_UPDATING_EXT uses the string SEND_UPDATE as it stands.
     */
    public final static String LOCATION_UPDATE_EXT = ".service.LOCATION_UPDATE";
    public final static String LOCATION_FAILED_EXT = ".service.LOCATION_FAILED";
    public final static String LOGOUT_EXT = ".service.LOGOUT";
    public final static String REGISTER_EXT = ".service.REGISTER";
    public final static String GET_FAMILY_INFO_EXT = ".service.GET_FAMILY";
    public final static String REQUEST_CHECKIN_EXT = ".service.REQUEST_CHECKIN";
    public final static String CHECKIN_EXT = ".service.CHECKIN";
    public final static String PANIC_EXT = ".service.PANIC";
    public static final String SEND_MESSAGE_EXT = ".service.SEND_MESSAGE";
    public static final String UPDATE_MESSAGES_EXT = ".service.UPDATE_MESSAGES";
    public static final String RESEND_MESSAGE_EXT = ".service.RESEND_MESSAGE";
    public static final String MARK_MESSAGES_READ_EXT = ".service.MARK_MESSAGES_READ";
    public static final String START_UPDATING_EXT = ".service.SEND_UPDATE";
    public static final String USER_LOCATED_EXT = ".service.USER_LOCATED";

    /**
     * Upper limit on the 30-second retry alarms in START_UPDATING handling. Once the echoed try
     * count reaches 3, whatever bestLoc holds is sent regardless of accuracy, so an upload happens
     * after at most about 90 seconds of retries.
     */
    public static final int MAX_TRY_AGAINS = 3;

    // error messages returned from location errors
    public static final int CONNECTION_ERROR = 8;

    /**
     * Screen receivers, registered on first need by watchLocationScreenOn and watchUpdateScreenOn
     * and unregistered in onDestroy. Null means not registered, which keeps the receivers from
     * being registered twice.
     */
    private LocationScreenReceiver locationScreenReceiver;
    private UpdateScreenReceiver updateScreenReceiver;

    /**
     * Holds the access token. isAuthorized needs both this token and activeUserId to be non-null.
     */
    private OAuth oauth;

    // cache of the family
    private Map<String, FamilyMember> family = new LinkedHashMap<String, FamilyMember>();
    /**
     * Maps an account id to the uids of the members in that account. setFamilyInCache rebuilds it
     * together with family, and logout replaces it with an empty LinkedHashMap.
     */
    private Map<String, Set<String>> families = new Hashtable<String, Set<String>>();
    /**
     * Best fix for this device so far, null until the first one arrives. It is replaced only when
     * a candidate is judged better and is at a different place; otherwise only its time and
     * provider are refreshed in place.
     */
    private MapLocation bestLoc;
    private long lastUpdated = 0;

    /**
     * Kept so that an UPDATE_MESSAGES request is ignored while an earlier fetch thread is still
     * alive.
     */
    private Thread updateMessagesThread;

    /**
     * Uid of the signed-in user, null when logged out. It is also the key of the active member in
     * family.
     */
    private String activeUserId;

    /**
     * Built at the end of onCreate and never put into family, so it never shows up in family lists
     * or widget broadcasts.
     */
    private FamilyMember life360Member;

    /**
     * Created on first need in onBind, sync or syncAndWait, always with _workerHandler, and
     * stopped in onDestroy.
     */
    private InfoUpdateManager updateMan;

    // keep track of last time we requested a checkin
    private final Map<String, Long> requestCheckin = new HashMap<String, Long>();

    // the notifications that might be up
    private final Map<String, PendingIntent> locatingIntents = new HashMap<String, PendingIntent>();
    /**
     * Maps a user id to an on-demand locate transaction id, while locatingIntents maps the same
     * transaction id to the caller's PendingIntent. startLocating and updateTransactions change
     * both under the locatingTransactions lock, and the size of this map sets the ongoing
     * notification's title and count.
     */
    private final Map<String, String> locatingTransactions = new HashMap<String, String>();

    // used to update the information for the interface
    private final Set<PendingIntent> updateListeners = new HashSet<PendingIntent>();

    // used to provide locations to a background process
    private final Set<PendingIntent> locateListeners = new HashSet<PendingIntent>();
    

    // some info about instant updates
    private boolean instantUpdatePaid = false;
    private int instantUpdateFreeLeft = 0;
    private String instantUpdatePrice = null;

    // info about live advisor
    private boolean subscribedToLiveAdvisor = false;
    /**
     * Flags served through the binder. setShowHomeSecurity persists its value under
     * homeSecurityVisible, but setShowLiveAdvisor keeps its value in memory only.
     */
    private boolean showLiveAdvisor = false;
    private boolean showHomeSecurity = false;
    /**
     * Held for callers through setHostPart and getHostPart; nothing else in this class reads it.
     */
    private String hostPart;

    // when the stale threshold is crossed (0 until crossed)
    private long staleTimeout = 0;

    /**
     * Handle complex items
     */
    private class ManagerHandler extends Handler {
        /**
         * The handler is passed to InfoUpdateManager. A message whose what equals CONNECTION_ERROR
         * sends an update-error intent to every update listener through onConnectionError, and any
         * other code falls through to the default Handler handling.
         */
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case CONNECTION_ERROR:
                    onConnectionError("");
                    break;
                default:
                    super.handleMessage(msg);
            }
        }
    }

    /**
     * Created together with updateMan in onBind, sync and syncAndWait, so all three share one
     * handler instance.
     */
    private Handler _workerHandler = null;

    /**
     * The interface implementation
     */
    private Life360ServiceInterface.Stub interfaceEndpoint = new ServiceInterface();

    /**
     * Only an intent whose action equals getServiceFullName gets the binder; any other action gets
     * null, which refuses the bind. Every accepted bind also resets the update schedule through
     * UpdateDispatch.
     */
    @Override
    public IBinder onBind(Intent intent) {
        IBinder binder = null;

        if (getServiceFullName(this).equals(intent.getAction())) {
            if (_workerHandler == null)
                _workerHandler = new ManagerHandler();

            if (updateMan == null)
                updateMan = new InfoUpdateManager(this, _workerHandler);

            // reset the update schedule
            UpdateDispatch.resetUpdates(this);

            binder = interfaceEndpoint;
        }

        return binder;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        Log.v("Life360Service", "onCreate");

        // The login is restored in order: first the settings provider, then the DB cache, then the
        // legacy shared preferences. Each later source is tried only while isAuthorized is still
        // false.
        oauth = new OAuth();
        DBCache dbCache = new DBCache(Life360Service.this);

        // load up persisted login
        activeUserId = SettingsProvider.getString(this, "active_user_id", null);
        if (activeUserId != null) {
            OAuth.OAuthToken token = new OAuth.OAuthToken(SettingsProvider.getString(this,
                    "access_token", null), SettingsProvider.getString(this,
                    "token_secret", null));
            // An empty token or secret counts as no token at all, so isAuthorized stays false and
            // the next source is tried.
            if (TextUtils.isEmpty(token.getToken()) || TextUtils.isEmpty(token.getTokenSecret()))
                token = null;

            oauth.setAccessToken(token);
            Metrics.setUser(activeUserId);
        }

        // load up DB cache
        if (!isAuthorized()) {
            // find active user
            activeUserId = dbCache.getActiveUserID();
            if (activeUserId != null) {
                oauth.setAccessToken(dbCache.getAccessToken(activeUserId));
                // A token recovered from the DB is copied into the settings provider, so the next
                // onCreate finds it in the first step.
                if (isAuthorized()) {
                    // save tokens for later
                    SettingsProvider.set(this, "active_user_id", activeUserId,
                            "access_token", oauth.getAccessToken().getToken(),
                            "token_secret", oauth.getAccessToken().getTokenSecret());
                    Metrics.setUser(activeUserId);
                }
            }
        }

        // check the old cache as well for users
        if (!isAuthorized()) {
            // Legacy preferences file, read only as the last fallback. Tokens that work are
            // migrated into the settings provider the same way as the DB path.
            SharedPreferences prefs = getSharedPreferences("life360Prefs", Context.MODE_PRIVATE);
            activeUserId = prefs.getString("active_user_id", null);
            if (activeUserId != null) {
                OAuth.OAuthToken token = new OAuth.OAuthToken(prefs.getString("access_token", null),
                        prefs.getString("token_secret", null));
                if (TextUtils.isEmpty(token.getToken()) || TextUtils.isEmpty(token.getTokenSecret()))
                    token = null;

                oauth.setAccessToken(token);

                if (isAuthorized()) {
                    // save tokens for later
                    SettingsProvider.set(this, "active_user_id", activeUserId,
                            "access_token", oauth.getAccessToken().getToken(),
                            "token_secret", oauth.getAccessToken().getTokenSecret());
                }
            }
        }
        
        // Defaults to true when the value was never stored.
        instantUpdatePaid = SettingsProvider.getBoolean(this, "instant_paid", true);

        if (activeUserId != null) {
            // load up family from db
            List<FamilyMember> familyCache = dbCache.loadFamily();
            // The cached family is loaded before the active member is looked up; setFamilyInCache
            // also attaches bestLoc (null at this point) to the active user's entry.
            setFamilyInCache(familyCache);

            // get family if we're missing it
            if (getActiveFamilyMember() == null) {
                // When the cache has no entry for the active user, a GET_FAMILY_INFO start is
                // queued, so the fetch runs later in onStartCommand instead of blocking onCreate.
                Intent i = new Intent(getPackageName() + GET_FAMILY_INFO_EXT).setPackage(getPackageName());
                startService(i);
            }
            
            // start passive location listening
            LocationDispatch.startPassive(this);
        }

        // Closed only after both the token lookup and the family load are done, since both read
        // from this one DBCache instance.
        dbCache.close();

        // Runs even when logged out. With no transactions or no authorization it cancels any
        // locating notification that was left over.
        updateLocatingNotification();

        life360Member = new FamilyMember();
        life360Member.uid = LIFE360_USER_ID;
        life360Member.firstName = LIFE360_USER_ID;
        life360Member.photoLink = "/"+LIFE360_USER_ID+"/default.png";
    }

    /**
     * Rebuilds the single ongoing locating notification from locatingTransactions. With two
     * entries the title reads "Locating 2 Family Members", and with one entry it names that
     * member. If the first user is not cached, the method blocks on syncAndWait before it looks
     * again, and if the user is still unknown nothing is posted, so any earlier notification stays
     * as it was.
     */
    private void updateLocatingNotification() {
        NotificationManager notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        if (locatingTransactions.isEmpty() || !isAuthorized()) {
            notificationManager.cancel(NOTIFICATION_TAG_LOCATING, NOTIFICATION_ID_LOCATING);
        } else {
            String title;
            String text = null;
            if (locatingTransactions.size() > 0) {
                title = String.format("Locating %d Family Members", locatingTransactions.size());
                
                // find the name of the first
                String userId = locatingTransactions.keySet().iterator().next();
                FamilyMember member = getFamilyMember(userId);
                if (member == null) {
                    syncAndWait();
                    member = getFamilyMember(userId);
                }
                
                if (member != null) {
                    if (locatingTransactions.size() == 1)
                        title = "Locating " + member.getFirstName();
                        
                    text = title + "...";
                    
                    Intent i = new Intent(this, MainActivity.class);
                    
                    i.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    i.putExtra("com.miritec.push.USER_ID", userId);
                    i.putExtra(Life360Service.EXTRA_FIRST_NAME, member.firstName);
                    i.putExtra(Life360Service.EXTRA_LOCATING, locatingTransactions.get(userId));
                    i.putExtra("com.miritec.ui.METRICS", "notifications-user-locating");
                    
                    // Request code 0 with FLAG_UPDATE_CURRENT makes each rebuild overwrite the
                    // extras of the same PendingIntent, so a tap opens MainActivity for whichever
                    // user comes first in the map.
                    PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, i, PendingIntent.FLAG_UPDATE_CURRENT);
                    
                    Notification notification = new Notification(R.drawable.status_bar_checkin, title, System.currentTimeMillis());
                    notification.setLatestEventInfo(this, "Life360", text, pendingIntent);
                    notification.flags = Notification.FLAG_ONGOING_EVENT; // must be canceled to be removed
                    // With one transaction the count is 0, so no number is shown; with 3
                    // transactions it shows 3.
                    notification.number = locatingTransactions.size() < 2 ? 0 : locatingTransactions.size();
                    
                    // The same tag and id as the cancel call above, so this replaces the existing
                    // notification instead of adding a new one.
                    notificationManager.notify(NOTIFICATION_TAG_LOCATING, NOTIFICATION_ID_LOCATING, notification);
                }
            }
        }
    }

    /**
     * onStartCommand did not exist before API level 5, where the platform calls only onStart. So
     * when CompatUtils.VER is below 5 the intent is forwarded by hand; on newer levels the forward
     * is skipped, since the platform already calls onStartCommand and the intent would otherwise
     * be handled twice.
     */
    @Override
    public void onStart(Intent intent, int startId) {
        // handle compatibility mode
        super.onStart(intent, startId);
        if (CompatUtils.VER < 5) {
            Log.d(LOG_TAG, "Legacy pass-through for start");
            onStartCommand(intent, 0, startId);
        }
    }

    /**
     * GET_FAMILY_INFO is handled before the authorization check, so a caller always gets a reply
     * even when logged out. All other actions run only when authorized. When unauthorized,
     * updating and locating are stopped and the service stops itself unless an update listener is
     * still attached. START_NOT_STICKY means the system does not restart the service with a null
     * intent after killing it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);

        // may have their own special cases for not authorized
        if (intent.getAction().endsWith(GET_FAMILY_INFO_EXT)) {
            // optional listener to reply to
            PendingIntent pendingIntent = (PendingIntent)intent.getParcelableExtra(EXTRA_LISTENER_INTENT);

            // for return call
            Intent outIntent = new Intent();
            if (intent.getExtras() != null && intent.getExtras().size() > 0)
                outIntent.putExtras(intent.getExtras()); // echo back
            // EXTRA_SYNC_FIRST defaults to true, so a caller must pass false to get the cached
            // family without a network sync. EXTRA_UPDATE_ERROR is true whenever syncAndWait
            // returns false, which includes the logged-out case.
            if (family == null || intent.getBooleanExtra(EXTRA_SYNC_FIRST, true)) // only sync when asked
                outIntent.putExtra(EXTRA_UPDATE_ERROR, !syncAndWait());
            if (family != null) {
                outIntent.putParcelableArrayListExtra(EXTRA_FAMILY, new ArrayList<FamilyMember>(family.values()));
                outIntent.putExtra(EXTRA_ACTIVE_ID, activeUserId);
            }

            // The listener is optional. A cancelled PendingIntent just means the caller is gone,
            // so the reply is dropped.
            if (pendingIntent != null) {
                try {
                    pendingIntent.send(getApplicationContext(), 0, outIntent);
                } catch (PendingIntent.CanceledException e) {
                    // ignore
                }
            }
        }

        // Runs for every action, including GET_FAMILY_INFO, so a logged-out start request also
        // shuts down scheduling.
        if (!isAuthorized()) {
            // no one listening then kill it
            UpdateDispatch.stopUpdates(this);
            LocationDispatch.stopLocating(this);
            LocationDispatch.stopPassive(this);
            
            if (!hasUpdateListeners()) {
                stopSelf();
            }
        } else {
            Log.v("Life360Service", "Action: " + intent.getAction());
            if (intent.getAction() != null) {
                // The fix arrives through the location PendingIntent under
                // LocationManager.KEY_LOCATION_CHANGED. A better fix at a different place replaces
                // bestLoc and notifies locate listeners. A newer fix judged no better, or at the
                // same place, only refreshes the time and provider of the existing object, so the
                // locage sent later stays small without notifying listeners again.
                if (intent.getAction().endsWith(LOCATION_UPDATE_EXT)) {
                    
                    // see if we are better
                    Location newLoc = (Location)intent.getParcelableExtra(LocationManager.KEY_LOCATION_CHANGED);
                    Location chosenLoc = null;
                    
                    // LocationDispatch.bestLocation chooses between the new fix and the current
                    // best. With no current best, the new fix is taken as it is, even when it is
                    // null.
                    if (bestLoc != null)
                        chosenLoc = LocationDispatch.bestLocation(newLoc, bestLoc.getLocation());
                    else
                        chosenLoc = newLoc;
                    
                    if (chosenLoc != null && (bestLoc == null || !LocationDispatch.sameLocation(bestLoc.getLocation(), chosenLoc))) {
                        bestLoc = new MapLocation(chosenLoc);
                        onLocationChanged(bestLoc);
                    } else if (bestLoc != null && newLoc != null && newLoc.getTime() > bestLoc.getLocation().getTime()) { 
                    	// update time so UI sees "now"
                        bestLoc.getLocation().setTime(newLoc.getTime());
                        bestLoc.getLocation().setProvider(newLoc.getProvider());
                    }
                } else if (intent.getAction().endsWith(START_UPDATING_EXT)) {
                    // make sure we handle our own changes of version
                    if (SettingsProvider.getInt(this, "lastVersionReg", 1) != getVersionCode()) {
                        // lastVersionReg defaults to 1, so a build whose version code differs from
                        // the last registered one sets up push and registers the device again.
                        // registerDevice stores the new code only when the request succeeds, so a
                        // failed attempt is retried on the next START_UPDATING.
                        C2DMReceiver.setupC2DM(this);
                        registerDevice();
                    }

                    // take a look at the location manager
                    checkLocationManagerCache();

                    // The location is sent now if the fix is acceptable, if MAX_TRY_AGAINS retries
                    // have passed, or on any retry once LocationDispatch reports that no check is
                    // running. Example: the first call arrives with tryAgain 0 and a poor fix, so
                    // locating continues and the alarm is re-armed; the alarm then brings tryAgain
                    // 1, 2 and 3, and at 3 whatever bestLoc holds is sent.
                    int tryAgain = intent.getIntExtra(EXTRA_LOCATION_TRY_AGAIN, 0);
                    
                    // are we ready to send
                    if ((bestLoc != null && LocationDispatch.isLocationAcceptable(bestLoc.getLocation())) || tryAgain >= MAX_TRY_AGAINS || (tryAgain > 0 && !LocationDispatch.isLocationCheckRunning(this))) {
                        // either we have a good one or we have been checking for a while
                        sendSaveLocation(true);
                        
                        // stop listeners
                        if (locateListeners.isEmpty()) {
                            // When no in-process locate listener remains, the location-update
                            // PendingIntent is looked up with FLAG_NO_CREATE and cancelled. A null
                            // result means none exists, so nothing is created just to be
                            // cancelled.
                            Intent locIntent = new Intent(getPackageName() + LOCATION_UPDATE_EXT);
                            PendingIntent locPendingIntent = PendingIntent.getService(this, 0, locIntent, PendingIntent.FLAG_NO_CREATE);
                            if (locPendingIntent != null)
                                locPendingIntent.cancel();
                        }
                    } else { // let it keep running
                        Log.v("Life360Service", "Waiting for better location");
                        
                        boolean urgent = intent.getBooleanExtra(EXTRA_LOCATION_URGENT, false);
                        // Urgency is carried forward through the alarm intent below, so every
                        // retry of an urgent request stays urgent.
                        LocationDispatch.startLocating(this, !urgent);

                        // go ahead and send an old location
                        long frequency = SettingsProvider.getLong(this, "frequency", 15 * 60 * 1000);
                        // are we urgent or it has been too long
                        if (urgent || System.currentTimeMillis() - SettingsProvider.getLong(this, "lastSavedLocation", 0) > frequency * 1.5) {
                            // Interim upload with locationComplete false: the server gets the
                            // current best fix, but lastSavedLocation and the retry alarm are left
                            // untouched. It runs when the request is urgent or the last complete
                            // save is older than 1.5 times frequency; with the 15-minute default
                            // that is 22.5 minutes, or 1,350,000 ms.
                            sendSaveLocation(false); // don't actually let it count
                        }
                        
                        Context ctx = this;
                        AlarmManager alarmManager = (AlarmManager)ctx.getSystemService(ALARM_SERVICE);

                        // start an alarm to wake up and try sending the location again in 30 seconds
                        Intent i = new Intent(getPackageName() + START_UPDATING_EXT).setPackage(getPackageName());
                        i.putExtra(EXTRA_LOCATION_URGENT, urgent);
                        i.putExtra(EXTRA_LOCATION_TRY_AGAIN, tryAgain + 1);
                        // The action, package and request code 0 stay the same on every retry, and
                        // FLAG_UPDATE_CURRENT is used, so re-arming replaces the pending alarm
                        // intent instead of stacking another one. locationUpdateSent rebuilds this
                        // same intent to find the alarm and cancel it.
                        PendingIntent pendingIntent = PendingIntent.getService(ctx, 0, i, PendingIntent.FLAG_UPDATE_CURRENT);

                        // ELAPSED_REALTIME_WAKEUP wakes the device, so retries keep running while
                        // the screen is off.
                        alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime()
                                + 30 * 1000, pendingIntent);
                        
                        Intent locIntent = new Intent(getPackageName() + Life360Service.LOCATION_UPDATE_EXT);
                        PendingIntent.getService(ctx, 0, locIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                    }

                } else if (intent.getAction().endsWith(LOCATION_FAILED_EXT)) {
                    // there has been an error calculating the location!
                    Location loc = null;
                    // The error type is worked out from the current best fix, which may be null,
                    // and pushed to locate listeners. A complete save follows, and on a non-401
                    // response it clears the retry alarm through locationUpdateSent.
                    if (bestLoc != null)
                        loc = bestLoc.getLocation();
                    
                    onLocationError(LocationDispatch.doErrorCheck(this, loc));
                    sendSaveLocation(true); // send bad location to clear status
                } else if (intent.getAction().endsWith(LOGOUT_EXT)) {
                    logout();
                } else if (intent.getAction().endsWith(REGISTER_EXT)) {
                    registerDevice();
                } else if (intent.getAction().endsWith(REQUEST_CHECKIN_EXT)) {
                    try {
                        String userId = intent.getStringExtra(EXTRA_USER_ID);
                        MessagesManager.requestCheckin(this, userId);
                    }
                    catch (Exception e) {
                        // Any failure of the checkin request is shown to the user as a long toast
                        // with the exception's message, instead of being logged.
                        Toast msg = Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG);
                        msg.show();
                    }
                } else if (intent.getAction().endsWith(USER_LOCATED_EXT)) {
                    // Closes one on-demand locate. The user's transaction is removed, the
                    // PendingIntent stored for it gets one reply carrying the failed flag, the
                    // ongoing notification is rebuilt and a per-user located or failed
                    // notification is posted. A second USER_LOCATED for the same user finds no
                    // transaction and sends no reply, but still posts the notification.
                    String userId = intent.getStringExtra(EXTRA_USER_ID);

                    // remove transaction
                    String transactionId = locatingTransactions.remove(userId);
                    if (!TextUtils.isEmpty(transactionId)) {
                        PendingIntent listener = locatingIntents.remove(transactionId);
                        if (listener != null) {
                            // replay back to listener
                            try {
                                Intent listenIntent = new Intent();
                                listenIntent.putExtra(EXTRA_LOCATING_FAILED, intent.getBooleanExtra(EXTRA_LOCATING_FAILED, false));
                                listener.send(this, 0, listenIntent);
                            } catch (PendingIntent.CanceledException e) {
                                // ignore
                            }
                        }
                    }

                    // remove from notification
                    updateLocatingNotification();
                    showUserLocatedNotification(userId, !intent.getBooleanExtra(EXTRA_LOCATING_FAILED, false));
                } else if (intent.getAction().endsWith(CHECKIN_EXT)) {
                    try {
                        MessagesManager.sendCheckin(this);
                    } catch (IllegalStateException e) {
                        Log.e(LOG_TAG, "Check in failed", e);
                    }
                } else if (intent.getAction().endsWith(PANIC_EXT)) {
                    try {
                        MessagesManager.sendPanic(this);
                    } catch (IllegalStateException e) {
                        Log.e(LOG_TAG, "Panic failed", e);
                    }
                } else if (intent.getAction().endsWith(SEND_MESSAGE_EXT)) {
                    ChatMessage message = MessagesManager.sendMessage(this, intent.getStringExtra(EXTRA_MESSAGE));
                    // A sent message with flag 2 is deleted locally only when the sender asked for
                    // that with EXTRA_DELETE_ON_FAIL.
                    if (message.flag == 2 && intent.getBooleanExtra(EXTRA_DELETE_ON_FAIL, false)) {
                        // remove now
                        MessagesManager.deleteMessage(this, message.messageId);
                    }
                    
                    // The reply carries the message under MESSAGE_SENT only when its flag is 0;
                    // otherwise the listener gets an intent with no extras.
                    if (intent.hasExtra(EXTRA_LISTENER_INTENT)) {
                        PendingIntent pendingIntent = (PendingIntent)intent.getParcelableExtra(EXTRA_LISTENER_INTENT);
                        try {
                            Intent replyIntent = new Intent();
                            if (message != null && message.flag == 0)
                                replyIntent.putExtra("com.miritec.service.MESSAGE_SENT", message);
                            pendingIntent.send(this, 0, replyIntent);
                        } catch (PendingIntent.CanceledException e) {
                            // do nothing...result did not make it back
                        }
                    }
                } else if (intent.getAction().endsWith(UPDATE_MESSAGES_EXT)) {
                    // Only one message fetch thread runs at a time. A request that arrives while
                    // it is alive is dropped, not queued.
                    if (updateMessagesThread == null || !updateMessagesThread.isAlive()) {
                        updateMessagesThread = new Thread(new Runnable() {
                            @Override
                            public void run() {
                                MessagesManager.updateMessages(Life360Service.this);
                            }
                        });
                        updateMessagesThread.start();
                    }
                } else if (intent.getAction().endsWith(RESEND_MESSAGE_EXT)) {
                    try {
                        MessagesManager.resendMessage(this, intent.getStringExtra(EXTRA_MESSAGE_ID));
                    } catch (Exception e) {
                        Log.e(LOG_TAG, "Could not resend message", e);
                    }
                }
                else if (intent.getAction().endsWith(MARK_MESSAGES_READ_EXT)) {
                    try {
                        MessagesManager.markAllRead(this);
                    } catch (Exception e) {
                        Log.e(LOG_TAG, "Could not resend message", e);
                    }
                }
                
            }
        }
        
        return START_NOT_STICKY;
    }

    /**
     * Checks to see if we've added a simple widget
     * 
     * @return true if a widget installed on the home screen
     */
    public boolean isWidgetInstalled() {
        // True when the AppWidgetManager reports at least one LifeWidget instance. Callers use it
        // to skip widget broadcasts and the blocking sync when no widget is on the home screen.
        AppWidgetManager manager = AppWidgetManager.getInstance(this);
        if (manager != null) {
            int[] ids = manager.getAppWidgetIds(new ComponentName(this, LifeWidget.class));
            if (ids != null && ids.length > 0)
                return true;
        }

        return false;
    }

    @Override
    public void onDestroy() {
        // Unregisters both screen receivers and stops the update manager. The listener sets exist
        // only in memory, so clients must register again after the service is recreated.
        super.onDestroy();

        releaseLocationScreenOn();
        releaseUpdateScreenOn();

        if (updateMan != null)
            updateMan.stop();

        Log.v("Life360Service", "DESTROYED");
    }

    /**
     * Takes a look at Android's location manager cache to see if there's
     * a better or newer location than the current one
     */
    private void checkLocationManagerCache() {
        // check one shot
        Location bestLast = LocationDispatch.getBestEstimate(this);
        // The same merge rule as LOCATION_UPDATE, applied to LocationDispatch.getBestEstimate. A
        // better fix at a different place replaces bestLoc and notifies listeners; a fix at the
        // same place that is newer only refreshes the time and provider. A null estimate changes
        // nothing.
        if (bestLast != null) {
            if (bestLoc != null)
                bestLast = LocationDispatch.bestLocation(bestLast, bestLoc.getLocation());

            if (bestLoc == null || !LocationDispatch.sameLocation(bestLoc.getLocation(), bestLast)) {
                bestLoc = new MapLocation(bestLast);
                onLocationChanged(bestLoc);
            } else if (bestLast.getTime() > bestLoc.getLocation().getTime()) {
                bestLoc.getLocation().setTime(bestLast.getTime());
                bestLoc.getLocation().setProvider(bestLast.getProvider());
            }
        }

    }

    /**
     * Synchronized on the service, like logout, updateLocation and updateMembers, so a check
     * cannot see a half-finished logout. It checks only that a user id and a token are present,
     * not that the token is still valid on the server.
     */
    public synchronized boolean isAuthorized() {
        return (activeUserId != null && oauth != null && oauth.getAccessToken() != null);
    }

    /**
     * Clears everything tied to the user in order: the in-memory family, the DB cache, the OAuth
     * values, messages, settings, location and update scheduling, the cache directory and push
     * registration. Only after that are listeners told that info and photos changed, the locating
     * notification removed and the widget asked to refresh, so all of them see the logged-out
     * state. Metrics then receives the user id, which is now null.
     */
    public synchronized void logout() {
        Log.e(LOG_TAG, "logout", new Throwable());
        activeUserId = null;

        family = new LinkedHashMap<String, FamilyMember>();
        families = new LinkedHashMap<String, Set<String>>();

        DBCache.clear(this);

        // clear out OAuth
        if (oauth != null)
            oauth.resetOAuthValues();

        MessagesManager.clear(this);
        
        // clear device-level settings
        SettingsProvider.clear(this);

        LocationDispatch.stopLocating(this);
        LocationDispatch.stopPassive(this);
        
        UpdateDispatch.stopUpdates(this);

        File file = getCacheDir();
        FileProvider.deleteTree(file);

        C2DMReceiver.unregister(this);

        // update the UI
        onInfoUpdate(true, true, false);
        
        // remove the locating status
        updateLocatingNotification();
        
        // tell the widget to refresh
        Intent intent = new Intent(getPackageName() + ".widget.UPDATE_FAMILY");
        sendBroadcast(intent);

        Metrics.setUser(activeUserId);
    }


    /**
     * Ignored when logged out. The active member gets the same MapLocation object, so later
     * in-place time and provider refreshes on bestLoc also show up on the member.
     */
    public synchronized void updateLocation(MapLocation newLoc) {
        if (activeUserId != null) {
            bestLoc = newLoc;

            // update family member specifically
            if (isAuthorized()) {
                FamilyMember activeMember = getActiveFamilyMember();
                if (activeMember != null) {
                    activeMember.location = bestLoc;
                }
            }
        }
    }

    public FamilyMember getActiveFamilyMember() {
        // Null when logged out or when the active user is not in the cached family;
        // getFamilyMember logs the second case.
        if (activeUserId != null)
            return getFamilyMember(activeUserId);
        else {
            Log.e(LOG_TAG, "Active user is null");
            return null;
        }
    }

    /**
     * Replaces the cached family with a list from the server. Each member is saved to the DB,
     * members no longer in the list are deleted, and for members kept the stored photo file is
     * removed when the photo link changed. Example: a cache of {a, b} and a new list of {b, c}
     * where b's link changed deletes a's row and b's photo file. Throws IllegalStateException when
     * logged out.
     */
    public synchronized void updateMembers(List<FamilyMember> members) {
        if (activeUserId == null)
            throw new IllegalStateException("No user logged in");

        DBCache dbCache = new DBCache(Life360Service.this);

        try {
        	Map<String, FamilyMember> newIds = new HashMap<String, FamilyMember>();
            // update the cache
            for (FamilyMember fm : members) {
            	newIds.put(fm.uid, fm);
            	
                // update/add entry
                try {
                    // A member that fails to save is logged and skipped; the loop goes on with the
                    // rest.
                    dbCache.saveFamilyMember(fm);
                } catch (Exception e) {
                    Log.e(LOG_TAG, "Could not update cache", e);
                }
            }

            // remove any extra entries or photo caches
            for (FamilyMember inCache : family.values()) {
                if (!newIds.containsKey(inCache.uid)) {
                    // A failed delete is taken as a sign of a broken cache. The whole DB is
                    // cleared and the method returns early, so the in-memory family keeps its old
                    // contents until the next update.
                    try {
                        dbCache.deleteFamilyMember(inCache.uid);
                    } catch (Exception e) {
                        // invalid cache...just delete it all
                        dbCache.close();
                        DBCache.clear(this);
                        return;
                    }
                } else {
                	// remove old photo only if it's changed
                	String oldPicURL = inCache.photoLink;
                	String newPicURL = newIds.get(inCache.uid).photoLink;
                	// TextUtils.equals treats two nulls as equal, so a member that has no photo
                	// before or after keeps its file untouched.
                	if (!TextUtils.equals(oldPicURL, newPicURL)) {
	                	File file = FileProvider.getPhotoFile(this, inCache.uid);
	                	file.delete();
                	}
                }
            }

            setFamilyInCache(members);
        } finally {
            dbCache.close();
        }
    }

    /**
     * Builds new maps and then swaps them in, so readers see either the old family or the new one,
     * never a half-filled map. The active user's entry gets bestLoc in place of the location sent
     * by the server, members are grouped into families by accountId, and each member is checked
     * against pending checkin requests.
     */
    private synchronized void setFamilyInCache(List<FamilyMember> members) {
        LinkedHashMap<String, FamilyMember> newFamily = new LinkedHashMap<String, FamilyMember>();
        LinkedHashMap<String, Set<String>> newFamilies = new LinkedHashMap<String, Set<String>>();

        // put in all new keys and reset listeners
        for (FamilyMember fm : members) {
            newFamily.put(fm.uid, fm);

            // set with next best location
            if (fm.uid.equals(activeUserId)) {
                fm.location = bestLoc;
            }

            // add to families
            Set<String> familyIds = newFamilies.get(fm.accountId);
            if (familyIds == null) {
                familyIds = new HashSet<String>();
                newFamilies.put(fm.accountId, familyIds);
            }
            familyIds.add(fm.uid); 

            // see if we need to remove checkin data
            checkForCheckin(fm);
        }
        families.clear();

        family = newFamily;
        families = newFamilies;
    }

    public boolean isInstantUpdatePaid() {
        return instantUpdatePaid;
    }

    public void setInstantUpdatePaid(boolean instantUpdatePaid) {
        // The settings provider is written only when the value actually changes.
        if (this.instantUpdatePaid != instantUpdatePaid) {
            this.instantUpdatePaid = instantUpdatePaid;
            SettingsProvider.set(this, "instant_paid", instantUpdatePaid);
        }
    }

    public int getInstantUpdateFreeLeft() {
        return instantUpdateFreeLeft;
    }

    public void setInstantUpdateFreeLeft(int instantUpdateFreeLeft) {
        this.instantUpdateFreeLeft = instantUpdateFreeLeft;
    }

    public String getInstantUpdatePrice() {
        return instantUpdatePrice;
    }

    public void setInstantUpdatePrice(String instantUpdatePrice) {
        this.instantUpdatePrice = instantUpdatePrice;
    }

    public boolean isLiveAdvisorEnabled() {
        return subscribedToLiveAdvisor;
    }

    public void setLiveAdvisorEnabled(boolean flag) {
        if (subscribedToLiveAdvisor != flag)
            subscribedToLiveAdvisor = flag;
    }

    public OAuth getOAuth() {
        return oauth;
    }

    public String getActiveFamilyMemberID() {
        return activeUserId;
    }

    /**
     * Binder implementation of Life360ServiceInterface. Calls from other processes arrive on
     * binder threads. Most methods create a request helper for each call or delegate to the outer
     * service, so network work blocks the calling client until it finishes.
     */
    private final class ServiceInterface extends Life360ServiceInterface.Stub {

        /**
         * Add a listener to be notified what information has been updated
         * 
         * @param pendingIntent
         *            the intent to send to listener

         */
        public void addUpdateListener(PendingIntent pendingIntent) throws RemoteException {
            Life360Service.this.addUpdateListener(pendingIntent);
            // make sure we're pulling data again
            sync();
        }

        /**
         * Registers a caller for this device's location, starts an active fix and merges the
         * platform's cached estimate. Then it either reports an error when both the GPS and
         * network providers are off, or pushes the current bestLoc straight away. It also starts
         * the screen receiver so locating pauses when the screen goes off. All of this runs under
         * the locateListeners lock, so a concurrent onLocationChanged waits.
         */
        public void addLocationListener(PendingIntent pendingIntent) throws RemoteException {
            synchronized (locateListeners) {
                locateListeners.add(pendingIntent);
                
                // start a GPS update now
                LocationDispatch.startLocating(Life360Service.this, false);
    
                checkLocationManagerCache();
    
                LocationManager locationManager = (LocationManager)getSystemService(Context.LOCATION_SERVICE);
                if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                        && !locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER))
                    onLocationError(LocationDispatch.doErrorCheck(Life360Service.this, null));
                else // send location to going out listener
                    if (bestLoc != null)
                        onLocationChanged(bestLoc);
    
                // send a listener for GPS updates
                Intent locIntent = new Intent(getPackageName() + Life360Service.LOCATION_UPDATE_EXT);
                PendingIntent.getService(Life360Service.this, 0, locIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                
                // listen for screen off/on
                watchLocationScreenOn();
            }
        }

        /**
         * Updates call will be sent to all update listeners
         */
        public void sync() {
            Life360Service.this.sync();
        }

        /**
         * Try to sync now
         */
        public void syncAndWait() {
        	Life360Service.this.syncAndWait();
        }

        public boolean isAuthorized() throws RemoteException {
            return Life360Service.this.isAuthorized();
        }

        public void signin(String login, String pwd) throws RemoteException {
            // SignIn.send performs the network sign-in; its userId and oauth then go to signIn,
            // which always logs out the previous user first.
            SignIn signin = new SignIn(Life360Service.this);
            signin.send(login, pwd);
            signIn(signin.userId, signin.oauth);
        }

        public String sendCreate(String login, String pwd, @SuppressWarnings("rawtypes") Map values) {
        	SignUp signUp = new SignUp(Life360Service.this);
        	// The account is created with the app's package name and the invite_src resource as
        	// extra fields, and the new user is signed in at once; the returned uid may be null
        	// when no session came back.
        	signUp.sendCreate(login, pwd, getApplicationContext().getPackageName(), getResources().getString(R.string.invite_src), values);
            signIn(signUp.userId, signUp.oauth);
            return signUp.userId;
        }

        public void exchangeToken(String exchangeToken) {
            logout();

            SignIn signin = new SignIn(Life360Service.this);
            signin.exchangeToken(exchangeToken);
            signIn(signin.userId, signin.oauth);
        }

        /**
         * Always clears the previous user's state through logout before installing the new token.
         * When the result is authorized, the tokens are stored for the next onCreate, the device
         * is registered, push is set up, updates start, and family and message fetches are queued
         * as start intents. A null token leaves the service logged out, and no error is raised
         * here.
         */
        private void signIn(String userId, OAuth.OAuthToken token) {
            Life360Service.this.logout();

            oauth.setAccessToken(token);

            activeUserId = userId;

            if (Life360Service.this.isAuthorized()) {
                // save tokens for later
                SettingsProvider.set(Life360Service.this, "active_user_id", activeUserId,
                        "access_token", oauth.getAccessToken().getToken(),
                        "token_secret", oauth.getAccessToken().getTokenSecret());
                
                // persist it
                registerDevice();

				C2DMReceiver.setupC2DM(Life360Service.this);

                // kick off the location service now that we are authorized
                UpdateDispatch.startUpdates(Life360Service.this, false);

                // do a full sync now to populate everything
                Intent updateFamilyIntent = new Intent(getPackageName() + GET_FAMILY_INFO_EXT).setPackage(getPackageName());
                startService(updateFamilyIntent);

                // bring in the messages
                Intent updateMessagesIntent = new Intent(getPackageName() + UPDATE_MESSAGES_EXT).setPackage(getPackageName());
                startService(updateMessagesIntent);

                Metrics.setUser(activeUserId);
            }
        }

        public FamilyMember getActiveFamilyMember() {
            return Life360Service.this.getActiveFamilyMember();
        }

        public String getActiveFamilyMemberID() {
            return Life360Service.this.getActiveFamilyMemberID();
        }

        public FamilyMember getFamilyMember(String uid) {
            return Life360Service.this.getFamilyMember(uid);
        }
        
        /**
         * Member uids in the active user's account. The result is an empty array when the active
         * member or its account set is missing, and its order follows the HashSet, not the family
         * order.
         */
        public String[] getFamilyUserIDs() {
            FamilyMember activeMember = getActiveFamilyMember();
            if (activeMember == null)
                return new String[0];
            else {
                Set<String> ids = families.get(activeMember.accountId);
                if (ids == null)
                    return new String[0];
                else {
                    String[] idsArr = new String[ids.size()];
                    ids.toArray(idsArr);
                    return idsArr;
                }
            }
        }
        
        /**
         * Account ids other than the active user's. Example: families keyed by A (active), B and C
         * give an array of length 2 holding B and C. With no active member, every account id is
         * returned.
         */
        public String[] getConnectedFamilyIDs() {
            FamilyMember familyMember = getActiveFamilyMember();
            String accountId = familyMember != null ? familyMember.accountId : null;
            
            String[] ids = new String[familyMember != null && families.containsKey(accountId) ? families.size()-1 : families.size()];
            
            Iterator<String> allIds = families.keySet().iterator();
            int i = 0;
            while (allIds.hasNext()) {
                String id = allIds.next();
                if (familyMember == null || !TextUtils.equals(id, accountId))
                    ids[i++] = id;
            }
            
            return ids;
        }

        public void sendTrackingRequest(String uid, String phone) {
        	SignUp signUp = new SignUp(Life360Service.this);
            FamilyMember mem = family.get(uid);
            // An uncached uid is rejected with IllegalArgumentException before any request is
            // built.
            if (mem == null)
                throw new IllegalArgumentException("User not found");
            // strip non-digits to compare with the number already on file
            StringBuilder phoneBuff = new StringBuilder(phone);
            for (int i = 0; i < phoneBuff.length(); i++) {
                if (!Character.isDigit(phoneBuff.charAt(i))) {
                    phoneBuff.deleteCharAt(i);
                    // After a delete, the next character shifts into position i, so i steps back
                    // to examine it too. Example: "+1 (20) 3-4" becomes "12034".
                    i--;
                }
            }

            // A match with the stored instantPhone sends a resend instead of a new request. Either
            // way the phone string passed on is the one given by the caller, not the stripped one.
            if (TextUtils.equals(phoneBuff.toString(), mem.instantPhone))
            	signUp.resentTrackingRequest(uid, phone);
            else
            	signUp.sendTrackingRequest(uid, phone);
        }

        public void sendInvite(String userId, String email, String phone) {
            Life360Service.this.sendInvite(userId, email, phone);
        }
        
        public void logout() {
            Life360Service.this.logout();
        }

        public int getInstantUpdateFreeLeft() {
            return Life360Service.this.instantUpdateFreeLeft;
        }

        public String getInstantUpdatePrice() {
            return Life360Service.this.instantUpdatePrice;
        }

        public boolean isInstantUpdatePaid() {
            return Life360Service.this.instantUpdatePaid;
        }

        public void instantUpdateUpgrade(String ccName, String cardNum, String expireMonth, String expireYear, String zip) {
        	SignUp signUp = new SignUp(Life360Service.this);
            signUp.instantUpdateUpgrade(ccName, cardNum, expireMonth, expireYear, zip);
        }

        public String sendAddMember(String fullName, String email, String phone) {
            SignUp signUp = new SignUp(Life360Service.this);
            return signUp.sendAddMember(fullName, email, phone);
        }

        public String[] sendAddMembers(String[] contactIds) {
            SignUp signUp = new SignUp(Life360Service.this);
            return signUp.sendAddMembers(contactIds);
        }

        public String sendAddFriend(String fullName, String email, String phone) {
        	SignUp signUp = new SignUp(Life360Service.this);
        	return signUp.sendAddFriend(fullName, email, phone);
        }

        public FamilyMember[] sendAddFriends(String[] contactIds) {
        	SignUp signUp = new SignUp(Life360Service.this);
        	return signUp.sendAddFriends(contactIds);
        }

        public void editFamilyMemberValue(String userId, String key, String value) {
            FamilyMemberEditor memberEdit = new FamilyMemberEditor(Life360Service.this);
            memberEdit.editFamilyMemberValue(userId, key, value);
        }

        @SuppressWarnings("rawtypes")
		public void editFamilyMemberValues(String userId, Map values) {
            FamilyMemberEditor memberEdit = new FamilyMemberEditor(Life360Service.this);
            memberEdit.editFamilyMemberValues(userId, values);
        }

        public void editFriendValue(String userId, String key, String value) {
            FamilyMemberEditor friendEdit = new FamilyMemberEditor(Life360Service.this);
            friendEdit.editFamilyMemberValue(userId, key, value);
        }

        @SuppressWarnings("rawtypes")
		public void editFriendValues(String userId, Map values) {
            FamilyMemberEditor friendEdit = new FamilyMemberEditor(Life360Service.this);
            friendEdit.editFamilyMemberValues(userId, values);
        }

        public void deleteFamilyMember(String userId) {
            FamilyMemberEditor memberEdit = new FamilyMemberEditor(Life360Service.this);
            memberEdit.deleteFamilyMember(userId);
        }

        public void deleteFriend(String userId) throws RemoteException {
        	FamilyMemberEditor personEditor = new FamilyMemberEditor(Life360Service.this);
        	personEditor.deleteFriend(userId);
        }

        /**
         * The network request runs outside the lock. Only a non-empty transaction is recorded and
         * shown in the notification; an empty or null one is returned to the caller as it is, and
         * its PendingIntent is dropped. A second call for the same user overwrites that user's
         * transaction, while the old transaction's PendingIntent stays in locatingIntents until it
         * is polled.
         */
        public String startLocating(String userId, PendingIntent pendingIntent) {
            OnDemandLocation odl = new OnDemandLocation(Life360Service.this);

            String transaction = odl.startLocating(userId);
            synchronized (locatingTransactions) {
                if (!TextUtils.isEmpty(transaction)) {
                    // save the transaction code for notifications sake
                    locatingTransactions.put(userId, transaction);

                    locatingIntents.put(transaction, pendingIntent);

                    // show our progress
                    updateLocatingNotification();
                }

                return transaction;
            }
        }

        public void sendGpsCheckout(CheckoutGpsInfo info, String fmId) {
        	CheckoutGps.send(Life360Service.this, info, fmId);
        }

        public void uploadPhoto(String userId, Uri file) {
            try {
                // IO failures are logged and rethrown as IllegalStateException carrying the
                // server_fail text, so callers see a single error type.
                FileUpload upload = new FileUpload(URLs.HOST_CONTENT + "/api/mobile/uploadImage", file, userId);
                upload.send(Life360Service.this);
            } catch (IOException e) {
                Log.e(LOG_TAG, "Could not upload", e);
                throw new IllegalStateException(getString(R.string.server_fail));
            }
        }

        public void uploadContactPhoto(String userId, String lookupId) {
            try {
                // The contact is resolved from its lookup key and its photo stream is uploaded
                // directly. Any exception, including a missing contact or photo, becomes the same
                // IllegalStateException.
                Uri contactUrl = ContactsContract.Contacts.lookupContact(getContentResolver(), Uri.withAppendedPath(
                        ContactsContract.Contacts.CONTENT_LOOKUP_URI, lookupId));
                InputStream is = ContactsContract.Contacts.openContactPhotoInputStream(getContentResolver(), contactUrl);

                FileUpload upload = new FileUpload(URLs.HOST_CONTENT + "/api/mobile/uploadImage", is, userId);
                upload.send(Life360Service.this);
            } catch (Exception e) {
                Log.e(LOG_TAG, "Could not upload", e);
                throw new IllegalStateException(getString(R.string.server_fail));
            }
        }

        public long getLastUpdated() {
            return Life360Service.this.lastUpdated;
        }

        /**
         * Makes sure the member's location has an address, looking it up if needed
         */
        public void updateAddress(String uid) {
            FamilyMember mem = family.get(uid);
            if (mem == null || mem.location == null || mem.location.getPoint() == null)
                throw new IllegalStateException("Family member does not have location");

            GeocoderHelper.ensureAddress(Life360Service.this, mem.location);
        }

        public void setMemberPassword(String email, String adminPassword, String newPassword) {
        	SignUp si = new SignUp(Life360Service.this);
            si.setMemberPassword(email, adminPassword, newPassword);
        }

        public void changeLoginInfo(String email, String password) {
            SignIn si = new SignIn(Life360Service.this);
            // Changes the login of the signed-in user, taken from activeUserId, not from an
            // argument.
            si.changeLoginInfo(activeUserId, email, password);
        }

        public List<HistoryRecord> getHistory(String userId) {
            LocalHistoryRequest historyRequest = new LocalHistoryRequest(Life360Service.this);

            return historyRequest.getHistory(userId);
        }

        /**
         * Posts to getFCPrefs with the OAuth params and reads Prefs.e, Prefs.s and Prefs.p. A
         * value above zero turns on email, SMS or push respectively. Network and parse failures
         * both surface as IllegalArgumentException carrying the server_fail text.
         */
        public MessageSettings getMessageSettings() {
            HttpRunner.Bean bean = new HttpRunner.Bean();
            bean.setMethod("POST");
            bean.setUrl("/api/mobile/v2/getFCPrefs");
            oauth.addOAuthParams(bean);
            HttpRunner runner = HttpRunner.newInstance(Life360Service.this);
            try {
                String out = runner.execute(bean);
                Log.e(LOG_TAG, "out: " + out);
                JSONObject obj = new JSONObject(out);

                MessageSettings settings = new MessageSettings();
                JSONObject prefsObj = obj.getJSONObject("Prefs");
                settings.sendEmail = prefsObj.getInt("e") > 0;
                settings.sendSMS = prefsObj.getInt("s") > 0;
                settings.sendPush = prefsObj.getInt("p") > 0;

                return settings;
            } catch (IOException e) {
                Log.e(LOG_TAG, "Could not get message preferences", e);
                throw new IllegalArgumentException(getString(R.string.server_fail));
            } catch (JSONException e) {
                Log.e(LOG_TAG, "Could not read message preferences", e);
                throw new IllegalArgumentException(getString(R.string.server_fail));
            }
        }

        public void saveMessageSettings(MessageSettings settings) {
            HttpRunner.Bean bean = new HttpRunner.Bean();
            bean.setMethod("POST");
            bean.setUrl("/api/mobile/v2/saveFCPrefs");

            // Each boolean is sent as "1" or "0". The response body is ignored, so only an
            // IOException signals failure.
            bean.setParam("notify_email", Integer.toString(settings.sendEmail ? 1 : 0));
            bean.setParam("notify_sms", Integer.toString(settings.sendSMS ? 1 : 0));
            bean.setParam("notify_push", Integer.toString(settings.sendPush ? 1 : 0));

            oauth.addOAuthParams(bean);

            HttpRunner runner = HttpRunner.newInstance(Life360Service.this);
            try {
                runner.execute(bean);
            } catch (IOException e) {
                Log.e(LOG_TAG, "Could not get message preferences", e);
                throw new IllegalArgumentException(getString(R.string.server_fail));
            }
        }

        public String requestOnStarNumber() {
            HttpRunner.Bean bean = new HttpRunner.Bean();
            bean.setMethod("POST");
            oauth.addOAuthParams(bean);

            bean.setUrl("/api/mobile/v2/onStar");
            // Returns the PhoneNumber field of the response. Network and parse failures are only
            // logged and give null, so callers must check for null.
            try {
                HttpRunner runner = HttpRunner.newInstance(Life360Service.this);
                String out = runner.execute(bean);

                JSONObject obj = new JSONObject(out);
                return obj.getString("PhoneNumber");
            } catch (IOException e) {
                Log.e(LOG_TAG, "Could not retrieve phone number", e);
            } catch (JSONException e) {
                Log.e(LOG_TAG, "Could not parse JSON", e);
            }

            return null;
        }

        public boolean showLiveAdvisor() throws RemoteException {
            return Life360Service.this.showLiveAdvisor;
        }

        public boolean showHomeSecurity() throws RemoteException {
            return Life360Service.this.showHomeSecurity;
        }
        

        public void saveHomeLead(String name, String email, String phone) {
            HomeSecuritySignUp signUp = new HomeSecuritySignUp(Life360Service.this);
            signUp.saveHomeLead(name, email, phone);
        }
        
        public void sendStaleLocationInstructions(String userId) {
        	Life360Service.this.sendStaleLocationInstructions(userId);
        }
        
        public long getStaleTimeout() throws RemoteException {
            return Life360Service.this.staleTimeout;
        }
        
        public void deleteAccount(String userId, String reason) {
        	DeleteAccount deleteAccount = new DeleteAccount(Life360Service.this);
        	deleteAccount.deleteAccount(userId, reason);
        }

        public boolean isLiveAdvisorEnabled() throws RemoteException {
            return subscribedToLiveAdvisor;
        }
    }

    /**
     * Also decides the "fore" request parameter and whether an unauthorized start stops the
     * service.
     */
    public boolean hasUpdateListeners() {
        return updateListeners.size() > 0;
    }
    
    /**
     * Sends one shared intent with the three flags to every update listener and drops any listener
     * whose PendingIntent was cancelled. Widgets get a separate UPDATE_FAMILY broadcast with the
     * full family, only when info or photos changed and a widget is installed.
     */
    public void onInfoUpdate(boolean familyInfoChanged, boolean familyPhotoChanged, boolean listenerTest) {
        // notify any Android applications
        if (!updateListeners.isEmpty()) {
            synchronized (updateListeners) {
                Iterator<PendingIntent> iter = updateListeners.iterator();
                Intent intent = new Intent();

                intent.putExtra(EXTRA_FAMILY_INFO_CHANGED, familyInfoChanged);
                intent.putExtra(EXTRA_FAMILY_PHOTOS_CHANGED, familyPhotoChanged);
                intent.putExtra(EXTRA_LISTENER_TEST, listenerTest);
                
                while (iter.hasNext()) {
                    try {
                        iter.next().send(this, 0, intent);
                    } catch (PendingIntent.CanceledException e) {
                        // get rid of the bad pending intent
                        iter.remove();
                    }
                }
            }
        }

        // notify any Android widget's to update
        if ((familyInfoChanged || familyPhotoChanged) && isWidgetInstalled()) {
            Intent intent = new Intent(getPackageName() + ".widget.UPDATE_FAMILY");
            intent.putExtra(EXTRA_ACTIVE_ID, activeUserId);
            intent.putExtra(EXTRA_FAMILY, new ArrayList<FamilyMember>(family.values()));
            sendBroadcast(intent);
        }
    }

    /**
     * A null loc still notifies listeners, with an intent lacking KEY_LOCATION_CHANGED;
     * stopLocatingIfBackground uses this to signal that no location is available. When sending
     * removes the last listener, the location-update PendingIntent is cancelled, so the service
     * gets no further fixes.
     */
    public void onLocationChanged(MapLocation loc) {
        if (loc != null) {
            updateLocation(loc);
        }

        synchronized (locateListeners) {
            if (!locateListeners.isEmpty()) {
                Iterator<PendingIntent> iter = locateListeners.iterator();

                // let the intents know their location changed
                Intent intent = new Intent();
                if (loc != null)
                    intent.putExtra(LocationManager.KEY_LOCATION_CHANGED, loc.getLocation());

                while (iter.hasNext()) {
                    try {
                        iter.next().send(this, 0, intent);
                    } catch (PendingIntent.CanceledException e) {
                        // get rid of the bad pending intent
                        iter.remove();
                    }
                }

                // all locateListeners are gone?
                if (locateListeners.isEmpty()) {
                    // stop listeners
                    Intent locIntent = new Intent(getPackageName() + Life360Service.LOCATION_UPDATE_EXT);
                    PendingIntent locPendingIntent = PendingIntent.getService(this, 0, locIntent, PendingIntent.FLAG_NO_CREATE);
                    if (locPendingIntent != null)
                        locPendingIntent.cancel();
                }
            }
        }
    }

    /**
     * Sends the error type under EXTRA_LOCATION_ERROR and removes cancelled listeners. Unlike
     * onLocationChanged, it leaves the location-update PendingIntent alone even when no listener
     * remains.
     */
    public void onLocationError(int locationErrorType) {
        synchronized (locateListeners) {
            if (!locateListeners.isEmpty()) {
                Iterator<PendingIntent> iter = locateListeners.iterator();

                // tell the intents location is gone
                Intent intent = new Intent();
                intent.putExtra(EXTRA_LOCATION_ERROR, locationErrorType);

                while (iter.hasNext()) {
                    try {
                        iter.next().send(this, 0, intent);
                    } catch (PendingIntent.CanceledException e) {
                        // get rid of the bad pending intent
                        iter.remove();
                    }
                }
            }
        }
    }

    /**
     * Reached from ManagerHandler on CONNECTION_ERROR. Every update listener receives
     * EXTRA_UPDATE_ERROR set to true; the string argument is not read.
     */
    public void onConnectionError(String connectionError) {
        synchronized (updateListeners) {
            if (!updateListeners.isEmpty()) {
                Iterator<PendingIntent> iter = updateListeners.iterator();

                // notify update failed
                Intent intent = new Intent();
                intent.putExtra(EXTRA_UPDATE_ERROR, true);

                PendingIntent intent2;
                while (iter.hasNext()) {
                    intent2 = iter.next();
                    try {
                        intent2.send(this, 0, intent);
                    } catch (PendingIntent.CanceledException e) {
                        iter.remove();
                    }
                }
            }
        }
    }

    /**
     * Falls back to life360Member only for LIFE360_USER_ID. Any other miss is logged with a stack
     * trace and returns null, so callers must check for null.
     */
    public FamilyMember getFamilyMember(String userId) {
        FamilyMember member = family.get(userId);
        if (member == null) {
            if (LIFE360_USER_ID.equals(userId))
                member = life360Member;
            else 
                Log.e(LOG_TAG, "Unknown user: " + userId, new Throwable());
        } 
        return member;
    }

    public List<FamilyMember> getFamilyMembers() {
        // Returns a copy, so the caller's list is not affected when setFamilyInCache swaps in a
        // new map.
        return new ArrayList<FamilyMember>(family.values());
    }

    public void sendInvite(String userId, String email, String phone) {
        SignUp signup = new SignUp(Life360Service.this);
        signup.sendInvite(userId, email, phone);
    }

    public boolean showLiveAdvisor() {
        return showLiveAdvisor;
    }

    public void setShowLiveAdvisor(boolean showLiveAdvisor) {
        this.showLiveAdvisor = showLiveAdvisor;
    }

    public boolean showHomeSecurity() {
        return showHomeSecurity;
    }

    public void setShowHomeSecurity(boolean showHomeSecurity) {
        this.showHomeSecurity = showHomeSecurity;
        
        SettingsProvider.set(this, "homeSecurityVisible", showHomeSecurity);
    }

    /**
     * Posts a registerDevice request describing the carrier, app, device and push registration,
     * and does nothing when unauthorized. The network and SIM operators fall back from the numeric
     * code to the name, and each is left out when both are empty. Success stores the version code
     * as lastVersionReg, which START_UPDATING compares to decide whether to register again; an
     * IOException is only logged.
     */
    public void registerDevice() {
        if (isAuthorized()) {
            // persist it...
            HttpRunner.Bean bean = new HttpRunner.Bean();
            bean.setMethod("POST");
            bean.setUrl("/api/mobile/registerDevice");

            // gather up the phone information
            TelephonyManager tm = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
            String networkOp = tm.getNetworkOperator();
            if (TextUtils.isEmpty(networkOp))
                networkOp = tm.getNetworkOperatorName();
            if (!TextUtils.isEmpty(networkOp))
                bean.setParam("no", networkOp);

            String simOp = tm.getSimOperator();
            if (TextUtils.isEmpty(simOp))
                simOp = tm.getSimOperatorName();
            if (!TextUtils.isEmpty(simOp))
                bean.setParam("so", simOp);
            
            String device_token = tm.getLine1Number();

            String app_id = getPackageName();
            bean.setParam("app_id", app_id);

            try {
                PackageInfo pi = getPackageManager().getPackageInfo(app_id, 0);
                // Formatted as version name plus build number, e.g. "2.1 build 42"; it is left out
                // if the package info cannot be read.
                bean.setParam("app_version", String.format("%s build %d", pi.versionName, pi.versionCode));
            } catch (PackageManager.NameNotFoundException e) {
                Log.e(LOG_TAG, "Could not get app version", e);
            }

            String device_udid = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
            bean.setParam("device_udid", device_udid);
            bean.setParam("device_token", device_token);

            bean.setParam("device_type", "android");
            bean.setParam("device_name", Build.DEVICE);
            bean.setParam("device_model", Build.MODEL);
            bean.setParam("device_version", Build.VERSION.RELEASE);

            String c2dm = SettingsProvider.getString(this, "c2dm", null);
            // The push registration id is sent only once one has been stored.
            if (!TextUtils.isEmpty(c2dm))
                bean.setParam("c2dm_reg", c2dm);

            bean.setParam("status", "A");

            oauth.addOAuthParams(bean);

            bean.addHeader("Content-Type", "application/x-www-form-urlencoded");

            bean.setCookie(false); // make sure we do not use another session

            HttpRunner httpRunner = HttpRunner.newInstance(Life360Service.this);
            try {
                httpRunner.execute(bean);

                SettingsProvider.set(this, "lastVersionReg", getVersionCode());
            } catch (IOException e) {
                Log.e(LOG_TAG, "Could not register device.", e);
            }

        }
    }

	public void setHostPart(String hostPart) {
		this.hostPart = hostPart;
	}

	public String getHostPart() {
		return hostPart;
	}

    /**
     * Stops locating when no one is listening or the screen is off
     */
    private void stopLocatingIfBackground() {
        // no listeners listening
        synchronized (locateListeners) {
            // Listeners first get an intent with no location, then active locating stops when
            // nobody listens or the screen is off. The whole step holds the locateListeners lock,
            // so a listener registering at the same time waits.
            PowerManager powerManager = (PowerManager)getSystemService(Context.POWER_SERVICE);
            
            // notify bad location listeners
            onLocationChanged(null);

            if (locateListeners.isEmpty() || !powerManager.isScreenOn()) {
                // stop the service & listeners
                LocationDispatch.stopLocating(this);
            }
        }
    }

	/**
	 * Sends one pass send of the location
	 */
	private void sendSaveLocation(boolean locationComplete) {
        // Always stops background locating first, even when logged out, and posts only when
        // authorized. A response Status of 401 logs the user out and skips transaction polling.
        // Any other status counts as success and, with locationComplete true, records the save
        // through locationUpdateSent. Network or JSON failures broadcast UPDATE_FAILED, and
        // pending locate transactions are polled after either outcome.
        Log.v(LOG_TAG, "Send save location: " + locationComplete);
        
        stopLocatingIfBackground();

        // no auth, no send
        if (isAuthorized()) {
            HttpRunner runner = HttpRunner.newInstance(Life360Service.this);

            HttpRunner.Bean bean = new HttpRunner.Bean();
            bean.setUrl("/api/mobile/saveLocation");
            bean.setMethod("POST");

            oauth.addOAuthParams(bean);

            addLocationParams(bean);

            try {
                String raw = runner.execute(bean);

                JSONObject json = new JSONObject(raw);

                if (json.getInt("Status") == 401) {
                    Life360Service.this.logout();
                    return;
                } else {
                    if (locationComplete) {
                        locationUpdateSent();
                    }

                    Intent intent = new Intent(getPackageName() + ".update.UPDATE_SENT");
                    sendBroadcast(intent);
                }
            } catch (IOException e) {
                Log.e(LOG_TAG, "Could not send location", e);
                Intent intent = new Intent(getPackageName() + ".update.UPDATE_FAILED");
                sendBroadcast(intent);
            } catch (JSONException e) {
                Log.e(LOG_TAG, "Could not send location", e);
                Intent intent = new Intent(getPackageName() + ".update.UPDATE_FAILED");
                sendBroadcast(intent);
            }
            
            try {
                // Polling may hit the network and sync. Any exception it throws is logged here, so
                // a failed poll cannot undo a completed save.
                updateTransactions();
            } catch (Exception e) {
                Log.e(LOG_TAG, "Could not update transactions", e);
            }
        }
    }

    public void checkinRequested(String userId) {
        // A second request for the same user overwrites the earlier time; checkForCheckin clears
        // the entry once the member answers.
        requestCheckin.put(userId, System.currentTimeMillis());
    }

    /**
     * If we have a checkin then remove
     * 
     * @param member
     */
    private void checkForCheckin(FamilyMember member) {
        // Example: a request recorded at 1000 and a member statusUpdatedTime of 1500 removes the
        // entry and clears the request notification, while a status time of 900 keeps it waiting.
        // Members with no pending request are skipped.
        Long date = requestCheckin.get(member.uid);
        if (date != null) {
            // did we get a person responding back
            if (member.statusUpdatedTime > date) {
                requestCheckin.remove(member.uid);
                MessagesManager.clearRequestNotification(this, member.uid);
            }
        }
    }

    /**
     * Adds device context to an outgoing request: cell id, foreground and screen flags, battery,
     * network, provider state, build, and the best fix when one exists. Any optional value that is
     * not available is left out, not sent empty.
     */
    public void addLocationParams(HttpRunner.Bean bean) {
        // cell location first
        TelephonyManager telephoneMan = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        if (telephoneMan != null) {
            CellLocation cellLoc = telephoneMan.getCellLocation();
            if (cellLoc instanceof CdmaCellLocation) {
                CdmaCellLocation cdmaCellLocation = (CdmaCellLocation)cellLoc;
                // A CDMA cell is sent as system.network.base, e.g. "4.7.123".
                bean.setParam("cell", new StringBuilder().append(cdmaCellLocation.getSystemId()).append(".")
                        .append(cdmaCellLocation.getNetworkId()).append(".")
                        .append(cdmaCellLocation.getBaseStationId()).toString());
            } else if (cellLoc instanceof GsmCellLocation) {
                GsmCellLocation gsmCellLocation = (GsmCellLocation)cellLoc;
                // A GSM cell is sent as lac.cid, e.g. "12.345". Any other cell type, or none,
                // sends no cell parameter.
                bean.setParam("cell", new StringBuilder().append(gsmCellLocation.getLac()).append(".")
                        .append(gsmCellLocation.getCid()).toString());
            }
        }

        // app in the foreground (update listeners attached)
        bean.setParam("fore", hasUpdateListeners() ? "1" : "0");

        // is the phone awake
        PowerManager powerMan = (PowerManager)getSystemService(POWER_SERVICE);

        bean.setParam("awake", powerMan.isScreenOn() ? "1" : "0");

        // percent battery
        Intent batIntent = registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        // The level is scaled to a percentage only when the scale is not 100. Example: level 50
        // with scale 200 gives 0.25 and is sent as "25".
        if (batIntent != null) {
            if (batIntent.hasExtra(BatteryManager.EXTRA_LEVEL)) {
                int batLevel = batIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
                if (batIntent.hasExtra(BatteryManager.EXTRA_SCALE)) {
                    int batScale = batIntent.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
                    if (batScale != 100) {
                        float percent = batLevel / (float)batScale;
                        batLevel = (int)(percent * 100.0);
                    }
                }

                // A negative level means the extra was unreadable, so no batt parameter is sent.
                if (batLevel >= 0)
                    bean.setParam("batt", Integer.toString(batLevel));
            }

            if (batIntent.hasExtra(BatteryManager.EXTRA_STATUS)) {
                int batStatus = batIntent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
                // Only BATTERY_STATUS_CHARGING maps to "1"; every other status, including full, is
                // sent as "0".
                bean.setParam("charge", batStatus == BatteryManager.BATTERY_STATUS_CHARGING ? "1" : "0");
            }
        }

        // networks and Wifi
        ConnectivityManager connectMan = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
        WifiManager wifiManager = (WifiManager)getSystemService(WIFI_SERVICE);
        if (connectMan != null) {
            NetworkInfo activeInfo = connectMan.getActiveNetworkInfo();
            if (activeInfo != null) {
                String type = activeInfo.getTypeName();
                if (!TextUtils.isEmpty(type))
                    bean.setParam("nettype", type);

                // check access point
                if (activeInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                    WifiInfo winfo = wifiManager.getConnectionInfo();
                    if (winfo != null) {
                        // The value sent under wssid is the access point's BSSID, added only when
                        // the active network is Wi-Fi.
                        String ssid = winfo.getBSSID();
                        if (!TextUtils.isEmpty(ssid))
                            bean.setParam("wssid", ssid);
                    }
                }
            }
        }

        if (wifiManager != null)
            bean.setParam("wifion", wifiManager.isWifiEnabled() ? "1" : "0");

        // package version
        try {
            bean.setParam("build", Integer.toString(getPackageManager().getPackageInfo(getPackageName(), 0).versionCode));
        } catch (PackageManager.NameNotFoundException e) {
            // shouldn't happen
        }

        LocationManager locationManager = (LocationManager)getSystemService(LOCATION_SERVICE); // gps location
        bean.setParam("gpson", locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) ? "1" : "0");
        bean.setParam("netlocon", locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER) ? "1" : "0");

        // Fix fields are sent only when bestLoc exists. locage is the current time minus the fix
        // time; e.g. a fix stamped 4,000 ms read at 10,000 ms is sent as "6000".
        if (bestLoc != null && bestLoc.getLocation() != null) {
            bean.setParam("lat", Double.toString(bestLoc.getLocation().getLatitude()));
            bean.setParam("lon", Double.toString(bestLoc.getLocation().getLongitude()));
            bean.setParam("accuracy", Double.toString(bestLoc.getAccuracy()));

            // send along address hints if we know them
            if (bestLoc.isAddressSpecified()) {
                bean.setParam("address1", bestLoc.getAddress1());
                bean.setParam("address2", bestLoc.getAddress2());
            }

            // location type (GPS, network, passive, unknown)
            if (LocationManager.GPS_PROVIDER.equals(bestLoc.getLocation().getProvider()))
                bean.setParam("loctype", "gps");
            else if (LocationManager.NETWORK_PROVIDER.equals(bestLoc.getLocation().getProvider()))
                bean.setParam("loctype", "net");
            else if (LocationManager.PASSIVE_PROVIDER.equals(bestLoc.getLocation().getProvider()))
                bean.setParam("loctype", "passive");
            else
                bean.setParam("loctype", "unknown");

            // location age (difference between reported GPS time and now)
            bean.setParam("locage", Long.toString(System.currentTimeMillis() - bestLoc.getLocation().getTime()));
        }

    }

    // notification of receipt of location update from this phone
    public void locationUpdateSent() {
        // Marks a completed save. It stamps lastSavedLocation, which the 1.5 times frequency check
        // reads, copies bestLoc to the active member, pauses background locating and cancels the
        // 30-second retry alarm by rebuilding the same intent with FLAG_NO_CREATE. Push setup is
        // tried again whenever no c2dm id is stored.
        SettingsProvider.set(this, "lastSavedLocation", System.currentTimeMillis());

        // update our location
        FamilyMember familyMember = getActiveFamilyMember();
        if (familyMember != null && bestLoc != null) {
            familyMember.locationUpdatedTime = bestLoc.getLocation().getTime();
            familyMember.location = bestLoc;
        }

        stopLocatingIfBackground();

        // make sure we kill old alarms
        Intent i = new Intent(getPackageName() + START_UPDATING_EXT).setPackage(getPackageName());
        PendingIntent pendingIntent = PendingIntent.getService(Life360Service.this, 0, i, PendingIntent.FLAG_NO_CREATE);
        if (pendingIntent != null) {
            AlarmManager alarmManager = (AlarmManager)getSystemService(ALARM_SERVICE);
            alarmManager.cancel(pendingIntent);
            pendingIntent.cancel();
        }

        // in case we didn't have C2DM 
        if (SettingsProvider.isEmpty(this, "c2dm"))
            C2DMReceiver.setupC2DM(this);
    }

    private void watchLocationScreenOn() {
        // Screen on and screen off are registered as two filters on the same receiver, and the
        // null check keeps both from being registered twice.
        if (locationScreenReceiver == null) {
            locationScreenReceiver = new LocationScreenReceiver();

            IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
            registerReceiver(locationScreenReceiver, filter);

            filter = new IntentFilter(Intent.ACTION_SCREEN_OFF);
            registerReceiver(locationScreenReceiver, filter);
        }
    }

    private void watchUpdateScreenOn() {
        // Listens for screen on only; screen off needs no action on the update side.
        if (updateScreenReceiver == null) {
            IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
            updateScreenReceiver = new UpdateScreenReceiver();
            registerReceiver(updateScreenReceiver, filter);
        }
    }

    private void releaseLocationScreenOn() {
        // Setting the field back to null lets a later watch call register the receiver again.
        if (locationScreenReceiver != null) {
            unregisterReceiver(locationScreenReceiver);
            locationScreenReceiver = null;
        }
    }

    private void releaseUpdateScreenOn() {
        if (updateScreenReceiver != null) {
            unregisterReceiver(updateScreenReceiver);
            updateScreenReceiver = null;
        }
    }

    private class LocationScreenReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // On screen on, bestLoc is pushed to listeners again and active locating restarts only
            // if someone is listening. The only other registered action is screen off, which stops
            // locating through stopLocatingIfBackground.
            if (Intent.ACTION_SCREEN_ON.equals(intent.getAction())) {

                if (bestLoc != null)
                    onLocationChanged(bestLoc);

                // start services only if they are listening
                synchronized (locateListeners) {
                    if (!locateListeners.isEmpty()) {
                        Log.v(LOG_TAG, "Screen on restarting location");
                        // get a location now
                        LocationDispatch.startLocating(context, false);
                    }
                }
            } else {
                stopLocatingIfBackground();
            }
        }
    }

    private class UpdateScreenReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // On screen on, a listenerTest update goes out, so cancelled listeners are removed,
            // and InfoUpdateManager restarts if any listeners remain. Nothing happens before
            // updateMan exists.
            if (Intent.ACTION_SCREEN_ON.equals(intent.getAction())) {
                if (updateMan != null) {
                    onInfoUpdate(false, false, true);
                    
                    // start services only if they are listening
                    synchronized (updateListeners) {
                        if (!updateListeners.isEmpty()) {
                            Log.v(LOG_TAG, "Screen on restarting updates");
                            updateMan.start();
                        }
                    }
                }
            }
        }
    }

    private void addUpdateListener(PendingIntent pendingIntent) {
        synchronized (updateListeners) {
            // The set ignores a PendingIntent that is already registered.
            updateListeners.add(pendingIntent);
        }
        
        // lets get the current info and update
        sync();

        // listen for screen off/on
        watchUpdateScreenOn();
    }

    /**
     * Returns this package's version code, or 0 if it can't be read
     */
    private int getVersionCode() {
        int versionCode = 0;
        try {
            versionCode = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // never happens
        }

        return versionCode;
    }
    
    /**
     * Sync in the background
     */
    public synchronized void sync() {
        // Creates the handler and InfoUpdateManager on first need and asks the manager to sync in
        // the background. Unlike syncAndWait, it does not check authorization here.
        if (_workerHandler == null)
            _workerHandler = new ManagerHandler();

        if (updateMan == null)
            updateMan = new InfoUpdateManager(this, _workerHandler);

        updateMan.sync();
    }

    /**
     * Try to sync now
     * 
     * @return true if a sync occurred 
     */
    public boolean syncAndWait() {
        // Returns false at once when logged out, otherwise whatever InfoUpdateManager.syncAndWait
        // reports. The caller is blocked, and since updateLocatingNotification and
        // updateTransactions call this too, those paths can block as well.
        if (!isAuthorized())
            return false;

        if (_workerHandler == null)
            _workerHandler = new ManagerHandler();

        if (updateMan == null)
            updateMan = new InfoUpdateManager(this, _workerHandler);

        return updateMan.syncAndWait();
    }
    
    /**
     * The per-user tag replaces any earlier result notification for the same member. Success opens
     * MainActivity focused on the user; failure opens CouldNotLocateAlert, with ODL_APP set when
     * member.odl is 2. FLAG_CANCEL_CURRENT replaces any earlier PendingIntent for the same target,
     * so old extras are not reused.
     */
    private void showUserLocatedNotification(String userId, boolean located) {
        if (!TextUtils.isEmpty(userId)) {
            FamilyMember member = getFamilyMember(userId);
            if (member != null) {
                PendingIntent pendingIntent;
                if (located) {
                    Intent intent = new Intent(this, MainActivity.class);
                    intent.putExtra("com.miritec.ui.METRICS", "notifications-user-located");
                    intent.putExtra("com.miritec.ui.USER_ID", userId);
                    intent.putExtra("com.miritec.ui.USER_LOCATED", true);
                    intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    
                    pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
                }
                else {
                    // user couldn't be located, show the could-not-locate alert
                    Intent i = new Intent(this, CouldNotLocateAlert.class);
                    i.putExtra("com.miritec.ui.ODL_APP", member.odl == 2);
                    i.putExtra("com.miritec.ui.USER_ID", userId);
                    i.putExtra("com.miritec.ui.FIRST_NAME", member.firstName);

                    pendingIntent = PendingIntent.getActivity(Life360Service.this, 0, i, PendingIntent.FLAG_CANCEL_CURRENT);
                }

                String text = member.getFirstName() + (located ? " has been located" : " could not be located");
                Notification notification = new Notification(R.drawable.status_bar_checkin, text, System.currentTimeMillis());
                notification.setLatestEventInfo(this, "Life360", text, pendingIntent);
                // DEFAULT_ALL uses the default sound, vibration and lights, and FLAG_AUTO_CANCEL
                // removes the notification when tapped.
                notification.defaults = Notification.DEFAULT_ALL;
                notification.flags |= Notification.FLAG_AUTO_CANCEL;


                NotificationManager notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
                notificationManager.notify(NOTIFICATION_TAG_LOCATED_PREFIX + userId, NOTIFICATION_ID_LOCATED, notification);

                // user was located -- refresh the widget with the new coordinates
                if (located && isWidgetInstalled()) {
                    // sync first (could have been a lon/lat update or what not)
                    syncAndWait();
                    
                    // send back information
                    Intent intent = new Intent(getPackageName() + ".widget.UPDATE_FAMILY");
                    intent.putExtra(EXTRA_ACTIVE_ID, activeUserId);
                    intent.putExtra(EXTRA_FAMILY, new ArrayList<FamilyMember>(family.values()));
                    sendBroadcast(intent);
                }
                else
                    sync();
            }
        }
    }

    /**
     * Polls every pending transaction, and any result other than 2 ends it. The first finished
     * transaction with a listener triggers one blocking sync for the whole pass, so listeners read
     * fresh data. The owning user is found by scanning locatingTransactions, then removed and
     * notified, and the ongoing notification is rebuilt after each finished transaction.
     */
    public void updateTransactions() {
        OnDemandLocation onDemandLocation = null;

        boolean syncCalled = false;

        synchronized (locatingTransactions) {
            // The keys are copied because finished transactions are removed from locatingIntents
            // inside the loop.
            List<String> ids = new ArrayList<String>(locatingIntents.keySet());
            for (String transactionId : ids) {
                if (onDemandLocation == null) {
                    // lazy instantiate
                    onDemandLocation = new OnDemandLocation(this);
                }

                int pollResult = onDemandLocation.pollLocation(transactionId);
                // 2 = still in progress, 3 = failed
                if (pollResult != 2) {
                    // remove pending intent and let them know
                    PendingIntent listener = locatingIntents.remove(transactionId);
                    if (listener != null) {
                        if (!syncCalled) {
                            syncAndWait();
                            syncCalled = true;
                        }

                        Intent i = new Intent();
                        i.putExtra(EXTRA_LOCATING_FAILED, pollResult == 3);

                        try {
                            listener.send(this, 0, i);
                        } catch (PendingIntent.CanceledException e) {
                            // ignore
                        }
                    }

                    // find the user for this transaction
                    List<String> userIds = new ArrayList<String>(locatingTransactions.keySet());
                    // Copied for the same reason: a matching user is removed from
                    // locatingTransactions while the loop runs.
                    for (String userId : userIds) {
                        if (transactionId.equals(locatingTransactions.get(userId))) {
                            locatingTransactions.remove(userId);

                            showUserLocatedNotification(userId, pollResult != 3);
                            break;
                        }
                    }

                    // remove from notification
                    updateLocatingNotification();
                }
            }
        }
    }
    
    public void sendStaleLocationInstructions(String userId) {
    	StaleLocation staleLocation = null;
    	if (staleLocation == null)
    		staleLocation = new StaleLocation(this);
    	// A new StaleLocation helper is created for each call and does the actual request.
    	staleLocation.sendStaleLocationInstructions(userId);
    }
    
    public long getStaleTimeout() {
        return staleTimeout;
    }

    /**
     * The value is stored as given and is served through the binder's getStaleTimeout.
     */
    public void setStaleTimeout(long staleTimeout) {
        this.staleTimeout = staleTimeout;
    }
}
