/*
 * Turns coordinates into a two-line address with the platform Geocoder and caches results per
 * MapLocation in a small map shared by all instances. ensureAddress ties these together. It checks
 * the cache and queries the Geocoder on a miss. It then stores the answer, writes it into the
 * location and calls markDeadAddress on it.
 */
package com.miritec.android.utils;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;

import com.google.android.maps.GeoPoint;
import com.miritec.android.data.map.MapLocation;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class GeocoderHelper {
	
	private static final String	LOG_TAG			= "GeocoderHelper";
	/**
	 * Static and created by the first constructor call, so checkCache and setCache need a
	 * GeocoderHelper to have been built first.
	 */
	private static GeocodeCache _geoCache = null;
	
	/**
	 * With LinkedHashMap's default insertion order, adding an eleventh key drops the oldest
	 * inserted one.
	 */
	private class GeocodeCache extends LinkedHashMap
	{
		private final int MAX_ENTRIES = 10;
		@Override
		protected boolean removeEldestEntry(Map.Entry eldest) {
			return size() > MAX_ENTRIES;
		}
		
		public String getKey(MapLocation l) {
			// Keys are exact microdegree integers, such as "37422006,-122084095", so only
			// identical points share an entry.
			return String.format("%d,%d", l.getLatitudeE6(), l.getLongitudeE6());
		}
	};
	
	public GeocoderHelper(Context context) {
		_geocoder = new Geocoder(context);
		if (_geoCache == null) {
			_geoCache = new GeocodeCache();
		}
	}

	public class LocationAddress {
		public String address1 = "";
		public String address2 = "";
		LocationAddress(String a1, String a2)
		{
			address1 = a1;
			address2 = a2;
		}
	}
	private Geocoder	_geocoder;

	public LocationAddress getAddressWithGeocoderApi(Location loc) throws IOException {
		return getAddressWithGeocoderApi(loc.getLatitude(), loc.getLongitude());
	}
	
	public LocationAddress getAddressWithGeocoderApi(GeoPoint gp) throws IOException {
		// E6 values are microdegrees: 37422006 becomes 37.422006.
		double lat = gp.getLatitudeE6() / 1E6;
		double lon = gp.getLongitudeE6() / 1E6;
		Log.d(LOG_TAG, "Latitude: " + lat);
		Log.d(LOG_TAG, "Longitude: " + lon);
		return getAddressWithGeocoderApi(lat, lon);
	}
	
	public LocationAddress getAddressWithGeocoderApi(double latitude, double longitude) throws IOException {
	
		LocationAddress res = new LocationAddress("", "");
		// Only the first result is used; an empty list throws IOException.
		List<Address> list = _geocoder.getFromLocation(latitude, longitude, 1);
		if (list.size() > 0) {
			final int maxAddressLineIndex = list.get(0).getMaxAddressLineIndex();
			if (maxAddressLineIndex >= 0) {
				res.address1 = list.get(0).getAddressLine(0);
				if (maxAddressLineIndex >= 1) {
					StringBuilder address2 = new StringBuilder(list.get(0).getAddressLine(1));
					// Trailing non-letters are trimmed from the second line: "Springfield, IL
					// 62701" becomes "Springfield, IL".
					while (address2.length() > 0 && !Character.isLetter(address2.charAt(address2.length() - 1))) {
						address2.deleteCharAt(address2.length() - 1);
					}
					res.address2 = address2.toString();
				}
			}
		} else {
			throw new IOException("No address found");
		}
		return res;
	}
	
	
	public static synchronized LocationAddress checkCache(MapLocation loc)
	{
		String key = _geoCache.getKey(loc);
		return (LocationAddress)_geoCache.get(key);
	}
	
	public static synchronized LocationAddress setCache(MapLocation loc, LocationAddress addr)
	{
		String key = _geoCache.getKey(loc);
		// Returns the previous entry for the key, or null.
		return (LocationAddress)_geoCache.put(key, addr);
	}
	
	public static void ensureAddress(Context ctx, MapLocation loc)
	{
		// Returns early, without marking the location, when it is null, can't be updated or has no
		// location.
		if (loc == null || !loc.canUpdateAddress() || loc.getLocation() == null)
			return;
		
		try {
			GeocoderHelper gh = new GeocoderHelper(ctx);
			LocationAddress addr = checkCache(loc);
			if (addr == null) {
				addr = gh.getAddressWithGeocoderApi(loc.getPoint());
				setCache(loc, addr);
			}
			// Geocoder errors skip this line and are logged and swallowed below.
			loc.setAddress(addr.address1, addr.address2);
			
		}
		catch (Exception e) 
		{
			Log.e(LOG_TAG, "Could not get address", e);
		}
		finally 
		{
			// Runs on success and failure alike.
			loc.markDeadAddress();
		}
	}
}
