/*
 * Fetches offender records from the server through HttpRunner and turns the JSON replies into
 * Offender and OffenderInfo objects. getOffenderListForCenter posts a map centre and span,
 * handleGetOffendersList walks success, Details and offenders, and processDetails builds each
 * entry through processOffendersArrayItem. getOffenderInfo fetches one record by id, and
 * handleGetOffenderInfo adds the charge text from getOffence. Network and parse failures are
 * logged or swallowed, so callers get an empty list or null instead of an exception.
 */
package com.miritec.android.communication.http.requests;

import android.content.Context;
import android.location.Location;

import com.miritec.android.communication.http.HttpRunner;
import com.miritec.android.data.safety.Offender;
import com.miritec.android.data.safety.OffenderInfo;
import com.miritec.android.utils.Log;

import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LoadOffenders {

	private static final String LOG_TAG = "GetSexOffenders";
	/**
	 * Sent to the server as maxOffenders and also passed to processDetails as its size limit.
	 */
	private static final int MAX_OFFENDERS_COUNT = 100;

	private static final String RESULT_SUCCESS_KEY = "success";
	private static final String RESULT_DETAILS_KEY = "Details";
	private static final String RESULT_OFFENDERS_KEY = "offenders";
	private static final String RESULT_OFFENDER_KEY = "Offender";
	private static final String RESULT_OFFENDER_LAT_KEY = "latitude";
	private static final String RESULT_OFFENDER_LON_KEY = "longitude";
	private static final String RESULT_OFFENDER_ID_KEY = "id";
	private static final String RESULT_OFFENDER_CHARGES = "OffenderCharges";
	
	/**
	 * Appends each value followed by a pipe, then drops the last pipe: for ["a", "b"] the loop
	 * builds "a|b|" and the delete leaves "a|b". An empty list gives "".
	 */
	private static String formatToParamValue(ArrayList<String> values) {
		final StringBuilder sb = new StringBuilder(32);
		for (int i = 0; i < values.size(); ++i) {
			sb.append(values.get(i)).append("|");
		}
		if (sb.length() > 0) {
			sb.deleteCharAt(sb.length() - 1);
		}
		return sb.toString();
	}
	
	/**
	 * Only spaces become %20; no other character is encoded.
	 */
	private static String escapeString(String in) {
		return in.replace(" ", "%20");
	}
	
	/**
	 * Builds a form-encoded POST without cookies. Any connection or JSON error leaves result null,
	 * which handleGetOffendersList turns into an empty list, so this returns an empty list rather
	 * than null.
	 */
	public static ArrayList<Offender> getOffenderListForCenter(Context context, float lat, float lon, float latDelta, float lonDelta) {
		HttpRunner.Bean reqBean = new HttpRunner.Bean();
		reqBean.setMethod("POST");
		
		String urlString = escapeString(("/offenders/getOffenderListForCenter"));
		reqBean.setUrl(urlString);
		reqBean.addHeader("Content-Type", "application/x-www-form-urlencoded");
		reqBean.setCookie(false);
		
		reqBean.setParam("lat", String.valueOf(lat));
		reqBean.setParam("lon", String.valueOf(lon));
		
		reqBean.setParam("latDelta", String.valueOf(latDelta));
		reqBean.setParam("lonDelta", String.valueOf(lonDelta));
		
		reqBean.setParam("maxOffenders", String.valueOf(MAX_OFFENDERS_COUNT));
		
		JSONObject result = null;
		try {
			final HttpRunner httpRunner = HttpRunner.newInstance(context);
			String rsp = httpRunner.execute(reqBean);
			result = new JSONObject(rsp);
		} catch (IOException e) {
			Log.e(LOG_TAG, "Could not connect to Life360", e);
		} catch (JSONException e) {
			Log.e(LOG_TAG, "Invalid response from Life360", e);
		}
		return handleGetOffendersList(result);
	}
	
	/**
	 * Expects {"success": true, "Details": {"offenders": [...]}}. A false flag, a missing key or a
	 * wrong type ends parsing, and whatever was collected so far is returned, possibly nothing.
	 */
	private static ArrayList<Offender> handleGetOffendersList(JSONObject result) {
		ArrayList<Offender> offendersList = new ArrayList<Offender>();
		if (result != null) {
		    try {
				boolean success = result.getBoolean(RESULT_SUCCESS_KEY);
				if (success) {
					JSONObject detailsJO = result.getJSONObject(RESULT_DETAILS_KEY);
					if (detailsJO != null) {
						JSONArray offenders = detailsJO.getJSONArray(RESULT_OFFENDERS_KEY);
						if (offenders != null) {
							processDetails(offenders, offendersList, MAX_OFFENDERS_COUNT);
						}
					}
				}
			} catch (JSONException e) { }
		}
		return offendersList;
	}
	
	/**
	 * Each array element must wrap its record under "Offender". A missing wrapper throws
	 * JSONException to the caller and ends the loop early. A record that fails to parse is only
	 * skipped, because processOffendersArrayItem returns null for it.
	 */
	private static void processDetails(final JSONArray offendersJO, final ArrayList<Offender> offendersList, int maxSize) throws JSONException {
		if (offendersJO != null) {
			for (int i = 0; i < offendersJO.length(); ++i) {
				JSONObject tempOffenderJO = offendersJO.getJSONObject(i);
				if (tempOffenderJO != null) {
					JSONObject offenderJO = tempOffenderJO.getJSONObject(RESULT_OFFENDER_KEY);
					if (offenderJO != null) {
						Offender offender = processOffendersArrayItem(offenderJO);
						if (offender != null) {
							offendersList.add(offender);
							if (offendersList.size() > maxSize) {
								return;
							}
						}
					}
				}
			}
		}
	}
	
	/**
	 * Needs id, latitude and longitude. If any of them is missing or can't be converted, the
	 * exception is logged and null is returned. Name, photo and physical fields come from
	 * processOffenderInfo, which fills missing ones with "".
	 */
	private static Offender processOffendersArrayItem(JSONObject offenderJO) {
		Offender offender = null;
		try {
			String uid = offenderJO.getString(RESULT_OFFENDER_ID_KEY);
			double lat = offenderJO.getDouble(RESULT_OFFENDER_LAT_KEY);
			double lon = offenderJO.getDouble(RESULT_OFFENDER_LON_KEY);
			Location loc = new Location("Life360");
			loc.setLatitude(lat);
			loc.setLongitude(lon);
			offender = new Offender(uid, loc);
			
			OffenderInfo info = processOffenderInfo(offenderJO, true);
			
			offender.setPersonInfo(info);
			
			// The street is the first non-empty of Street1 to Street3; the second argument is the
			// city line built by getCity.
			offender.setAddress(getAddress(offenderJO), getCity(offenderJO));
			
		} catch (Exception e) {
			Log.e(LOG_TAG, "Could not parse offender", e);
			offender = null;
		}
		return offender;
	}
	
	/**
	 * Returns null at once for a null or empty id and sends no request in that case. Otherwise it
	 * sends a GET with the id appended to the path as is, and returns null on any failure.
	 */
	public static OffenderInfo getOffenderInfo(Context context, String uid) {
		OffenderInfo info = null;
		
		if (uid == null || uid.length() == 0) {
			return info;
		}
		
		HttpRunner.Bean reqBean = new HttpRunner.Bean();
		
		reqBean.setMethod("GET");
		
		String url = "/offenders/getOffenderDetails/" + uid;
		reqBean.setUrl(url);
		reqBean.addHeader("Content-Type", "application/x-www-form-urlencoded");
		reqBean.setCookie(false);
		
		JSONObject result = null;
		try {
			final HttpRunner httpRunner = HttpRunner.newInstance(context);
			String rsp = httpRunner.execute(reqBean);
			result = new JSONObject(rsp);
		} catch (IOException e) {
			Log.e(LOG_TAG, "Could not connect to Life360", e);
		} catch (JSONException e) {
			Log.e(LOG_TAG, "Invalid response from Life360", e);
		}
		info = handleGetOffenderInfo(result);
		return info;
	}
	
	/**
	 * Expects success and then Details.Offender for the personal fields. The charge text is read
	 * from Details itself, not from the Offender object. Any exception, including a missing key,
	 * yields null.
	 */
	private static OffenderInfo handleGetOffenderInfo(JSONObject result) {
		OffenderInfo info = null;
		if (result != null) {
		    try {
				boolean success = result.getBoolean("success");
				if (success) {
					JSONObject detailsJO = result.getJSONObject("Details");
					if (detailsJO != null && !detailsJO.equals("null")) {
						JSONObject offenderJO = detailsJO.getJSONObject("Offender");
						if (offenderJO != null && !offenderJO.equals("null")) {
							info = processOffenderInfo(offenderJO, true);
							Log.v(LOG_TAG, "info - " + info);
							info.offence = getOffence(detailsJO);
							Log.v(LOG_TAG, "offence - " + info.offence);
						}
					}
				}
			} catch (Exception e) {
				info = null;
			}
		}
		return info;
	}
	
	/**
	 * With full set to false only name and photo are filled; both callers here pass true.
	 */
	private static OffenderInfo processOffenderInfo(JSONObject offenderJO, boolean full) {
		OffenderInfo result = new OffenderInfo();
		result.fullName = getOffenderInfoString(offenderJO, "name" );
		result.photoLocation = getOffenderInfoString(offenderJO, "photo" );
		
		if (full) {
			result.age=getOffenderInfoString(offenderJO, "age" );
			result.dob=getOffenderInfoString(offenderJO, "dob" );
			result.eyes=getOffenderInfoString(offenderJO, "eye" );
			result.gender=getOffenderInfoString(offenderJO, "sex" );
			result.hair=getOffenderInfoString(offenderJO, "hair" );
			result.height=getOffenderInfoString(offenderJO, "height" );
			result.race=getOffenderInfoString(offenderJO, "race" );
			result.weight=getOffenderInfoString(offenderJO, "weight" );
		}
		
		return result;
	}
	
	/**
	 * Returns "" when all three street fields are missing or empty.
	 */
	private static String getAddress(JSONObject obj) {
		String ret = getOffenderInfoString(obj, "Street1");
		if (ret.length() == 0) {
			ret = getOffenderInfoString(obj, "Street2");
		}
		if (ret.length() == 0) {
			ret = getOffenderInfoString(obj, "Street3");
		}
		return ret;
	}
	
	/**
	 * Joins the parts with ", " and leaves out an empty state or zip. For example, city "Dover",
	 * no state and zip "12345" give "Dover, 12345". An empty city with a state present gives a
	 * leading ", ".
	 */
	private static String getCity(JSONObject obj){
		String city = getOffenderInfoString(obj, "City");
		String state = getOffenderInfoString(obj, "State");
		String zip = getOffenderInfoString(obj, "ZipCode");
		String ret = city;
		if (state.length() != 0) {
			ret += ", " + state;
		}
		if (zip.length() != 0) {
			ret += ", " + zip;
		}
		return ret;
	}

	/**
	 * Reads charge and VictimAge from OffenderCharges, giving for example "X, victim age 12". When
	 * OffenderCharges is missing, a fixed fallback text is returned instead.
	 */
	private static String getOffence(JSONObject obj) {
		String ret = "";
		JSONObject offence = null;
		try {
			offence =  obj.getJSONObject(RESULT_OFFENDER_CHARGES);
		} catch (JSONException ex) { }
		if (offence != null) {
			final String charge = getOffenderInfoString(offence, "charge");
			final String victimAge = getOffenderInfoString(offence, "VictimAge");

			if (charge != null) {
				ret = charge;
				if (victimAge.length() > 0) {
					ret += ", victim age " + victimAge;
				}
			}
		} else {
			ret = "Any information available";
		}
		Log.v(LOG_TAG, "getOffence - " + ret);
		return ret;
	}
	
	
	/**
	 * Returns "" for a null object or a missing key and swallows any exception, so callers can
	 * test length without null checks.
	 */
	private static String getOffenderInfoString(JSONObject obj, String key) {
		String ret = "";
		if (obj != null) {
			try {
				ret = obj.getString(key);
			} catch (Exception e) {
			}
		}
		return ret;
	}

}
