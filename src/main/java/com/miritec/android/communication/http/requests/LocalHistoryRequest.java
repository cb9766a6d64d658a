/*
 * Requests one user's location history from the server and converts it into HistoryRecord objects.
 * getHistory sends an OAuth-signed POST with a 60-second connection timeout. checkError then
 * validates the reply's Status, and parseResult maps the LocationHistory array, keeping one record
 * per start time. Failures surface as IllegalStateException carrying a user-facing message, and
 * the server's own Message is kept in statusMessage.
 */
package com.miritec.android.communication.http.requests;

import android.location.Location;

import com.miritec.android.communication.http.HttpRunner;
import com.miritec.android.data.HistoryRecord;
import com.miritec.android.safetymap.R;
import com.miritec.android.safetymap.service.Life360Service;
import com.miritec.android.utils.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LocalHistoryRequest {

	private static final String LOG_TAG = "LocalHistoryRequest";

	/**
	 * Created once per instance. The timeout that getHistory sets is written back into its params,
	 * so it also applies to later calls on this instance.
	 */
	private final HttpRunner httpRunner;

	public String status = "";
	/**
	 * Cleared at the start of each getHistory and set to the server's Message only when Status is
	 * not 200.
	 */
	public String statusMessage = "";

	private Life360Service service;
	/**
	 * Holds the last parsed reply so checkError can read it; it is reset to null before each
	 * request.
	 */
	private JSONObject createresult;

	public LocalHistoryRequest(final Life360Service service) {
		this.service = service;
		httpRunner = HttpRunner.newInstance(service);
	}

	/**
	 * The steps run in order: parse, checkError, then map. A non-200 Status throws with the
	 * server's message, while IO or JSON errors, including those from parseResult, throw with the
	 * generic failure string.
	 */
	public List<HistoryRecord> getHistory(final String userId) {
		createresult = null;
		statusMessage = "";

		final HttpRunner.Bean reqBean = new HttpRunner.Bean();
		reqBean.setMethod("POST");
		reqBean.setUrl("/api/mobile/getLocationHistory"); // No v2
		reqBean.setParam("UserId", userId);
		service.getOAuth().addOAuthParams(reqBean);

		HttpParams hparams = httpRunner.getParams();
		HttpConnectionParams.setConnectionTimeout(hparams, 60 * 1000); // timeout after 60 seconds
		httpRunner.setParams(hparams);

		try {
			String rsp = httpRunner.execute(reqBean);
			createresult = new JSONObject(rsp);
			checkError();
			return parseResult(createresult);
		}
		catch (IOException e) {
			throw new IllegalStateException(service.getString(R.string.server_fail));
		}
		catch (JSONException e) {
			throw new IllegalStateException(service.getString(R.string.server_fail));
		}
	}

	/**
	 * Returns null, not an empty list, when LocationHistory is absent or JSON null. Only the first
	 * entry for each start time is kept; for example, timestamps 100, 100 and 160 give two
	 * records.
	 */
	public List<HistoryRecord> parseResult(final JSONObject response) throws JSONException {

		if (response.isNull("LocationHistory")) {
			return null;
		}

		final JSONArray history = response.getJSONArray("LocationHistory");
		final HistoryRecord[] records = new HistoryRecord[history.length()];
		final List<HistoryRecord> historyList = new ArrayList<HistoryRecord>();
		final HashSet<Long> added = new HashSet<Long>();
		for (int i = 0; i < history.length(); i++) {
			HistoryRecord record = jsonToHistoryRecord(history.getJSONObject(i));
			if (!added.contains(record.getStartTime())) {
				historyList.add(record);
				added.add(record.getStartTime());
			}
		}

		return historyList;
	}

	private HistoryRecord jsonToHistoryRecord(final JSONObject json) throws JSONException {
		double lat = json.getDouble("lat");
		double lon = json.getDouble("lon");
		// The server sends seconds, and both values are scaled to milliseconds, so a locTimestamp
		// of 1500 becomes 1500000.
		long strartTime = 1000L * json.getLong("locTimestamp");
		long delta = 1000L * json.getLong("locDelta");

		final Location location = new Location("history");
		location.setLatitude(lat);
		location.setLongitude(lon);

		// Missing or JSON-null address fields become empty strings. debug is read with optString,
		// so it also defaults to "".
		final String address1 = json.isNull("address1") ? "" : json.getString("address1");
		final String address2 = json.isNull("address2") ? "" : json.getString("address2");

		HistoryRecord historyRecord = new HistoryRecord(location, address1, address2, delta, strartTime);
		historyRecord.debugInfo = json.optString("debug");
		return historyRecord;
	}

	/**
	 * A null reply or any Status other than 200 throws. A reply missing Status or Message is
	 * logged and reported with the generic failure string.
	 */
	private void checkError() {
		try {
			if (createresult == null) {
				throw new IllegalStateException(service.getString(R.string.server_fail));
			}
			int status = createresult.getInt("Status");
			if (status != 200) {
				statusMessage = createresult.getString("Message");
				throw new IllegalStateException(statusMessage);
			}
		} catch (JSONException e) {
			Log.e(LOG_TAG, "Unexpected result", e);
			throw new IllegalStateException(service.getString(R.string.server_fail));
		}
	}

}
