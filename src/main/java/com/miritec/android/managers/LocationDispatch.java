/*
 * Runs location fixing on Android through broadcast PendingIntents. The network, GPS and passive
 * listeners and the timeout alarms each use an action string made from the package name plus a
 * suffix, and this same receiver gets their broadcasts. Whether such a PendingIntent exists
 * (looked up with FLAG_NO_CREATE) is the only state shared between calls: start paths register
 * nothing when it exists, and stop paths remove it and cancel it. Timeout alarms after 30 s
 * (network) and 60 s (GPS) check the best known fix and then either start GPS or start a
 * LOCATION_FAILED service. Static helpers score and compare fixes.
 */
package com.miritec.android.managers;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.wifi.WifiManager;
import android.os.PowerManager;
import android.os.PowerManager.WakeLock;
import android.os.SystemClock;
import android.telephony.CellLocation;

import com.miritec.android.database.SettingsProvider;
import com.miritec.android.utils.Log;

import java.util.List;

/**
 * Receives both the fixes and the timeout alarms that its own static methods schedule, and
 * onReceive tells them apart by action suffix.
 */
public class LocationDispatch extends BroadcastReceiver {

	public static final int LOCATION_UPDATE				= 1;
	public static final int LOCATION_ERROR				= LOCATION_UPDATE + 8;

	/**
	 * The low bits give causes (network provider disabled, Wi-Fi off, GPS off) and bits 24 and 25
	 * give the outcome; doErrorCheck ORs them into one int.
	 */
	public static final int LOCATION_ERROR_NETDISABLED	= 1 << 0;
	public static final int LOCATION_ERROR_WIFIOFF		= 1 << 1;
	public static final int LOCATION_ERROR_GPSOFF		= 1 << 2;

	public static final int LOCATION_ERROR_INACCURATE	= 1 << 24;
	public static final int LOCATION_ERROR_UNAVAILABLE	= 1 << 25;

	/**
	 * The wake locks are never released in code, so acquire(WAKE_LIMIT) lets them expire by
	 * themselves after 10 s.
	 */
	private static final int WAKE_LIMIT 			= 10000;

	public static final float ACCEPTABLE_ACCURACY_THRESHOLD = 50f;
	/**
	 * Zero here and in MIN_LOCATION_INTERVAL means no minimum movement and no minimum interval, so
	 * multiplying by 1000 or 60*1000 still yields 0.
	 */
	private static final int DISTANCE_THRESHOLD 			= 0;
	private static final int MIN_LOCATION_INTERVAL 			= 0;
	/**
	 * 90 s, used as the age limit both for a usable fix and for preferring the newer of two fixes.
	 */
	public static final int FRESH_LOCATION_THRESHOLD		= 1000 * 90;
	public static final int GPS_PROVIDER_TIMEOUT			= 1000 * 60;
	public static final int NETWORK_PROVIDER_TIMEOUT		= 1000 * 30;

	/**
	 * Each suffix is appended to the package name, and onReceive matches incoming actions with
	 * endsWith.
	 */
	private static final String LOCATION_NETWORK_ACTION_EXT	= ".location.LOCATION_NETWORK_UPDATE";
	private static final String LOCATION_GPS_ACTION_EXT		= ".location.LOCATION_GPS_UPDATE";
	public static final String NETWORK_PROVIDER_CHECK_EXT	= ".location.PROVIDER_CHECK_NET";
	public static final String GPS_PROVIDER_CHECK_EXT		= ".location.PROVIDER_CHECK_GPS";
	private static final String LOCATION_PASSIVE_ACTION_EXT	= ".location.LOCATION_PASSIVE_UPDATE";

	static String LOG_TAG = LocationDispatch.class.getSimpleName();

	/**
	 * Registers the passive listener only if the passive provider is enabled, no passive
	 * PendingIntent exists yet, and the "background_enable" setting (default true) is on.
	 */
	public static void startPassive(Context context) {
		LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

		if ( !lm.isProviderEnabled(LocationManager.PASSIVE_PROVIDER) )
				return;

		Intent intent =	new Intent(context.getPackageName() + LOCATION_PASSIVE_ACTION_EXT);
		// FLAG_NO_CREATE returns null unless a matching PendingIntent already exists, so this is
		// an existence check that creates nothing.
		PendingIntent plis = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_NO_CREATE);

		if ( plis != null || !SettingsProvider.getBoolean(context, "background_enable", true) )
				return;

		Log.v(LOG_TAG, "Start Passive");
		plis = PendingIntent.getBroadcast(context,
				0 /* no requestCode */, intent, PendingIntent.FLAG_UPDATE_CURRENT);

		lm.requestLocationUpdates(LocationManager.PASSIVE_PROVIDER, MIN_LOCATION_INTERVAL*60*1000, DISTANCE_THRESHOLD, plis);
	}

	public static void startLocating(Context context, boolean delayGPS) {

		Log.v(LOG_TAG, "Start locating");

		LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

		// Asks telephony to refresh the cell location, which can help the network provider.
		CellLocation.requestLocationUpdate();

		Intent intent = null;
		PendingIntent plis = null;

		intent =	new	Intent(context.getPackageName() + LOCATION_NETWORK_ACTION_EXT);
		plis = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_NO_CREATE);

		// Registers the network listener and arms its check only once, so a repeated call neither
		// adds a second listener nor pushes the 30 s alarm later.
		if ( plis == null ) {
			plis = PendingIntent.getBroadcast(context,
					0 /* no requestCode */, intent, PendingIntent.FLAG_UPDATE_CURRENT);

			lm.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, MIN_LOCATION_INTERVAL*1000, DISTANCE_THRESHOLD, plis);

			// Set up a network check
			Log.v(LOG_TAG, "Setting network provider check");
			AlarmManager alm = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);

			intent = new Intent(context.getPackageName() + NETWORK_PROVIDER_CHECK_EXT );
			PendingIntent netIntent	= PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
			// ELAPSED_REALTIME_WAKEUP fires even while the device sleeps; the broadcast reaches
			// the NETWORK_PROVIDER_CHECK_EXT branch of onReceive.
			alm.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + NETWORK_PROVIDER_TIMEOUT, netIntent);
		}

		// With delayGPS true and the network provider enabled, GPS is left for the network check
		// to start; otherwise it starts now.
		if ( !delayGPS || !lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER) )
			startGPS(context);

		// With both providers off, failure is reported at once, even though the network listener
		// above may already be registered.
		if ( !lm.isProviderEnabled(LocationManager.GPS_PROVIDER) && !lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER )) {
			Log.v(LOG_TAG, "No services available, Location failed" );

			PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
			WakeLock wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "L360-Loc-failed1");
			// The wake lock keeps the CPU awake for up to 10 s so the service start can proceed.
			wl.acquire(WAKE_LIMIT);

			Intent srvIntent = new Intent(context.getPackageName() + ".service.LOCATION_FAILED").setPackage(context.getPackageName());
			context.startService(srvIntent);
		}
	}

	/**
	 * Example: a null bestLoc with GPS and Wi-Fi off gives (1<<25)|(1<<2)|(1<<1) = 33554438.
	 */
	public static int doErrorCheck(Context context, Location bestLoc) {

		int flags = 0;
		if ( bestLoc == null )
			flags = LOCATION_ERROR_UNAVAILABLE;
		else
			flags = LOCATION_ERROR_INACCURATE;

		LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		if (!lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER))
			flags |= LOCATION_ERROR_NETDISABLED;

		if (!lm.isProviderEnabled(LocationManager.GPS_PROVIDER) )
			flags |= LOCATION_ERROR_GPSOFF;

		WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		// The null check covers devices that return no Wi-Fi service.
		if (wm != null && !wm.isWifiEnabled())
			flags |= LOCATION_ERROR_WIFIOFF;

		return flags;
	}

	public static void stopPassive(Context context) {
		LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

		if ( !lm.isProviderEnabled(LocationManager.PASSIVE_PROVIDER) )
			return;

		Intent intent =	new	Intent(context.getPackageName() + LOCATION_PASSIVE_ACTION_EXT);
		PendingIntent plis = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_NO_CREATE);

		if ( plis != null ) {
			lm.removeUpdates(plis);
			// Cancelling the PendingIntent makes later FLAG_NO_CREATE lookups return null, which
			// lets startPassive register again.
			plis.cancel();
		}
	}

	/*
	 * Stop any Low-power provider. Also stop GPS to ensure both
	 * are stopped when calling this method.
	 */
	public static void stopLocating(Context context) {

		Log.v(LOG_TAG, "Stop locating");

		LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

		// Looks up and cancels the network listener the same way; if none exists, this step is a
		// no-op.
		Intent intent =	new	Intent(context.getPackageName() + LOCATION_NETWORK_ACTION_EXT);
		PendingIntent plis = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_NO_CREATE);

		if ( plis != null ) {
			lm.removeUpdates(plis);
			plis.cancel();
		}

		// Cancel any and all network provider checks
		AlarmManager alm = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);

		intent = new Intent(context.getPackageName() + NETWORK_PROVIDER_CHECK_EXT );
		// Removing the check alarm also makes isLocationCheckRunning drop the network check.
		PendingIntent netIntent	= PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_NO_CREATE);

		if ( netIntent != null ) {
			alm.cancel(netIntent);
			netIntent.cancel();
		}

		stopGPS(context);
	}

	/**
	 * Registers GPS and arms its 60 s check only when no GPS PendingIntent exists, so a repeated
	 * call does not restart the timer.
	 */
	private static void startGPS(Context context) {

		Log.v(LOG_TAG, "Start GPS");

		LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		Intent intent =	new	Intent(context.getPackageName() + LOCATION_GPS_ACTION_EXT);
		PendingIntent plis = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_NO_CREATE);

		if ( plis == null ) {
			plis = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
			lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, MIN_LOCATION_INTERVAL*1000, DISTANCE_THRESHOLD, plis);

			// Gps alarm
			AlarmManager alm = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);

			intent = new Intent(context.getPackageName() + GPS_PROVIDER_CHECK_EXT );
			PendingIntent netIntent	= PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
			alm.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + GPS_PROVIDER_TIMEOUT, netIntent);
		}
	}

	/*
	 * Stops GPS updates and cancels the pending GPS provider check.
	 */
	public static void stopGPS(Context context) {

		Log.v(LOG_TAG, "Stop GPS");

		LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

		Intent intent = new	Intent(context.getPackageName() + LOCATION_GPS_ACTION_EXT);
		PendingIntent plis = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_NO_CREATE);
		if ( plis != null ) {
			lm.removeUpdates(plis);
			plis.cancel();
		}

		// Cancel any and all GPS provider checks
		AlarmManager alm = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);

		intent = new Intent(context.getPackageName() + GPS_PROVIDER_CHECK_EXT );
		PendingIntent netIntent	= PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_NO_CREATE);

		if ( netIntent != null ) {
			alm.cancel(netIntent);
			netIntent.cancel();
		}
	}

	@Override
	public void onReceive(Context context, Intent intent) {

		Log.v(LOG_TAG, "Action: "+intent.getAction());

		// An unauthorized state tears down every listener and alarm; a RuntimeException from the
		// check only drops this broadcast and stops nothing.
		try {
			if ( !SettingsProvider.isAuthorized(context) ) {
				stopLocating(context);
				stopPassive(context);
				return;
			}
		} catch (RuntimeException ex) { return; }

		String action = intent.getAction();

		if (action.endsWith(LOCATION_NETWORK_ACTION_EXT) || action.endsWith(LOCATION_GPS_ACTION_EXT) || action.endsWith(LOCATION_PASSIVE_ACTION_EXT))
		{
			// Broadcasts without a KEY_LOCATION_CHANGED extra are ignored, so only real fixes are
			// forwarded.
			Location location = intent.getParcelableExtra(LocationManager.KEY_LOCATION_CHANGED);
			if ( location != null ) {

				// Corrects the fix's time in place before the extras are handed on.
				fixFutureGPSTime(location);

				Intent srvIntent = new Intent( context.getPackageName() + ".service.LOCATION_UPDATE" ).setPackage(context.getPackageName());
				// The whole bundle is copied, so the service gets the fix under the same key.
				srvIntent.putExtras(intent.getExtras());
				context.startService(srvIntent);
			}
		}
		else if (action.endsWith(NETWORK_PROVIDER_CHECK_EXT) )
		{
			LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
			Location lastFix = getBestEstimate(context);

			// Always reset the check
			AlarmManager alm = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);

			intent = new Intent(context.getPackageName() + NETWORK_PROVIDER_CHECK_EXT );
			// The one-shot alarm has already fired; cancelling its PendingIntent lets
			// isLocationCheckRunning report false and lets startLocating arm a new check.
			PendingIntent netIntent	= PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_NO_CREATE);

			if ( netIntent != null ) {
				alm.cancel(netIntent);
				netIntent.cancel();
			}

			// If no recent result or lastFix is old start GPS if it's on
			if ( lastFix == null ||
				(System.currentTimeMillis()-lastFix.getTime()) > (LocationDispatch.GPS_PROVIDER_TIMEOUT) ||
				(lastFix.getAccuracy() > LocationDispatch.ACCEPTABLE_ACCURACY_THRESHOLD) ) {
				// Reached when there is no estimate, or it is over 60 s old, or its accuracy is
				// worse than 50 m. For example, a 40 s old fix with 80 m accuracy fails only the
				// accuracy test and still escalates.
				if ( lm.isProviderEnabled(LocationManager.GPS_PROVIDER) ) {
					startGPS(context);
				} else {
					PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
					WakeLock wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "L360-Loc-failed2");
					wl.acquire(WAKE_LIMIT);

					Intent srvIntent = new Intent(context.getPackageName() + ".service.LOCATION_FAILED").setPackage(context.getPackageName());
					context.startService(srvIntent);
				}
			}
		}
		else if (action.endsWith(GPS_PROVIDER_CHECK_EXT) )
		{
			// Always reset the check
			AlarmManager alm = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);

			intent = new Intent(context.getPackageName() + GPS_PROVIDER_CHECK_EXT );
			PendingIntent netIntent	= PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_NO_CREATE);

			if ( netIntent != null ) {
				alm.cancel(netIntent);
				netIntent.cancel();
			}


			// If we havn't got anything by now we're giving up on location
			Location lastFix = getBestEstimate(context);
			// This branch gives up only when there is no estimate or it is older than 120 s. For
			// example, a 100 s old fix reports no failure here.
			if ( lastFix == null || (System.currentTimeMillis()-lastFix.getTime()) > GPS_PROVIDER_TIMEOUT*2 ) {

				PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
				WakeLock wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "L360-Loc-failed3");
				wl.acquire(WAKE_LIMIT);

				Intent srvIntent = new Intent(context.getPackageName() + ".service.LOCATION_FAILED").setPackage(context.getPackageName());
				context.startService(srvIntent);
			}
		}
	}

	/**
	 * Returns true if either the network check or the GPS check PendingIntent still exists, which
	 * is so from arming until it fires or is cancelled.
	 */
	public static boolean isLocationCheckRunning(Context context) {

		Intent intent = null;
		PendingIntent pingIntent = null;

		intent = new Intent(context.getPackageName() + NETWORK_PROVIDER_CHECK_EXT );
		pingIntent	= PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_NO_CREATE);

		if ( pingIntent == null ) {

			intent = new Intent(context.getPackageName() + GPS_PROVIDER_CHECK_EXT );
			pingIntent	= PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_NO_CREATE);

			if ( pingIntent == null )
				return false;
		}

		return true;
	}

	/*
	 * Corrects GPS fixes whose time lies in the future: shifts them back a day,
	 * or zeroes the time if they are still too far ahead.
	 */
	private static Location fixFutureGPSTime(Location location) {

		if ( location == null ) return location;

		long mTime = location.getTime();

		final long adj = 1000*60;
		// Gives a one-minute tolerance, so only GPS fixes more than 60 s ahead of the clock are
		// changed.
		long timeNow = System.currentTimeMillis()+adj;

		// gps is known to fix mTime in the future
		if ( LocationManager.GPS_PROVIDER.equals(location.getProvider()) ) {

			if ( mTime > timeNow ) {

				// leap year conversion bug: time is ahead by one day
				long candidate = mTime-1000*60*60*24;

				// The threshold is now+180 s. A fix 24 h 30 s ahead becomes now+30 s and is kept;
				// a fix two days ahead is still a day ahead, so its time becomes 0. A fix 90 s
				// ahead is also moved back a full day.
				if ( candidate>timeNow+adj*2 ) {

					Log.e(LOG_TAG, "WTF GPS FUTURE TIME: mTime in future by "+ (mTime-timeNow)+"ms" );
					candidate = 0;

				} else {
					Log.e(LOG_TAG, "BCOM LEAPYEAR BUG: mTime in future by "+ (mTime-timeNow)+"ms" );
				}
				// Mutates the caller's Location and returns the same object.
				location.setTime(candidate);
			}
		}

		return location;
	}

	/*
	 * Returns the first scored best estimate location from the last know providers list.
	 */
	public static Location getBestEstimate(Context c) {

		// bAccuracy stays Float.MAX_VALUE until a fresh fix is chosen, and the stale branch uses
		// that value to know no fresh fix exists yet.
		float bAccuracy					= Float.MAX_VALUE;
		long  bTime						= Long.MIN_VALUE;
		Location bestResult				= null;
		Location validLocation 			= null;
		long timeNow					= System.currentTimeMillis();
		// A fix counts as fresh if its time is after now minus 90 s.
		long freshEnough				= timeNow-FRESH_LOCATION_THRESHOLD;

		LocationManager lm				= (LocationManager) c.getSystemService(Context.LOCATION_SERVICE);
		// getAllProviders includes disabled providers, so their last known fixes are considered
		// too.
		List<String> matchingProviders	= lm.getAllProviders();

		for ( String provider: matchingProviders )
		{
			validLocation = lm.getLastKnownLocation(provider);

			validLocation = fixFutureGPSTime(validLocation);

			if ( validLocation == null )
				continue;

			float accuracy = validLocation.getAccuracy();
			long mLocTime = validLocation.getTime();

			// Save new location if fresher and more accurate.
			if ( mLocTime > freshEnough && accuracy < bAccuracy )
			{
				// The most accurate fresh fix wins, and once one is chosen no stale fix can
				// replace it. For example, a network fix 30 s old at 40 m beats a GPS fix 200 s
				// old at 5 m.
				bestResult = validLocation;
				bAccuracy = accuracy;
				bTime = mLocTime;
			}

			// If no fresher fixes found (mTime < freshEnough),
			// keep the most recent stale coordinate.
			else if ( mLocTime < freshEnough && bAccuracy == Float.MAX_VALUE && mLocTime > bTime )
			{
				// With no fresh fix yet, bTime tracks the newest stale fix.
				bestResult = validLocation;
				bTime = mLocTime;
			}
		}

		return bestResult;
	}

	/**
	 * Equal means the same reference, both null, or exactly equal latitude, longitude and accuracy
	 * floats.
	 */
	public static boolean sameLocation(Location a, Location b) {
		boolean sameAsLastCoordinate = true;

		if ( a == b )
			return true;

		if ( a == null || b == null )
			return false;

		if ( a.getLatitude() != b.getLatitude() ||
			 a.getLongitude() != b.getLongitude() ||
		      a.getAccuracy() != b.getAccuracy() )
			sameAsLastCoordinate = false;

		return sameAsLastCoordinate;
	}

	/**
	 * Returns the non-null one if the other is null. Otherwise it orders the two by time, then
	 * takes the newer when it is at least as accurate, over 90 s newer, or distant by isDistant.
	 * Example: newer 60 m, older 20 m, 30 s and 10 m apart gives the older one, since 10 > 45 and
	 * 10 > 15 are both false.
	 */
	public static Location bestLocation(Location nyu, Location old) {

		if ( nyu == null )
			return old;
		if ( old == null )
			return nyu;

		Location newer = nyu, older = old;

		// On equal times, old is treated as the newer fix.
		if ( nyu.getTime() <= old.getTime() ) {
			newer = old;
			older = nyu;
		}

		boolean chooseNew = false;

		if ( newer.getAccuracy() <= older.getAccuracy() ) // new more accurate
		{
			chooseNew = true;
		}
		else if ( newer.getTime() - older.getTime() > FRESH_LOCATION_THRESHOLD ) // age exceeds thresh
		{
			chooseNew = true;
		}
		else if ( isDistant(newer, older) ) // moved away from oldLocation
		{
			chooseNew = true;
		}

		return chooseNew ? newer : older;
	}

	/**
	 * Acceptable means at most 90 s old and an accuracy radius of at most 50 m, both bounds
	 * inclusive.
	 */
	public static boolean isLocationAcceptable(Location mLocation) {
		if (mLocation != null
				&& (System.currentTimeMillis()-mLocation.getTime()) <= FRESH_LOCATION_THRESHOLD
				&& mLocation.getAccuracy() <= ACCEPTABLE_ACCURACY_THRESHOLD ) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * True when the distance exceeds 75% of either accuracy radius, so the smaller radius decides.
	 * For example, radii of 20 m and 100 m with a distance of 16 m gives true, since 16 > 15.
	 */
	public static boolean isDistant(Location nyu, Location old) {
		final double factor = 0.75;
		float distance = nyu.distanceTo(old);
		return distance > nyu.getAccuracy() * factor || distance > old.getAccuracy() * factor ;
	}
}
