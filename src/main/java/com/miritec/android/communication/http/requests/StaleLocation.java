/*
 * Posts a user id to the stale-location endpoint with the service's OAuth parameters, and throws
 * IllegalStateException unless the reply's Status is 200.
 */
package com.miritec.android.communication.http.requests;

import com.miritec.android.communication.http.HttpRunner;
import com.miritec.android.safetymap.R;
import com.miritec.android.safetymap.service.Life360Service;
import com.miritec.android.utils.Log;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class StaleLocation {
	
	private static final String LOG_TAG = "StaleLocation";
	
	public String statusMessage = "";
	public String userId;
	
	private final HttpRunner httpRunner;
	private Life360Service service;
	
	public StaleLocation(Life360Service service) {
		this.service = service;
		httpRunner = HttpRunner.newInstance(service);
	}
	
	/**
	 * A non-200 reply throws with the server's Message; a reply without Message raises a
	 * JSONException and a server failure.
	 */
	public void sendStaleLocationInstructions(String userId) {
		this.statusMessage = "";
		// Send request
		HttpRunner.Bean data = new HttpRunner.Bean();
		data.setMethod("POST");
		data.setUrl("/api/mobile/v2/sendStaleLocationEmail");
		data.setParam("userId", userId);
		this.service.getOAuth().addOAuthParams(data);
		
		// Send request
		try {
			String rsp = this.httpRunner.execute(data);
			JSONObject jobj = new JSONObject(rsp);
			// Status is compared as text; org.json's getString turns a numeric 200 into "200",
			// while a missing Status becomes server_fail.
			String status = jobj.getString("Status");
			if (!status.equals("200")) {
				this.statusMessage = jobj.getString("Message");
				// Neither catch below handles IllegalStateException, so this exception, with the
				// server's Message, reaches the caller unchanged.
				throw new IllegalStateException(this.statusMessage);
			}
		} catch (JSONException e) {
			// Both catches map to the generic server_fail text, so callers see the same message
			// for network and parse failures.
			Log.e(LOG_TAG, "Unexpected result", e);
			throw new IllegalStateException(service.getString(R.string.server_fail));
		} catch (IOException e) {
			Log.e(LOG_TAG, "Unexpected result", e);
			throw new IllegalStateException(service.getString(R.string.server_fail));
		}
	}
}
